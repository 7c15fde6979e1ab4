/*
 * Wraps one client handle, identified by a numeric id, and turns each asynchronous request into a
 * bridge call plus a callback parked in a per-operation HashMap under an integer sequence. The
 * sequence comes from one of two places: some methods draw it from nextSequence and store the
 * callback before calling the bridge, passing the number along, while most store the callback
 * under whatever integer the bridge call returns. A static registry ties ids to instances so
 * getInstance can route an answer back; create must run before any request, and destroy takes the
 * instance out of the registry. The eventHandler field holds the listener that the examples see
 * receiving messages and call events, which belong to no request.
 */
package im.zego.zim.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.zego.zim.callback.ZIMCallAcceptanceSentCallback;
import im.zego.zim.callback.ZIMCallCancelSentCallback;
import im.zego.zim.callback.ZIMCallInvitationSentCallback;
import im.zego.zim.callback.ZIMCallRejectionSentCallback;
import im.zego.zim.callback.ZIMConversationDeletedCallback;
import im.zego.zim.callback.ZIMConversationListQueriedCallback;
import im.zego.zim.callback.ZIMConversationNotificationStatusSetCallback;
import im.zego.zim.callback.ZIMConversationUnreadMessageCountClearedCallback;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMGroupAttributesOperatedCallback;
import im.zego.zim.callback.ZIMGroupAttributesQueriedCallback;
import im.zego.zim.callback.ZIMGroupCreatedCallback;
import im.zego.zim.callback.ZIMGroupDismissedCallback;
import im.zego.zim.callback.ZIMGroupInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupJoinedCallback;
import im.zego.zim.callback.ZIMGroupLeftCallback;
import im.zego.zim.callback.ZIMGroupListQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberKickedCallback;
import im.zego.zim.callback.ZIMGroupMemberListQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberNicknameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupMemberRoleUpdatedCallback;
import im.zego.zim.callback.ZIMGroupNameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupNoticeUpdatedCallback;
import im.zego.zim.callback.ZIMGroupOwnerTransferredCallback;
import im.zego.zim.callback.ZIMGroupUsersInvitedCallback;
import im.zego.zim.callback.ZIMLogUploadedCallback;
import im.zego.zim.callback.ZIMLoggedInCallback;
import im.zego.zim.callback.ZIMMediaDownloadedCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageDeletedCallback;
import im.zego.zim.callback.ZIMMessageQueriedCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.callback.ZIMRoomAttributesBatchOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesQueriedCallback;
import im.zego.zim.callback.ZIMRoomCreatedCallback;
import im.zego.zim.callback.ZIMRoomEnteredCallback;
import im.zego.zim.callback.ZIMRoomJoinedCallback;
import im.zego.zim.callback.ZIMRoomLeftCallback;
import im.zego.zim.callback.ZIMRoomMemberQueriedCallback;
import im.zego.zim.callback.ZIMRoomOnlineMemberCountQueriedCallback;
import im.zego.zim.callback.ZIMTokenRenewedCallback;
import im.zego.zim.callback.ZIMUsersInfoQueriedCallback;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * One client instance. Each call registers its completion listener under a sequence and calls the
 * matching native method of ZIMBridge; ZIMBridge later resolves the instance by its id and
 * delivers the answer on uiHandler.
 */
public class ZIMImpl {
    /**
     * Bound to the main looper, so whatever is posted here runs on the Android main thread in
     * posting order; the tests run it with shadowOf(Looper.getMainLooper()).idle(). It is static
     * and package-private, so one handler serves every instance and other classes of this package
     * can post to it.
     */
    static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Registry of live instances keyed by id: create adds an entry before the bridge sees the id
     * and destroy removes it, so getInstance returns null for an id never issued or already
     * destroyed.
     */
    private static final HashMap<Long, ZIMImpl> instances = new HashMap<>();
    /**
     * Starts at 0 and create pre-increments it, so the first instance gets id 1 and the next gets
     * 2; an id is never handed out twice, even after destroy.
     */
    private static long lastID;
    /**
     * One counter for all instances and all callback maps, so two requests numbered through
     * nextSequence never share a number until the int wraps from Integer.MAX_VALUE to
     * Integer.MIN_VALUE. Sequences returned by the bridge do not come from here.
     */
    private static int lastSequence;

