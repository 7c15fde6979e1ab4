/*
 * Pairs a ZIMConversationEvent, ADDED or UPDATED, with the conversation it affects.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMConversationEvent;

public class ZIMConversationChangeInfo {
    public ZIMConversationEvent event;
    public ZIMConversation conversation;
}
