/*
 * Connects a native messaging engine to Java in both directions: the native methods send requests
 * down, and the static on* methods are the entry points through which results and events come back
 * up. Each on* method posts a Runnable to ZIMImpl.uiHandler. Inside it, the method resolves the
 * ZIMImpl instance for its long id. It then either calls that instance's eventHandler for
 * unsolicited events, or finds a one-shot callback in one of the instance's maps, keyed by a
 * sequence or callback id, invokes it and removes it. Structured results arrive as JSON text, and
 * the private parsers at the end turn them into entity objects, filling private fields of the
 * message classes through reflection. In most handlers a parse failure is logged and rethrown as a
 * RuntimeException on the handler's thread.
 */
package im.zego.zim.internal;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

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
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMCallInvitationSentInfo;
import im.zego.zim.entity.ZIMCallUserInfo;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMFileMessage;
import im.zego.zim.entity.ZIMGroup;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomFullInfo;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMConversationEvent;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupAttributesUpdateAction;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;
import im.zego.zim.enums.ZIMGroupState;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRoomAttributesUpdateAction;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class declares no fields. Per-instance state, meaning the event
 * handler and the maps of pending callbacks, lives on ZIMImpl and is reached through
 * ZIMImpl.getInstance(id) inside each posted Runnable.
 */
public final class ZIMBridge {

    /**
     * Methods marked native have their bodies in a JNI library. That library has to be loaded and
     * linked before the first call, or the JVM throws UnsatisfiedLinkError.
     */
    public static native String getVersion();

    public static native void setCacheConfig(String cacheConfig);

    /**
     * Unlike the other configuration calls above it, this one also takes an instance id.
     */
    public static native void setLogConfig(String logConfig, long id);

    public static native void setPushID(String pushID);

    /**
     * Takes a long id plus the Android Context and returns a long. The on* methods below receive
     * the same kind of long id and resolve it with ZIMImpl.getInstance.
     */
    public static native long create(long id, Context context);

    public static native void destroy(long id);

    /**
     * The int results of these requests come straight back from native code. Nothing in this class
     * inspects them, so what they mean is decided by the caller.
     */
    public static native int renewToken(long id, String token);

    /**
     * The login outcome arrives later through onLoggedIn, which matches its callback by a
     * callbackID rather than by a sequence argument passed here.
     */
    public static native int login(long id, String userID, String userName, String token);

    public static native void logout(long id);

    public static native int uploadLog(long id);

    public static native int queryUsersInfo(long id, List<String> userIDs);

    /**
     * createRoom and enterRoom share an identical parameter list. Here the force flag is an int,
     * not a boolean as in setRoomAttributes, so callers must pass a number.
     */
    public static native int createRoom(long id, String roomID, HashMap<String, String> attributes, int isForce, String reason, int sequence);

    public static native int enterRoom(long id, String roomID, HashMap<String, String> attributes, int isForce, String reason, int sequence);

    public static native int joinRoom(long id, String roomID);

    public static native int leaveRoom(long id, String roomID);

    /**
     * The three booleans sit between sequence and roomID. Because all three have the same type,
     * swapping two of them still compiles but changes the request silently.
     */
    public static native int setRoomAttributes(long id, HashMap<String, String> roomAttributes, int sequence, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner, String roomID);

    public static native int deleteRoomAttributes(long id, List<String> keys, boolean isForce, String roomID);

    /**
     * A batch is bracketed by this call and endRoomAttributesBatchOperation for the same roomID.
     * The result is reported through onRoomAttributesBatchOperated.
     */
    public static native int beginRoomAttributesBatchOperation(long id, String roomID, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner);

    public static native int endRoomAttributesBatchOperation(long id, String roomID);

    public static native int queryRoomAllAttributes(long id, String roomID);

    /**
     * nextFlag is a String here and is echoed back as a String by onMemberQueried. The group
     * member query instead reports an int nextFlag.
     */
    public static native int queryRoomMember(long id, String roomID, int count, String nextFlag);

    public static native int queryRoomOnlineMemberCount(long id, String roomID);

