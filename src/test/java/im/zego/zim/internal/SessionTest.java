/*
 * Tests ZIMImpl's session calls on Robolectric against the shadowed native bridge, which answers
 * through ZIMBridge's on* methods. Each test builds instances with Engine helpers, makes calls,
 * then runs idle before asserting, since answers and handler events are only checked after that
 * step. The shared handler turns connection, token and error events into short strings in events,
 * so a test can compare exactly what arrived and in what order. bridgeRules calls ZIMBridge
 * directly with hand-made arguments to show how it treats malformed JSON, a failing callback and
 * an unknown instance ID.
 */
package im.zego.zim.internal;

import static im.zego.zim.internal.Engine.idOf;
import static im.zego.zim.internal.Engine.idle;
import static im.zego.zim.internal.Engine.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMUsersInfoQueriedCallback;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.stubs.ShadowZIMBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     * Enums are recorded by name, as in "CONNECTED SUCCESS".
     */
    private final List<String> events = new ArrayList<>();
    private final ZIMEventHandler handler = new ZIMEventHandler() {
        @Override
        public void onError(ZIMImpl zim, ZIMError errorInfo) {
            events.add("error " + errorInfo.code);
        }

        @Override
        public void onTokenWillExpire(ZIMImpl zim, int second) {
            events.add("expires " + second);
        }

        @Override
        public void onConnectionStateChanged(ZIMImpl zim, ZIMConnectionState state, ZIMConnectionEvent event, JSONObject extendedData) {
            events.add(state + " " + event);
        }
    };

    @Test
    public void instancesConfigAndDestroy() {
        ZIMImpl first = Engine.create(handler);
        ZIMImpl second = Engine.create(handler);
        assertNotSame(first, second);
        assertEquals("stand-in engine 1.0", ZIMImpl.getVersion());
        first.setLogConfig("log-folder");
        ZIMImpl.setPushID("push-1");
        assertEquals("log-folder", ShadowZIMBridge.logConfig);
        assertEquals("push-1", ShadowZIMBridge.pushID);

        List<ZIMError> answers = new ArrayList<>();
        ZIMUserInfo user = new ZIMUserInfo();
        user.userID = "session-destroyed";
        second.login(user, "token", answers::add);
        // The instance is destroyed before idle, and the assertions below require that neither the
        // login answer nor its connection event reaches the completion or the handler.
        second.destroy();
        idle();
        assertTrue(answers.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void loginAndLogout() {
        ZIMImpl zim = login("session-login", handler);
        zim.logout();
        idle();
        assertEquals(List.of("CONNECTED SUCCESS", "DISCONNECTED SUCCESS"), events);
    }

    @Test
    public void refusals() {
        ZIMImpl zim = Engine.create(handler);
        List<ZIMErrorCode> codes = new ArrayList<>();
        // The bridge refuses a missing or empty userID with PARAM_INVALID. The uploadLog call
        // before any login gets NOT_LOGGED_IN.
        zim.login(new ZIMUserInfo(), "token", error -> codes.add(error.code));
        zim.uploadLog(error -> codes.add(error.code));
        // logout has no completion, so its NOT_LOGGED_IN refusal reaches the handler's onError
        // instead.
        zim.logout();
        idle();
        assertEquals(List.of(ZIMErrorCode.PARAM_INVALID, ZIMErrorCode.NOT_LOGGED_IN), codes);
        assertEquals(List.of("error NOT_LOGGED_IN"), events);
    }

    @Test
    public void renewTokenAndExpiry() {
        ZIMImpl zim = login("session-token", handler);
        List<String> tokens = new ArrayList<>();
        zim.renewToken("fresh", (token, error) -> tokens.add(token + " " + error.code));
        ZIMBridge.onTokenWillExpire(idOf(zim), 30);
        idle();
        assertEquals(List.of("fresh SUCCESS"), tokens);
        // This uses contains rather than equals because the login also recorded a connection
        // event.
        assertTrue(events.contains("expires 30"));
    }

    @Test
    public void uploadLog() {
        List<ZIMErrorCode> codes = new ArrayList<>();
        login("session-log").uploadLog(error -> codes.add(error.code));
        idle();
        assertEquals(List.of(ZIMErrorCode.SUCCESS), codes);
    }

    @Test
    public void queryUsersInfo() {
        login("session-ann");
        ZIMImpl zim = login("session-bob");
        List<String> found = new ArrayList<>();
        zim.queryUsersInfo(List.of("session-ann", "session-bob", "session-nobody"), (userList, errorUserList, error) -> {
            for (ZIMUserInfo user : userList) {
                found.add(user.userName);
            }
            for (ZIMErrorUserInfo user : errorUserList) {
                found.add(user.userID + " " + user.reason);
            }
        });
        idle();
        // The names are those each login stored in the bridge. An ID that never logged in comes
        // back in the error list, with USER_DOES_NOT_EXIST's numeric value as its reason.
        assertEquals(List.of("session-ann name", "session-bob name", "session-nobody " + ZIMErrorCode.USER_DOES_NOT_EXIST.value()), found);
    }

    @Test
    public void bridgeRules() {
        ZIMImpl zim = Engine.create(handler);
        long id = idOf(zim);
        List<Integer> sizes = new ArrayList<>();
        ZIMUsersInfoQueriedCallback callback = (userList, errorUserList, error) -> sizes.add(userList.size() + errorUserList.size());

        zim.usersInfoQueriedCallbacks.put(1, callback);
        // Unparsable lists still reach the callback, but as empty lists, so the recorded sum is 0.
        ZIMBridge.onUsersInfoQueried(id, "not a list", "[", 0, "", 1);
        idle();
        assertEquals(List.of(0), sizes);

        zim.usersInfoQueriedCallbacks.put(2, callback);
        ZIMBridge.onUsersInfoQueried(id, "[]", "[{\"userID\":\"x\"}]", 0, "", 2);
        // An error user without a reason makes the delivery throw during idle, yet the entry for
        // sequence 2 is gone afterwards.
        assertThrows(RuntimeException.class, Engine::idle);
        assertFalse(zim.usersInfoQueriedCallbacks.containsKey(2));

        // An ID with no instance behind it is dropped: no callback runs and no event is recorded.
        ZIMBridge.onTokenWillExpire(id + 1000, 5);
        idle();
        assertEquals(List.of(0), sizes);
        assertTrue(events.isEmpty());
    }
}
