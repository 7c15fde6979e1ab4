/*
 * Base message record that every message class in this package extends; subclasses fix the type by
 * passing a constant to this constructor, for example ZIMTextMessage passes TEXT. The constructor
 * sets only the type, so the IDs, timestamp, ordering keys, sender, conversation, direction and
 * sent status start as 0 or null. Fields are private with getters only, so this class offers no
 * way to change them after construction.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;

public class ZIMMessage {
    private long messageID;
    private long localMessageID;
    private long timestamp;
    private long orderKey;
    private long conversationSeq;
    private ZIMMessageType type;
    private String senderUserID;
    private String conversationID;
    private ZIMConversationType conversationType;
    private ZIMMessageDirection direction;
    private ZIMMessageSentStatus sentStatus;

    public ZIMMessage(ZIMMessageType type) {
        this.type = type;
    }

    public long getMessageID() {
        return messageID;
    }

    public long getLocalMessageID() {
        return localMessageID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOrderKey() {
        return orderKey;
    }

    public long getConversationSeq() {
        return conversationSeq;
    }

    public ZIMMessageType getType() {
        return type;
    }

    public String getSenderUserID() {
        return senderUserID;
    }

    public String getConversationID() {
        return conversationID;
    }

    public ZIMConversationType getConversationType() {
        return conversationType;
    }

    public ZIMMessageDirection getDirection() {
        return direction;
    }

    public ZIMMessageSentStatus getSentStatus() {
        return sentStatus;
    }
}
