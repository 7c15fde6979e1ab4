/*
 * Robolectric tests of ZIMImpl messaging: peer, room and group sends, media upload and download,
 * history paging and deletion, and conversation and unread bookkeeping. Users log in as separate
 * instances that receive one another's traffic. Results are compared after idle() as formatted
 * strings: onSent replies go into answers and the message objects into sent, and each Recorder
 * keeps incoming lines and messages. bridgeRules feeds raw message JSON to ZIMBridge to fix how
 * unknown types, missing fields and large sizes are handled.
 */
package im.zego.zim.internal;

import static im.zego.zim.internal.Engine.idOf;
import static im.zego.zim.internal.Engine.idle;
import static im.zego.zim.internal.Engine.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMMediaDownloadedCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMFileMessage;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Supplies the files for media sends and the download folder; JUnit removes them after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> answers = new ArrayList<>();
    /**
     * Message objects from onSent in reply order, kept so later calls can use them as anchors or
     * delete them.
     */
    private final List<ZIMMessage> sent = new ArrayList<>();

    /** Records the messages and conversation changes one instance gets. */
    static class Recorder extends ZIMEventHandler {
        /**
         * Peer messages yield three lines each: receipt, conversation change, unread total. The
         * conversations test's expected list shows this order.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Every message delivered, across all lists, so a test can pick one up to download.
         */
        final List<ZIMMessage> received = new ArrayList<>();

        private void receive(ArrayList<ZIMMessage> messageList, String from) {
            received.addAll(messageList);
            // Only the first message of each batch is formatted, so a batch of several adds one
            // line but all its messages.
            events.add(describe(messageList.get(0)) + " in " + from);
        }

        @Override
        public void onReceivePeerMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromUserID) {
            receive(messageList, fromUserID);
        }

        @Override
        public void onReceiveRoomMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromRoomID) {
            receive(messageList, fromRoomID);
        }

        @Override
        public void onReceiveGroupMessage(ZIMImpl zim, ArrayList<ZIMMessage> messageList, String fromGroupID) {
            receive(messageList, fromGroupID);
        }

        @Override
        public void onConversationChanged(ZIMImpl zim, ArrayList<ZIMConversationChangeInfo> conversationChangeInfoList) {
            ZIMConversationChangeInfo info = conversationChangeInfoList.get(0);
            // Prints the event, conversation ID and unread count, e.g. "UPDATED conv-ann 2".
            events.add(info.event + " " + info.conversation.conversationID + " " + info.conversation.unreadMessageCount);
        }

        @Override
        public void onConversationTotalUnreadMessageCountUpdated(ZIMImpl zim, int totalUnreadMessageCount) {
            events.add("total " + totalUnreadMessageCount);
        }
    }

    static String describe(ZIMMessage message) {
        // The subclass checks choose the content shown. Command bytes become a String. Every media
        // subclass falls to the ZIMMediaMessage branch and shows file name and size. Any other
        // message shows nothing.
        String content = message instanceof ZIMTextMessage ? ((ZIMTextMessage) message).message
                : message instanceof ZIMBarrageMessage ? ((ZIMBarrageMessage) message).message
                : message instanceof ZIMCommandMessage ? new String(((ZIMCommandMessage) message).message)
                : message instanceof ZIMMediaMessage ? ((ZIMMediaMessage) message).getFileName() + " " + ((ZIMMediaMessage) message).getFileSize() : "";
        // Line layout is type, direction, sent status, sender, content, e.g. "TEXT SEND SUCCESS
        // msg-ann hi".
        return message.getType() + " " + message.getDirection() + " " + message.getSentStatus() + " " + message.getSenderUserID() + " " + content;
    }

    private final ZIMMessageSentCallback onSent = (message, error) -> {
        sent.add(message);
        answers.add(error.code + " " + describe(message));
    };

    private static ZIMTextMessage text(String text) {
        ZIMTextMessage message = new ZIMTextMessage();
        message.message = text;
        return message;
    }

    @Test
    public void sendMessages() {
        Recorder bobEvents = new Recorder();
        ZIMImpl ann = login("msg-ann");
        ZIMImpl bob = login("msg-bob", bobEvents);
        ZIMRoomInfo room = new ZIMRoomInfo();
        room.roomID = "msg-room";
        ann.createRoom(room, null, (info, error) -> { });
        bob.joinRoom("msg-room", (info, error) -> { });
        ZIMGroupInfo group = new ZIMGroupInfo();
        group.groupID = "msg-group";
        ann.createGroup(group, "", List.of("msg-bob"), null, (info, users, errors, error) -> { });
        // Room and group must exist with msg-bob inside before the sends below are queued.
        idle();
        ZIMCommandMessage command = new ZIMCommandMessage();
        command.message = new byte[] {'c', 'm', 'd'};
        ZIMBarrageMessage barrage = new ZIMBarrageMessage();
        barrage.message = "wow";
        ann.sendPeerMessage(text("hi"), "msg-bob", onSent);
        ann.sendRoomMessage(command, "msg-room", onSent);
        ann.sendGroupMessage(barrage, "msg-group", onSent);
        // No such room: the reply is NOT_A_MEMBER with FAILED status, and the returned message
        // shows null sender and null text, not the original "x".
        ann.sendRoomMessage(text("x"), "msg-other-room", onSent);
        // Queued before the send below, so msg-bob is already out and the group send fails like
        // the room one.
        bob.leaveGroup("msg-group", (groupID, error) -> { });
        bob.sendGroupMessage(text("x"), "msg-group", onSent);
        idle();
        assertEquals(List.of("SUCCESS TEXT SEND SUCCESS msg-ann hi", "SUCCESS COMMAND SEND SUCCESS msg-ann cmd",
                "SUCCESS BARRAGE SEND SUCCESS msg-ann wow", "NOT_A_MEMBER TEXT SEND FAILED null null", "NOT_A_MEMBER TEXT SEND FAILED null null"), answers);
        // A successful send assigns a positive message ID.
        assertTrue(sent.get(0).getMessageID() > 0);
        // Index 0 is the peer receipt and its two conversation lines follow. The room command then
        // sits at 3 and the group barrage right after it at 4.
        assertEquals(List.of("TEXT RECEIVE SUCCESS msg-ann hi in msg-ann", "COMMAND RECEIVE SUCCESS msg-ann cmd in msg-room",
                "BARRAGE RECEIVE SUCCESS msg-ann wow in msg-group"), List.of(bobEvents.events.get(0), bobEvents.events.get(3), bobEvents.events.get(4)));
    }

    @Test
    public void sendAndDownloadMedia() throws Exception {
        Recorder bobEvents = new Recorder();
        ZIMImpl ann = login("media-ann");
        ZIMImpl bob = login("media-bob", bobEvents);
        List<ZIMMediaMessage> messages = new ArrayList<>();
        for (String name : new String[] {"a.png", "b.txt", "c.mp3", "d.mp4"}) {
            // Each file holds its own name, so every file is 5 bytes ("a.png").
            Files.write(folder.newFile(name).toPath(), name.getBytes());
        }
        String path = folder.getRoot().getPath() + "/";
        messages.add(new ZIMImageMessage(path + "a.png"));
        messages.add(new ZIMFileMessage(path + "b.txt"));
        messages.add(new ZIMAudioMessage(path + "c.mp3", 3));
        messages.add(new ZIMVideoMessage(path + "d.mp4", 4));
        // The path was never written; the send fails with FILE_DOES_NOT_EXIST.
        messages.add(new ZIMFileMessage(path + "missing.txt"));
        for (ZIMMediaMessage message : messages) {
            ann.sendMediaMessage(message, "media-bob", ZIMConversationType.PEER, new ZIMMediaMessageSentCallback() {
                @Override
                public void onMessageSent(ZIMMessage message, ZIMError errorInfo) {
                    answers.add(errorInfo.code + " " + describe(message) + " " + (((ZIMMediaMessage) message).getFileDownloadUrl() != null));
                }

                @Override
                public void onMediaUploadingProgress(ZIMMessage message, long currentFileSize, long totalFileSize, ZIMMediaMessage mediaMessage) {
                    answers.add("progress " + currentFileSize + "/" + totalFileSize);
                }
            });
        }
        idle();
        // Each upload reports one 5/5 progress step before its success reply, and sets a download
        // URL. The missing file gets no progress, size 0 and no URL.
        assertEquals(List.of("progress 5/5", "SUCCESS IMAGE SEND SUCCESS media-ann a.png 5 true", "progress 5/5", "SUCCESS FILE SEND SUCCESS media-ann b.txt 5 true",
                "progress 5/5", "SUCCESS AUDIO SEND SUCCESS media-ann c.mp3 5 true", "progress 5/5", "SUCCESS VIDEO SEND SUCCESS media-ann d.mp4 5 true",
                "FILE_DOES_NOT_EXIST FILE SEND FAILED null null 0 false"), answers);
        // With three lines per peer message, the fourth (video) receipt lands at index 3 × 3 = 9.
        assertEquals("VIDEO RECEIVE SUCCESS media-ann d.mp4 5 in media-ann", bobEvents.events.get(9));

        File downloads = folder.newFolder("downloads");
        // Static setting; downloads land in this folder under the file's own name.
        ZIMImpl.setCacheConfig(downloads.getPath());
        List<String> local = new ArrayList<>();
        // Index 1 of the received messages is the b.txt file message.
        bob.downloadMediaFile((ZIMMediaMessage) bobEvents.received.get(1), 0, new ZIMMediaDownloadedCallback() {
            @Override
            public void onMediaDownloaded(ZIMMessage message, ZIMError errorInfo) {
                local.add(((ZIMMediaMessage) message).getFileLocalPath());
            }

            @Override
            public void onMediaDownloadingProgress(ZIMMessage message, long currentFileSize, long totalFileSize) {
                local.add("progress " + currentFileSize);
            }
        });
        idle();
        assertEquals(List.of("progress 5", downloads.getPath() + "/b.txt"), local);
        // The downloaded copy has the same bytes that were uploaded.
        assertArrayEquals("b.txt".getBytes(), Files.readAllBytes(new File(local.get(1)).toPath()));
    }

    @Test
    public void historyAndDeletion() {
        ZIMImpl ann = login("history-ann");
        login("history-bob");
        for (String word : new String[] {"1", "2", "3", "4"}) {
            ann.sendPeerMessage(text(word), "history-bob", onSent);
        }
        idle();
        // Drops the four send replies so the history answers start at index 0.
        answers.clear();
        // With the flag false and no anchor, the query returns the latest two, oldest first: "3"
        // then "4".
        ann.queryHistoryMessage("history-bob", ZIMConversationType.PEER, 2, false, null, (conversationID, type, messageList, error) -> {
            answers.add(((ZIMTextMessage) messageList.get(0)).message + ((ZIMTextMessage) messageList.get(1)).message);
            // Going back from "3" with room for 5 finds only "1" and "2". This nested query is
            // queued while the first callback runs, so its answer comes after the next top-level
            // query's.
            ann.queryHistoryMessage("history-bob", ZIMConversationType.PEER, 5, false, messageList.get(0), (id, t, older, e) -> answers.add(older.size() + " older"));
        });
        // With the flag true and "1" as anchor, one message forward is "2".
        ann.queryHistoryMessage("history-bob", ZIMConversationType.PEER, 1, true, sent.get(0), (conversationID, type, messageList, error) ->
                answers.add(((ZIMTextMessage) messageList.get(0)).message));
        idle();
        // Deletes the stored message "2", leaving 3 of the 4.
        ann.deleteMessage("history-bob", ZIMConversationType.PEER, List.of(sent.get(1)), false, (conversationID, type, error) -> answers.add("deleted " + error.code));
        ann.queryHistoryMessage("history-bob", ZIMConversationType.PEER, 9, true, null, (conversationID, type, messageList, error) -> answers.add(messageList.size() + " left"));
        // Clears the whole conversation, so the next query finds 0; note its argument order
        // differs from deleteMessage.
        ann.deleteMessage2(ZIMConversationType.PEER, "history-bob", false, (conversationID, type, error) -> answers.add("cleared " + error.code));
        ann.queryHistoryMessage("history-bob", ZIMConversationType.PEER, 9, true, null, (conversationID, type, messageList, error) -> answers.add(messageList.size() + " left"));
        idle();
        assertEquals(List.of("34", "2", "2 older", "deleted SUCCESS", "3 left", "cleared SUCCESS", "0 left"), answers);
    }

    @Test
    public void conversations() {
        Recorder bobEvents = new Recorder();
        Recorder bobElsewhere = new Recorder();
        ZIMImpl ann = login("conv-ann");
        ZIMImpl bob = login("conv-bob", bobEvents);
        // A second instance for the same user, used to check that unread totals reach every login
        // of that user.
        login("conv-bob", bobElsewhere);
        ZIMGroupInfo group = new ZIMGroupInfo();
        group.groupID = "conv-group";
        group.groupName = "Friends";
        // The group is created before the messages, so the group message reaches msg-bob.
        ann.createGroup(group, "", List.of("conv-bob"), null, (info, users, errors, error) -> { });
        ann.sendPeerMessage(text("one"), "conv-bob", onSent);
        ann.sendPeerMessage(text("two"), "conv-bob", onSent);
        ann.sendGroupMessage(text("all"), "conv-group", onSent);
        idle();
        // Index 0 is the receipt of "one". The conversation goes ADDED with 1 unread, then UPDATED
        // with 2, and the total follows each change.
        assertEquals(List.of("ADDED conv-ann 1", "total 1", "TEXT RECEIVE SUCCESS conv-ann two in conv-ann", "UPDATED conv-ann 2", "total 2"),
                bobEvents.events.subList(1, 6));
        bob.queryConversationList(0, 10, (conversationList, error) -> {
            for (ZIMConversation conversation : conversationList) {
                answers.add(conversation.conversationName + " " + conversation.type + " " + conversation.unreadMessageCount + " "
                        + ((ZIMTextMessage) conversation.lastMessage).message);
            }
        });
        bob.clearConversationUnreadMessageCount("conv-ann", ZIMConversationType.PEER, (conversationID, type, error) -> answers.add("clear " + error.code));
        // The first delete of the group conversation succeeds and the repeat answers
        // CONVERSATION_DOES_NOT_EXIST.
        bob.deleteConversation("conv-group", ZIMConversationType.GROUP, false, (conversationID, type, error) -> answers.add("delete " + error.code));
        bob.deleteConversation("conv-group", ZIMConversationType.GROUP, false, (conversationID, type, error) -> answers.add("delete " + error.code));
        // Still succeeds after the conversation was deleted. The query below shows the status is
        // kept on the group itself.
        bob.setConversationNotificationStatus(ZIMConversationNotificationStatus.DO_NOT_DISTURB, "conv-group", ZIMConversationType.GROUP,
                (conversationID, type, error) -> answers.add("status " + error.code));
        bob.queryGroupInfo("conv-group", (info, error) -> answers.add("group " + info.notificationStatus));
        idle();
        // Entries 0–2 are the send replies. The list is ordered group first, with its latest
        // message "all", then the peer conversation named after the sender's user name.
        assertEquals(List.of("Friends GROUP 1 all", "conv-ann name PEER 2 two", "clear SUCCESS", "delete SUCCESS",
                "delete CONVERSATION_DOES_NOT_EXIST", "status SUCCESS", "group DO_NOT_DISTURB"), answers.subList(3, 10));
        // The other login sees the total fall: 3 unread (2 peer + 1 group) minus the cleared 2
        // gives 1, and deleting the group conversation gives 0.
        assertEquals(List.of("total 1", "total 0"), bobElsewhere.events.subList(bobElsewhere.events.size() - 2, bobElsewhere.events.size()));
    }

    @Test
    public void bridgeRules() {
        Recorder events = new Recorder();
        ZIMImpl zim = Engine.create(events);
        long id = idOf(zim);
        // Fields added to every test message so only the type and content differ.
        String keys = "\"messageID\":1,\"timestamp\":1,\"orderKey\":1,\"conversationSeq\":1,\"direction\":1,\"localMessageID\":1,\"conversationType\":0,\"sentStatus\":1";
        // Type -1 is dropped and type 99 is kept as a plain ZIMMessage, so two messages arrive in
        // one batch. The line shows a null sender because no sender field is given.
        ZIMBridge.onReceivePeerMessage(id, "[{\"type\":-1," + keys + "},{\"type\":2,\"commandMessage\":\"Y21k\"," + keys + "},{\"type\":99," + keys + "}]", "p");
        idle();
        assertEquals(List.of("COMMAND RECEIVE SUCCESS null cmd in p"), events.events);
        assertEquals(ZIMMessage.class, events.received.get(1).getClass());
        assertEquals(2, events.received.size());

        // A message with only type and messageID is rejected, and the failure surfaces from
        // idle().
        ZIMBridge.onReceivePeerMessage(id, "[{\"type\":1,\"messageID\":1}]", "p");
        assertThrows(RuntimeException.class, Engine::idle);
        // A conversation given only type, counts and status is rejected the same way.
        ZIMBridge.onConversationChanged(id, "[{\"event\":0,\"conversation\":{\"type\":0,\"unreadMessageCount\":0,\"orderKey\":0,\"notificationStatus\":0}}]");
        assertThrows(RuntimeException.class, Engine::idle);

        List<ZIMMediaMessage> progress = new ArrayList<>();
        zim.mediaMessageSentCallbacks.put(1, new ZIMMediaMessageSentCallback() {
            @Override
            public void onMessageSent(ZIMMessage message, ZIMError errorInfo) {
            }

            @Override
            public void onMediaUploadingProgress(ZIMMessage message, long currentFileSize, long totalFileSize, ZIMMediaMessage mediaMessage) {
                progress.add(mediaMessage);
            }
        });
        // A non-media payload gives a null media message in the progress callback.
        ZIMBridge.onMediaMessageUploadingProgress(id, 1, 2, 1, "{\"type\":1," + keys + "}");
        // The size exceeds int range and must come through as a long.
        ZIMBridge.onMediaMessageUploadingProgress(id, 1, 2, 1, "{\"type\":5,\"fileName\":\"f\",\"fileSize\":3000000000," + keys + "}");
        idle();
        assertNull(progress.get(0));
        assertEquals("f", progress.get(1).getFileName());
        assertEquals(3000000000L, progress.get(1).getFileSize());
    }
}