    static {
        // Runs once, when the class is first initialized, so the native library is loaded before
        // any bridge call; if it cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // and the class cannot be used.
        System.loadLibrary("ZIM");
    }

    /**
     * Key of this instance in instances and the first argument of every instance-level bridge
     * call.
     */
    private final long id;
    /**
     * Null until setEventHandler is called; package-private so code in this package can read it.
     * Only one handler is held, and a later call replaces it.
     */
    ZIMEventHandler eventHandler;
    /**
     * Each map holds callbacks waiting for an answer, keyed by the request's sequence. A put under
     * an existing key replaces the earlier callback, and nothing in this class removes entries.
     * Several maps serve more than one method: messageSentCallbacks takes room, peer and group
     * sends, and the attribute and message-deleted maps are each shared by two methods, so the
     * key, not the map, identifies the request.
     */
    final HashMap<Integer, ZIMLoggedInCallback> loggedInCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMLogUploadedCallback> logUploadedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMUsersInfoQueriedCallback> usersInfoQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMTokenRenewedCallback> tokenRenewedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomAttributesOperatedCallback> roomAttributesOperatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomAttributesQueriedCallback> roomAllAttributesQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomAttributesBatchOperatedCallback> roomAttributesBatchOperatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMMessageSentCallback> messageSentCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMMediaMessageSentCallback> mediaMessageSentCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMMediaDownloadedCallback> mediaDownloadedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupCreatedCallback> groupCreatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupJoinedCallback> groupJoinedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupLeftCallback> groupLeftCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupDismissedCallback> groupDismissedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupUsersInvitedCallback> groupUsersInvitedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupMemberKickedCallback> groupMemberKickedoutCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupOwnerTransferredCallback> groupOwnerTransferredCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupMemberInfoQueriedCallback> groupMemberInfoQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupMemberRoleUpdatedCallback> groupMemberRoleUpdatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupAttributesQueriedCallback> groupAttributesQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupNameUpdatedCallback> groupNameUpdatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupNoticeUpdatedCallback> groupNoticeUpdatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupMemberNicknameUpdatedCallback> groupMemberNicknameUpdatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupAttributesOperatedCallback> groupAttributesOperatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupMemberListQueriedCallback> groupMemberListQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomCreatedCallback> roomCreatedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomJoinedCallback> roomJoinedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomEnteredCallback> roomEnteredCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomLeftCallback> roomLeftCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomMemberQueriedCallback> roomMemberQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMRoomOnlineMemberCountQueriedCallback> onlineCountQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupInfoQueriedCallback> groupInfoQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMGroupListQueriedCallback> groupListQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMConversationNotificationStatusSetCallback> conversationNotificationStatusSetCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMConversationUnreadMessageCountClearedCallback> conversationUnreadMessageCountClearedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMConversationDeletedCallback> conversationDeletedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMConversationListQueriedCallback> conversationListQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMMessageDeletedCallback> messageDeletedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMMessageQueriedCallback> messageQueriedCallbacks = new HashMap<>();
    final HashMap<Integer, ZIMCallAcceptanceSentCallback> callAcceptanceSentCallback = new HashMap<>();
    final HashMap<Integer, ZIMCallRejectionSentCallback> callRejectionSentCallback = new HashMap<>();
    final HashMap<Integer, ZIMCallCancelSentCallback> callCancelSentCallback = new HashMap<>();
    final HashMap<Integer, ZIMCallInvitationSentCallback> callInvitationSentCallback = new HashMap<>();

    /**
     * Private so that instances only come from create, which also registers them.
     */
    private ZIMImpl(long id) {
        this.id = id;
    }

