/*
 * Robolectric tests of group features in ZIMImpl. Several users log in as separate instances that
 * see one another's groups. Each test queues calls, runs idle() once or more, and then compares
 * two things against expected lists: the replies that callbacks append to answers in callback
 * order, and the event lines each Recorder builds. bridgeRules skips ZIMImpl's own calls. It
 * registers callbacks by hand under sequence numbers and feeds raw JSON to ZIMBridge's static
 * entry points by instance id, to pin down which payloads are accepted, defaulted or rejected.
 */
package im.zego.zim.internal;

import static im.zego.zim.internal.Engine.idOf;
import static im.zego.zim.internal.Engine.idle;
import static im.zego.zim.internal.Engine.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Callbacks append here in the order they fire; index 0 usually holds the create() reply,
     * which is why several asserts compare a subList starting at 1.
     */
    private final List<String> answers = new ArrayList<>();

    /** Records the group events one instance gets, each with its operator. */
    static class Recorder extends ZIMEventHandler {
        /**
         * One line per event in arrival order; a test reads it only after idle() has run the
         * posted callbacks.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onGroupStateChanged(ZIMImpl zim, ZIMGroupState state, ZIMGroupEvent event, ZIMGroupOperatedInfo operatedInfo, ZIMGroupFullInfo groupInfo) {
            // Produces lines such as "ENTER CREATED group-a name by group-create-owner", naming
            // the group and the user who acted.
            events.add(state + " " + event + " " + groupInfo.baseInfo.groupName + " by " + operatedInfo.operatedUserInfo.userID);
        }

        @Override
        public void onGroupMemberStateChanged(ZIMImpl zim, ZIMGroupMemberState state, ZIMGroupMemberEvent event, ArrayList<ZIMGroupMemberInfo> userList, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            // Lists the affected members with role and nickname, e.g. "QUIT LEFT
            // group-m-member:2"; the operator is not recorded.
            events.add(state + " " + event + " " + members(userList));
        }

        @Override
        public void onGroupMemberInfoUpdated(ZIMImpl zim, ArrayList<ZIMGroupMemberInfo> userList, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("updated " + members(userList));
        }

        @Override
        public void onGroupNameUpdated(ZIMImpl zim, String groupName, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("name " + groupName);
        }

        @Override
        public void onGroupNoticeUpdated(ZIMImpl zim, String groupNotice, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("notice " + groupNotice);
        }

        @Override
        public void onGroupAttributesUpdated(ZIMImpl zim, ArrayList<ZIMGroupAttributesUpdateInfo> infos, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            for (ZIMGroupAttributesUpdateInfo info : infos) {
                // One line per update entry; copying into a TreeMap prints the keys sorted,
                // whatever order the incoming map has.
                events.add(info.action + " " + new TreeMap<>(info.groupAttributes));
            }
        }
    }

    static String members(List<ZIMGroupMemberInfo> members) {
        StringBuilder text = new StringBuilder();
        for (ZIMGroupMemberInfo member : members) {
            // The nickname follows the role with no separator: role 1 with nickname Bee prints as
            // group-u-b:1Bee, and an empty nickname leaves just userID:role.
            text.append(member.userID).append(':').append(member.memberRole).append(member.memberNickname).append(' ');
        }
        // Removes the trailing space; an empty list yields "", shown as [] by create().
        return text.toString().trim();
    }

    static String errors(List<ZIMErrorUserInfo> errors) {
        StringBuilder text = new StringBuilder();
        for (ZIMErrorUserInfo error : errors) {
            // Entries are joined with no separator, so only one-entry lists read clearly, e.g.
            // group-create-nobody:3.
            text.append(error.userID).append(':').append(error.reason);
        }
        return text.toString();
    }

    private void create(ZIMImpl zim, String groupID, List<String> userIDs) {
        ZIMGroupInfo info = new ZIMGroupInfo();
        info.groupID = groupID;
        info.groupName = groupID + " name";
        // Every group made here gets the name "<groupID> name", notice "notice" and the attribute
        // k=v. The reply folds ID, name, notice, attributes, created members, rejected users and
        // error code into one answer line.
        zim.createGroup(info, "notice", userIDs, new HashMap<>(Map.of("k", "v")), (groupInfo, userList, errorUserList, error) ->
                answers.add(groupInfo.baseInfo.groupID + " " + groupInfo.baseInfo.groupName + " " + groupInfo.groupNotice + " "
                        + groupInfo.groupAttributes + " [" + members(userList) + "] [" + errors(errorUserList) + "] " + error.code));
        // Drains the looper right away, so the group exists before the next queued call runs.
        idle();
    }

    @Test
    public void createGroup() {
        Recorder added = new Recorder();
        ZIMImpl owner = login("group-create-owner");
        login("group-create-b", added);
        // The caller becomes role 1 and the invited user role 2. The user who never logged in is
        // not created and is returned with reason 3.
        create(owner, "group-a", List.of("group-create-b", "group-create-nobody"));
        // Reusing the ID fails with GROUP_ALREADY_EXISTS. The expected reply shows the failure
        // callback carries null name and notice with empty attributes and lists.
        create(owner, "group-a", List.of());
        assertEquals(List.of("group-a group-a name notice {k=v} [group-create-owner:1 group-create-b:2] [group-create-nobody:3] SUCCESS",
                "group-a null null {} [] [] GROUP_ALREADY_EXISTS"), answers);
        // Only the invited user's handler is checked; the failed second create adds nothing to it.
        assertEquals(List.of("ENTER CREATED group-a name by group-create-owner"), added.events);
    }

    @Test
    public void membership() {
        Recorder ownerEvents = new Recorder();
        Recorder memberEvents = new Recorder();
        Recorder guestEvents = new Recorder();
        ZIMImpl owner = login("group-m-owner", ownerEvents);
        ZIMImpl member = login("group-m-member", memberEvents);
        ZIMImpl guest = login("group-m-guest", guestEvents);
        create(owner, "group-b", List.of());
        // All calls up to the idle() below are queued and answered in call order, so each outcome
        // depends on the calls before it.
        member.joinGroup("group-b", (info, error) -> answers.add("join " + info.baseInfo.groupName + " " + error.code));
        guest.joinGroup("group-missing", (info, error) -> answers.add("join " + error.code));
        owner.inviteUsersIntoGroup(List.of("group-m-guest", "group-m-nobody"), "group-b", (groupID, userList, errorUserList, error) ->
                answers.add("invite " + members(userList) + " " + errors(errorUserList)));
        // group-m-member joined with role 2 and is refused with NO_PERMISSION; only the owner's
        // kick goes through.
        member.kickoutGroupMember(List.of("group-m-guest"), "group-b", (groupID, kicked, errorUserList, error) -> answers.add("kick " + error.code));
        // The kicked list holds only the real member; the unknown user is returned with reason 8.
        owner.kickoutGroupMember(List.of("group-m-guest", "group-m-nobody"), "group-b", (groupID, kicked, errorUserList, error) ->
                answers.add("kick " + kicked + " " + errors(errorUserList)));
        // The guest was kicked by the call above, so leaving answers NOT_A_MEMBER.
        guest.leaveGroup("group-b", (groupID, error) -> answers.add("leave " + error.code));
        member.leaveGroup("group-b", (groupID, error) -> answers.add("leave " + groupID + " " + error.code));
        idle();
        // Rejoins so the member is inside when the group is dismissed; the empty callback adds no
        // answer, which keeps answers.subList(1, 11) aligned.
        member.joinGroup("group-b", (info, error) -> { });
        member.dismissGroup("group-b", (groupID, error) -> answers.add("dismiss " + error.code));
        owner.dismissGroup("group-b", (groupID, error) -> answers.add("dismiss " + groupID + " " + error.code));
        // Joining after dismissal answers GROUP_DOES_NOT_EXIST, so dismissal removes the group
        // itself.
        member.joinGroup("group-b", (info, error) -> answers.add("join " + error.code));
        idle();
        assertEquals(List.of("join group-b name SUCCESS", "join GROUP_DOES_NOT_EXIST", "invite group-m-guest:2 group-m-nobody:3",
                "kick NO_PERMISSION", "kick [group-m-guest] group-m-nobody:8", "leave NOT_A_MEMBER", "leave group-b SUCCESS",
                "dismiss NO_PERMISSION", "dismiss group-b SUCCESS", "join GROUP_DOES_NOT_EXIST"), answers.subList(1, 11));
        // The owner sees member events for others' joins and leaves, but no line for its own
        // invite, kick or dismissal.
        assertEquals(List.of("ENTER JOINED group-m-member:2", "QUIT LEFT group-m-member:2", "ENTER JOINED group-m-member:2"), ownerEvents.events);
        // Other members get member-state lines about the guest. A member removed by dismissal gets
        // a group-state QUIT DISMISSED line naming the operator.
        assertEquals(List.of("ENTER INVITED group-m-guest:2", "QUIT KICKED_OUT group-m-guest:2", "QUIT DISMISSED group-b name by group-m-owner"),
                memberEvents.events);
        // The guest's own invitation and removal arrive as group-state changes, not member-state
        // changes.
        assertEquals(List.of("ENTER INVITED group-b name by group-m-owner", "QUIT KICKED_OUT group-b name by group-m-owner"), guestEvents.events);
    }

    @Test
    public void queries() {
        ZIMImpl owner = login("group-q-owner");
        login("group-q-b");
        create(owner, "group-c", List.of("group-q-b"));
        // A listed group reports notificationStatus NOTIFY when nothing else has been set.
        owner.queryGroupList((groupList, error) -> answers.add(groupList.get(0).baseInfo.groupID + " " + groupList.get(0).notificationStatus));
        owner.queryGroupInfo("group-c", (info, error) -> answers.add(info.baseInfo.groupName + " " + info.groupNotice + " "
                + info.groupAttributes + " " + info.notificationStatus));
        // Starting from flag 0, both members come back in one page with next flag 0. The creator
        // is listed first, then the invited member.
        owner.queryGroupMemberList("group-c", 0, (groupID, userList, nextFlag, error) -> answers.add(members(userList) + " " + nextFlag));
        // userName comes from Engine.login's "<userID> name" and role 2 is the invited-member
        // role.
        owner.queryGroupMemberInfo("group-c", "group-q-b", (groupID, info, error) -> answers.add(info.userName + " " + info.memberRole));
        owner.queryGroupMemberInfo("group-c", "group-q-nobody", (groupID, info, error) -> answers.add("info " + error.code));
        idle();
        assertEquals(List.of("group-c NOTIFY", "group-c name notice {k=v} NOTIFY", "group-q-owner:1 group-q-b:2 0", "group-q-b name 2",
                "info NOT_A_MEMBER"), answers.subList(1, 6));
    }

    @Test
    public void memberInfoNameAndNotice() {
        Recorder events = new Recorder();
        ZIMImpl owner = login("group-u-owner");
        ZIMImpl member = login("group-u-b", events);
        create(owner, "group-d", List.of("group-u-b"));
        // Role 3 can be assigned; role 1, the owner's role, is refused with PARAM_INVALID, so
        // ownership moves only through transferGroupOwner.
        owner.setGroupMemberRole(3, "group-d", "group-u-b", (groupID, userID, role, error) -> answers.add("role " + role + " " + error.code));
        owner.setGroupMemberRole(1, "group-d", "group-u-b", (groupID, userID, role, error) -> answers.add("role " + error.code));
        member.setGroupMemberNickname("group-d", "Bee", "group-u-b", (groupID, userID, nickname, error) -> answers.add("nick " + nickname));
        // A member may rename itself but not the owner; the owner's own nickname change below has
        // an empty callback and adds no answer.
        member.setGroupMemberNickname("group-d", "Oh", "group-u-owner", (groupID, userID, nickname, error) -> answers.add("nick " + error.code));
        owner.setGroupMemberNickname("group-d", "Boss", "group-u-owner", (groupID, userID, nickname, error) -> { });
        owner.transferGroupOwner("group-d", "group-u-b", (groupID, userID, error) -> answers.add("owner " + userID));
        // After the first transfer the caller is no longer owner, so a repeat answers
        // NO_PERMISSION.
        owner.transferGroupOwner("group-d", "group-u-b", (groupID, userID, error) -> answers.add("owner " + error.code));
        owner.updateGroupName("group-d", "New", (groupID, name, error) -> answers.add("name " + name));
        owner.updateGroupNotice("group-d", "Read me", (groupID, notice, error) -> answers.add("notice " + notice));
        idle();
        assertEquals(List.of("role 3 SUCCESS", "role PARAM_INVALID", "nick Bee", "nick NO_PERMISSION", "owner group-u-b",
                "owner NO_PERMISSION", "name New", "notice Read me"), answers.subList(1, 9));
        // group-u-b's own nickname change yields no line for it. The transfer arrives as one
        // update listing the old owner, now role 3, and the new owner, now role 1, each keeping
        // its nickname.
        assertEquals(List.of("ENTER CREATED group-d name by group-u-owner", "updated group-u-b:3", "updated group-u-owner:1Boss",
                "updated group-u-owner:3Boss group-u-b:1Bee", "name New", "notice Read me"), events.events);
    }

    @Test
    public void attributes() {
        Recorder events = new Recorder();
        ZIMImpl owner = login("group-at-owner");
        login("group-at-b", events);
        create(owner, "group-e", List.of("group-at-b"));
        // The HashMap wrapper makes the attribute map mutable, unlike Map.of.
        owner.setGroupAttributes(new HashMap<>(Map.of("a", "1", "b", "2")), "group-e", (groupID, errorKeys, error) -> answers.add("set " + errorKeys));
        // Keys that were never set come back as error keys; the existing key is deleted.
        owner.deleteGroupAttributes(List.of("a", "zz"), "group-e", (groupID, errorKeys, error) -> answers.add("delete " + errorKeys));
        // Requested keys that are absent, here the deleted a, are simply left out of the result.
        owner.queryGroupAttributes(List.of("b", "k", "a"), "group-e", (groupID, attributes, error) -> answers.add(new TreeMap<>(attributes).toString()));
        // The full set still includes k, set at creation.
        owner.queryGroupAllAttributes("group-e", (groupID, attributes, error) -> answers.add(new TreeMap<>(attributes).toString()));
        idle();
        assertEquals(List.of("set []", "delete [zz]", "{b=2, k=v}", "{b=2, k=v}"), answers.subList(1, 5));
        // Index 0 is the creation line. The delete event lists only the removed key with its
        // former value, not the missing zz.
        assertEquals(List.of("SET {a=1, b=2}", "DELETE {a=1}"), events.events.subList(1, 3));
    }

    @Test
    public void bridgeRules() {
        Recorder events = new Recorder();
        ZIMImpl zim = Engine.create(events);
        long id = idOf(zim);
        // Minimal operator JSON used by the attribute events below.
        String operator = "{\"operatedUserInfo\":{\"userID\":\"op\",\"role\":1}}";
        zim.groupListQueriedCallbacks.put(1, (groupList, error) -> answers.add(groupList.get(0).notificationStatus.toString()));
        // The listed group JSON carries only groupID and still parses, with notificationStatus
        // defaulting to NOTIFY.
        ZIMBridge.onGroupListQueried(id, "[{\"groupID\":\"g\"}]", 0, "", 1);
        idle();
        zim.groupJoinedCallbacks.put(2, (info, error) -> answers.add("joined"));
        // The same bare group JSON is rejected for a join, and the failure surfaces as a
        // RuntimeException while the looper runs the task.
        ZIMBridge.onGroupJoined(id, "{\"groupID\":\"g\"}", 0, "", 2);
        assertThrows(RuntimeException.class, Engine::idle);
        zim.groupMemberInfoQueriedCallbacks.put(3, (groupID, info, error) -> answers.add("member"));
        // Member info holding only userID is rejected the same way.
        ZIMBridge.onGroupMemberInfoQueried(id, "{\"userID\":\"u\"}", "g", 0, "", 3);
        assertThrows(RuntimeException.class, Engine::idle);
        // An empty operator object makes the name-update event fail.
        ZIMBridge.onGroupNameUpdatedEvent(id, "n", "{}", "g");
        assertThrows(RuntimeException.class, Engine::idle);

        // An empty array beside a k=v pair yields only a DELETE {k=v} line.
        ZIMBridge.onGroupAttributesUpdatedEvent(id, "[]", "[{\"key\":\"k\",\"value\":\"v\"}]", operator, "g");
        // Unparseable JSON here is dropped with no event and no exception.
        ZIMBridge.onGroupAttributesUpdatedEvent(id, "[]", "bad", operator, "g");
        idle();
        // Only the list-query callback ran; the rejected join and member-info payloads never
        // reached theirs.
        assertEquals(List.of("NOTIFY"), answers);
        assertEquals(List.of("DELETE {k=v}"), events.events);
    }
}
