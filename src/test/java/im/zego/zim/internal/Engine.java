/*
 * Helpers for the Robolectric tests: build ZIMImpl instances on the test application, log users in
 * by draining the main looper, and find the id that ZIMBridge calls take. Replies arrive as
 * main-looper tasks, so callers run idle() before reading results.
 */
package im.zego.zim.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: instances logged in through ZIMImpl and the engine stand-in. */
final class Engine {
    private Engine() {
    }

    static void idle() {
        // Runs the queued main-looper tasks so posted callbacks fire; an exception from such a
        // task surfaces here, as the bridgeRules tests assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ZIMImpl create(ZIMEventHandler handler) {
        ZIMImpl zim = ZIMImpl.create(RuntimeEnvironment.getApplication());
        zim.setEventHandler(handler);
        return zim;
    }

    static ZIMImpl login(String userID, ZIMEventHandler handler) {
        ZIMImpl zim = create(handler);
        ZIMUserInfo user = new ZIMUserInfo();
        user.userID = userID;
        user.userName = userID + " name";
        List<ZIMErrorCode> codes = new ArrayList<>();
        zim.login(user, "token", error -> codes.add(error.code));
        idle();
        // Fails unless exactly one SUCCESS reply came back.
        assertEquals(List.of(ZIMErrorCode.SUCCESS), codes);
        return zim;
    }

    static ZIMImpl login(String userID) {
        return login(userID, new ZIMEventHandler() {
        });
    }

    // The id ZIMBridge addresses the instance by.
    static long idOf(ZIMImpl zim) {
        // Counts up from 1 until the registry returns this same instance, so the instance must
        // already be registered.
        for (long id = 1; ; id++) {
            if (ZIMImpl.getInstance(id) == zim) {
                return id;
            }
        }
    }
}
