/*
 * Mutable record of one conversation: ID, name, type, unread count, a long orderKey, the last
 * message and the notification status. All fields are public and start as null or zero.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;

public class ZIMConversation {
    public String conversationID;
    public String conversationName;
    public ZIMConversationType type;
    public int unreadMessageCount;
    public long orderKey;
    public ZIMMessage lastMessage;
    public ZIMConversationNotificationStatus notificationStatus;
}
