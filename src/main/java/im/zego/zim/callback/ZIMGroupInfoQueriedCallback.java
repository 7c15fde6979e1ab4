/*
 * One-method callback receiving a ZIMGroupFullInfo and a ZIMError for a group query.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMGroupFullInfo;

public interface ZIMGroupInfoQueriedCallback {
    void onGroupInfoQueried(ZIMGroupFullInfo groupInfo, ZIMError errorInfo);
}
