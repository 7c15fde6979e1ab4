/*
 * Robolectric tests of room features in ZIMImpl: create, join, enter, leave, member paging and
 * room attributes, including batched changes. Several users log in as separate instances that
 * share rooms. Callback replies go into answers in order and each Recorder keeps its instance's
 * room events, both checked after idle(). bridgeRules calls ZIMBridge directly with raw JSON and
 * hand-registered sequence numbers to fix parsing and one-shot callback rules.
 */
package im.zego.zim.internal;

import static im.zego.zim.internal.Engine.idOf;
import static im.zego.zim.internal.Engine.idle;
import static im.zego.zim.internal.Engine.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMRoomAttributesQueriedCallback;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Callbacks append in firing order; several asserts skip the leading create and join replies
     * with subList.
     */
    private final List<String> answers = new ArrayList<>();

    /** Records the room events one instance gets. */
    static class Recorder extends ZIMEventHandler {
        final List<String> events = new ArrayList<>();

        @Override
        public void onRoomStateChanged(ZIMImpl zim, ZIMRoomState state, ZIMRoomEvent event, JSONObject extendedData, String roomID) {
            // Only state and room ID are kept, e.g. "CONNECTED room-a"; the event and extended
            // data are ignored.
            events.add(state + " " + roomID);
        }

        @Override
        public void onRoomMemberJoined(ZIMImpl zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
            // Shows only the first joined member's ID and name.
            events.add("joined " + memberList.get(0).userID + " " + memberList.get(0).userName);
        }

        @Override
        public void onRoomMemberLeft(ZIMImpl zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
            events.add("left " + memberList.get(0).userID);
        }

        @Override
        public void onRoomAttributesUpdated(ZIMImpl zim, ZIMRoomAttributesUpdateInfo info, String roomID) {
            events.add(info.action + " " + info.roomAttributes);
        }

        @Override
        public void onRoomAttributesBatchUpdated(ZIMImpl zim, ArrayList<ZIMRoomAttributesUpdateInfo> infos, String roomID) {
            for (ZIMRoomAttributesUpdateInfo info : infos) {
                // Sorted through a TreeMap so the line does not depend on map order.
                events.add("batch " + info.action + " " + new TreeMap<>(info.roomAttributes));
            }
        }
    }

    private static ZIMRoomInfo room(String roomID) {
        ZIMRoomInfo info = new ZIMRoomInfo();
        info.roomID = roomID;
        info.roomName = roomID + " name";
        return info;
    }

    private void create(ZIMImpl zim, String roomID, HashMap<String, String> attributes) {
        // The reply line is room ID, room name and error code. Even a failed create returns the
        // requested ID and name.
        zim.createRoom(room(roomID), attributes, (info, error) -> answers.add(info.baseInfo.roomID + " " + info.baseInfo.roomName + " " + error.code));
    }

    private void join(ZIMImpl zim, String roomID) {
        // A failed join returns an empty room name, so the reply starts with a space, as in "
        // ROOM_DOES_NOT_EXIST".
        zim.joinRoom(roomID, (info, error) -> answers.add(info.baseInfo.roomName + " " + error.code));
    }

    private void leave(ZIMImpl zim, String roomID) {
        zim.leaveRoom(roomID, (roomIDLeft, error) -> answers.add("left " + error.code));
    }

    @Test
    public void createRoom() {
        Recorder owner = new Recorder();
        ZIMImpl zim = login("room-create", owner);
        create(zim, "room-a", new HashMap<>(Map.of("k", "v")));
        idle();
        // The second create with the same ID fails and raises no second CONNECTED event.
        create(zim, "room-a", null);
        idle();
        assertEquals(List.of("room-a room-a name SUCCESS", "room-a room-a name ROOM_ALREADY_EXISTS"), answers);
        assertEquals(List.of("CONNECTED room-a"), owner.events);
    }

    @Test
    public void joinAndEnterRoom() {
        Recorder first = new Recorder();
        ZIMImpl owner = login("room-join-owner", first);
        ZIMImpl guest = login("room-join-guest");
        create(owner, "room-b", null);
        join(guest, "room-b");
        join(guest, "room-missing");
        idle();
        assertEquals(List.of("room-b room-b name SUCCESS", "room-b name SUCCESS", " ROOM_DOES_NOT_EXIST"), answers);
        assertEquals(List.of("CONNECTED room-b", "joined room-join-guest room-join-guest name"), first.events);

        ZIMImpl third = login("room-join-third");
        // Entering an existing room joins it.
        third.enterRoom(room("room-b"), null, (info, error) -> answers.add("entered " + info.baseInfo.roomName));
        // Entering a missing room creates it under the given name.
        third.enterRoom(room("room-c"), null, (info, error) -> answers.add("entered " + info.baseInfo.roomName));
        // room-b now holds the owner, the guest and the third user, hence 3; room-c holds only its
        // creator.
        third.queryRoomOnlineMemberCount("room-b", (roomID, count, error) -> answers.add(roomID + " " + count));
        third.queryRoomOnlineMemberCount("room-c", (roomID, count, error) -> answers.add(roomID + " " + count));
        idle();
        assertEquals(List.of("entered room-b name", "entered room-c name", "room-b 3", "room-c 1"), answers.subList(3, 7));
    }

    @Test
    public void leaveRoom() {
        Recorder stays = new Recorder();
        Recorder leaves = new Recorder();
        ZIMImpl owner = login("room-leave-owner", stays);
        ZIMImpl guest = login("room-leave-guest", leaves);
        create(owner, "room-d", null);
        join(guest, "room-d");
        idle();
        leave(guest, "room-d");
        // The guest already left, so the repeat answers NOT_A_MEMBER.
        leave(guest, "room-d");
        leave(owner, "room-d");
        // The owner's leave emptied the room, and the room is gone: this join answers
        // ROOM_DOES_NOT_EXIST.
        join(guest, "room-d");
        idle();
        assertEquals(List.of("left SUCCESS", "left NOT_A_MEMBER", "left SUCCESS", " ROOM_DOES_NOT_EXIST"), answers.subList(2, 6));
        assertEquals(List.of("CONNECTED room-d", "DISCONNECTED room-d"), leaves.events);
        // The owner sees the guest arrive and go with its user name, then its own disconnect.
        assertEquals(List.of("CONNECTED room-d", "joined room-leave-guest room-leave-guest name", "left room-leave-guest", "DISCONNECTED room-d"), stays.events);
    }

    @Test
    public void queryRoomMemberPages() {
        ZIMImpl owner = login("room-page-1");
        create(owner, "room-e", null);
        join(login("room-page-2"), "room-e");
        join(login("room-page-3"), "room-e");
        idle();
        List<String> pages = new ArrayList<>();
        // Pages hold 2 members in join order. The empty flag starts at the first member, and the
        // returned flag "2" resumes at the third.
        owner.queryRoomMember("room-e", 2, "", (roomID, memberList, nextFlag, error) -> {
            pages.add(memberList.size() + " " + memberList.get(0).userID + " next " + nextFlag);
            // Asks for the next page from inside the first reply; it runs within the same idle()
            // and ends with an empty next flag.
            owner.queryRoomMember("room-e", 2, nextFlag, (roomID2, memberList2, nextFlag2, error2) ->
                    pages.add(memberList2.size() + " " + memberList2.get(0).userID + " next " + nextFlag2));
        });
        idle();
        assertEquals(List.of("2 room-page-1 next 2", "1 room-page-3 next "), pages);
    }

    @Test
    public void roomAttributes() {
        Recorder watcher = new Recorder();
        ZIMImpl owner = login("room-attr-owner");
        ZIMImpl other = login("room-attr-other", watcher);
        create(owner, "room-f", null);
        join(other, "room-f");
        idle();
        owner.setRoomAttributes(new HashMap<>(Map.of("a", "1")), false, false, false, "room-f", (roomID, errorKeys, error) -> answers.add("set " + errorKeys));
        idle();
        // The key was set by the owner, so this set is refused and a comes back as an error key.
        // No event reaches the watcher.
        other.setRoomAttributes(new HashMap<>(Map.of("a", "2")), false, false, false, "room-f", (roomID, errorKeys, error) -> answers.add("set " + errorKeys));
        // A missing key is reported back; an existing one is deleted and reported by value in the
        // watcher's DELETE line.
        other.deleteRoomAttributes(List.of("missing"), false, "room-f", (roomID, errorKeys, error) -> answers.add("delete " + errorKeys));
        owner.deleteRoomAttributes(List.of("a"), false, "room-f", (roomID, errorKeys, error) -> answers.add("delete " + errorKeys));
        idle();
        assertEquals(List.of("set []", "set [a]", "delete [missing]", "delete []"), answers.subList(2, 6));
        // Index 0 is the watcher's CONNECTED line.
        assertEquals(List.of("SET {a=1}", "DELETE {a=1}"), watcher.events.subList(1, 3));

        // Until the matching end call, the set and delete below are held and reported together as
        // a batch.
        owner.beginRoomAttributesBatchOperation("room-f", false, false, false);
        owner.setRoomAttributes(new HashMap<>(Map.of("b", "1", "c", "2")), false, false, false, "room-f", (roomID, errorKeys, error) -> { });
        owner.deleteRoomAttributes(List.of("c"), false, "room-f", (roomID, errorKeys, error) -> { });
        owner.endRoomAttributesBatchOperation("room-f", (roomID, error) -> answers.add("batch " + error.code));
        // No batch is open any more, so the second end answers PARAM_INVALID.
        owner.endRoomAttributesBatchOperation("room-f", (roomID, error) -> answers.add("batch " + error.code));
        owner.queryRoomAllAttributes("room-f", (roomID, attributes, error) -> answers.add("all " + attributes));
        idle();
        assertEquals(List.of("batch SUCCESS", "batch PARAM_INVALID", "all {b=1}"), answers.subList(6, 9));
        // c was set and then deleted in the batch, so SET lists only b and DELETE lists c with its
        // last value.
        assertEquals(List.of("batch SET {b=1}", "batch DELETE {c=2}"), watcher.events.subList(3, 5));

        // With the first flag true, overwriting a key set by the owner succeeds.
        other.setRoomAttributes(new HashMap<>(Map.of("b", "9")), true, false, false, "room-f", (roomID, errorKeys, error) -> answers.add("forced " + errorKeys));
        idle();
        assertEquals("forced []", answers.get(9));
    }

    @Test
    public void setAndDeleteInOneTurn() {
        ZIMImpl owner = login("room-turn-owner");
        create(owner, "room-t", new HashMap<>(Map.of("k", "v")));
        idle();
        owner.setRoomAttributes(new HashMap<>(Map.of("k2", "v2")), false, false, false, "room-t", (roomID, errorKeys, error) -> answers.add("set " + errorKeys));
        // Both calls run in one idle(). The delete finds k from creation and reports only missing,
        // and the set reply shows k2 was stored.
        owner.deleteRoomAttributes(List.of("k", "missing"), false, "room-t", (roomID, errorKeys, error) -> answers.add("delete " + errorKeys));
        idle();
        assertEquals(List.of("set []", "delete [missing]"), answers.subList(1, answers.size()));
    }

    @Test
    public void bridgeRules() {
        Recorder recorder = new Recorder();
        ZIMImpl zim = Engine.create(recorder);
        long id = idOf(zim);
        ZIMRoomAttributesQueriedCallback callback = (roomID, attributes, error) -> answers.add(attributes.toString());
        zim.roomAllAttributesQueriedCallbacks.put(1, callback);
        // The key a appears twice and the later value wins, giving {a=2}.
        ZIMBridge.onAllAttributesQueried(id, "r", "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"a\",\"value\":\"2\"}]", 0, "", 1);
        idle();
        zim.roomAllAttributesQueriedCallbacks.put(2, callback);
        // An entry without a key is rejected, and the failure surfaces from idle().
        ZIMBridge.onAllAttributesQueried(id, "r", "[{\"value\":\"1\"}]", 0, "", 2);
        assertThrows(RuntimeException.class, Engine::idle);

        // Unparseable JSON still raises an update event, with an empty SET map.
        ZIMBridge.onRoomAttributesUpdated(id, "not json", 0, "r");
        idle();
        assertEquals(List.of("SET {}"), recorder.events);

        zim.roomLeftCallbacks.put(3, (roomID, error) -> answers.add("left " + roomID));
        ZIMBridge.onRoomLeft(id, "r", 3, 0, "");
        // The callback under sequence 3 is removed after its first run, so the repeat adds
        // nothing.
        ZIMBridge.onRoomLeft(id, "r", 3, 0, "");
        idle();
        assertEquals(List.of("{a=2}", "left r"), answers);
    }
}
