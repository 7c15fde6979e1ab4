// Stand-in for the native engine library and the service behind it, which can't be had here: a
// Robolectric shadow of ZIMBridge's natives. It keeps one in-memory state for every instance in the
// run and answers at once, through ZIMBridge's public on* methods, from the calls that it got.
package im.zego.zim.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMConversationEvent;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupState;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRoomAttributesUpdateAction;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;
import im.zego.zim.internal.ZIMBridge;
import im.zego.zim.internal.ZIMImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZIMBridge.class)
public class ShadowZIMBridge {
    public static String logConfig;
    public static String pushID;
    private static String cacheFolder;
    // Live instances and the user each one is logged in as (null before login).
    private static final LinkedHashMap<Long, String> users = new LinkedHashMap<>();
    private static final HashMap<Long, Context> contexts = new HashMap<>();
    // Everyone who ever logged in, with the name given then.
    private static final HashMap<String, String> userNames = new HashMap<>();
    private static final HashMap<String, Room> rooms = new HashMap<>();
    // Open attribute batches, by instance and room: the updates they hold.
    private static final HashMap<String, Batch> batches = new HashMap<>();

    private static class Room {
        String name;
        final List<String> members = new ArrayList<>();
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        final HashMap<String, String> setBy = new HashMap<>();
    }

    private static final HashMap<String, Group> groups = new HashMap<>();

    private static class Group {
        String name;
        String notice;
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        // Members in order: role (owner 1, member 2) and nickname.
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    }

    private static class Member {
        int role;
        String nickname = "";

        Member(int role) {
            this.role = role;
        }
    }

    private static long lastMessageID;
    // Each user's conversations, by type and ID.
    private static final HashMap<String, LinkedHashMap<String, Conversation>> conversations = new HashMap<>();
    // Uploaded files, by fileUid, in the stand-in's own temporary folder.
    private static final HashMap<String, File> uploads = new HashMap<>();
    private static File uploadFolder;

    private static class Conversation {
        String id;
        int type;
        int unread;
        int status;
        long lastSeq;
        // This user's copies, oldest first.
        final List<JSONObject> messages = new ArrayList<>();
    }

    private static int lastCallID;
    private static final HashMap<String, Call> calls = new HashMap<>();

    private static class Call {
        String inviter;
        // Invitees who haven't answered yet.
        final List<String> pending = new ArrayList<>();
    }

    private static class Batch {
        final LinkedHashMap<String, String> set = new LinkedHashMap<>();
        final LinkedHashMap<String, String> deleted = new LinkedHashMap<>();
    }

    /** A refusal: the completion gets its code and message, and nothing changes. */
    private static class Refusal extends Exception {
        final ZIMErrorCode code;

        Refusal(ZIMErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Reply {
        void send(int code, String message) throws JSONException;
    }

    private interface Work {
        void run(String user) throws Refusal, JSONException;
    }

    // The next number of ZIMImpl's own counter, so no two pending calls share a sequence.
    private static int next() {
        try {
            Method nextSequence = ZIMImpl.class.getDeclaredMethod("nextSequence");
            nextSequence.setAccessible(true);
            return (int) nextSequence.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void check(boolean ok, ZIMErrorCode code, String message) throws Refusal {
        if (!ok) {
            throw new Refusal(code, message);
        }
    }

    // Runs a call of a logged-in instance; a refusal goes to the call's completion.
    private static int run(long id, int sequence, Reply refused, Work work) {
        try {
            try {
                String user = users.get(id);
                check(user != null, ZIMErrorCode.NOT_LOGGED_IN, "not logged in");
                work.run(user);
            } catch (Refusal refusal) {
                refused.send(refusal.code.value(), refusal.getMessage());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return sequence;
    }

    // Calls event for every live instance of these users but the caller.
    private static void notify(long caller, Collection<String> userIDs, LongConsumer event) {
        for (Map.Entry<Long, String> entry : new ArrayList<>(users.entrySet())) {
            if (entry.getKey() != caller && entry.getValue() != null && userIDs.contains(entry.getValue())) {
                event.accept(entry.getKey());
            }
        }
    }

    private static String attributesJson(Map<String, String> attributes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            array.put(new JSONObject().put("key", entry.getKey()).put("value", entry.getValue()));
        }
        return array.toString();
    }

    private static JSONObject userJson(String userID) throws JSONException {
        return new JSONObject().put("userID", userID).put("userName", userNames.get(userID));
    }

    private static JSONObject errorUserJson(String userID, ZIMErrorCode reason) throws JSONException {
        return new JSONObject().put("userID", userID).put("reason", reason.value());
    }

    @Implementation
    protected static String getVersion() {
        // This returns a fixed string, where the real native call reports the version of the
        // loaded engine library.
        return "stand-in engine 1.0";
    }

    @Implementation
    protected static void setCacheConfig(String cacheConfig) {
        cacheFolder = cacheConfig;
    }

    @Implementation
    protected static void setLogConfig(String config, long id) {
        logConfig = config;
    }

    @Implementation
    protected static void setPushID(String id) {
        pushID = id;
    }

    @Implementation
    protected static long create(long id, Context context) {
        users.put(id, null);
        contexts.put(id, context);
        return id;
    }

    @Implementation
    protected static void destroy(long id) {
        leaveAllRooms(id, false);
        users.remove(id);
        contexts.remove(id);
    }

    /**
     * Any non-empty token is accepted and the login succeeds at once, where the real service
     * verifies the token and can refuse it.
     */
    @Implementation
    protected static int login(long id, String userID, String userName, String token) {
        int sequence = next();
        if (userID == null || userID.isEmpty() || token == null || token.isEmpty()) {
            ZIMBridge.onLoggedIn(id, ZIMErrorCode.PARAM_INVALID.value(), "userID and token are required", sequence);
            return sequence;
        }
        users.put(id, userID);
        userNames.put(userID, userName);
        ZIMBridge.onLoggedIn(id, 0, "", sequence);
        ZIMBridge.onConnectionStateChanged(id, ZIMConnectionState.CONNECTED.value(), ZIMConnectionEvent.SUCCESS.value(), "{}");
        return sequence;
    }

    @Implementation
    protected static void logout(long id) {
        run(id, 0, (code, message) -> ZIMBridge.onError(id, code, message), user -> {
            leaveAllRooms(id, true);
            users.put(id, null);
            ZIMBridge.onConnectionStateChanged(id, ZIMConnectionState.DISCONNECTED.value(), ZIMConnectionEvent.SUCCESS.value(), "{}");
        });
    }

    @Implementation
    protected static int renewToken(long id, String token) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onTokenReNewed(id, "", code, message, sequence), user -> {
            check(token != null && !token.isEmpty(), ZIMErrorCode.PARAM_INVALID, "token is empty");
            ZIMBridge.onTokenReNewed(id, token, 0, "", sequence);
        });
    }

    /**
     * This answers success without sending any log anywhere, where the real call uploads the SDK's
     * log files.
     */
    @Implementation
    protected static int uploadLog(long id) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onLogUploaded(id, code, message, sequence),
                user -> ZIMBridge.onLogUploaded(id, 0, "", sequence));
    }

