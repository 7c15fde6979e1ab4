/*
 * Checks call invitations across three logged-in instances: Recorder handlers turn events into
 * strings, and request callbacks fill answers and callIDs. Every test starts with invite, after
 * which callIDs.get(0) holds the call's ID and answers holds one line per invitee the invitation
 * could not reach, which is why later checks read answers from index 1.
 */
package im.zego.zim.internal;

import static im.zego.zim.internal.Engine.idOf;
import static im.zego.zim.internal.Engine.idle;
import static im.zego.zim.internal.Engine.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMCallUserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Checks compare it in the order the callbacks ran.
     */
    private final List<String> answers = new ArrayList<>();
    private final List<String> callIDs = new ArrayList<>();

    /** Records the call events one instance gets. */
    static class Recorder extends ZIMEventHandler {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCallInvitationReceived(ZIMImpl zim, ZIMCallInvitationReceivedInfo info, String callID) {
            events.add("invited by " + info.inviter + " " + info.timeout + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationCancelled(ZIMImpl zim, ZIMCallInvitationCancelledInfo info, String callID) {
            events.add("cancelled by " + info.inviter + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationAccepted(ZIMImpl zim, ZIMCallInvitationAcceptedInfo info, String callID) {
            events.add("accepted by " + info.invitee + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationRejected(ZIMImpl zim, ZIMCallInvitationRejectedInfo info, String callID) {
            events.add("rejected by " + info.invitee + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationTimeout(ZIMImpl zim, String callID) {
            events.add("timeout");
        }

        @Override
        public void onCallInviteesAnsweredTimeout(ZIMImpl zim, ArrayList<String> invitees, String callID) {
            events.add("no answer from " + invitees);
        }
    }

    /**
     * One recorder per role, each passed to login with its instance, so events can be asserted per
     * user.
     */
    private final Recorder inviterEvents = new Recorder();
    private final Recorder firstEvents = new Recorder();
    private final Recorder secondEvents = new Recorder();

    private ZIMImpl first;
    private ZIMImpl second;

    /**
     * The prefix keeps user IDs apart between tests; the third invitee is never logged in, and
     * callInvite expects it back with state OFFLINE.
     */
    private ZIMImpl invite(String prefix, int timeout) {
        ZIMImpl inviter = login(prefix + "-inviter", inviterEvents);
        first = login(prefix + "-first", firstEvents);
        second = login(prefix + "-second", secondEvents);
        inviter.callInvite(List.of(prefix + "-first", prefix + "-second", prefix + "-offline"), timeout, "data", (callID, info, error) -> {
            callIDs.add(callID);
            for (ZIMCallUserInfo user : info.errorInvitees) {
                answers.add(info.timeout + " " + user.userID + " " + user.state);
            }
        });
        idle();
        return inviter;
    }

    @Test
    public void callInvite() {
        invite("call-invite", 30);
        assertEquals(List.of("30 call-invite-offline OFFLINE"), answers);
        assertFalse(callIDs.get(0).isEmpty());
        assertEquals(List.of("invited by call-invite-inviter 30 data"), firstEvents.events);
        assertEquals(firstEvents.events, secondEvents.events);
    }

    @Test
    public void acceptAndReject() {
        invite("call-answer", 30);
        first.callAccept(callIDs.get(0), "yes", (callID, error) -> answers.add("accept " + error.code));
        second.callReject(callIDs.get(0), "no", (callID, error) -> answers.add("reject " + error.code));
        // The repeated rejection of the same call is expected to fail with CALL_DOES_NOT_EXIST,
        // while the accept and the first reject succeed.
        second.callReject(callIDs.get(0), "no", (callID, error) -> answers.add("reject " + error.code));
        idle();
        assertEquals(List.of("accept SUCCESS", "reject SUCCESS", "reject CALL_DOES_NOT_EXIST"), answers.subList(1, 4));
        assertEquals(List.of("accepted by call-answer-first yes", "rejected by call-answer-second no"), inviterEvents.events);
    }

    @Test
    public void callCancel() {
        ZIMImpl inviter = invite("call-cancel", 30);
        // first is an invitee, not the inviter, and its cancel is expected to fail with
        // CALL_DOES_NOT_EXIST; the inviter's cancel reports only the never-logged-in user as
        // unreachable, and second receives the cancel event.
        first.callCancel(List.of("call-cancel-second"), callIDs.get(0), "", (callID, errorInvitees, error) -> answers.add("cancel " + error.code));
        inviter.callCancel(List.of("call-cancel-second", "call-cancel-offline"), callIDs.get(0), "bye", (callID, errorInvitees, error) ->
                answers.add("cancel " + errorInvitees));
        idle();
        assertEquals(List.of("cancel CALL_DOES_NOT_EXIST", "cancel [call-cancel-offline]"), answers.subList(1, 3));
        assertEquals(List.of("invited by call-cancel-inviter 30 data", "cancelled by call-cancel-inviter bye"), secondEvents.events);
        assertEquals(1, firstEvents.events.size());
    }

    @Test
    public void timeout() {
        invite("call-timeout", 5);
        first.callAccept(callIDs.get(0), "", (callID, error) -> { });
        idle();
        // Advances the clock 6 seconds, past the 5-second timeout given to invite: second, who
        // never answered, gets a timeout event, the inviter hears that second did not answer, and
        // first, who accepted, gets nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("accepted by call-timeout-first ", "no answer from [call-timeout-second]"), inviterEvents.events);
        assertEquals(List.of("invited by call-timeout-inviter 5 data", "timeout"), secondEvents.events);
        assertEquals(1, firstEvents.events.size());
    }

    @Test
    public void bridgeRule() {
        // Registers a callback under key 1 by hand, then feeds an answer whose last argument is 1
        // straight into the bridge.
        ZIMImpl zim = Engine.create(null);
        zim.callInvitationSentCallback.put(1, (callID, info, error) -> answers.add(callID));
        ZIMBridge.onCallInvitationSent(idOf(zim), "c", 5, "[{\"userID\":\"u\"}]", 0, "", 1);
        // Draining the looper is expected to throw, the callback never runs, and the key is gone
        // from the map anyway.
        assertThrows(RuntimeException.class, Engine::idle);
        assertTrue(answers.isEmpty());
        assertFalse(zim.callInvitationSentCallback.containsKey(1));
    }
}
