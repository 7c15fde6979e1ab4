// Stand-in for the native engine library and the service behind it, which can't be had here: a
// Robolectric shadow of ZIMBridge's natives. It keeps one in-memory state for every instance in the
// run and answers at once, through ZIMBridge's public on* methods, from the calls that it got.
package im.zego.zim.stubs;

import android.content.Context;

import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.internal.ZIMBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private static int lastSequence;
    // Live instances and the user each one is logged in as (null before login).
    private static final LinkedHashMap<Long, String> users = new LinkedHashMap<>();
    private static final HashMap<Long, Context> contexts = new HashMap<>();
    // Everyone who ever logged in, with the name given then.
    private static final HashMap<String, String> userNames = new HashMap<>();

    /** A refusal: the completion gets its code and message, and nothing changes. */
    private static class Refusal extends Exception {
        final ZIMErrorCode code;

        Refusal(ZIMErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Reply {
        void send(int code, String message);
    }

    private interface Work {
        void run(String user) throws Refusal, JSONException;
    }

    private static int next() {
        return ++lastSequence;
    }

    private static void check(boolean ok, ZIMErrorCode code, String message) throws Refusal {
        if (!ok) {
            throw new Refusal(code, message);
        }
    }

    // Runs a call of a logged-in instance; a refusal goes to the call's completion.
    private static int run(long id, int sequence, Reply refused, Work work) {
        try {
            String user = users.get(id);
            check(user != null, ZIMErrorCode.NOT_LOGGED_IN, "not logged in");
            work.run(user);
        } catch (Refusal refusal) {
            refused.send(refusal.code.value(), refusal.getMessage());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return sequence;
    }

    private static List<Long> instancesOf(String userID) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, String> entry : users.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(userID)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    private static JSONObject userJson(String userID) throws JSONException {
        return new JSONObject().put("userID", userID).put("userName", userNames.get(userID));
    }

    private static JSONObject errorUserJson(String userID, ZIMErrorCode reason) throws JSONException {
        return new JSONObject().put("userID", userID).put("reason", reason.value());
    }

    @Implementation
    protected static String getVersion() {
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
        users.remove(id);
        contexts.remove(id);
    }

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
}