    @Implementation
    protected static int queryUsersInfo(long id, List<String> userIDs) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onUsersInfoQueried(id, "[]", "[]", code, message, sequence), user -> {
            JSONArray found = new JSONArray();
            JSONArray missing = new JSONArray();
            for (String userID : userIDs) {
                if (userNames.containsKey(userID)) {
                    found.put(userJson(userID));
                } else {
                    missing.put(errorUserJson(userID, ZIMErrorCode.USER_DOES_NOT_EXIST));
                }
            }
            ZIMBridge.onUsersInfoQueried(id, found.toString(), missing.toString(), 0, "", sequence);
        });
    }

    private static Room memberRoom(String roomID, String user) throws Refusal {
        Room room = rooms.get(roomID);
        check(room != null && room.members.contains(user), ZIMErrorCode.NOT_A_MEMBER, "not in room " + roomID);
        return room;
    }

    private static Room createRoom(String roomID, String name, HashMap<String, String> attributes, String user) {
        Room room = new Room();
        room.name = name;
        room.members.add(user);
        if (attributes != null) {
            room.attributes.putAll(attributes);
            for (String key : attributes.keySet()) {
                room.setBy.put(key, user);
            }
        }
        rooms.put(roomID, room);
        return room;
    }

    private static void joinRoom(long id, String roomID, Room room, String user) throws JSONException {
        if (!room.members.contains(user)) {
            room.members.add(user);
            String joined = new JSONArray().put(userJson(user)).toString();
            notify(id, room.members, other -> ZIMBridge.onRoomMemberJoined(other, joined, roomID));
        }
    }

    private static void leaveRoom(long id, String roomID, Room room, String user, boolean toCaller) throws JSONException {
        room.members.remove(user);
        batches.remove(id + "/" + roomID);
        if (toCaller) {
            ZIMBridge.onRoomStateChanged(id, ZIMRoomState.DISCONNECTED.value(), ZIMRoomEvent.SUCCESS.value(), "{}", roomID);
        }
        String left = new JSONArray().put(userJson(user)).toString();
        notify(id, room.members, other -> ZIMBridge.onRoomMemberLeft(other, left, roomID));
        if (room.members.isEmpty()) {
            rooms.remove(roomID);
        }
    }

    private static void leaveAllRooms(long id, boolean toCaller) {
        String user = users.get(id);
        for (Map.Entry<String, Room> entry : new ArrayList<>(rooms.entrySet())) {
            if (user != null && entry.getValue().members.contains(user)) {
                try {
                    leaveRoom(id, entry.getKey(), entry.getValue(), user, toCaller);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void roomEntered(long id, String roomID) {
        ZIMBridge.onRoomStateChanged(id, ZIMRoomState.CONNECTED.value(), ZIMRoomEvent.SUCCESS.value(), "{}", roomID);
    }

    @Implementation
    protected static int createRoom(long id, String roomID, HashMap<String, String> attributes, int isForce, String reason, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomCreated(id, sequence, roomID, reason, code, message), user -> {
            check(!rooms.containsKey(roomID), ZIMErrorCode.ROOM_ALREADY_EXISTS, "room " + roomID + " exists");
            createRoom(roomID, reason, attributes, user);
            ZIMBridge.onRoomCreated(id, sequence, roomID, reason, 0, "");
            roomEntered(id, roomID);
        });
    }

    @Implementation
    protected static int enterRoom(long id, String roomID, HashMap<String, String> attributes, int isForce, String reason, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomEntered(id, sequence, roomID, reason, code, message), user -> {
            Room room = rooms.get(roomID);
            if (room == null) {
                room = createRoom(roomID, reason, attributes, user);
            } else {
                joinRoom(id, roomID, room, user);
            }
            ZIMBridge.onRoomEntered(id, sequence, roomID, room.name, 0, "");
            roomEntered(id, roomID);
        });
    }

    @Implementation
    protected static int joinRoom(long id, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomJoined(id, sequence, roomID, "", code, message), user -> {
            Room room = rooms.get(roomID);
            check(room != null, ZIMErrorCode.ROOM_DOES_NOT_EXIST, "no room " + roomID);
            joinRoom(id, roomID, room, user);
            ZIMBridge.onRoomJoined(id, sequence, roomID, room.name, 0, "");
            roomEntered(id, roomID);
        });
    }

    @Implementation
    protected static int leaveRoom(long id, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomLeft(id, roomID, sequence, code, message), user -> {
            Room room = memberRoom(roomID, user);
            ZIMBridge.onRoomLeft(id, roomID, sequence, 0, "");
            leaveRoom(id, roomID, room, user, true);
        });
    }

    // Sets or deletes room attributes; a key that another user set needs force, a deleted key
    // must be there. The others hear of what changed now, or at the end of an open batch.
    private static ArrayList<String> changeRoomAttributes(long id, String roomID, String user, Map<String, String> set, List<String> delete, boolean isForce) throws Refusal, JSONException {
        Room room = memberRoom(roomID, user);
        ArrayList<String> errorKeys = new ArrayList<>();
        LinkedHashMap<String, String> changed = new LinkedHashMap<>();
        for (String key : set != null ? set.keySet() : delete) {
            String owner = room.setBy.get(key);
            if ((owner != null && !owner.equals(user) && !isForce) || (set == null && !room.attributes.containsKey(key))) {
                errorKeys.add(key);
            } else if (set != null) {
                room.attributes.put(key, set.get(key));
                room.setBy.put(key, user);
                changed.put(key, set.get(key));
            } else {
                room.setBy.remove(key);
                changed.put(key, room.attributes.remove(key));
            }
        }
        Batch batch = batches.get(id + "/" + roomID);
        if (batch != null) {
            for (Map.Entry<String, String> entry : changed.entrySet()) {
                (set != null ? batch.deleted : batch.set).remove(entry.getKey());
                (set != null ? batch.set : batch.deleted).put(entry.getKey(), entry.getValue());
            }
        } else if (!changed.isEmpty()) {
            String text = attributesJson(changed);
            int action = (set != null ? ZIMRoomAttributesUpdateAction.SET : ZIMRoomAttributesUpdateAction.DELETE).value();
            notify(id, room.members, other -> ZIMBridge.onRoomAttributesUpdated(other, text, action, roomID));
        }
        return errorKeys;
    }

    /**
     * isDeleteAfterOwnerLeft and isUpdateOwner are ignored here. In the real service,
     * isDeleteAfterOwnerLeft removes a key once the user who set it leaves the room.
     */
    @Implementation
    protected static int setRoomAttributes(long id, HashMap<String, String> roomAttributes, int sequence, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner, String roomID) {
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomAttributesOperated(id, roomID, sequence, new ArrayList<>(), code, message), user -> {
            ArrayList<String> errorKeys = changeRoomAttributes(id, roomID, user, roomAttributes, null, isForceUpdate);
            ZIMBridge.onRoomAttributesOperated(id, roomID, sequence, errorKeys, 0, "");
        });
    }

    @Implementation
    protected static int deleteRoomAttributes(long id, List<String> keys, boolean isForce, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomAttributesOperated(id, roomID, sequence, new ArrayList<>(), code, message), user -> {
            ArrayList<String> errorKeys = changeRoomAttributes(id, roomID, user, null, keys, isForce);
            ZIMBridge.onRoomAttributesOperated(id, roomID, sequence, errorKeys, 0, "");
        });
    }

    @Implementation
    protected static int beginRoomAttributesBatchOperation(long id, String roomID, boolean isForceUpdate, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner) {
        return run(id, next(), (code, message) -> ZIMBridge.onError(id, code, message), user -> {
            memberRoom(roomID, user);
            batches.put(id + "/" + roomID, new Batch());
        });
    }

    @Implementation
    protected static int endRoomAttributesBatchOperation(long id, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomAttributesBatchOperated(id, roomID, sequence, code, message), user -> {
            Room room = memberRoom(roomID, user);
            Batch batch = batches.remove(id + "/" + roomID);
            check(batch != null, ZIMErrorCode.PARAM_INVALID, "no batch open");
            ArrayList<ZIMRoomAttributesUpdateInfo> infos = new ArrayList<>();
            for (ZIMRoomAttributesUpdateAction action : ZIMRoomAttributesUpdateAction.values()) {
                ZIMRoomAttributesUpdateInfo info = new ZIMRoomAttributesUpdateInfo();
                info.action = action;
                info.roomAttributes = new HashMap<>(action == ZIMRoomAttributesUpdateAction.SET ? batch.set : batch.deleted);
                if (!info.roomAttributes.isEmpty()) {
                    infos.add(info);
                }
            }
            ZIMBridge.onRoomAttributesBatchOperated(id, roomID, sequence, 0, "");
            if (!infos.isEmpty()) {
                notify(id, room.members, other -> ZIMBridge.onRoomAttributesBatchUpdated(other, infos, roomID));
            }
        });
    }

    @Implementation
    protected static int queryRoomAllAttributes(long id, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onAllAttributesQueried(id, roomID, "[]", code, message, sequence), user -> {
            Room room = memberRoom(roomID, user);
            ZIMBridge.onAllAttributesQueried(id, roomID, attributesJson(room.attributes), 0, "", sequence);
        });
    }

    @Implementation
    protected static int queryRoomMember(long id, String roomID, int count, String nextFlag) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onMemberQueried(id, roomID, sequence, "[]", "", code, message), user -> {
            Room room = memberRoom(roomID, user);
            int start = nextFlag == null || nextFlag.isEmpty() ? 0 : Integer.parseInt(nextFlag);
            int end = Math.min(start + count, room.members.size());
            JSONArray page = new JSONArray();
            for (String member : room.members.subList(start, end)) {
                page.put(userJson(member));
            }
            String next = end < room.members.size() ? String.valueOf(end) : "";
            ZIMBridge.onMemberQueried(id, roomID, sequence, page.toString(), next, 0, "");
        });
    }

    @Implementation
    protected static int queryRoomOnlineMemberCount(long id, String roomID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onRoomOnlineMemberCountQueried(id, roomID, sequence, 0, code, message), user -> {
            Room room = memberRoom(roomID, user);
            ZIMBridge.onRoomOnlineMemberCountQueried(id, roomID, sequence, room.members.size(), 0, "");
        });
    }

    private static final int OWNER = 1;
    private static final int MEMBER = 2;

    private static Group memberGroup(String groupID, String user) throws Refusal {
        Group group = groups.get(groupID);
        check(group != null, ZIMErrorCode.GROUP_DOES_NOT_EXIST, "no group " + groupID);
        check(group.members.containsKey(user), ZIMErrorCode.NOT_A_MEMBER, "not in group " + groupID);
        return group;
    }

    private static Group ownedGroup(String groupID, String user) throws Refusal {
        Group group = memberGroup(groupID, user);
        check(group.members.get(user).role == OWNER, ZIMErrorCode.NO_PERMISSION, "not the owner of " + groupID);
        return group;
    }

    // The notification status that this user gave the group's conversation.
    private static int groupStatus(String user, String groupID) {
        Conversation conversation = conversation(user, ZIMConversationType.GROUP.value(), groupID, false);
        return conversation == null ? 0 : conversation.status;
    }

    private static String groupJson(String groupID, Group group, String user) throws JSONException {
        return new JSONObject().put("groupID", groupID).put("groupName", group.name).put("groupNotice", group.notice)
                .put("status", groupStatus(user, groupID)).put("groupAttributes", attributesJson(group.attributes)).toString();
    }

    // The group that a refusal answers with: the bridge needs its status and attribute text.
    private static String noGroupJson(String groupID) {
        return "{\"groupID\":" + JSONObject.quote(groupID) + ",\"status\":0,\"groupAttributes\":\"[]\"}";
    }

    private static JSONObject memberJson(Group group, String userID) throws JSONException {
        Member member = group.members.get(userID);
        return userJson(userID).put("nickname", member.nickname).put("role", member.role);
    }

    private static String membersJson(Group group, Collection<String> userIDs) throws JSONException {
        JSONArray array = new JSONArray();
        for (String userID : userIDs) {
            array.put(memberJson(group, userID));
        }
        return array.toString();
    }

    private static String operatedJson(Group group, String user) throws JSONException {
        return new JSONObject().put("operatedUserInfo", memberJson(group, user)).toString();
    }

    private static void groupStateChanged(long id, Collection<String> userIDs, ZIMGroupState state, ZIMGroupEvent event, String groupID, Group group, String operated) {
        for (String userID : userIDs) {
            notify(id, List.of(userID), other -> {
                try {
                    ZIMBridge.onGroupStateChangedEvent(other, state.value(), event.value(), operated, groupJson(groupID, group, userID));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    // Adds the listed users who ever logged in; the rest go to errors.
    private static List<String> addMembers(Group group, List<String> userIDs, JSONArray errors) throws JSONException {
        List<String> added = new ArrayList<>();
        for (String userID : userIDs) {
            if (!userNames.containsKey(userID)) {
                errors.put(errorUserJson(userID, ZIMErrorCode.USER_DOES_NOT_EXIST));
            } else if (!group.members.containsKey(userID)) {
                group.members.put(userID, new Member(MEMBER));
                added.add(userID);
            }
        }
        return added;
    }

    @Implementation
    protected static int createGroup(long id, String groupName, String groupID, String groupNotice, List<String> userIDList, HashMap<String, String> groupAttributes, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupCreated(id, noGroupJson(groupID), "[]", "[]", code, message, sequence), user -> {
            check(groupID != null && !groupID.isEmpty(), ZIMErrorCode.PARAM_INVALID, "groupID is empty");
            check(!groups.containsKey(groupID), ZIMErrorCode.GROUP_ALREADY_EXISTS, "group " + groupID + " exists");
            Group group = new Group();
            group.name = groupName;
            group.notice = groupNotice;
            if (groupAttributes != null) {
                group.attributes.putAll(groupAttributes);
            }
            group.members.put(user, new Member(OWNER));
            JSONArray errors = new JSONArray();
            List<String> added = addMembers(group, userIDList != null ? userIDList : List.of(), errors);
            groups.put(groupID, group);
            ZIMBridge.onGroupCreated(id, groupJson(groupID, group, user), membersJson(group, group.members.keySet()), errors.toString(), 0, "", sequence);
            groupStateChanged(id, added, ZIMGroupState.ENTER, ZIMGroupEvent.CREATED, groupID, group, operatedJson(group, user));
        });
    }

    @Implementation
    protected static int joinGroup(long id, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupJoined(id, noGroupJson(groupID), code, message, sequence), user -> {
            Group group = groups.get(groupID);
            check(group != null, ZIMErrorCode.GROUP_DOES_NOT_EXIST, "no group " + groupID);
            boolean joined = group.members.putIfAbsent(user, new Member(MEMBER)) == null;
            ZIMBridge.onGroupJoined(id, groupJson(groupID, group, user), 0, "", sequence);
            if (joined) {
                String member = membersJson(group, List.of(user));
                String operated = operatedJson(group, user);
                notify(id, group.members.keySet(), other -> ZIMBridge.onGroupMemberStateChangedEvent(other, member,
                        ZIMGroupMemberState.ENTER.value(), ZIMGroupMemberEvent.JOINED.value(), operated, groupID));
            }
        });
    }

    @Implementation
    protected static int leaveGroup(long id, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupLeft(id, groupID, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            String member = membersJson(group, List.of(user));
            String operated = operatedJson(group, user);
            group.members.remove(user);
            if (group.members.isEmpty()) {
                groups.remove(groupID);
            }
            ZIMBridge.onGroupLeft(id, groupID, 0, "", sequence);
            notify(id, group.members.keySet(), other -> ZIMBridge.onGroupMemberStateChangedEvent(other, member,
                    ZIMGroupMemberState.QUIT.value(), ZIMGroupMemberEvent.LEFT.value(), operated, groupID));
        });
    }

    @Implementation
    protected static int dismissGroup(long id, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupDismissed(id, groupID, code, message, sequence), user -> {
            Group group = ownedGroup(groupID, user);
            groups.remove(groupID);
            ZIMBridge.onGroupDismissed(id, groupID, 0, "", sequence);
            groupStateChanged(id, group.members.keySet(), ZIMGroupState.QUIT, ZIMGroupEvent.DISMISSED, groupID, group, operatedJson(group, user));
        });
    }

    @Implementation
    protected static int inviteUsersIntoGroup(long id, List<String> userIDList, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupUsersInvited(id, groupID, "[]", "[]", code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            List<String> before = new ArrayList<>(group.members.keySet());
            JSONArray errors = new JSONArray();
            List<String> added = addMembers(group, userIDList, errors);
            String invited = membersJson(group, added);
            String operated = operatedJson(group, user);
            ZIMBridge.onGroupUsersInvited(id, groupID, invited, errors.toString(), 0, "", sequence);
            groupStateChanged(id, added, ZIMGroupState.ENTER, ZIMGroupEvent.INVITED, groupID, group, operated);
            if (!added.isEmpty()) {
                notify(id, before, other -> ZIMBridge.onGroupMemberStateChangedEvent(other, invited,
                        ZIMGroupMemberState.ENTER.value(), ZIMGroupMemberEvent.INVITED.value(), operated, groupID));
            }
        });
    }

    @Implementation
    protected static int kickoutGroupMember(long id, List<String> userIDList, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupMemberKickedout(id, groupID, new ArrayList<>(), "[]", code, message, sequence), user -> {
            Group group = ownedGroup(groupID, user);
            ArrayList<String> kicked = new ArrayList<>();
            JSONArray errors = new JSONArray();
            for (String userID : userIDList) {
                if (group.members.containsKey(userID)) {
                    kicked.add(userID);
                } else {
                    errors.put(errorUserJson(userID, ZIMErrorCode.NOT_A_MEMBER));
                }
            }
            String kickedJson = membersJson(group, kicked);
            String operated = operatedJson(group, user);
            group.members.keySet().removeAll(kicked);
            ZIMBridge.onGroupMemberKickedout(id, groupID, kicked, errors.toString(), 0, "", sequence);
            groupStateChanged(id, kicked, ZIMGroupState.QUIT, ZIMGroupEvent.KICKED_OUT, groupID, group, operated);
            if (!kicked.isEmpty()) {
                notify(id, group.members.keySet(), other -> ZIMBridge.onGroupMemberStateChangedEvent(other, kickedJson,
                        ZIMGroupMemberState.QUIT.value(), ZIMGroupMemberEvent.KICKED_OUT.value(), operated, groupID));
            }
        });
    }

    @Implementation
    protected static int queryGroupList(long id) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupListQueried(id, "[]", code, message, sequence), user -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Group> entry : groups.entrySet()) {
                if (entry.getValue().members.containsKey(user)) {
                    list.put(new JSONObject().put("groupID", entry.getKey()).put("groupName", entry.getValue().name)
                            .put("statusInfo", groupStatus(user, entry.getKey())));
                }
            }
            ZIMBridge.onGroupListQueried(id, list.toString(), 0, "", sequence);
        });
    }

    @Implementation
    protected static int queryGroupInfo(long id, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupInfoQueried(id, groupID, "", "", "[]", 0, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            ZIMBridge.onGroupInfoQueried(id, groupID, group.name, group.notice, attributesJson(group.attributes), groupStatus(user, groupID), 0, "", sequence);
        });
    }

    @Implementation
    protected static int queryGroupMemberList(long id, String groupID, int memberState, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupMemberListQueried(id, groupID, "[]", 0, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            ZIMBridge.onGroupMemberListQueried(id, groupID, membersJson(group, group.members.keySet()), 0, 0, "", sequence);
        });
    }

    @Implementation
    protected static int queryGroupMemberInfo(long id, String groupID, String userID) {
        int sequence = next();
        String none = "{\"userID\":" + JSONObject.quote(userID) + ",\"role\":0}";
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupMemberInfoQueried(id, none, groupID, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            check(group.members.containsKey(userID), ZIMErrorCode.NOT_A_MEMBER, userID + " is not in " + groupID);
            ZIMBridge.onGroupMemberInfoQueried(id, memberJson(group, userID).toString(), groupID, 0, "", sequence);
        });
    }

    private static void memberInfoUpdated(long id, String groupID, Group group, String user, List<String> changed) throws JSONException {
        String members = membersJson(group, changed);
        String operated = operatedJson(group, user);
        notify(id, group.members.keySet(), other -> ZIMBridge.onGroupMemberInfoUpdatedEvent(other, members, operated, groupID));
    }

    @Implementation
    protected static int setGroupMemberRole(long id, int role, String groupID, String userID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupMemberRoleUpdated(id, groupID, userID, role, code, message, sequence), user -> {
            Group group = ownedGroup(groupID, user);
            check(role != OWNER, ZIMErrorCode.PARAM_INVALID, "use transferGroupOwner to make an owner");
            check(group.members.containsKey(userID), ZIMErrorCode.NOT_A_MEMBER, userID + " is not in " + groupID);
            group.members.get(userID).role = role;
            ZIMBridge.onGroupMemberRoleUpdated(id, groupID, userID, role, 0, "", sequence);
            memberInfoUpdated(id, groupID, group, user, List.of(userID));
        });
    }

    @Implementation
    protected static int transferGroupOwner(long id, String groupID, String userID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupOwnerTransferred(id, groupID, userID, code, message, sequence), user -> {
            Group group = ownedGroup(groupID, user);
            check(group.members.containsKey(userID), ZIMErrorCode.NOT_A_MEMBER, userID + " is not in " + groupID);
            group.members.get(user).role = group.members.get(userID).role;
            group.members.get(userID).role = OWNER;
            ZIMBridge.onGroupOwnerTransferred(id, groupID, userID, 0, "", sequence);
            memberInfoUpdated(id, groupID, group, user, List.of(user, userID));
        });
    }

    @Implementation
    protected static int setGroupMemberNickname(long id, String groupID, String groupNickname, String userID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupMemberNicknameUpdated(id, groupID, userID, groupNickname, code, message, sequence), user -> {
            Group group = user.equals(userID) ? memberGroup(groupID, user) : ownedGroup(groupID, user);
            check(group.members.containsKey(userID), ZIMErrorCode.NOT_A_MEMBER, userID + " is not in " + groupID);
            group.members.get(userID).nickname = groupNickname;
            ZIMBridge.onGroupMemberNicknameUpdated(id, groupID, userID, groupNickname, 0, "", sequence);
            memberInfoUpdated(id, groupID, group, user, List.of(userID));
        });
    }

    @Implementation
    protected static int updateGroupName(long id, String groupID, String groupName) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupNameUpdated(id, groupID, groupName, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            group.name = groupName;
            ZIMBridge.onGroupNameUpdated(id, groupID, groupName, 0, "", sequence);
            String operated = operatedJson(group, user);
            notify(id, group.members.keySet(), other -> ZIMBridge.onGroupNameUpdatedEvent(other, groupName, operated, groupID));
        });
    }

    @Implementation
    protected static int updateGroupNotice(long id, String groupID, String groupNotice) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupNoticeUpdated(id, groupID, groupNotice, code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            group.notice = groupNotice;
            ZIMBridge.onGroupNoticeUpdated(id, groupID, groupNotice, 0, "", sequence);
            String operated = operatedJson(group, user);
            notify(id, group.members.keySet(), other -> ZIMBridge.onGroupNoticeUpdatedEvent(other, groupNotice, operated, groupID));
        });
    }

    private static void groupAttributesUpdated(long id, String groupID, Group group, String user, Map<String, String> updated, Map<String, String> deleted) throws JSONException {
        if (!updated.isEmpty() || !deleted.isEmpty()) {
            String update = attributesJson(updated);
            String delete = attributesJson(deleted);
            String operated = operatedJson(group, user);
            notify(id, group.members.keySet(), other -> ZIMBridge.onGroupAttributesUpdatedEvent(other, update, delete, operated, groupID));
        }
    }

    @Implementation
    protected static int setGroupAttributes(long id, HashMap<String, String> groupAttributes, int sequence, String groupID) {
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupAttributesOperated(id, groupID, new ArrayList<>(), code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            group.attributes.putAll(groupAttributes);
            ZIMBridge.onGroupAttributesOperated(id, groupID, new ArrayList<>(), 0, "", sequence);
            groupAttributesUpdated(id, groupID, group, user, groupAttributes, Map.of());
        });
    }

    @Implementation
    protected static int deleteGroupAttributes(long id, List<String> keys, String groupID) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupAttributesOperated(id, groupID, new ArrayList<>(), code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            ArrayList<String> errorKeys = new ArrayList<>();
            LinkedHashMap<String, String> deleted = new LinkedHashMap<>();
            for (String key : keys) {
                if (group.attributes.containsKey(key)) {
                    deleted.put(key, group.attributes.remove(key));
                } else {
                    errorKeys.add(key);
                }
            }
            ZIMBridge.onGroupAttributesOperated(id, groupID, errorKeys, 0, "", sequence);
            groupAttributesUpdated(id, groupID, group, user, Map.of(), deleted);
        });
    }

    private static int queryGroupAttributes(long id, List<String> keys, String groupID, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onGroupAttributesQueried(id, groupID, "[]", code, message, sequence), user -> {
            Group group = memberGroup(groupID, user);
            LinkedHashMap<String, String> found = new LinkedHashMap<>(group.attributes);
            if (keys != null) {
                found.keySet().retainAll(keys);
            }
            ZIMBridge.onGroupAttributesQueried(id, groupID, attributesJson(found), 0, "", sequence);
        });
    }

    @Implementation
    protected static int queryGroupAttributes(long id, List<String> keys, String groupID) {
        return queryGroupAttributes(id, keys, groupID, next());
    }

    @Implementation
    protected static int queryGroupAllAttributes(long id, String groupID) {
        return queryGroupAttributes(id, null, groupID, next());
    }

    private static Conversation conversation(String user, int type, String conversationID, boolean create) {
        LinkedHashMap<String, Conversation> own = conversations.computeIfAbsent(user, key -> new LinkedHashMap<>());
        Conversation conversation = own.get(type + "/" + conversationID);
        if (conversation == null && create) {
            conversation = new Conversation();
            conversation.id = conversationID;
            conversation.type = type;
            own.put(type + "/" + conversationID, conversation);
        }
        return conversation;
    }

    private static Conversation knownConversation(String user, int type, String conversationID) throws Refusal {
        Conversation conversation = conversation(user, type, conversationID, false);
        check(conversation != null, ZIMErrorCode.CONVERSATION_DOES_NOT_EXIST, "no conversation " + conversationID);
        return conversation;
    }

    private static int totalUnread(String user) {
        int total = 0;
        for (Conversation conversation : conversations.getOrDefault(user, new LinkedHashMap<>()).values()) {
            total += conversation.unread;
        }
        return total;
    }

    // A message record with every key that the bridge requires, all 0.
    private static JSONObject emptyMessage(int type, ZIMMessageSentStatus sentStatus) throws JSONException {
        JSONObject message = new JSONObject().put("type", type).put("sentStatus", sentStatus.value());
        for (String key : new String[] {"messageID", "localMessageID", "orderKey", "timestamp", "conversationSeq", "direction", "conversationType"}) {
            message.put(key, 0);
        }
        return message;
    }

    private static JSONObject conversationJson(Conversation conversation) throws JSONException {
        JSONObject last = conversation.messages.isEmpty() ? emptyMessage(-1, ZIMMessageSentStatus.SENDING) : conversation.messages.get(conversation.messages.size() - 1);
        Group group = groups.get(conversation.id);
        String name = conversation.type == ZIMConversationType.PEER.value() ? userNames.get(conversation.id) : group != null ? group.name : "";
        return new JSONObject().put("conversationID", conversation.id).put("conversationName", name).put("type", conversation.type)
                .put("unreadMessageCount", conversation.unread).put("orderKey", last.getLong("orderKey"))
                .put("notificationStatus", conversation.status).put("lastMessage", last);
    }

    // The users a message goes to; refused where the sender isn't in the room or group.
    private static List<String> receivers(String user, int conversationType, String conversationID) throws Refusal {
        List<String> receivers = new ArrayList<>();
        if (conversationType == ZIMConversationType.PEER.value()) {
            receivers.add(conversationID);
        } else if (conversationType == ZIMConversationType.ROOM.value()) {
            receivers.addAll(memberRoom(conversationID, user).members);
        } else {
            receivers.addAll(memberGroup(conversationID, user).members.keySet());
        }
        receivers.remove(user);
        return receivers;
    }

    // Makes one user's copy of a message and keeps it in that user's conversation (rooms are not kept).
    private static JSONObject copy(long messageID, JSONObject content, String sender, String owner, int conversationType, String conversationID) throws JSONException {
        boolean received = !owner.equals(sender);
        JSONObject message = new JSONObject(content.toString()).put("messageID", messageID).put("localMessageID", messageID)
                .put("orderKey", messageID).put("timestamp", System.currentTimeMillis()).put("senderUserID", sender)
                .put("conversationID", conversationID).put("conversationType", conversationType)
                .put("direction", (received ? ZIMMessageDirection.RECEIVE : ZIMMessageDirection.SEND).value())
                .put("sentStatus", ZIMMessageSentStatus.SUCCESS.value()).put("conversationSeq", 0);
        if (received) {
            message.remove("fileLocalPath");
        }
        if (conversationType != ZIMConversationType.ROOM.value()) {
            Conversation conversation = conversation(owner, conversationType, conversationID, true);
            message.put("conversationSeq", ++conversation.lastSeq);
            conversation.messages.add(message);
            if (received) {
                conversation.unread++;
            }
        }
        return message;
    }

    // Sends a message: the sender's copy answers, then each receiver gets its own.
    private static void send(long id, String user, String conversationID, int conversationType, JSONObject content, int sequence, boolean media) throws Refusal, JSONException {
        List<String> receivers = receivers(user, conversationType, conversationID);
        long messageID = ++lastMessageID;
        String mine = copy(messageID, content, user, user, conversationType, conversationID).toString();
        if (media) {
            long size = content.getLong("fileSize");
            ZIMBridge.onMediaMessageUploadingProgress(id, size, size, sequence, mine);
            ZIMBridge.onMediaMessageSent(id, sequence, mine, 0, "");
        } else {
            ZIMBridge.onMessageSent(id, sequence, mine, 0, "");
        }
        String from = conversationType == ZIMConversationType.PEER.value() ? user : conversationID;
        for (String receiver : receivers) {
            boolean added = conversation(receiver, conversationType, from, false) == null;
            String theirs = new JSONArray().put(copy(messageID, content, user, receiver, conversationType, from)).toString();
            String changed = conversationType == ZIMConversationType.ROOM.value() ? null : new JSONArray().put(new JSONObject()
                    .put("event", (added ? ZIMConversationEvent.ADDED : ZIMConversationEvent.UPDATED).value())
                    .put("conversation", conversationJson(conversation(receiver, conversationType, from, false)))).toString();
            int total = totalUnread(receiver);
            notify(id, List.of(receiver), other -> {
                if (changed == null) {
                    ZIMBridge.onReceiveRoomMessage(other, theirs, from);
                    return;
                }
                if (conversationType == ZIMConversationType.PEER.value()) {
                    ZIMBridge.onReceivePeerMessage(other, theirs, from);
                } else {
                    ZIMBridge.onReceiveGroupMessage(other, theirs, from);
                }
                ZIMBridge.onConversationChanged(other, changed);
                ZIMBridge.onConversationTotalUnreadMessageCountUpdated(other, total);
            });
        }
    }

    private static JSONObject content(byte[] content, int type) throws JSONException {
        JSONObject message = new JSONObject().put("type", type);
        if (type == ZIMMessageType.COMMAND.value()) {
            return message.put("commandMessage", Base64.encodeToString(content, Base64.NO_WRAP));
        }
        return message.put("message", new String(content, StandardCharsets.UTF_8));
    }

    private static int sendMessage(long id, byte[] content, String conversationID, int type, ZIMConversationType conversationType, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onMessageSent(id, sequence, emptyMessage(type, ZIMMessageSentStatus.FAILED).toString(), code, message),
                user -> send(id, user, conversationID, conversationType.value(), content(content, type), sequence, false));
    }

    @Implementation
    protected static int sendRoomMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved) {
        return sendMessage(id, content, conversationID, type, ZIMConversationType.ROOM, sequence);
    }

    @Implementation
    protected static int sendPeerMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved) {
        return sendMessage(id, content, conversationID, type, ZIMConversationType.PEER, sequence);
    }

    @Implementation
    protected static int sendGroupMessage(long id, byte[] content, String conversationID, int type, int msgAttribute, String extendedData, int sequence, boolean notifyMsgReceived, String resourceID, String extras, String rule, int reserved) {
        return sendMessage(id, content, conversationID, type, ZIMConversationType.GROUP, sequence);
    }

    private static File copyFile(File from, File folder) {
        try {
            folder.mkdirs();
            File to = new File(folder, from.getName());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return to;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // conversationName carries the file's local path (see ZIMImpl.sendMediaMessage).
    @Implementation
    protected static int sendMediaMessage(long id, String conversationID, String conversationName, int type, int conversationType, boolean notifyMsgReceived, String resourceID, String extras, String rule, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onMediaMessageSent(id, sequence, emptyMessage(type, ZIMMessageSentStatus.FAILED).toString(), code, message), user -> {
            File file = new File(conversationName);
            check(file.isFile(), ZIMErrorCode.FILE_DOES_NOT_EXIST, "no file " + conversationName);
            receivers(user, conversationType, conversationID);
            if (uploadFolder == null) {
                try {
                    uploadFolder = Files.createTempDirectory("zim-stand-in").toFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            String fileUID = "file-" + next();
            File upload = copyFile(file, new File(uploadFolder, fileUID));
            uploads.put(fileUID, upload);
            String url = upload.toURI().toString();
            JSONObject content = new JSONObject().put("type", type).put("fileLocalPath", conversationName).put("fileUid", fileUID)
                    .put("fileUrl", url).put("fileName", file.getName()).put("fileSize", file.length());
            if (type == ZIMMessageType.IMAGE.value()) {
                content.put("thumbnailImageUrl", url).put("largeImageURL", url);
            }
            send(id, user, conversationID, conversationType, content, sequence, true);
        });
    }

    @Implementation
    protected static int downloadMediaFile(long id, ZIMMediaMessage message, int fileType) {
        int sequence = next();
        int type = message.getType().value();
        return run(id, sequence, (code, text) -> ZIMBridge.onMediaDownloaded(id, sequence, code, text, emptyMessage(type, ZIMMessageSentStatus.FAILED).toString()), user -> {
            File upload = uploads.get(message.getFileUID());
            check(upload != null, ZIMErrorCode.FILE_DOES_NOT_EXIST, "no file " + message.getFileUID());
            File local = copyFile(upload, cacheFolder != null ? new File(cacheFolder) : contexts.get(id).getCacheDir());
            String json = new JSONObject().put("type", type).put("messageID", message.getMessageID()).put("localMessageID", message.getLocalMessageID())
                    .put("orderKey", message.getOrderKey()).put("timestamp", message.getTimestamp()).put("conversationSeq", message.getConversationSeq())
                    .put("senderUserID", message.getSenderUserID()).put("conversationID", message.getConversationID())
                    .put("conversationType", message.getConversationType().value()).put("direction", message.getDirection().value())
                    .put("sentStatus", message.getSentStatus().value()).put("fileLocalPath", local.getPath()).put("fileUid", message.getFileUID())
                    .put("fileUrl", message.getFileDownloadUrl()).put("fileName", message.getFileName()).put("fileSize", local.length()).toString();
            ZIMBridge.onMediaDownloadingProgress(id, json, local.length(), local.length(), sequence);
            ZIMBridge.onMediaDownloaded(id, sequence, 0, "", json);
        });
    }

    @Implementation
    protected static int queryHistoryMessage(long id, String conversationID, int conversationType, int count, boolean isForw, long nextMessageID, long nextTimestamp, long nextLocalMessageID, long messageSeq, int sequence) {
        return run(id, sequence, (code, message) -> ZIMBridge.onMessageQueried(id, conversationID, conversationType, sequence, "[]", code, message), user -> {
            Conversation conversation = conversation(user, conversationType, conversationID, false);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject message : conversation == null ? new ArrayList<JSONObject>() : conversation.messages) {
                long messageID = message.getLong("messageID");
                if (nextMessageID == 0 || (isForw ? messageID > nextMessageID : messageID < nextMessageID)) {
                    found.add(message);
                }
            }
            int from = isForw ? 0 : Math.max(0, found.size() - count);
            ZIMBridge.onMessageQueried(id, conversationID, conversationType, sequence, new JSONArray(found.subList(from, Math.min(found.size(), from + count))).toString(), 0, "");
        });
    }

    @Implementation
    protected static int deleteMessage(long id, String conversationID, int conversationType, List<ZIMMessage> messageList, boolean isAlsoDeleteServer) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onMessageDeleted(id, conversationID, conversationType, code, sequence, message), user -> {
            Conversation conversation = knownConversation(user, conversationType, conversationID);
            List<Long> deleted = new ArrayList<>();
            for (ZIMMessage message : messageList) {
                deleted.add(message.getMessageID());
            }
            conversation.messages.removeIf(message -> deleted.contains(message.optLong("messageID")));
            ZIMBridge.onMessageDeleted(id, conversationID, conversationType, 0, sequence, "");
        });
    }

    @Implementation
    protected static int deleteMessage2(long id, int conversationType, String conversationID, boolean isAlsoDeleteServer) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onMessageDeleted(id, conversationID, conversationType, code, sequence, message), user -> {
            knownConversation(user, conversationType, conversationID).messages.clear();
            ZIMBridge.onMessageDeleted(id, conversationID, conversationType, 0, sequence, "");
        });
    }

    @Implementation
    protected static int queryConversationList(long id, long timestamp, int count) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onConversationListQueried(id, sequence, "[]", code, message), user -> {
            List<JSONObject> list = new ArrayList<>();
            for (Conversation conversation : conversations.getOrDefault(user, new LinkedHashMap<>()).values()) {
                JSONObject json = conversationJson(conversation);
                if (timestamp == 0 || json.getLong("orderKey") < timestamp) {
                    list.add(json);
                }
            }
            list.sort((a, b) -> Long.compare(b.optLong("orderKey"), a.optLong("orderKey")));
            ZIMBridge.onConversationListQueried(id, sequence, new JSONArray(list.subList(0, Math.min(count, list.size()))).toString(), 0, "");
        });
    }

    @Implementation
    protected static int clearConversationUnreadMessageCount(long id, String conversationID, int conversationType) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onConversationUnreadMessageCountCleared(id, conversationID, conversationType, sequence, code, message), user -> {
            knownConversation(user, conversationType, conversationID).unread = 0;
            ZIMBridge.onConversationUnreadMessageCountCleared(id, conversationID, conversationType, sequence, 0, "");
            int total = totalUnread(user);
            notify(id, List.of(user), other -> ZIMBridge.onConversationTotalUnreadMessageCountUpdated(other, total));
        });
    }

    @Implementation
    protected static int deleteConversation(long id, String conversationID, int conversationType, boolean isAlsoDeleteServer) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onConversationDeleted(id, conversationID, conversationType, sequence, code, message), user -> {
            knownConversation(user, conversationType, conversationID);
            conversations.get(user).remove(conversationType + "/" + conversationID);
            ZIMBridge.onConversationDeleted(id, conversationID, conversationType, sequence, 0, "");
            int total = totalUnread(user);
            notify(id, List.of(user), other -> ZIMBridge.onConversationTotalUnreadMessageCountUpdated(other, total));
        });
    }

    @Implementation
    protected static int setConversationNotificationStatus(long id, int notificationStatus, String conversationID, int conversationType) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onConversationNotificationStatusSet(id, conversationID, conversationType, sequence, code, message), user -> {
            conversation(user, conversationType, conversationID, true).status = notificationStatus;
            ZIMBridge.onConversationNotificationStatusSet(id, conversationID, conversationType, sequence, 0, "");
        });
    }

    @Implementation
    protected static int callInvite(long id, List<String> userIDList, int timeout, String extendedData) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onCallInvitationSent(id, "", timeout, "[]", code, message, sequence), user -> {
            String callID = "call-" + ++lastCallID;
            Call call = new Call();
            call.inviter = user;
            JSONArray offline = new JSONArray();
            for (String userID : userIDList) {
                if (!users.containsValue(userID)) {
                    offline.put(new JSONObject().put("userID", userID).put("state", ZIMCallUserState.OFFLINE.value()));
                } else {
                    call.pending.add(userID);
                }
            }
            calls.put(callID, call);
            ZIMBridge.onCallInvitationSent(id, callID, timeout, offline.toString(), 0, "", sequence);
            ZIMCallInvitationReceivedInfo info = new ZIMCallInvitationReceivedInfo();
            info.inviter = user;
            info.timeout = timeout;
            info.extendedData = extendedData;
            notify(id, call.pending, other -> ZIMBridge.onCallInvitationReceived(other, callID, info));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!call.pending.isEmpty()) {
                    notify(id, call.pending, other -> ZIMBridge.onCallInvitationTimeout(other, callID));
                    ZIMBridge.onCallInviteesAnsweredTimeout(id, callID, new ArrayList<>(call.pending));
                    call.pending.clear();
                }
            }, timeout * 1000L);
        });
    }

    private static Call answeredCall(String callID, String user) throws Refusal {
        Call call = calls.get(callID);
        check(call != null && call.pending.remove(user), ZIMErrorCode.CALL_DOES_NOT_EXIST, "no call " + callID + " for " + user);
        return call;
    }

    @Implementation
    protected static int callAccept(long id, String callID, String extendedData) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onCallAcceptanceSent(id, callID, code, message, sequence), user -> {
            Call call = answeredCall(callID, user);
            ZIMBridge.onCallAcceptanceSent(id, callID, 0, "", sequence);
            ZIMCallInvitationAcceptedInfo info = new ZIMCallInvitationAcceptedInfo();
            info.invitee = user;
            info.extendedData = extendedData;
            notify(id, List.of(call.inviter), other -> ZIMBridge.onCallInvitationAccepted(other, callID, info));
        });
    }

    @Implementation
    protected static int callReject(long id, String callID, String extendedData) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onCallRejectionSent(id, callID, code, message, sequence), user -> {
            Call call = answeredCall(callID, user);
            ZIMBridge.onCallRejectionSent(id, callID, 0, "", sequence);
            ZIMCallInvitationRejectedInfo info = new ZIMCallInvitationRejectedInfo();
            info.invitee = user;
            info.extendedData = extendedData;
            notify(id, List.of(call.inviter), other -> ZIMBridge.onCallInvitationRejected(other, callID, info));
        });
    }

    @Implementation
    protected static int callCancel(long id, List<String> userIDList, String callID, String extendedData) {
        int sequence = next();
        return run(id, sequence, (code, message) -> ZIMBridge.onCallCancelSent(id, callID, new ArrayList<>(), code, message, sequence), user -> {
            Call call = calls.get(callID);
            check(call != null && call.inviter.equals(user), ZIMErrorCode.CALL_DOES_NOT_EXIST, "no call " + callID + " of " + user);
            ArrayList<String> errorInvitees = new ArrayList<>();
            List<String> cancelled = new ArrayList<>();
            for (String userID : userIDList) {
                (call.pending.remove(userID) ? cancelled : errorInvitees).add(userID);
            }
            ZIMBridge.onCallCancelSent(id, callID, errorInvitees, 0, "", sequence);
            ZIMCallInvitationCancelledInfo info = new ZIMCallInvitationCancelledInfo();
            info.inviter = user;
            info.extendedData = extendedData;
            notify(id, cancelled, other -> ZIMBridge.onCallInvitationCancelled(other, callID, info));
        });
    }
}