    /**
     * The room, peer and group send methods have identical parameter lists and pass the message
     * body as raw bytes. Only the method chosen decides which kind of conversation the bytes go
     * to.
     */
    public static native int sendRoomMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved);

    public static native int sendPeerMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved);

    /**
     * Carries no content bytes. The media payload is described only by the conversation fields and
     * the extra strings, and upload progress comes back through onMediaMessageUploadingProgress.
     */
    public static native int sendMediaMessage(long id, String conversationID, String conversationName, int type, int conversationType, boolean notifyMsgReceived, String resourceID, String extras, String rule, int sequence);

    public static native int sendGroupMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved);

    /**
     * The four next* and messageSeq values are the position to page from. isForw chooses the
     * paging direction, and the resulting list comes back through onMessageQueried.
     */
    public static native int queryHistoryMessage(long id, String conversationID, int conversationType, int count, boolean isForw, long nextMessageID, long nextTimestamp, long nextLocalMessageID, long messageSeq, int sequence);

    /**
     * Takes the whole ZIMMediaMessage object rather than an id. Progress and the final result both
     * look up mediaDownloadedCallbacks, so one registered callback serves several events.
     */
    public static native int downloadMediaFile(long id, ZIMMediaMessage message, int fileType);

    public static native int createGroup(long id, String groupName, String groupID, String groupNotice, List<String> userIDList, HashMap<String, String> groupAttributes, int sequence);

    public static native int joinGroup(long id, String groupID);

    public static native int leaveGroup(long id, String groupID);

    public static native int dismissGroup(long id, String groupID);

    public static native int inviteUsersIntoGroup(long id, List<String> userIDList, String groupID);

    public static native int kickoutGroupMember(long id, List<String> userIDList, String groupID);

    public static native int queryGroupList(long id);

    public static native int queryGroupInfo(long id, String groupID);

    /**
     * memberState is an int code. The result arrives in onGroupMemberListQueried together with an
     * int nextFlag.
     */
    public static native int queryGroupMemberList(long id, String groupID, int memberState, int sequence);

    public static native int queryGroupMemberInfo(long id, String groupID, String userID);

    public static native int setGroupMemberRole(long id, int role, String groupID, String userID);

    public static native int updateGroupName(long id, String groupID, String groupName);

    public static native int updateGroupNotice(long id, String groupID, String groupNotice);

    public static native int transferGroupOwner(long id, String groupID, String userID);

    public static native int setGroupMemberNickname(long id, String groupID, String groupNickname, String userID);

    public static native int setGroupAttributes(long id, HashMap<String, String> groupAttributes, int sequence, String groupID);

    public static native int deleteGroupAttributes(long id, List<String> keys, String groupID);

    public static native int queryGroupAttributes(long id, List<String> keys, String groupID);

    public static native int queryGroupAllAttributes(long id, String groupID);

    /**
     * The timeout given here is echoed back as sentInfo.timeout in onCallInvitationSent.
     */
    public static native int callInvite(long id, List<String> userIDList, int timeout, String extendedData);

    public static native int callReject(long id, String callID, String extendedData);

    public static native int callAccept(long id, String callID, String extendedData);

    public static native int callCancel(long id, List<String> userIDList, String callID, String extendedData);

    /**
     * timestamp and count mark the page of conversations wanted. The list is returned as JSON text
     * to onConversationListQueried.
     */
    public static native int queryConversationList(long id, long timestamp, int count);

    public static native int clearConversationUnreadMessageCount(long id, String conversationID, int conversationType);

    public static native int deleteConversation(long id, String conversationID, int conversationType, boolean isAlsoDeleteServer);

    /**
     * Deletes the listed ZIMMessage objects, passing them straight through to native code.
     */
    public static native int deleteMessage(long id, String conversationID, int conversationType, List<ZIMMessage> messageList, boolean isAlsoDeleteServer);

    /**
     * Takes no message list, and puts conversationType before conversationID, which is the reverse
     * of deleteMessage. Mixing up the two argument orders still compiles because one argument is
     * an int and the other a String only in these positions.
     */
    public static native int deleteMessage2(long id, int conversationType, String conversationID, boolean isAlsoDeleteServer);

    public static native int setConversationNotificationStatus(long id, int notificationStatus, String conversationID, int conversationType);


    /**
     * Converts the raw int code with ZIMErrorCode.getZIMErrorCode, pairs it with the message text,
     * and passes both to the instance's eventHandler. The event is dropped when either the
     * instance or its handler is missing.
     */
    public static void onError(long id, int code, String message) {
        // Native code can call in on any thread. Posting moves all parsing and every user callback
        // onto the thread that uiHandler serves, so callbacks never run at the same time as one
        // another.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lookup runs inside run(), not at call time. A result that is still queued
                // when getInstance stops returning an instance for this id is therefore dropped
                // silently.
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler imEventHandler = zim.eventHandler;
                if (imEventHandler != null) {
                    ZIMError zimError = new ZIMError();
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(code));
                    zimError.setMessage(message);
                    imEventHandler.onError(zim, zimError);
                }
            }
        });
    }

    /**
     * second is forwarded unchanged. Reacting to it, for example by calling renewToken, is left to
     * the event handler.
     */
    public static void onTokenWillExpire(long id, int second) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler imEventHandler = zim.eventHandler;
                if (imEventHandler != null) {
                    imEventHandler.onTokenWillExpire(zim, second);
                }
            }
        });
    }

    /**
     * Login results are keyed by callbackID in loggedInCallbacks. The entry is removed after the
     * call, so each registered login callback fires at most once.
     */
    public static void onLoggedIn(long id, int errorCode, String errorMsg, int callbackID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMLoggedInCallback imLoggedInCallback = zim.loggedInCallbacks.get(callbackID);
                    if (imLoggedInCallback != null) {
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMsg);
                        imLoggedInCallback.onLoggedIn(zimError);
                    }
                    // Sits outside the null check, so the map entry is cleared whether or not a
                    // callback was stored for this id.
                    zim.loggedInCallbacks.remove(callbackID);
                }
            }
        });
    }

    /**
     * Follows the same pattern as onLoggedIn but uses logUploadedCallbacks: look up by callbackID,
     * call if present, then always remove.
     */
    public static void onLogUploaded(long id, int errorCode, String errorMsg, int callbackID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMLogUploadedCallback imLogUploadedCallback = zim.logUploadedCallbacks.get(callbackID);
                    if (imLogUploadedCallback != null) {
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMsg);
                        imLogUploadedCallback.onLogUploaded(zimError);
                    }
                    zim.logUploadedCallbacks.remove(callbackID);
                }
            }
        });
    }

    /**
     * Both lists arrive as JSON array text. successList becomes ZIMUserInfo objects, and failList
     * becomes ZIMErrorUserInfo objects, each of which needs an int "reason".
     */
    public static void onUsersInfoQueried(long id, String successList, String failList, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMUsersInfoQueriedCallback callback = zim.usersInfoQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                // Malformed array text already turns into an empty JSONArray here. Only entries
                // that are present but malformed, such as a failed entry with no "reason", reach
                // the catch below.
                JSONArray jsonSuccess = getJsonArray(successList);
                JSONArray jsonFail = getJsonArray(failList);
                // The catch takes any Exception, and the callback call sits inside the try.
                // Anything the callback throws is therefore also logged as a parse failure and
                // replaced with the RuntimeException.
                try {
                    ZIMError error = new ZIMError();
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMsg);
                    ArrayList<ZIMUserInfo> success = getZIMUserInfoListFromJson(jsonSuccess);
                    ArrayList<ZIMErrorUserInfo> errorUserList = getZIMErrorUserInfoListFromJson(jsonFail);
                    callback.onUsersInfoQueried(success, errorUserList, error);
                } catch (Exception e) {
                    Log.e("ZIM", "[onUsersInfoQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onUsersInfoQueried] error");
                } finally {
                    // Runs in finally, so the callback is unregistered even when parsing or the
                    // callback throws.
                    zim.usersInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Uses remove instead of get, so the lookup also unregisters the callback in one step and a
     * repeated result for the same sequence finds nothing.
     */
    public static void onTokenReNewed(long id, String newToken, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMTokenRenewedCallback callback = zim.tokenRenewedCallbacks.remove(sequence);
                    if (callback != null) {
                        ZIMError error = new ZIMError();
                        error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        error.setMessage(errorMsg);
                        callback.onTokenRenewed(newToken, error);
                    }
                }
            }
        });
    }

    /**
     * state and event are int codes mapped to enums here. extendedData text that does not parse
     * reaches the handler as an empty JSONObject rather than null.
     */
    public static void onConnectionStateChanged(long id, int state, int event, String extendedData) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback != null) {
                    callback.onConnectionStateChanged(zim, ZIMConnectionState.getZIMConnectionState(state), ZIMConnectionEvent.getZIMConnectionEvent(event), getJsonObject(extendedData));
                }
            }
        });
    }

    /**
     * Has the same shape as onConnectionStateChanged, plus the roomID passed through as given.
     */
    public static void onRoomStateChanged(long id, int state, int event, String extendedData, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback != null) {
                    callback.onRoomStateChanged(zim, ZIMRoomState.getZIMRoomState(state), ZIMRoomEvent.getZIMRoomEvent(event), getJsonObject(extendedData), roomID);
                }
            }
        });
    }

    /**
     * memberList is a JSON array of objects carrying "userID" and "userName". A missing field
     * becomes null, but an element that is not an object throws.
     */
    public static void onRoomMemberJoined(long id, String memberList, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(memberList);
                try {
                    callback.onRoomMemberJoined(zim, getZIMUserInfoListFromJson(jsonArray), roomID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomMemberJoined] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onRoomMemberJoined] error");
                }
            }
        });
    }

    /**
     * Parses the same way as onRoomMemberJoined, but the list goes to onRoomMemberLeft.
     */
    public static void onRoomMemberLeft(long id, String memberList, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(memberList);
                try {
                    callback.onRoomMemberLeft(zim, getZIMUserInfoListFromJson(jsonArray), roomID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomMemberLeft] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onRoomMemberLeft] error");
                }
            }
        });
    }

    /**
     * action is mapped to an enum before the attributes are parsed, and the update info object is
     * built field by field.
     */
    public static void onRoomAttributesUpdated(long id, String attributes, int action, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                ZIMRoomAttributesUpdateInfo updateInfo = new ZIMRoomAttributesUpdateInfo();
                updateInfo.action = ZIMRoomAttributesUpdateAction.getZIMRoomAttributesUpdateAction(action);
                // This is the only event handler that does not rethrow. On a JSONException it
                // prints the stack trace and still delivers updateInfo, with roomAttributes
                // holding whatever it had when parsing stopped.
                try {
                    updateInfo.roomAttributes = getZIMAttributesFromJson(getJsonArray(attributes));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onRoomAttributesUpdated(zim, updateInfo, roomID);
            }
        });
    }

    /**
     * The list arrives already built by native code, so nothing is parsed here.
     */
    public static void onRoomAttributesBatchUpdated(long id, List<ZIMRoomAttributesUpdateInfo> updateInfo, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                // The cast requires the List passed in to be an ArrayList at run time. Any other
                // List implementation throws ClassCastException inside run().
                callback.onRoomAttributesBatchUpdated(zim, (ArrayList<ZIMRoomAttributesUpdateInfo>) updateInfo, roomID);
            }
        });
    }

    /**
     * errorKeys is an already built list of the keys that could not be set or deleted, and it is
     * passed through unchanged.
     */
    public static void onRoomAttributesOperated(long id, String roomID, int sequence, ArrayList<String> errorKeys, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                // remove both fetches and unregisters the callback, so once this line runs the
                // entry is gone even if the callback then throws.
                ZIMRoomAttributesOperatedCallback callback = zim.roomAttributesOperatedCallbacks.remove(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomAttributesOperated(roomID, errorKeys, error);
                zim.roomAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Fills roomAllAttributesQueriedCallbacks' owner with the full attribute map. The array is a
     * list of {"key","value"} objects, and duplicate keys keep the last value. The log lines use
     * the tag onRoomAttributesQueried, not this method's name.
     */
    public static void onAllAttributesQueried(long id, String roomID, String attributeArray, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomAttributesQueriedCallback callback = zim.roomAllAttributesQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(attributeArray);
                try {
                    ZIMError error = new ZIMError();
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMsg);
                    // Example: [{"key":"a","value":"1"},{"key":"a","value":"2"}] becomes {a=2}. An
                    // element without "value" throws JSONException, which is caught below.
                    HashMap<String, String> attributes = getZIMAttributesFromJson(jsonArray);
                    callback.onRoomAttributesQueried(roomID, attributes, error);
                } catch (Exception e) {
                    Log.e("ZIM", "[onRoomAttributesQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onRoomAttributesQueried] error");
                } finally {
                    zim.roomAllAttributesQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Reports the end of a batch started with beginRoomAttributesBatchOperation. The entry is
     * removed only after the callback returns normally.
     */
    public static void onRoomAttributesBatchOperated(long id, String roomID, int sequence, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomAttributesBatchOperatedCallback callback = zim.roomAttributesBatchOperatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onRoomAttributesBatchOperated(roomID, errorInfo);
                zim.roomAttributesBatchOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Entries whose "type" is -1 are skipped by getZIMMessageListFromJson. The handler can
     * therefore receive fewer messages than the array held, or an empty list.
     */
    public static void onReceiveRoomMessage(long id, String messageArray, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messageArray);
                try {
                    callback.onReceiveRoomMessage(zim, getZIMMessageListFromJson(jsonArray), roomID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveRoomMessage] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onReceiveRoomMessage] error");
                }
            }
        });
    }

    /**
     * The third argument is the sender's user id, where the room variant passes a room id.
     */
    public static void onReceivePeerMessage(long id, String messageArray, String fromUserID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messageArray);
                try {
                    callback.onReceivePeerMessage(zim, getZIMMessageListFromJson(jsonArray), fromUserID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceivePeerMessage] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onReceivePeerMessage] error");
                }
            }
        });
    }

    /**
     * The sent message is rebuilt from JSON and delivered together with the error, so even a
     * failed send gets a message object. That object is null when its "type" is -1.
     */
    public static void onMessageSent(long id, int sequence, String messageObject, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMessageSentCallback callback = zim.messageSentCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                // Text that does not parse becomes an empty JSONObject. getZIMMessageFromJson then
                // throws on the first required key, "type", which ends in the RuntimeException
                // below.
                JSONObject jsonObject = getJsonObject(messageObject);
                try {
                    ZIMMessage result = getZIMMessageFromJson(jsonObject);
                    ZIMError error = new ZIMError();
                    error.setMessage(errorMsg);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    callback.onMessageSent(result, error);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageSent] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onMessageSent] error");
                } finally {
                    zim.messageSentCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Shares mediaMessageSentCallbacks with onMediaMessageUploadingProgress. Only this final
     * result removes the entry, in the finally block.
     */
    public static void onMediaMessageSent(long id, int sequence, String messageObject, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMediaMessageSentCallback callback = zim.mediaMessageSentCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageObject);
                try {
                    ZIMMessage result = getZIMMessageFromJson(jsonObject);
                    ZIMError error = new ZIMError();
                    error.setMessage(errorMsg);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    callback.onMessageSent(result, error);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaMessageSent] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onMediaMessageSent] error");
                } finally {
                    zim.mediaMessageSentCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Uses get and never removes. The same callback must stay registered so that later progress
     * reports, and the final onMediaMessageSent with the same sequence, can still find it.
     */
    public static void onMediaMessageUploadingProgress(long id, long currentFileSize, long totalFileSize, int sequence, String messageJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMediaMessageSentCallback callback = zim.mediaMessageSentCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageJson);
                try {
                    // Parses directly with the media parser, so an UNKNOWN type arrives here as a
                    // ZIMMediaMessage rather than a plain ZIMMessage. The callback is given null
                    // as its first argument, with the parsed message last.
                    ZIMMediaMessage message = getZIMMediaMessageFromJson(jsonObject);
                    callback.onMediaUploadingProgress(null, currentFileSize, totalFileSize, message);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaMessageUploadingProgress] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onMediaMessageUploadingProgress] error");
                }
            }
        });
    }

    /**
     * Parses the same way as the room and peer variants. The third argument is the group id the
     * messages belong to.
     */
    public static void onReceiveGroupMessage(long id, String messageArray, String fromGroupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messageArray);
                try {
                    callback.onReceiveGroupMessage(zim, getZIMMessageListFromJson(jsonArray), fromGroupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveGroupMessage] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onReceiveGroupMessage] error");
                }
            }
        });
    }

    /**
     * Progress uses get only, leaving the entry in mediaDownloadedCallbacks for later progress
     * reports and the final onMediaDownloaded. The catch takes any Exception, so errors thrown by
     * the callback are also turned into the RuntimeException.
     */
    public static void onMediaDownloadingProgress(long id, String messageObject, long currentFileSize, long totalFileSize, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMediaDownloadedCallback callback = zim.mediaDownloadedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageObject);
                try {
                    ZIMMessage message = getZIMMessageFromJson(jsonObject);
                    callback.onMediaDownloadingProgress(message, currentFileSize, totalFileSize);
                } catch (Exception e) {
                    Log.e("ZIM", "[onMediaDownloaded] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onMediaDownloaded] error");
                }
            }
        });
    }

    /**
     * Parsing happens inside the try, while the callback call and the removal come after it. A
     * parse failure throws before either runs.
     */
    public static void onMediaDownloaded(long id, int sequence, int errorCode, String errorMsg, String messageObject) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMediaDownloadedCallback callback = zim.mediaDownloadedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject jsonResult = getJsonObject(messageObject);

                ZIMMessage message;
                ZIMError error;
                try {
                    message = getZIMMessageFromJson(jsonResult);
                    error = new ZIMError();
                    error.setMessage(errorMsg);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaDownloaded] Can not parse the message!");
                    e.printStackTrace();
                    throw new RuntimeException("[ZIM] [onMediaDownloaded] error message:");
                }
                callback.onMediaDownloaded(message, error);
                // This is the one place where the download callback is unregistered, so it must
                // run only after the final result, never after progress.
                zim.mediaDownloadedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Builds three things from separate inputs: an object for the group, and two arrays for the
     * joined members and the users that failed. All three must parse, or the callback is never
     * called.
     */
    public static void onGroupCreated(long id, String info, String userList, String errorList, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupCreatedCallback callback = zim.groupCreatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject infoJson = getJsonObject(info);
                JSONArray userJson = getJsonArray(userList);
                JSONArray errorJson = getJsonArray(errorList);
                try {
                    ZIMError errorObj = new ZIMError();
                    errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorObj.setMessage(errorMsg);
                    // Order of parsing: members, then group info, then failures. Group info needs
                    // an int "status", and each failed entry needs an int "reason".
                    ArrayList<ZIMGroupMemberInfo> userObjList = getZIMGroupMemberInfoListFromJson(userJson);
                    ZIMGroupFullInfo groupInfo = getZIMGroupFullInfoFromJson(infoJson);
                    ArrayList<ZIMErrorUserInfo> errorObjList = getZIMErrorUserInfoListFromJson(errorJson);
                    callback.onGroupCreated(groupInfo, userObjList, errorObjList, errorObj);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupCreated] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupCreated] error");
                } finally {
                    zim.groupCreatedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * The group object must carry "status". Its "groupAttributes" is itself JSON text holding an
     * array, which is parsed a second time.
     */
    public static void onGroupJoined(long id, String info, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupJoinedCallback callback = zim.groupJoinedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject infoJson = getJsonObject(info);
                try {
                    ZIMError errorObj = new ZIMError();
                    errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorObj.setMessage(errorMsg);
                    ZIMGroupFullInfo groupInfo = getZIMGroupFullInfoFromJson(infoJson);
                    callback.onGroupJoined(groupInfo, errorObj);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupJoined] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupJoined] error");
                } finally {
                    zim.groupJoinedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * info is passed on as a plain string without parsing. The entry is removed only after the
     * callback returns.
     */
    public static void onGroupLeft(long id, String info, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupLeftCallback callback = zim.groupLeftCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorObj = new ZIMError();
                errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorObj.setMessage(errorMsg);
                callback.onGroupLeft(info, errorObj);
                zim.groupLeftCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Follows the same flow as onGroupLeft, against groupDismissedCallbacks.
     */
    public static void onGroupDismissed(long id, String info, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupDismissedCallback callback = zim.groupDismissedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorObj = new ZIMError();
                errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorObj.setMessage(errorMsg);
                callback.onGroupDismissed(info, errorObj);
                zim.groupDismissedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Each invited member needs an int "role", and each failed entry needs an int "reason". A
     * missing role anywhere fails the whole result.
     */
    public static void onGroupUsersInvited(long id, String groupID, String userList, String errorList, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupUsersInvitedCallback callback = zim.groupUsersInvitedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray userJson = getJsonArray(userList);
                JSONArray errorJson = getJsonArray(errorList);
                try {
                    ZIMError errorObj = new ZIMError();
                    errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorObj.setMessage(errorMsg);
                    ArrayList<ZIMGroupMemberInfo> userObjList = getZIMGroupMemberInfoListFromJson(userJson);
                    ArrayList<ZIMErrorUserInfo> errorObjList = getZIMErrorUserInfoListFromJson(errorJson);
                    callback.onGroupUsersInvited(groupID, userObjList, errorObjList, errorObj);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupUsersInvited] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupUsersInvited] error");
                } finally {
                    zim.groupUsersInvitedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * userIDList is already a built list and is passed through. Only the failure list is parsed
     * from JSON.
     */
    public static void onGroupMemberKickedout(long id, String groupID, ArrayList<String> userIDList, String errorList, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupMemberKickedCallback callback = zim.groupMemberKickedoutCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray errorJson = getJsonArray(errorList);
                try {
                    ZIMError errorObj = new ZIMError();
                    errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorObj.setMessage(errorMsg);
                    ArrayList<ZIMErrorUserInfo> errorObjList = getZIMErrorUserInfoListFromJson(errorJson);
                    callback.onGroupMemberKicked(groupID, userIDList, errorObjList, errorObj);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberKickedout] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupMemberKickedout] error");
                } finally {
                    zim.groupMemberKickedoutCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Carries no JSON, so only the error code is converted before the callback runs.
     */
    public static void onGroupOwnerTransferred(long id, String groupID, String userID, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupOwnerTransferredCallback callback = zim.groupOwnerTransferredCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorObj = new ZIMError();
                errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorObj.setMessage(errorMsg);
                callback.onGroupOwnerTransferred(groupID, userID, errorObj);
                zim.groupOwnerTransferredCallbacks.remove(sequence);
            }
        });
    }

    /**
     * A single member object is parsed, with the nickname read from the JSON key "nickname". An
     * absent "role" throws and is logged as a parse failure.
     */
    public static void onGroupMemberInfoQueried(long id, String memberInfo, String groupID, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupMemberInfoQueriedCallback callback = zim.groupMemberInfoQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject memberJson = getJsonObject(memberInfo);
                try {
                    ZIMError errorObj = new ZIMError();
                    errorObj.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorObj.setMessage(errorMsg);
                    ZIMGroupMemberInfo memberObj = getZIMGroupMemberInfoFromJson(memberJson);
                    callback.onGroupMemberInfoQueried(groupID, memberObj, errorObj);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberInfoQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupMemberInfoQueried] error");
                } finally {
                    zim.groupMemberInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * role is passed through as the raw int.
     */
    public static void onGroupMemberRoleUpdated(long id, String groupID, String userID, int role, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupMemberRoleUpdatedCallback callback = zim.groupMemberRoleUpdatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onGroupMemberRoleUpdated(groupID, userID, role, errorInfo);
                zim.groupMemberRoleUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Parses the same {"key","value"} array format as the room attribute query, so duplicate keys
     * keep the last value.
     */
    public static void onGroupAttributesQueried(long id, String groupID, String attributeArray, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupAttributesQueriedCallback callback = zim.groupAttributesQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(attributeArray);
                try {
                    ZIMError error = new ZIMError();
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMsg);
                    HashMap<String, String> attributes = getZIMAttributesFromJson(jsonArray);
                    callback.onGroupAttributesQueried(groupID, attributes, error);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupAttributesQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupAttributesQueried] error");
                } finally {
                    zim.groupAttributesQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Echoes back groupID and groupName as given. It is keyed by sequence in
     * groupNameUpdatedCallbacks.
     */
    public static void onGroupNameUpdated(long id, String groupID, String groupName, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupNameUpdatedCallback callback = zim.groupNameUpdatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onGroupNameUpdated(groupID, groupName, errorInfo);
                zim.groupNameUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Has the same shape as onGroupNameUpdated, for the group notice.
     */
    public static void onGroupNoticeUpdated(long id, String groupID, String groupNotice, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupNoticeUpdatedCallback callback = zim.groupNoticeUpdatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onGroupNoticeUpdated(groupID, groupNotice, errorInfo);
                zim.groupNoticeUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Passes groupID, userID and the new nickname through unchanged.
     */
    public static void onGroupMemberNicknameUpdated(long id, String groupID, String userID, String userNickname, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupMemberNicknameUpdatedCallback callback = zim.groupMemberNicknameUpdatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onGroupMemberNicknameUpdated(groupID, userID, userNickname, errorInfo);
                zim.groupMemberNicknameUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * attributeArray is the already built list of attribute keys for this result and is handed
     * over unchanged.
     */
    public static void onGroupAttributesOperated(long id, String groupID, ArrayList<String> attributeArray, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupAttributesOperatedCallback callback = zim.groupAttributesOperatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError errorInfo = new ZIMError();
                errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                errorInfo.setMessage(errorMsg);
                callback.onGroupAttributesOperated(groupID, attributeArray, errorInfo);
                zim.groupAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * nextFlag is an int here, unlike the String nextFlag of the room member query. It is passed
     * straight to the callback for fetching the next page.
     */
    public static void onGroupMemberListQueried(long id, String groupID, String memberList, int nextFlag, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupMemberListQueriedCallback callback = zim.groupMemberListQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray memberArray = getJsonArray(memberList);
                try {
                    ZIMError errorInfo = new ZIMError();
                    errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorInfo.setMessage(errorMsg);
                    ArrayList<ZIMGroupMemberInfo> userList = getZIMGroupMemberInfoListFromJson(memberArray);
                    callback.onGroupMemberListQueried(groupID, userList, nextFlag, errorInfo);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberListQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupMemberListQueried] error");
                } finally {
                    zim.groupMemberListQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * The room info is assembled from just the id and the name. Every other field of
     * ZIMRoomFullInfo and ZIMRoomInfo keeps its default value.
     */
    public static void onRoomCreated(long id, int sequence, String roomID, String roomName, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomCreatedCallback callback = zim.roomCreatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID = roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomCreated(roomFullInfo, error);
                zim.roomCreatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Builds the same minimal room info as onRoomCreated, using roomJoinedCallbacks.
     */
    public static void onRoomJoined(long id, int sequence, String roomID, String roomName, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomJoinedCallback callback = zim.roomJoinedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID = roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomJoined(roomFullInfo, error);
                zim.roomJoinedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Builds the same minimal room info as onRoomCreated, using roomEnteredCallbacks.
     */
    public static void onRoomEntered(long id, int sequence, String roomID, String roomName, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomEnteredCallback callback = zim.roomEnteredCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID = roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomEntered(roomFullInfo, error);
                zim.roomEnteredCallbacks.remove(sequence);
            }
        });
    }

    /**
     * remove doubles as the lookup, so the callback is unregistered before it runs.
     */
    public static void onRoomLeft(long id, String roomID, int sequence, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomLeftCallback callback = zim.roomLeftCallbacks.remove(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomLeft(roomID, error);
                zim.roomLeftCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Members are parsed before the error is built. nextFlag is passed on as a string for paging.
     */
    public static void onMemberQueried(long id, String roomID, int sequence, String memberList, String nextFlag, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomMemberQueriedCallback callback = zim.roomMemberQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray queriedList = getJsonArray(memberList);
                try {
                    ArrayList<ZIMUserInfo> queriedMemberList = getZIMUserInfoListFromJson(queriedList);
                    ZIMError error = new ZIMError();
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMsg);
                    callback.onRoomMemberQueried(roomID, queriedMemberList, nextFlag, error);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMemberQueried] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onMemberQueried] error");
                } finally {
                    zim.roomMemberQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * count is delivered as received, with no parsing.
     */
    public static void onRoomOnlineMemberCountQueried(long id, String roomID, int sequence, int count, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMRoomOnlineMemberCountQueriedCallback callback = zim.onlineCountQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(errorMsg);
                callback.onRoomOnlineMemberCountQueried(roomID, count, error);
                zim.onlineCountQueriedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Updated and deleted attributes arrive as separate arrays and are merged into one list. The
     * update entry comes first, paired with SET, and the delete entry follows, paired with
     * DELETE.
     */
    public static void onGroupAttributesUpdatedEvent(long id, String updateInfo, String deleteInfo, String operatedInfo, String groupID) {
        // An example trace: updateInfo [{"key":"a","value":"1"}] with deleteInfo "[]" gives a list
        // holding only the SET entry. If both arrays are empty, the handler still fires, with an
        // empty list.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    // operatedInfo must contain an "operatedUserInfo" object with an int "role".
                    // If it does not, the whole event fails with the RuntimeException, even when
                    // the attributes parse.
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    HashMap<String, String> updateAttrs = getZIMAttributesFromJson(getJsonArray(updateInfo));
                    HashMap<String, String> deleteAttrs = getZIMAttributesFromJson(getJsonArray(deleteInfo));

                    ZIMGroupAttributesUpdateInfo updateInfoObj = new ZIMGroupAttributesUpdateInfo();
                    updateInfoObj.action = ZIMGroupAttributesUpdateAction.SET;
                    updateInfoObj.groupAttributes = updateAttrs;

                    ZIMGroupAttributesUpdateInfo deleteInfoObj = new ZIMGroupAttributesUpdateInfo();
                    deleteInfoObj.action = ZIMGroupAttributesUpdateAction.DELETE;
                    deleteInfoObj.groupAttributes = deleteAttrs;

                    ArrayList<ZIMGroupAttributesUpdateInfo> infoList = new ArrayList<>();
                    if (updateInfoObj.groupAttributes.size() > 0) {
                        infoList.add(updateInfoObj);
                    }
                    if (deleteInfoObj.groupAttributes.size() > 0) {
                        infoList.add(deleteInfoObj);
                    }

                    callback.onGroupAttributesUpdated(zim, infoList, operatedInfoObj, groupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupAttributesUpdatedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupAttributesUpdatedEvent] error");
                }
            }
        });
    }

    /**
     * The list of affected members comes from userInfo and is parsed before operatedInfo. Either
     * one failing stops the event.
     */
    public static void onGroupMemberStateChangedEvent(long id, String userInfo, int state, int event, String operatedInfo, String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    ArrayList<ZIMGroupMemberInfo> userList = getZIMGroupMemberInfoListFromJson(getJsonArray(userInfo));
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    callback.onGroupMemberStateChanged(zim, ZIMGroupMemberState.getZIMGroupMemberState(state), ZIMGroupMemberEvent.getZIMGroupMemberEvent(event), userList, operatedInfoObj, groupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMemberStateChangedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupMemberStateChangedEvent] error");
                }
            }
        });
    }

    /**
     * Both operatedInfo and groupInfo are required to parse. groupInfo needs an int "status", and
     * its "groupAttributes" is parsed from nested JSON text.
     */
    public static void onGroupStateChangedEvent(long id, int state, int event, String operatedInfo, String groupInfo) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    ZIMGroupFullInfo groupInfoObj = getZIMGroupFullInfoFromJson(getJsonObject(groupInfo));
                    callback.onGroupStateChanged(zim, ZIMGroupState.getZIMGroupState(state), ZIMGroupEvent.getZIMGroupEvent(event), operatedInfoObj, groupInfoObj);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupStateChangedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupStateChangedEvent] error");
                }
            }
        });
    }

    /**
     * notice is passed through as text. Only the operator info is parsed.
     */
    public static void onGroupNoticeUpdatedEvent(long id, String notice, String operatedInfo, String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    callback.onGroupNoticeUpdated(zim, notice, operatedInfoObj, groupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupNoticeUpdatedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupNoticeUpdatedEvent] error");
                }
            }
        });
    }

    /**
     * The name is passed through. Only the operator info is parsed, and it throws when
     * "operatedUserInfo" is absent.
     */
    public static void onGroupNameUpdatedEvent(long id, String name, String operatedInfo, String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    callback.onGroupNameUpdated(zim, name, operatedInfoObj, groupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupNameUpdatedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupNameUpdatedEvent] error");
                }
            }
        });
    }

    /**
     * Parses the changed members and then the operator. Each member needs an int "role".
     */
    public static void onGroupMemberInfoUpdatedEvent(long id, String userInfo, String operatedInfo, String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                try {
                    ArrayList<ZIMGroupMemberInfo> userList = getZIMGroupMemberInfoListFromJson(getJsonArray(userInfo));
                    ZIMGroupOperatedInfo operatedInfoObj = getZIMGroupOperatedInfoFromJson(getJsonObject(operatedInfo));
                    callback.onGroupMemberInfoUpdated(zim, userList, operatedInfoObj, groupID);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMemberInfoUpdatedEvent] Can not parse the user info!");
                    throw new RuntimeException("[ZIM] [onGroupMemberInfoUpdatedEvent] error");
                }
            }
        });
    }

    /**
     * The group info comes in as flat arguments instead of one JSON object. muteFlag is mapped to
     * the notification status, and groupAttributes is the only part parsed from JSON.
     */
    public static void onGroupInfoQueried(long id, String groupID, String groupName, String groupIntroduction, String groupAttributes, int muteFlag, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupInfoQueriedCallback callback = zim.groupInfoQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                try {
                    ZIMError errorInfo = new ZIMError();
                    errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorInfo.setMessage(errorMsg);
                    ZIMGroupFullInfo groupInfo = new ZIMGroupFullInfo();
                    ZIMGroupInfo groupBaseInfo = new ZIMGroupInfo();
                    groupInfo.baseInfo = groupBaseInfo;
                    groupBaseInfo.groupID = groupID;
                    groupBaseInfo.groupName = groupName;
                    groupInfo.groupNotice = groupIntroduction;
                    groupInfo.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(muteFlag);
                    JSONArray attributesArray = getJsonArray(groupAttributes);
                    HashMap<String, String> attributes = getZIMAttributesFromJson(attributesArray);
                    groupInfo.groupAttributes = attributes;
                    callback.onGroupInfoQueried(groupInfo, errorInfo);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupInfoQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupInfoQueried] error");
                } finally {
                    zim.groupInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * The group list uses the light ZIMGroup shape. Its status is read from "statusInfo" with a
     * default of 0, unlike the full group info, which requires "status".
     */
    public static void onGroupListQueried(long id, String groupList, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMGroupListQueriedCallback callback = zim.groupListQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray groupArray = getJsonArray(groupList);
                try {
                    ZIMError errorInfo = new ZIMError();
                    errorInfo.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    errorInfo.setMessage(errorMsg);
                    callback.onGroupListQueried(getZIMGroupInfoListFromJson(groupArray), errorInfo);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupListQueried] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onGroupListQueried] error");
                } finally {
                    zim.groupListQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Each change entry needs an int "event" and a full "conversation" object, which in turn must
     * contain a complete "lastMessage".
     */
    public static void onConversationChanged(long id, String convInfo) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                JSONArray jsonResult = getJsonArray(convInfo);
                try {
                    ArrayList<ZIMConversationChangeInfo> conversationArray = getZIMConversationChangeInfoArrayFromJson(jsonResult);
                    callback.onConversationChanged(zim, conversationArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationChanged] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onConversationChanged] error");
                }
            }
        });
    }

    /**
     * The count is forwarded as received.
     */
    public static void onConversationTotalUnreadMessageCountUpdated(long id, int totalUnreadMessageCount) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onConversationTotalUnreadMessageCountUpdated(zim, totalUnreadMessageCount);
            }
        });
    }

    /**
     * The invitation info object arrives already built by native code. Note that the handler takes
     * info before callID, the reverse of this method's parameter order.
     */
    public static void onCallInvitationReceived(long id, String callID, ZIMCallInvitationReceivedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInvitationReceived(zim, info, callID);
            }
        });
    }

    /**
     * Forwards the native-built info object. callID moves to the last argument for the handler.
     */
    public static void onCallInvitationCancelled(long id, String callID, ZIMCallInvitationCancelledInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInvitationCancelled(zim, info, callID);
            }
        });
    }

    /**
     * Passes its arguments straight through, with the same argument swap as the other call events.
     */
    public static void onCallInvitationRejected(long id, String callID, ZIMCallInvitationRejectedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInvitationRejected(zim, info, callID);
            }
        });
    }

    /**
     * Only the call id is delivered.
     */
    public static void onCallInvitationTimeout(long id, String callID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInvitationTimeout(zim, callID);
            }
        });
    }

    /**
     * invitees is the already built list of users whose answers timed out.
     */
    public static void onCallInviteesAnsweredTimeout(long id, String callID, ArrayList<String> invitees) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInviteesAnsweredTimeout(zim, invitees, callID);
            }
        });
    }

    /**
     * Passes its arguments straight through, with callID moved last.
     */
    public static void onCallInvitationAccepted(long id, String callID, ZIMCallInvitationAcceptedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMEventHandler callback = zim.eventHandler;
                if (callback == null) {
                    return;
                }
                callback.onCallInvitationAccepted(zim, info, callID);
            }
        });
    }

    /**
     * conversationType is mapped to its enum before the callback. The entry is removed after the
     * call.
     */
    public static void onConversationNotificationStatusSet(long id, String conversationID, int conversationType, int sequence, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMConversationNotificationStatusSetCallback callback = zim.conversationNotificationStatusSetCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(errorMsg);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                callback.onConversationNotificationStatusSet(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zim.conversationNotificationStatusSetCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Has the same shape as onConversationNotificationStatusSet, for clearing unread counts.
     */
    public static void onConversationUnreadMessageCountCleared(long id, String conversationID, int conversationType, int sequence, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMConversationUnreadMessageCountClearedCallback callback = zim.conversationUnreadMessageCountClearedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(errorMsg);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                callback.onConversationUnreadMessageCountCleared(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zim.conversationUnreadMessageCountClearedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Has the same shape as onConversationNotificationStatusSet, for conversation deletion.
     */
    public static void onConversationDeleted(long id, String conversationID, int conversationType, int sequence, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMConversationDeletedCallback callback = zim.conversationDeletedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(errorMsg);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                callback.onConversationDeleted(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zim.conversationDeletedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Each conversation needs every numeric field plus "lastMessage", so a single incomplete entry
     * fails the whole list.
     */
    public static void onConversationListQueried(long id, int sequence, String conversationList, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMConversationListQueriedCallback callback = zim.conversationListQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray jsonResult = getJsonArray(conversationList);
                try {
                    ArrayList<ZIMConversation> conversationArray = getZIMConversationArrayFromJson(jsonResult);
                    ZIMError zimError = new ZIMError();
                    zimError.setMessage(errorMsg);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    callback.onConversationListQueried(conversationArray, zimError);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationListQueried] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onConversationListQueried] error");
                } finally {
                    zim.conversationListQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * The parameter order here puts errorCode before sequence. A caller on the native side must
     * match this exact order.
     */
    public static void onMessageDeleted(long id, String conversationID, int conversationType, int errorCode, int sequence, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMessageDeletedCallback callback = zim.messageDeletedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.code = ZIMErrorCode.getZIMErrorCode(errorCode);
                zimError.message = errorMsg;
                callback.onMessageDeleted(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zim.messageDeletedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Messages with type -1 are dropped from the list. The callback receives the conversation id
     * and type as they were sent.
     */
    public static void onMessageQueried(long id, String conversationID, int conversationType, int sequence, String messageList, int errorCode, String errorMsg) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMMessageQueriedCallback callback = zim.messageQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONArray jsonResult = getJsonArray(messageList);
                try {
                    ArrayList<ZIMMessage> messageArray = getZIMMessageListFromJson(jsonResult);
                    ZIMError zimError = new ZIMError();
                    zimError.setMessage(errorMsg);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    callback.onMessageQueried(conversationID, ZIMConversationType.getZIMConversationType(conversationType), messageArray, zimError);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageQueried] Can not parse the message!");
                    throw new RuntimeException("[ZIM] [onMessageQueried] error");
                } finally {
                    zim.messageQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * The entry is removed whether or not a callback was stored, following the onLoggedIn pattern.
     */
    public static void onCallAcceptanceSent(long id, String callID, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMCallAcceptanceSentCallback callback = zim.callAcceptanceSentCallback.get(sequence);
                    if (callback != null) {
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMsg);
                        callback.onCallAcceptanceSent(callID, zimError);
                    }
                    zim.callAcceptanceSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Uses the same look-up, call and always-remove flow as onCallAcceptanceSent.
     */
    public static void onCallRejectionSent(long id, String callID, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMCallRejectionSentCallback callback = zim.callRejectionSentCallback.get(sequence);
                    if (callback != null) {
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMsg);
                        callback.onCallRejectionSent(callID, zimError);
                    }
                    zim.callRejectionSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * errorInvitees arrives as an already built list of strings, unlike onCallInvitationSent,
     * where it is JSON text.
     */
    public static void onCallCancelSent(long id, String callID, ArrayList<String> errorInvitees, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim != null) {
                    ZIMCallCancelSentCallback callback = zim.callCancelSentCallback.get(sequence);
                    if (callback != null) {
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMsg);
                        callback.onCallCancelSent(callID, errorInvitees, zimError);
                    }
                    zim.callCancelSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * The failed invitees are parsed from a JSON array, where each entry needs an int "state".
     * They are wrapped with the timeout into ZIMCallInvitationSentInfo.
     */
    public static void onCallInvitationSent(long id, String callID, int timeout, String errorInvitees, int errorCode, String errorMsg, int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (zim == null) {
                    return;
                }
                ZIMCallInvitationSentCallback callback = zim.callInvitationSentCallback.get(sequence);
                if (callback == null) {
                    return;
                }
                // Text that is not an array becomes an empty list, so a result with no failures
                // can pass any non-array text.
                JSONArray array = getJsonArray(errorInvitees);
                try {
                    ZIMError zimError = new ZIMError();
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(errorMsg);
                    ArrayList<ZIMCallUserInfo> errorUserInfoList = getZIMCallUserInfoListFromJson(array);
                    ZIMCallInvitationSentInfo sentInfo = new ZIMCallInvitationSentInfo();
                    sentInfo.timeout = timeout;
                    sentInfo.errorInvitees = errorUserInfoList;
                    callback.onCallInvitationSent(callID, sentInfo, zimError);
                } catch (Exception e) {
                    Log.e("ZIM", "[onCallInvitationSent] Can not parse the info!");
                    throw new RuntimeException("[ZIM] [onCallInvitationSent] error");
                } finally {
                    zim.callInvitationSentCallback.remove(sequence);
                }
            }
        });
    }

    // region Parse
    // Sets a private field declared on the grandparent class of the object.
    private static void setSuperClassPrivateParam(Object object, String paramName, Object value) {
        try {
            // getDeclaredField sees only fields declared on that exact class, not inherited ones.
            // The number of getSuperclass steps must therefore match where the field is declared.
            // Any exception, including a missing field or a class with too few ancestors, is
            // logged and swallowed, and the field keeps its old value.
            Class cls = object.getClass().getSuperclass().getSuperclass();
            if (cls != null) {
                Field field = cls.getDeclaredField(paramName);
                field.setAccessible(true);
                // Field.set unboxes wrappers into primitive fields. A long passed in as a Long can
                // therefore fill a long field.
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setSuperClassPrivateParam] " + e.getMessage());
        }
    }

    // Sets a private field declared on the object's own class.
    private static void setCurrentPrivateParam(Object object, String paramName, int value) {
        // Only the int overload is chosen for int arguments. A long argument cannot narrow to int,
        // so it is boxed and goes to the Object overload below.
        try {
            Class cls = object.getClass();
            Field field = cls.getDeclaredField(paramName);
            field.setAccessible(true);
            field.setInt(object, value);
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    /**
     * Used for the object's own fields. A long such as messageID reaches here boxed as Long, and
     * Field.set unboxes it into the long field.
     */
    private static void setCurrentPrivateParam(Object object, String paramName, Object value) {
        try {
            Class cls = object.getClass();
            Field field = cls.getDeclaredField(paramName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    // Sets a private field declared on the parent class of the object.
    private static void setPrivateParam(Object object, String paramName, int value) {
        try {
            // Looks one level up, which is where the message subclasses keep the shared message
            // fields. For a media subclass, this is also where fileUID, fileName and fileSize
            // live.
            Class cls = object.getClass().getSuperclass();
            if (cls != null) {
                Field field = cls.getDeclaredField(paramName);
                field.setAccessible(true);
                field.setInt(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    /**
     * Chosen whenever a long is passed, for example messageID or fileSize, and it writes with
     * setLong. Passing the same long to the Object overload would box it first.
     */
    private static void setPrivateParam(Object object, String paramName, long value) {
        try {
            Class cls = object.getClass().getSuperclass();
            if (cls != null) {
                Field field = cls.getDeclaredField(paramName);
                field.setAccessible(true);
                field.setLong(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    /**
     * Receives enum values and strings, such as type, direction, sentStatus or senderUserID, and
     * writes them with Field.set.
     */
    private static void setPrivateParam(Object object, String paramName, Object value) {
        try {
            Class cls = object.getClass().getSuperclass();
            if (cls != null) {
                Field field = cls.getDeclaredField(paramName);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    /**
     * Never throws JSONException. Text that does not parse yields an empty JSONObject, so callers
     * fail later, on the first required key they read.
     */
    private static JSONObject getJsonObject(String string) {
        JSONObject object = null;
        try {
            object = new JSONObject(string);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * Text that does not parse yields an empty JSONArray. This is how an absent or malformed list
     * turns into an empty result instead of an error.
     */
    private static JSONArray getJsonArray(String string) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(string);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Returns null when the key is missing. Required string fields are therefore never enforced,
     * and they simply end up null.
     */
    private static String getJsonString(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns 0 when the key is missing or not numeric.
     */
    private static int getJsonInt(JSONObject object, String key) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for a missing key. The media parser uses this so that an absent fileSize becomes 0
     * instead of failing.
     */
    private static long getJsonLong(JSONObject object, String key) {
        try {
            return object.getLong(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Every element must be an object with both "key" and "value". Otherwise JSONException
     * propagates to the caller, and a later duplicate key overwrites an earlier one.
     */
    private static HashMap<String, String> getZIMAttributesFromJson(JSONArray jsonArray) throws JSONException {
        HashMap<String, String> infoList = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.put(jsonObject.getString("key"), jsonObject.getString("value"));
        }
        return infoList;
    }

    /**
     * Never throws. Missing fields leave userID or userName null.
     */
    private static ZIMUserInfo getZIMUserInfoFromJson(JSONObject jsonObject) {
        ZIMUserInfo userInfo = new ZIMUserInfo();
        userInfo.userID = getJsonString(jsonObject, "userID");
        userInfo.userName = getJsonString(jsonObject, "userName");
        return userInfo;
    }

    private static ArrayList<ZIMUserInfo> getZIMUserInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMUserInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.add(getZIMUserInfoFromJson(jsonObject));
        }
        return infoList;
    }

    /**
     * userID is optional, but "reason" is read with getInt and must be present and numeric.
     */
    private static ZIMErrorUserInfo getZIMErrorUserInfoFromJson(JSONObject jsonObject) throws JSONException {
        ZIMErrorUserInfo userInfo = new ZIMErrorUserInfo();
        userInfo.userID = getJsonString(jsonObject, "userID");
        userInfo.reason = jsonObject.getInt("reason");
        return userInfo;
    }

    private static ArrayList<ZIMErrorUserInfo> getZIMErrorUserInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMErrorUserInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.add(getZIMErrorUserInfoFromJson(jsonObject));
        }
        return infoList;
    }

    /**
     * The nickname is read from "nickname". "role" is required, while the other fields may be
     * missing and become null.
     */
    private static ZIMGroupMemberInfo getZIMGroupMemberInfoFromJson(JSONObject jsonObject) throws JSONException {
        ZIMGroupMemberInfo userInfo = new ZIMGroupMemberInfo();
        userInfo.userID = getJsonString(jsonObject, "userID");
        userInfo.userName = getJsonString(jsonObject, "userName");
        userInfo.memberNickname = getJsonString(jsonObject, "nickname");
        userInfo.memberRole = jsonObject.getInt("role");
        return userInfo;
    }

    private static ArrayList<ZIMGroupMemberInfo> getZIMGroupMemberInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMGroupMemberInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.add(getZIMGroupMemberInfoFromJson(jsonObject));
        }
        return infoList;
    }

    /**
     * Only the operator member is read. A missing "operatedUserInfo" object throws JSONException.
     */
    private static ZIMGroupOperatedInfo getZIMGroupOperatedInfoFromJson(JSONObject jsonObject) throws JSONException {
        ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
        operatedInfo.operatedUserInfo = getZIMGroupMemberInfoFromJson(jsonObject.getJSONObject("operatedUserInfo"));
        return operatedInfo;
    }

    /**
     * Each element carries its own "action" code and a nested "groupAttributes" array of key/value
     * pairs, and both are required.
     */
    private static ArrayList<ZIMGroupAttributesUpdateInfo> getZIMGroupAttributesUpdateInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMGroupAttributesUpdateInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ZIMGroupAttributesUpdateInfo updateInfo = new ZIMGroupAttributesUpdateInfo();
            updateInfo.action = ZIMGroupAttributesUpdateAction.getZIMGroupAttributesUpdateAction(jsonObject.getInt("action"));
            HashMap<String, String> attributes = getZIMAttributesFromJson(jsonObject.getJSONArray("groupAttributes"));
            updateInfo.groupAttributes = attributes;
            infoList.add(updateInfo);
        }
        return infoList;
    }

    /**
     * "status" is required. "groupAttributes" holds JSON array text inside a string, so it is
     * parsed again, and text that is not an array gives an empty map.
     */
    private static ZIMGroupFullInfo getZIMGroupFullInfoFromJson(JSONObject jsonObject) throws JSONException {
        ZIMGroupFullInfo groupInfo = new ZIMGroupFullInfo();
        groupInfo.baseInfo = new ZIMGroupInfo();
        ZIMGroupInfo groupBaseInfo = groupInfo.baseInfo;
        groupBaseInfo.groupID = getJsonString(jsonObject, "groupID");
        groupBaseInfo.groupName = getJsonString(jsonObject, "groupName");
        groupInfo.groupNotice = getJsonString(jsonObject, "groupNotice");
        groupInfo.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(jsonObject.getInt("status"));
        String attributesStr = getJsonString(jsonObject, "groupAttributes");
        JSONArray jsonArray = getJsonArray(attributesStr);
        HashMap<String, String> attributes = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            attributes.put(jsonObj.getString("key"), jsonObj.getString("value"));
        }
        groupInfo.groupAttributes = attributes;
        return groupInfo;
    }

    /**
     * Uses getJsonInt for "statusInfo", so a missing status maps from 0. It writes the name and id
     * into the baseInfo of the newly created ZIMGroup.
     */
    private static ArrayList<ZIMGroup> getZIMGroupInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMGroup> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ZIMGroup group = new ZIMGroup();
            group.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(getJsonInt(jsonObject, "statusInfo"));
            group.baseInfo.groupName = getJsonString(jsonObject, "groupName");
            group.baseInfo.groupID = getJsonString(jsonObject, "groupID");
            infoList.add(group);
        }
        return infoList;
    }

    /**
     * Both "event" and "conversation" are required for each change.
     */
    private static ZIMConversationChangeInfo getZIMConversationChangeInfoFromJson(JSONObject jsonObject) throws JSONException {
        ZIMConversationChangeInfo conversationInfo = new ZIMConversationChangeInfo();
        conversationInfo.event = ZIMConversationEvent.getZIMConversationEvent(jsonObject.getInt("event"));
        conversationInfo.conversation = getZIMConversationFromJson(jsonObject.getJSONObject("conversation"));
        return conversationInfo;
    }

    private static ArrayList<ZIMConversationChangeInfo> getZIMConversationChangeInfoArrayFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMConversationChangeInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.add(getZIMConversationChangeInfoFromJson(jsonObject));
        }
        return infoList;
    }

    /**
     * Every numeric field is required, and "lastMessage" must be an object. A lastMessage with
     * type -1 leaves the field null.
     */
    private static ZIMConversation getZIMConversationFromJson(JSONObject jsonObject) throws JSONException {
        ZIMConversation conversationInfo = new ZIMConversation();
        conversationInfo.conversationID = getJsonString(jsonObject, "conversationID");
        conversationInfo.conversationName = getJsonString(jsonObject, "conversationName");
        conversationInfo.type = ZIMConversationType.getZIMConversationType(jsonObject.getInt("type"));
        conversationInfo.unreadMessageCount = jsonObject.getInt("unreadMessageCount");
        conversationInfo.orderKey = jsonObject.getLong("orderKey");
        conversationInfo.lastMessage = getZIMMessageFromJson(jsonObject.getJSONObject("lastMessage"));
        conversationInfo.notificationStatus = ZIMConversationNotificationStatus.getZIMConversationNotificationStatus(jsonObject.getInt("notificationStatus"));
        return conversationInfo;
    }

    private static ArrayList<ZIMConversation> getZIMConversationArrayFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMConversation> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            infoList.add(getZIMConversationFromJson(jsonObject));
        }
        return infoList;
    }

    /**
     * Every numeric field below is read with a throwing getter before the type check. An entry
     * must therefore carry all of them even when its type is -1 and it is then discarded.
     */
    private static ZIMMessage getZIMMessageFromJson(JSONObject jsonObject) throws JSONException {
        int type = jsonObject.getInt("type");
        long messageID = jsonObject.getLong("messageID");
        long timestamp = jsonObject.getLong("timestamp");
        String senderUserID = getJsonString(jsonObject, "senderUserID");
        long orderKey = jsonObject.getLong("orderKey");
        long conversationSeq = jsonObject.getLong("conversationSeq");
        int direction = jsonObject.getInt("direction");
        long localMessageID = jsonObject.getLong("localMessageID");
        int conversationType = jsonObject.getInt("conversationType");
        int sentStatus = jsonObject.getInt("sentStatus");
        String conversationID = getJsonString(jsonObject, "conversationID");

        // Both texts are read for every message. Which one is used depends on the type: "message"
        // for TEXT and BARRAGE, and "commandMessage" for COMMAND.
        String text = getJsonString(jsonObject, "message");
        String commandText = getJsonString(jsonObject, "commandMessage");

        // A type of -1 yields null. getZIMMessageListFromJson filters these out, but
        // single-message callers pass the null straight through.
        if (type == -1) {
            return null;
        }

        ZIMMessageType zimMessageType = ZIMMessageType.getZIMMessageType(type);
        ZIMMessage message = null;
        switch (zimMessageType) {
            case TEXT:
                // For TEXT the shared fields sit one level up, so setPrivateParam is used. Long
                // values such as messageID go to the long overload, and enums go to the Object
                // overload.
                ZIMTextMessage textMessage = new ZIMTextMessage();
                textMessage.message = text;
                setPrivateParam(textMessage, "messageID", messageID);
                setPrivateParam(textMessage, "type", zimMessageType);
                setPrivateParam(textMessage, "senderUserID", senderUserID);
                setPrivateParam(textMessage, "timestamp", timestamp);
                setPrivateParam(textMessage, "localMessageID", localMessageID);
                setPrivateParam(textMessage, "conversationID", conversationID);
                setPrivateParam(textMessage, "conversationSeq", conversationSeq);
                setPrivateParam(textMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setPrivateParam(textMessage, "orderKey", orderKey);
                setPrivateParam(textMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setPrivateParam(textMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                return textMessage;
            case UNKNOWN:
                // A plain ZIMMessage declares the shared fields itself, so setCurrentPrivateParam
                // is used. The long values arrive boxed through its Object overload.
                message = new ZIMMessage(ZIMMessageType.UNKNOWN);
                setCurrentPrivateParam(message, "messageID", messageID);
                setCurrentPrivateParam(message, "type", zimMessageType);
                setCurrentPrivateParam(message, "senderUserID", senderUserID);
                setCurrentPrivateParam(message, "timestamp", timestamp);
                setCurrentPrivateParam(message, "localMessageID", localMessageID);
                setCurrentPrivateParam(message, "conversationID", conversationID);
                setCurrentPrivateParam(message, "conversationSeq", conversationSeq);
                setCurrentPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setCurrentPrivateParam(message, "orderKey", orderKey);
                setCurrentPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setCurrentPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                return message;
            case COMMAND:
                ZIMCommandMessage commandMessage = new ZIMCommandMessage();
                // The command payload travels as Base64 text in "commandMessage" and is decoded
                // with the DEFAULT flags into the raw bytes the message holds.
                byte[] commandBytes = Base64.decode(commandText, Base64.DEFAULT);
                commandMessage.message = commandBytes;
                setPrivateParam(commandMessage, "messageID", messageID);
                setPrivateParam(commandMessage, "type", zimMessageType);
                setPrivateParam(commandMessage, "senderUserID", senderUserID);
                setPrivateParam(commandMessage, "timestamp", timestamp);
                setPrivateParam(commandMessage, "localMessageID", localMessageID);
                setPrivateParam(commandMessage, "conversationID", conversationID);
                setPrivateParam(commandMessage, "conversationSeq", conversationSeq);
                setPrivateParam(commandMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setPrivateParam(commandMessage, "orderKey", orderKey);
                setPrivateParam(commandMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setPrivateParam(commandMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                return commandMessage;
            case BARRAGE:
                ZIMBarrageMessage barrageMessage = new ZIMBarrageMessage();
                barrageMessage.message = text;
                setPrivateParam(barrageMessage, "messageID", messageID);
                setPrivateParam(barrageMessage, "type", zimMessageType);
                setPrivateParam(barrageMessage, "senderUserID", senderUserID);
                setPrivateParam(barrageMessage, "timestamp", timestamp);
                setPrivateParam(barrageMessage, "localMessageID", localMessageID);
                setPrivateParam(barrageMessage, "conversationID", conversationID);
                setPrivateParam(barrageMessage, "conversationSeq", conversationSeq);
                setPrivateParam(barrageMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setPrivateParam(barrageMessage, "orderKey", orderKey);
                setPrivateParam(barrageMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setPrivateParam(barrageMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                return barrageMessage;
            default:
                // Every other type, whether image, video, audio or file, is handed to the media
                // parser. That parser re-reads the common fields from the same object.
                return getZIMMediaMessageFromJson(jsonObject);
        }
    }

    /**
     * Media classes sit one level deeper than text messages. File fields are set on the parent
     * with setPrivateParam, and the shared message fields on the grandparent with
     * setSuperClassPrivateParam.
     */
    private static ZIMMediaMessage getZIMMediaMessageFromJson(JSONObject jsonObject) throws JSONException {
        int type = jsonObject.getInt("type");
        long messageID = jsonObject.getLong("messageID");
        long timestamp = jsonObject.getLong("timestamp");
        String senderUserID = getJsonString(jsonObject, "senderUserID");
        long orderKey = jsonObject.getLong("orderKey");
        long conversationSeq = jsonObject.getLong("conversationSeq");
        int direction = jsonObject.getInt("direction");
        long localMessageID = jsonObject.getLong("localMessageID");
        int conversationType = jsonObject.getInt("conversationType");
        int sentStatus = jsonObject.getInt("sentStatus");
        String conversationID = getJsonString(jsonObject, "conversationID");
        String fileLocalPath = getJsonString(jsonObject, "fileLocalPath");
        String fileUID = getJsonString(jsonObject, "fileUid");
        String fileDownloadUrl = getJsonString(jsonObject, "fileUrl");
        String fileName = getJsonString(jsonObject, "fileName");
        // fileSize is read as a long and becomes 0 when it is absent.
        long fileSize = getJsonLong(jsonObject, "fileSize");

        // The enum lookup runs before the -1 check. getZIMMessageType therefore receives -1 here
        // too, before the null return.
        ZIMMessageType zimMessageType = ZIMMessageType.getZIMMessageType(type);
        if (type == -1) {
            return null;
        }
        switch (zimMessageType) {
            case IMAGE:
                // The local path goes through the constructor, while the download URLs use public
                // setters. The thumbnail and large image URLs are read from their own keys, and
                // either may be null.
                ZIMImageMessage imageMessage = new ZIMImageMessage(fileLocalPath);
                setPrivateParam(imageMessage, "fileUID", fileUID);
                imageMessage.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(imageMessage, "fileName", fileName);
                setPrivateParam(imageMessage, "fileSize", fileSize);
                imageMessage.setThumbnailDownloadUrl(getJsonString(jsonObject, "thumbnailImageUrl"));
                imageMessage.setLargeImageDownloadUrl(getJsonString(jsonObject, "largeImageURL"));
                setSuperClassPrivateParam(imageMessage, "messageID", messageID);
                setSuperClassPrivateParam(imageMessage, "type", zimMessageType);
                setSuperClassPrivateParam(imageMessage, "senderUserID", senderUserID);
                setSuperClassPrivateParam(imageMessage, "timestamp", timestamp);
                setSuperClassPrivateParam(imageMessage, "localMessageID", localMessageID);
                setSuperClassPrivateParam(imageMessage, "conversationID", conversationID);
                setSuperClassPrivateParam(imageMessage, "conversationSeq", conversationSeq);
                setSuperClassPrivateParam(imageMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setSuperClassPrivateParam(imageMessage, "orderKey", orderKey);
                setSuperClassPrivateParam(imageMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setSuperClassPrivateParam(imageMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                setSuperClassPrivateParam(imageMessage, "conversationID", conversationID);
                return imageMessage;
            case VIDEO:
                // The duration is read as an int with a default of 0 and widened to long for the
                // constructor.
                long videoDuration = getJsonInt(jsonObject, "mediaDuration");
                ZIMVideoMessage videoMessage = new ZIMVideoMessage(fileLocalPath, videoDuration);
                setPrivateParam(videoMessage, "fileUID", fileUID);
                videoMessage.setFileDownloadUrl(fileDownloadUrl);
                String videoFirstFrameLocalPath = getJsonString(jsonObject, "videoFirstFrameLocalPath");
                String videoFirstFrameDownloadUrl = getJsonString(jsonObject, "videoFirstFrameDownloadUrl");
                // The first-frame fields are declared on the video class itself, so
                // setCurrentPrivateParam is used. These strings are null when absent.
                setCurrentPrivateParam(videoMessage, "videoFirstFrameLocalPath", videoFirstFrameLocalPath);
                setCurrentPrivateParam(videoMessage, "videoFirstFrameDownloadUrl", videoFirstFrameDownloadUrl);
                setPrivateParam(videoMessage, "fileName", fileName);
                setPrivateParam(videoMessage, "fileSize", fileSize);
                setSuperClassPrivateParam(videoMessage, "messageID", messageID);
                setSuperClassPrivateParam(videoMessage, "type", zimMessageType);
                setSuperClassPrivateParam(videoMessage, "senderUserID", senderUserID);
                setSuperClassPrivateParam(videoMessage, "timestamp", timestamp);
                setSuperClassPrivateParam(videoMessage, "localMessageID", localMessageID);
                setSuperClassPrivateParam(videoMessage, "conversationID", conversationID);
                setSuperClassPrivateParam(videoMessage, "conversationSeq", conversationSeq);
                setSuperClassPrivateParam(videoMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setSuperClassPrivateParam(videoMessage, "orderKey", orderKey);
                setSuperClassPrivateParam(videoMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setSuperClassPrivateParam(videoMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                setSuperClassPrivateParam(videoMessage, "conversationID", conversationID);
                return videoMessage;
            case AUDIO:
                // Reads the duration the same way as the video case. The audio message has no
                // first-frame fields.
                long duration = getJsonInt(jsonObject, "mediaDuration");
                ZIMAudioMessage audioMessage = new ZIMAudioMessage(fileLocalPath, duration);
                setPrivateParam(audioMessage, "fileUID", fileUID);
                audioMessage.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(audioMessage, "fileName", fileName);
                setPrivateParam(audioMessage, "fileSize", fileSize);
                setSuperClassPrivateParam(audioMessage, "messageID", messageID);
                setSuperClassPrivateParam(audioMessage, "type", zimMessageType);
                setSuperClassPrivateParam(audioMessage, "senderUserID", senderUserID);
                setSuperClassPrivateParam(audioMessage, "timestamp", timestamp);
                setSuperClassPrivateParam(audioMessage, "localMessageID", localMessageID);
                setSuperClassPrivateParam(audioMessage, "conversationID", conversationID);
                setSuperClassPrivateParam(audioMessage, "conversationSeq", conversationSeq);
                setSuperClassPrivateParam(audioMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setSuperClassPrivateParam(audioMessage, "orderKey", orderKey);
                setSuperClassPrivateParam(audioMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setSuperClassPrivateParam(audioMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                setSuperClassPrivateParam(audioMessage, "conversationID", conversationID);
                return audioMessage;
            case FILE:
                // Only the local path, the URL and the file fields are set, beyond the shared
                // message fields.
                ZIMFileMessage fileMessage = new ZIMFileMessage(fileLocalPath);
                setPrivateParam(fileMessage, "fileUID", fileUID);
                fileMessage.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(fileMessage, "fileName", fileName);
                setPrivateParam(fileMessage, "fileSize", fileSize);
                setSuperClassPrivateParam(fileMessage, "messageID", messageID);
                setSuperClassPrivateParam(fileMessage, "type", zimMessageType);
                setSuperClassPrivateParam(fileMessage, "senderUserID", senderUserID);
                setSuperClassPrivateParam(fileMessage, "timestamp", timestamp);
                setSuperClassPrivateParam(fileMessage, "localMessageID", localMessageID);
                setSuperClassPrivateParam(fileMessage, "conversationID", conversationID);
                setSuperClassPrivateParam(fileMessage, "conversationSeq", conversationSeq);
                setSuperClassPrivateParam(fileMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setSuperClassPrivateParam(fileMessage, "orderKey", orderKey);
                setSuperClassPrivateParam(fileMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setSuperClassPrivateParam(fileMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                setSuperClassPrivateParam(fileMessage, "conversationID", conversationID);
                return fileMessage;
            // Reached when this parser is called directly, as it is for upload progress. A bare
            // ZIMMediaMessage declares the file fields itself and inherits the shared fields from
            // one level up.
            case UNKNOWN:
                ZIMMediaMessage message = new ZIMMediaMessage(ZIMMessageType.UNKNOWN, fileLocalPath);
                setCurrentPrivateParam(message, "fileUID", fileUID);
                message.setFileDownloadUrl(fileDownloadUrl);
                setCurrentPrivateParam(message, "fileName", fileName);
                setCurrentPrivateParam(message, "fileSize", fileSize);
                setPrivateParam(message, "messageID", messageID);
                setPrivateParam(message, "type", zimMessageType);
                setPrivateParam(message, "senderUserID", senderUserID);
                setPrivateParam(message, "timestamp", timestamp);
                setPrivateParam(message, "localMessageID", localMessageID);
                setPrivateParam(message, "conversationID", conversationID);
                setPrivateParam(message, "conversationSeq", conversationSeq);
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType));
                setPrivateParam(message, "orderKey", orderKey);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction));
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus));
                return message;
            // Types that are not media fall here and yield null. getZIMMessageFromJson avoids this
            // by handling those types itself.
            default:
                return null;
        }
    }

    /**
     * Example: three entries where the middle one has type -1 give a two-element list. Any
     * JSONException from one entry aborts the whole list.
     */
    private static ArrayList<ZIMMessage> getZIMMessageListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMMessage> messageList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ZIMMessage message = getZIMMessageFromJson(jsonObject);
            if (message != null) {
                messageList.add(message);
            }
        }
        return messageList;
    }

    /**
     * "state" is required and mapped through ZIMCallUserState, while userID may be null.
     */
    private static ArrayList<ZIMCallUserInfo> getZIMCallUserInfoListFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ZIMCallUserInfo> userInfoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ZIMCallUserInfo userInfo = new ZIMCallUserInfo();
            userInfo.userID = getJsonString(jsonObject, "userID");
            userInfo.state = ZIMCallUserState.getZIMCallUserState(jsonObject.getInt("state"));
            userInfoList.add(userInfo);
        }
        return userInfoList;
    }
    // endregion
}
