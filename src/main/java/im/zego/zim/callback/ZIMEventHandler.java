/*
 * Abstract base for event listening in which every method has an empty body, so a subclass
 * overrides only the events it needs and the rest do nothing. Each method takes the ZIMImpl
 * instance as its first argument, so one handler can tell which instance raised the event. The
 * events cover errors, token expiry, connection state, rooms and their members and attributes,
 * peer, room and group messages, groups and their members, conversations, and call invitations.
 * Most scoped events name their room, group, user or call in a trailing ID argument.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupState;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;
import im.zego.zim.internal.ZIMImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ZIMEventHandler {
    public void onError(ZIMImpl zim, ZIMError errorInfo) {
    }

    /**
     * The int argument is named second; nothing here checks its range, so overrides should not
     * assume it is positive.
     */
    public void onTokenWillExpire(ZIMImpl zim, int second) {
    }

    /**
     * extendedData is an org.json JSONObject, so overrides read its keys themselves and should
     * allow for keys that are absent.
     */
    public void onConnectionStateChanged(ZIMImpl zim, ZIMConnectionState state, ZIMConnectionEvent event, JSONObject extendedData) {
    }

    public void onRoomStateChanged(ZIMImpl zim, ZIMRoomState state, ZIMRoomEvent event, JSONObject extendedData, String roomID) {
    }

    public void onRoomMemberJoined(ZIMImpl zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
    }

    public void onRoomMemberLeft(ZIMImpl zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
    }

    /**
     * Carries one attribute update; onRoomAttributesBatchUpdated below delivers several
     * ZIMRoomAttributesUpdateInfo entries for one room as a list.
     */
    public void onRoomAttributesUpdated(ZIMImpl zim, ZIMRoomAttributesUpdateInfo info, String roomID) {
    }

    public void onRoomAttributesBatchUpdated(ZIMImpl zim, ArrayList<ZIMRoomAttributesUpdateInfo> infos, String roomID) {
    }

    /**
     * The three receive methods share one shape, a message list plus a source ID; only what the ID
     * names changes: a room, a peer user or a group.
     */
    public void onReceiveRoomMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromRoomID) {
    }

    public void onReceivePeerMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromUserID) {
    }

    public void onReceiveGroupMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromGroupID) {
    }

    public void onGroupAttributesUpdated(ZIMImpl zim, ArrayList<ZIMGroupAttributesUpdateInfo> infos, ZIMGroupOperatedInfo operatedInfo, String groupID) {
    }

    /**
     * State and event arrive as separate enums, so an override can branch on the event (JOINED,
     * LEFT, INVITED or KICKED_OUT) while the state says whether the listed members entered or
     * quit.
     */
    public void onGroupMemberStateChanged(ZIMImpl zim, ZIMGroupMemberState state, ZIMGroupMemberEvent event, ArrayList<ZIMGroupMemberInfo> userList, ZIMGroupOperatedInfo operatedInfo, String groupID) {
    }

    /**
     * Unlike the other group events, no groupID argument is passed; the ID is read from
     * groupInfo.baseInfo.groupID.
     */
    public void onGroupStateChanged(ZIMImpl zim, ZIMGroupState state, ZIMGroupEvent event, ZIMGroupOperatedInfo operatedInfo, ZIMGroupFullInfo groupInfo) {
    }

    public void onGroupNoticeUpdated(ZIMImpl zim, String groupNotice, ZIMGroupOperatedInfo operatedInfo, String groupID) {
    }

    public void onGroupNameUpdated(ZIMImpl zim, String groupName, ZIMGroupOperatedInfo operatedInfo, String groupID) {
    }

    public void onGroupMemberInfoUpdated(ZIMImpl zim, ArrayList<ZIMGroupMemberInfo> userList, ZIMGroupOperatedInfo operatedInfo, String groupID) {
    }

    public void onConversationChanged(ZIMImpl zim, ArrayList<ZIMConversationChangeInfo> conversationChangeInfoList) {
    }

    /**
     * Passes only the new total as an int; per-conversation counts sit in the ZIMConversation
     * objects delivered by onConversationChanged.
     */
    public void onConversationTotalUnreadMessageCountUpdated(ZIMImpl zim, int totalUnreadMessageCount) {
    }

    public void onCallInvitationReceived(ZIMImpl zim, ZIMCallInvitationReceivedInfo info, String callID) {
    }

    public void onCallInvitationCancelled(ZIMImpl zim, ZIMCallInvitationCancelledInfo info, String callID) {
    }

    public void onCallInvitationRejected(ZIMImpl zim, ZIMCallInvitationRejectedInfo info, String callID) {
    }

    /**
     * Passes only the call ID; onCallInviteesAnsweredTimeout below lists the specific invitee IDs
     * instead.
     */
    public void onCallInvitationTimeout(ZIMImpl zim, String callID) {
    }

    public void onCallInviteesAnsweredTimeout(ZIMImpl zim, ArrayList<String> invitees, String callID) {
    }

    public void onCallInvitationAccepted(ZIMImpl zim, ZIMCallInvitationAcceptedInfo info, String callID) {
    }
}
