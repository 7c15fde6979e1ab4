/*
 * Runs against the client classes under Robolectric: every request only parks a callback, and
 * shadowOf(Looper.getMainLooper()).idle() runs the queued answers, so printed lines appear at each
 * idle call, not at the request.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.internal.ZIMImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two instances log in, look each other up, and one sends the other a text. Run: mvn -q test -Dtest=ChatExample */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    @Test
    public void chat() {
        ZIMImpl alice = login("alice", "Alice");
        ZIMImpl bob = login("bob", "Bob");
        // Asks for one user who has logged in and one who never did; the two loops print the found
        // and unfound lists separately, so either may be empty.
        alice.queryUsersInfo(List.of("bob", "carol"), (userList, errorUserList, error) -> {
            for (ZIMUserInfo user : userList) {
                System.out.println("alice found " + user.userID + " (" + user.userName + ")");
            }
            for (ZIMErrorUserInfo user : errorUserList) {
                System.out.println("alice did not find " + user.userID + ", reason " + user.reason);
            }
        });
        // Reads index 0 without a size check, so an empty userList would throw
        // IndexOutOfBoundsException inside the callback.
        bob.queryUsersInfo(List.of("alice"), (userList, errorUserList, error) ->
                System.out.println("bob found " + userList.get(0).userID + " (" + userList.get(0).userName + ")"));
        shadowOf(Looper.getMainLooper()).idle();

        // Installed before alice sends, so the peer message reaches bob's handler at the final
        // idle.
        bob.setEventHandler(new ZIMEventHandler() {
            @Override
            public void onReceivePeerMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromUserID) {
                for (ZIMMessage message : messageList) {
                    // The cast assumes every received message is a text message.
                    System.out.println("bob got from " + fromUserID + ": " + ((ZIMTextMessage) message).message);
                }
            }
        });
        ZIMTextMessage text = new ZIMTextMessage();
        text.message = "Hello, Bob!";
        alice.sendPeerMessage(text, "bob", (message, error) ->
                System.out.println("alice sent message " + message.getMessageID() + ": " + error.code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles right after login so each login line is printed before the instance is returned and
     * used.
     */
    private static ZIMImpl login(String userID, String userName) {
        ZIMImpl zim = ZIMImpl.create(RuntimeEnvironment.getApplication());
        ZIMUserInfo user = new ZIMUserInfo();
        user.userID = userID;
        user.userName = userName;
        zim.login(user, "token", error -> System.out.println(userID + " logged in: " + error.code));
        shadowOf(Looper.getMainLooper()).idle();
        return zim;
    }
}
