/*
 * Drives ChatMessageStore's static methods against the per-user databases and reads the
 * conversation table back through the ContentResolver to see what each save changed. saveMessage
 * and saveGroupMessage store a message and update the session row for its peer or group.
 * getRecentMessages pages backwards from an anchor message, and the clear and delete methods reset
 * unread counts or remove rows. The incoming helper builds an inbound message with a fixed sender
 * name that the session rows are checked against.
 */
package com.zebra.android.data.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import cc.velroro.im.xmpp.IXMPPMessage;
import com.zebra.android.xmpp.XMPPMessageWapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * Chat messages and conversations kept by ChatMessageStore in the per-user databases. Each test
 * uses its own user ids: the message-log handlers cache the tables they made per user for the
 * life of the process, while Robolectric gives every test fresh database files.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an IN message dated at time milliseconds. The first test sends the same server id
     * twice to check that a duplicate is dropped; a null server id gives a message without one.
     */
    private static XMPPMessageWapper incoming(String from, String to, String text, String serverId, long time) {
        XMPPMessageWapper w = new XMPPMessageWapper(IXMPPMessage.Direction.IN, new Date(time));
        IXMPPMessage m = w.getMessage();
        m.setSender(from);
        m.setReceiver(to);
        m.setSenderName("Bob");
        m.setContent(text);
        m.setType(IXMPPMessage.MessageType.NORMAL);
        m.setFileType(IXMPPMessage.ContentType.MESSAGE);
        m.setMessageType("text");
        m.setServerMessageId(serverId);
        return w;
    }

    /**
     * Reads the owner's conversation rows where userid matches, newest first by TIME_STAMP, with
     * _id breaking ties.
     */
    private Cursor sessions(String userId) {
        return context.getContentResolver().query(ChatMessageStore.getMessageUri(context, userId),
                ChatMessageStore.MESSAGE_COLUMNS, "userid = ?", new String[] { userId }, "TIME_STAMP DESC,_id");
    }

    @Test
    public void receivedChatMessageIsStoredOnceAndOpensAnUnreadSession() {
        // The first message opens the session with peer 2 and the second updates it; both return
        // true because each carries a new server id.
        assertTrue(ChatMessageStore.saveMessage(context, null, "1", null, incoming("2", "1", "hello", "s1", 1000), 0, null));
        assertTrue(ChatMessageStore.saveMessage(context, null, "1", null, incoming("2", "1", "again", "s2", 2000), 0, null));
        // The same server message delivered twice is kept once.
        assertFalse(ChatMessageStore.saveMessage(context, null, "1", null, incoming("2", "1", "hello", "s1", 1000), 0, null));

        Cursor c = sessions("1");
        // Two messages from peer 2 make a single row, whose last message is the newer one and
        // whose unread count is 2. The rejected duplicate added nothing.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("2", c.getString(c.getColumnIndex("ROSTERNUMBER")));
        assertEquals("Bob", c.getString(c.getColumnIndex("ROSTERNAME")));
        assertEquals("again", c.getString(c.getColumnIndex("LASTMESSAGE")));
        assertEquals(2, c.getInt(c.getColumnIndex("UNREADMESSAGECOUNT")));
        c.close();

        // A null anchor asks for the newest messages, newest first, up to 10. getPeer on an
        // incoming message gives its sender, 2.
        List<XMPPMessageWapper> recent = ChatMessageStore.getRecentMessages(context, "1", "2", null, 10);
        assertEquals(2, recent.size());
        assertEquals("again", recent.get(0).getMessage().getContent());
        assertEquals("2", recent.get(0).getMessage().getPeer());

        // Only the counter of the session with peer 2 is reset; the row itself stays.
        ChatMessageStore.clearUnreadCount(context, "1", "2");
        c = sessions("1");
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndex("UNREADMESSAGECOUNT")));
        c.close();
    }

    @Test
    public void olderPagesStartBeforeTheAnchorNewestFirstAndStopAtRows() {
        for (int i = 1; i <= 4; i++) {
            // Four messages from peer 3 at 1000 to 4000 ms, with server ids p1 to p4.
            ChatMessageStore.saveMessage(context, null, "21", null, incoming("3", "21", "m" + i, "p" + i, i * 1000L), 0, null);
        }
        List<XMPPMessageWapper> page = ChatMessageStore.getRecentMessages(context, "21", "3", null, 2);
        assertEquals(2, page.size());
        assertEquals("m4", page.get(0).getMessage().getContent());
        assertEquals("m3", page.get(1).getMessage().getContent());

        // Anchored on m3, the oldest of the first page, the next page returns only older messages,
        // so m3 is not repeated. The limit of 10 exceeds the two left, so just those two come
        // back.
        List<XMPPMessageWapper> older = ChatMessageStore.getRecentMessages(context, "21", "3", page.get(1), 10);
        assertEquals(2, older.size());
        assertEquals("m2", older.get(0).getMessage().getContent());
        assertEquals("m1", older.get(1).getMessage().getContent());
    }

    @Test
    public void eachUserHasItsOwnDatabase() {
        // Users 31 and 35 each get a message from the same peer 2. Reads are scoped by owner, and
        // user 36, who saved nothing, gets an empty list.
        ChatMessageStore.saveMessage(context, null, "31", null, incoming("2", "31", "for one", "u1", 1000), 0, null);
        ChatMessageStore.saveMessage(context, null, "35", null, incoming("2", "35", "for five", "u5", 1000), 0, null);

        assertEquals("for one", ChatMessageStore.getRecentMessages(context, "31", "2", null, 10).get(0).getMessage().getContent());
        assertEquals("for five", ChatMessageStore.getRecentMessages(context, "35", "2", null, 10).get(0).getMessage().getContent());
        assertTrue(ChatMessageStore.getRecentMessages(context, "36", "2", null, 10).isEmpty());
        // Each owner's rows live in a database file named user followed by the id and .dat.
        assertTrue(context.getDatabasePath("user31.dat").exists());
        assertTrue(context.getDatabasePath("user35.dat").exists());
    }

    @Test
    public void circleMessagesNameTheSessionAndCanBeCleared() {
        // A SYSTEM message with no server id and a read time set, saved as a group message for
        // group 77 named Runners.
        XMPPMessageWapper m = incoming("2", "41", "#NotifyCircle#create", null, 1000);
        m.getMessage().setType(IXMPPMessage.MessageType.SYSTEM);
        m.setReadDateTime(new Date());
        assertTrue(ChatMessageStore.saveGroupMessage(context, null, "41", null, m, "77", "Runners"));
        assertTrue(ChatMessageStore.hasMessages(context, "41", "77"));

        Cursor c = sessions("41");
        c.moveToFirst();
        assertEquals("Runners", c.getString(c.getColumnIndex("GROUPNAME")));
        // The session takes its name from the group, and with the read time set its unread count
        // stays 0.
        assertEquals(0, c.getInt(c.getColumnIndex("UNREADMESSAGECOUNT")));
        c.close();

        // Deleting the conversation removes the messages but not the session row; only
        // deleteGroupSession removes that row from the conversation list.
        ChatMessageStore.deleteGroupConversation(context, "41", "77");
        assertFalse(ChatMessageStore.hasMessages(context, "41", "77"));
        ChatMessageStore.deleteGroupSession(context, "41", "77");
        c = sessions("41");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void pendingFriendRequestIsShownUntilItsVerifyMessagesAreDeleted() {
        // A VERIFY message whose content starts with the request prefix; getPendingRequest returns
        // the text after the prefix together with the sender name.
        XMPPMessageWapper request = incoming("4", "51", "#Request#hi there", "v1", 1000);
        request.getMessage().setType(IXMPPMessage.MessageType.VERIFY);
        ChatMessageStore.saveMessage(context, null, "51", null, request, 0, null);

        assertArrayEquals(new String[] { "hi there", "Bob" }, ChatMessageStore.getPendingRequest(context, "51", "4"));
        // Returns how many verify rows were removed, one here. Afterwards no request is pending,
        // and the session's unread count is back to 0.
        assertEquals(1, ChatMessageStore.deleteVerifyMessagesCounted(context, "51", "4"));
        assertNull(ChatMessageStore.getPendingRequest(context, "51", "4"));
        Cursor c = sessions("51");
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndex("UNREADMESSAGECOUNT")));
        c.close();
    }
}
