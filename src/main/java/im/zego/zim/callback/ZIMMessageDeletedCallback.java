/*
 * One-method callback receiving a conversation ID and type, and a ZIMError for a message deletion.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.enums.ZIMConversationType;

public interface ZIMMessageDeletedCallback {
    void onMessageDeleted(String conversationID, ZIMConversationType conversationType, ZIMError errorInfo);
}