    /**
     * Plain lookup in the registry; returns null for an unknown or destroyed id.
     */
    public static ZIMImpl getInstance(long id) {
        return instances.get(id);
    }

    public void setEventHandler(ZIMEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Static and without an id, like setCacheConfig and setPushID, so it is tied to no instance;
     * setLogConfig, by contrast, passes this instance's id.
     */
    public static String getVersion() {
        return ZIMBridge.getVersion();
    }

    public static void setCacheConfig(String cacheConfig) {
        ZIMBridge.setCacheConfig(cacheConfig);
    }

    public void setLogConfig(String logConfig) {
        ZIMBridge.setLogConfig(logConfig, id);
    }

    public static void setPushID(String pushID) {
        ZIMBridge.setPushID(pushID);
    }

    /**
     * Order matters: the id is taken and the instance registered before ZIMBridge.create runs, so
     * anything that resolves the id through getInstance during or after that call finds the
     * instance. In a fresh process the first call gets id 1. The context goes straight to the
     * bridge, and nothing here checks it for null.
     */
    public static ZIMImpl create(Context context) {
        ZIMImpl zim = new ZIMImpl(++lastID);
        instances.put(zim.id, zim);
        ZIMBridge.create(zim.id, context);
        return zim;
    }

    /**
     * The bridge is told first, then the entry is removed, so getInstance returns null for this id
     * afterwards; callbacks still in the maps stay there.
     */
    public void destroy() {
        ZIMBridge.destroy(id);
        instances.remove(id);
    }

    /**
     * Here the bridge call returns the sequence, and the callback is stored under it only after
     * the request has been issued; most methods below follow this pattern.
     */
    public void renewToken(String token, ZIMTokenRenewedCallback callback) {
        tokenRenewedCallbacks.put(ZIMBridge.renewToken(id, token), callback);
    }

    /**
     * Only userID and userName are read from userInfo; a null userInfo throws NullPointerException
     * before any bridge call, so no callback is stored.
     */
    public void login(ZIMUserInfo userInfo, String token, ZIMLoggedInCallback callback) {
        loggedInCallbacks.put(ZIMBridge.login(id, userInfo.userID, userInfo.userName, token), callback);
    }

    /**
     * Registers nothing, so there is no completion to wait for.
     */
    public void logout() {
        ZIMBridge.logout(id);
    }

    public void uploadLog(ZIMLogUploadedCallback callback) {
        logUploadedCallbacks.put(ZIMBridge.uploadLog(id), callback);
    }

    public void queryUsersInfo(List<String> userIDs, ZIMUsersInfoQueriedCallback callback) {
        usersInfoQueriedCallbacks.put(ZIMBridge.queryUsersInfo(id, userIDs), callback);
    }

    /**
     * This method draws the sequence itself and stores the callback before calling the bridge,
     * passing the number as the last argument so the answer can be matched to it. Only roomID and
     * roomName are read from roomInfo; the attributes map is passed as given.
     */
    public void createRoom(ZIMRoomInfo roomInfo, HashMap<String, String> roomAttributes, ZIMRoomCreatedCallback callback) {
        int sequence = nextSequence();
        roomCreatedCallbacks.put(sequence, callback);
        ZIMBridge.createRoom(id, roomInfo.roomID, roomAttributes, 0, roomInfo.roomName, sequence);
    }

    /**
     * Same steps as createRoom, but the callback goes to roomEnteredCallbacks and a different
     * bridge method is called.
     */
    public void enterRoom(ZIMRoomInfo roomInfo, HashMap<String, String> roomAttributes, ZIMRoomEnteredCallback callback) {
        int sequence = nextSequence();
        roomEnteredCallbacks.put(sequence, callback);
        ZIMBridge.enterRoom(id, roomInfo.roomID, roomAttributes, 0, roomInfo.roomName, sequence);
    }

    public void joinRoom(String roomID, ZIMRoomJoinedCallback callback) {
        roomJoinedCallbacks.put(ZIMBridge.joinRoom(id, roomID), callback);
    }

    public void leaveRoom(String roomID, ZIMRoomLeftCallback callback) {
        roomLeftCallbacks.put(ZIMBridge.leaveRoom(id, roomID), callback);
    }

    /**
     * Draws its own sequence, which the bridge receives third, right after the attributes; the
     * callback shares roomAttributesOperatedCallbacks with deleteRoomAttributes, and distinct
     * sequences keep the two answers apart.
     */
    public void setRoomAttributes(HashMap<String, String> roomAttributes, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner, String roomID, ZIMRoomAttributesOperatedCallback callback) {
        int sequence = nextSequence();
        roomAttributesOperatedCallbacks.put(sequence, callback);
        ZIMBridge.setRoomAttributes(id, roomAttributes, sequence, isForceUpdate, isDeleteAfterOwnerLeft, isUpdateOwner, roomID);
    }

    public void deleteRoomAttributes(List<String> keys, boolean isForce, String roomID, ZIMRoomAttributesOperatedCallback callback) {
        roomAttributesOperatedCallbacks.put(ZIMBridge.deleteRoomAttributes(id, keys, isForce, roomID), callback);
    }

    /**
     * Registers no callback and only passes the room and the three flags; the flags are fixed
     * here, and the result of the batch arrives through the one callback that
     * endRoomAttributesBatchOperation stores for the same roomID.
     */
    public void beginRoomAttributesBatchOperation(String roomID, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner) {
        ZIMBridge.beginRoomAttributesBatchOperation(id, roomID, isForceUpdate, isDeleteAfterOwnerLeft, isUpdateOwner);
    }

    public void endRoomAttributesBatchOperation(String roomID, ZIMRoomAttributesBatchOperatedCallback callback) {
        roomAttributesBatchOperatedCallbacks.put(ZIMBridge.endRoomAttributesBatchOperation(id, roomID), callback);
    }

    public void queryRoomAllAttributes(String roomID, ZIMRoomAttributesQueriedCallback callback) {
        roomAllAttributesQueriedCallbacks.put(ZIMBridge.queryRoomAllAttributes(id, roomID), callback);
    }

    /**
     * count and nextFlag go to the bridge unchanged; no range check is made here.
     */
    public void queryRoomMember(String roomID, int count, String nextFlag, ZIMRoomMemberQueriedCallback callback) {
        roomMemberQueriedCallbacks.put(ZIMBridge.queryRoomMember(id, roomID, count, nextFlag), callback);
    }

    public void queryRoomOnlineMemberCount(String roomID, ZIMRoomOnlineMemberCountQueriedCallback callback) {
        onlineCountQueriedCallbacks.put(ZIMBridge.queryRoomOnlineMemberCount(id, roomID), callback);
    }

    /**
     * The body becomes bytes through getContent, and the type code comes from
     * message.getType().value(). The trailing fixed arguments are the same in sendPeerMessage and
     * sendGroupMessage; only the bridge method differs, and all three share messageSentCallbacks
     * under distinct sequences.
     */
    public void sendRoomMessage(ZIMMessage message, String toConversationID, ZIMMessageSentCallback callback) {
        int sequence = nextSequence();
        messageSentCallbacks.put(sequence, callback);
        ZIMBridge.sendRoomMessage(id, getContent(message), toConversationID, message.getType().value(), 0, "", sequence, false, "", "", "", 0);
    }

    public void sendPeerMessage(ZIMMessage message, String toConversationID, ZIMMessageSentCallback callback) {
        int sequence = nextSequence();
        messageSentCallbacks.put(sequence, callback);
        ZIMBridge.sendPeerMessage(id, getContent(message), toConversationID, message.getType().value(), 0, "", sequence, false, "", "", "", 0);
    }

    /**
     * Sends the local file path instead of content bytes, so getContent is not used, and takes the
     * conversation type explicitly; here the sequence is the last argument.
     */
    public void sendMediaMessage(ZIMMediaMessage message, String toConversationID, ZIMConversationType conversationType, ZIMMediaMessageSentCallback callback) {
        int sequence = nextSequence();
        mediaMessageSentCallbacks.put(sequence, callback);
        ZIMBridge.sendMediaMessage(id, toConversationID, message.getFileLocalPath(), message.getType().value(), conversationType.value(), false, "", "", "", sequence);
    }

    public void sendGroupMessage(ZIMMessage message, String toConversationID, ZIMMessageSentCallback callback) {
        int sequence = nextSequence();
        messageSentCallbacks.put(sequence, callback);
        ZIMBridge.sendGroupMessage(id, getContent(message), toConversationID, message.getType().value(), 0, "", sequence, false, "", "", "", 0);
    }

    /**
     * With no anchor message, all four position fields go to the bridge as 0; otherwise the
     * message ID, timestamp, local message ID and conversation sequence of nextMessage are passed,
     * along with count and direction.
     */
    public void queryHistoryMessage(String conversationID, ZIMConversationType conversationType, int count, boolean isForw, ZIMMessage nextMessage, ZIMMessageQueriedCallback callback) {
        int sequence = nextSequence();
        messageQueriedCallbacks.put(sequence, callback);
        if (nextMessage == null) {
            ZIMBridge.queryHistoryMessage(id, conversationID, conversationType.value(), count, isForw, 0, 0, 0, 0, sequence);
        } else {
            ZIMBridge.queryHistoryMessage(id, conversationID, conversationType.value(), count, isForw, nextMessage.getMessageID(), nextMessage.getTimestamp(), nextMessage.getLocalMessageID(), nextMessage.getConversationSeq(), sequence);
        }
    }

    /**
     * Passes the message object itself to the bridge instead of extracting fields; fileType goes
     * through unchanged.
     */
    public void downloadMediaFile(ZIMMediaMessage message, int fileType, ZIMMediaDownloadedCallback callback) {
        mediaDownloadedCallbacks.put(ZIMBridge.downloadMediaFile(id, message, fileType), callback);
    }

    /**
     * Reads only groupName and groupID from groupInfo; the notice, member list and attributes go
     * through as given, with a locally drawn sequence last.
     */
    public void createGroup(ZIMGroupInfo groupInfo, String groupNotice, List<String> userIDList, HashMap<String, String> groupAttributes, ZIMGroupCreatedCallback callback) {
        int sequence = nextSequence();
        groupCreatedCallbacks.put(sequence, callback);
        ZIMBridge.createGroup(id, groupInfo.groupName, groupInfo.groupID, groupNotice, userIDList, groupAttributes, sequence);
    }

    public void joinGroup(String groupID, ZIMGroupJoinedCallback callback) {
        groupJoinedCallbacks.put(ZIMBridge.joinGroup(id, groupID), callback);
    }

    public void leaveGroup(String groupID, ZIMGroupLeftCallback callback) {
        groupLeftCallbacks.put(ZIMBridge.leaveGroup(id, groupID), callback);
    }

    public void dismissGroup(String groupID, ZIMGroupDismissedCallback callback) {
        groupDismissedCallbacks.put(ZIMBridge.dismissGroup(id, groupID), callback);
    }

    public void inviteUsersIntoGroup(List<String> userIDList, String groupID, ZIMGroupUsersInvitedCallback callback) {
        groupUsersInvitedCallbacks.put(ZIMBridge.inviteUsersIntoGroup(id, userIDList, groupID), callback);
    }

    public void kickoutGroupMember(List<String> userIDList, String groupID, ZIMGroupMemberKickedCallback callback) {
        groupMemberKickedoutCallbacks.put(ZIMBridge.kickoutGroupMember(id, userIDList, groupID), callback);
    }

    public void queryGroupList(ZIMGroupListQueriedCallback callback) {
        groupListQueriedCallbacks.put(ZIMBridge.queryGroupList(id), callback);
    }

    public void queryGroupInfo(String groupID, ZIMGroupInfoQueriedCallback callback) {
        groupInfoQueriedCallbacks.put(ZIMBridge.queryGroupInfo(id, groupID), callback);
    }

    /**
     * Draws its own sequence, unlike most group calls; memberState passes through as an int.
     */
    public void queryGroupMemberList(String groupID, int memberState, ZIMGroupMemberListQueriedCallback callback) {
        int sequence = nextSequence();
        groupMemberListQueriedCallbacks.put(sequence, callback);
        ZIMBridge.queryGroupMemberList(id, groupID, memberState, sequence);
    }

    public void queryGroupMemberInfo(String groupID, String userID, ZIMGroupMemberInfoQueriedCallback callback) {
        groupMemberInfoQueriedCallbacks.put(ZIMBridge.queryGroupMemberInfo(id, groupID, userID), callback);
    }

    public void setGroupMemberRole(int role, String groupID, String userID, ZIMGroupMemberRoleUpdatedCallback callback) {
        groupMemberRoleUpdatedCallbacks.put(ZIMBridge.setGroupMemberRole(id, role, groupID, userID), callback);
    }

    public void updateGroupName(String groupID, String groupName, ZIMGroupNameUpdatedCallback callback) {
        groupNameUpdatedCallbacks.put(ZIMBridge.updateGroupName(id, groupID, groupName), callback);
    }

    public void updateGroupNotice(String groupID, String groupNotice, ZIMGroupNoticeUpdatedCallback callback) {
        groupNoticeUpdatedCallbacks.put(ZIMBridge.updateGroupNotice(id, groupID, groupNotice), callback);
    }

    public void transferGroupOwner(String groupID, String userID, ZIMGroupOwnerTransferredCallback callback) {
        groupOwnerTransferredCallbacks.put(ZIMBridge.transferGroupOwner(id, groupID, userID), callback);
    }

    public void setGroupMemberNickname(String groupID, String groupNickname, String userID, ZIMGroupMemberNicknameUpdatedCallback callback) {
        groupMemberNicknameUpdatedCallbacks.put(ZIMBridge.setGroupMemberNickname(id, groupID, groupNickname, userID), callback);
    }

    /**
     * Draws its own sequence, passed before groupID; shares groupAttributesOperatedCallbacks with
     * deleteGroupAttributes, whose sequence comes from the bridge instead.
     */
    public void setGroupAttributes(HashMap<String, String> groupAttributes, String groupID, ZIMGroupAttributesOperatedCallback callback) {
        int sequence = nextSequence();
        groupAttributesOperatedCallbacks.put(sequence, callback);
        ZIMBridge.setGroupAttributes(id, groupAttributes, sequence, groupID);
    }

    public void deleteGroupAttributes(List<String> keys, String groupID, ZIMGroupAttributesOperatedCallback callback) {
        groupAttributesOperatedCallbacks.put(ZIMBridge.deleteGroupAttributes(id, keys, groupID), callback);
    }

    public void queryGroupAttributes(List<String> keys, String groupID, ZIMGroupAttributesQueriedCallback callback) {
        groupAttributesQueriedCallbacks.put(ZIMBridge.queryGroupAttributes(id, keys, groupID), callback);
    }

    /**
     * Shares groupAttributesQueriedCallbacks with queryGroupAttributes; this variant sends no key
     * list.
     */
    public void queryGroupAllAttributes(String groupID, ZIMGroupAttributesQueriedCallback callback) {
        groupAttributesQueriedCallbacks.put(ZIMBridge.queryGroupAllAttributes(id, groupID), callback);
    }

    public void callInvite(List<String> userIDList, int timeout, String extendedData, ZIMCallInvitationSentCallback callback) {
        callInvitationSentCallback.put(ZIMBridge.callInvite(id, userIDList, timeout, extendedData), callback);
    }

    public void callReject(String callID, String extendedData, ZIMCallRejectionSentCallback callback) {
        callRejectionSentCallback.put(ZIMBridge.callReject(id, callID, extendedData), callback);
    }

    public void callAccept(String callID, String extendedData, ZIMCallAcceptanceSentCallback callback) {
        callAcceptanceSentCallback.put(ZIMBridge.callAccept(id, callID, extendedData), callback);
    }

    /**
     * Takes both the user list and the callID; the callback also receives the invitees that the
     * cancel could not reach.
     */
    public void callCancel(List<String> userIDList, String callID, String extendedData, ZIMCallCancelSentCallback callback) {
        callCancelSentCallback.put(ZIMBridge.callCancel(id, userIDList, callID, extendedData), callback);
    }

    public void queryConversationList(long timestamp, int count, ZIMConversationListQueriedCallback callback) {
        conversationListQueriedCallbacks.put(ZIMBridge.queryConversationList(id, timestamp, count), callback);
    }

    public void clearConversationUnreadMessageCount(String conversationID, ZIMConversationType conversationType, ZIMConversationUnreadMessageCountClearedCallback callback) {
        conversationUnreadMessageCountClearedCallbacks.put(ZIMBridge.clearConversationUnreadMessageCount(id, conversationID, conversationType.value()), callback);
    }

    public void deleteConversation(String conversationID, ZIMConversationType conversationType, boolean isAlsoDeleteServer, ZIMConversationDeletedCallback callback) {
        conversationDeletedCallbacks.put(ZIMBridge.deleteConversation(id, conversationID, conversationType.value(), isAlsoDeleteServer), callback);
    }

    /**
     * Both delete methods feed messageDeletedCallbacks. This one passes a list of messages, while
     * deleteMessage2 passes none and sends the conversation type before the conversation ID, the
     * reverse of this method's order.
     */
    public void deleteMessage(String conversationID, ZIMConversationType conversationType, List<ZIMMessage> messageList, boolean isAlsoDeleteServer, ZIMMessageDeletedCallback callback) {
        messageDeletedCallbacks.put(ZIMBridge.deleteMessage(id, conversationID, conversationType.value(), messageList, isAlsoDeleteServer), callback);
    }

    public void deleteMessage2(ZIMConversationType conversationType, String conversationID, boolean isAlsoDeleteServer, ZIMMessageDeletedCallback callback) {
        messageDeletedCallbacks.put(ZIMBridge.deleteMessage2(id, conversationType.value(), conversationID, isAlsoDeleteServer), callback);
    }

    /**
     * Both enums are reduced to their int codes with value() before the call; a null enum throws
     * NullPointerException here.
     */
    public void setConversationNotificationStatus(ZIMConversationNotificationStatus notificationStatus, String conversationID, ZIMConversationType conversationType, ZIMConversationNotificationStatusSetCallback callback) {
        conversationNotificationStatusSetCallbacks.put(ZIMBridge.setConversationNotificationStatus(id, notificationStatus.value(), conversationID, conversationType.value()), callback);
    }

    /**
     * Pre-increments the shared counter, so the first value is 1; for example, a createRoom
     * followed by a sendPeerMessage in a fresh process gets 1 and 2, whichever instances they run
     * on.
     */
    private static int nextSequence() {
        return ++lastSequence;
    }

    /**
     * TEXT and BARRAGE bodies are encoded as UTF-8, so "Hello, Bob!" becomes 11 bytes and each
     * non-ASCII character takes two to four; COMMAND bodies are already bytes and pass as they
     * are. Any other type yields an empty array rather than an error. The casts assume the type
     * matches the class, and a null body string or null type throws NullPointerException.
     */
    private static byte[] getContent(ZIMMessage message) {
        switch (message.getType()) {
            case TEXT:
                return ((ZIMTextMessage) message).message.getBytes(StandardCharsets.UTF_8);
            case BARRAGE:
                return ((ZIMBarrageMessage) message).message.getBytes(StandardCharsets.UTF_8);
            case COMMAND:
                return ((ZIMCommandMessage) message).message;
            default:
                return new byte[0];
        }
    }
}
