/*
 * One-method callback receiving a group ID, the new owner's user ID and a ZIMError.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;

public interface ZIMGroupOwnerTransferredCallback {
    void onGroupOwnerTransferred(String groupID, String toUserID, ZIMError errorInfo);
}
