/*
 * Talks to UserContentProvider through the ContentResolver and checks the tables behind each path:
 * per-peer chat logs, the conversation list, the summed unread count and friend contacts. The
 * block list is checked through BlockedUserStore. insertSession writes one conversation row for an
 * owner, and count reads how many rows a URI yields. The first path segment selects the owner's
 * database, so rows written under one user id do not appear under another.
 */
package com.zebra.android.data.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.zebra.android.bo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The per-user databases behind UserContentProvider, through the ContentResolver with the URIs the
 * DAOs build: content://&lt;package&gt;.provider.user/&lt;userId&gt;/&lt;path&gt;. Message logs use user ids
 * no other test uses: their handlers cache the tables made per user for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String path) {
        // The path starts with the owner id, which picks that user's database file.
        return Uri.parse("content://com.zebra.paoyou.provider.user/" + path);
    }

    private Uri insertSession(String userId, String peer, long timeStamp, int unread) {
        // Fills only the columns the conversation list filters and sorts on, plus the last message
        // and the unread count.
        ContentValues v = new ContentValues();
        v.put("userid", userId);
        v.put("ROSTERNUMBER", peer);
        v.put("LASTMESSAGE", "hi from " + peer);
        v.put("TIME_STAMP", timeStamp);
        v.put("UNREADMESSAGECOUNT", unread);
        return resolver.insert(uri(userId + "/immessages"), v);
    }

    private int count(Uri uri) {
        // Queries only _id with no filter, so the result is every row the provider returns for
        // that URI, and the cursor is closed before returning.
        Cursor c = resolver.query(uri, new String[] { "_id" }, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void chatLogsGetOneTablePerPeerAndKeepEachServerMessageOnce() {
        ContentValues v = new ContentValues();
        v.put("SENDER", "2");
        v.put("RECEIVER", "101");
        v.put("CONTENT", "hello");
        v.put("ORIENTATION", "IN");
        v.put("SERVERMESSAGEID", "s1");
        // The last path segment names the peer, so messages with peer 2 get their own table.
        Uri row = resolver.insert(uri("101/immsglogs/2"), v);
        assertNotNull(row);
        // A second insert with the same SERVERMESSAGEID must throw SQLException rather than return
        // null. The count below then confirms that only one row exists.
        try {
            resolver.insert(uri("101/immsglogs/2"), v);
            fail("a second copy of server message s1 was stored");
        } catch (SQLException expected) {
        }
        assertEquals(1, count(uri("101/immsglogs/2")));
        // A peer with no stored messages yields zero rows, not an error.
        assertEquals(0, count(uri("101/immsglogs/3")));

        Cursor c = resolver.query(uri("101/immsglogs/2"), new String[] { "CONTENT", "SENDER" }, "SERVERMESSAGEID=?",
                new String[] { "s1" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("hello", c.getString(0));
        c.close();
        assertTrue(context.getDatabasePath("user101.dat").exists());
    }

    @Test
    public void sessionsAreListedNewestFirstAndTheirUnreadCountsSummed() {
        // Three sessions at 1000, 3000 and 2000 ms with 2, 3 and 0 unread. Newest first, the peers
        // come out 3, 4, 2, and the unread counts sum to 5.
        insertSession("1", "2", 1000, 2);
        insertSession("1", "3", 3000, 3);
        insertSession("1", "4", 2000, 0);

        // The conversation list's own query: its filter and its order.
        Cursor c = resolver.query(uri("1/immessages"), new String[] { "ROSTERNUMBER", "UNREADMESSAGECOUNT" },
                "userid  = ? AND (GROUPID IS NULL OR (GROUPID IS NOT NULL AND GROUPNAME IS NOT NULL))",
                new String[] { "1" }, "TIME_STAMP DESC,_id");
        // The GROUPID clause keeps one-to-one rows, where GROUPID is null, and group rows that
        // have a name. None of these rows has a group, so all three pass.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("3", c.getString(0));
        c.moveToNext();
        assertEquals("4", c.getString(0));
        c.close();

        // The imunreadcount path returns one row whose _count column sums the unread counts: 2 + 3
        // + 0 = 5.
        Cursor sum = resolver.query(uri("1/imunreadcount"), null, null, null, null);
        assertTrue(sum.moveToFirst());
        assertEquals(5, sum.getInt(sum.getColumnIndex("_count")));
        sum.close();
    }

    @Test
    public void eachUserHasItsOwnDatabaseAndAPathWithoutUserHasNone() {
        // The same peer 2 is stored under owners 1 and 5, with one extra session for owner 5, to
        // show the owners' rows stay apart.
        insertSession("1", "2", 1000, 1);
        insertSession("5", "2", 1000, 1);
        insertSession("5", "3", 1000, 1);

        assertEquals(1, count(uri("1/immessages")));
        assertEquals(2, count(uri("5/immessages")));
        assertEquals(0, count(uri("6/immessages")));
        assertTrue(context.getDatabasePath("user5.dat").exists());
        // A path whose first segment is "me" matches no user, and the query returns null instead
        // of a cursor.
        assertNull(resolver.query(uri("me/immessages"), null, null, null, null));
    }

    @Test
    public void friendContactsAreFilteredByRelationAsTheFriendListReadsThem() {
        Uri friends = uri("1/friendcontacts");
        // Ann and Cy get IDENTITY 0 and Ben gets 1. The friend list reads only IDENTITY 0, sorted
        // by USERID, so Ann and Cy are expected in that order.
        for (String[] row : new String[][] { { "20", "Ann", "0" }, { "21", "Ben", "1" }, { "22", "Cy", "0" } }) {
            ContentValues v = new ContentValues();
            v.put("USERID", row[0]);
            v.put("USERNAME", row[1]);
            v.put("IDENTITY", Integer.parseInt(row[2]));
            assertNotNull(resolver.insert(friends, v));
        }
        Cursor c = resolver.query(friends, new String[] { "USERID" }, "IDENTITY = ?", new String[] { "0" }, "USERID");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("20", c.getString(0));
        c.moveToNext();
        assertEquals("22", c.getString(0));
        c.close();
    }

    @Test
    public void blockListSyncKeepsExactlyTheGivenUsers() {
        BlockedUserStore.syncBlocks(context, "1", Arrays.asList(user("30"), user("31")));
        assertEquals(Arrays.asList("30", "31"), sorted(BlockedUserStore.getBlockedUserIds(context, "1")));

        // The second sync gives 31 and 32, so 30 is dropped, 31 is kept and 32 is added: a sync
        // replaces the set rather than adding to it.
        BlockedUserStore.syncBlocks(context, "1", Arrays.asList(user("31"), user("32")));
        assertEquals(Arrays.asList("31", "32"), sorted(BlockedUserStore.getBlockedUserIds(context, "1")));
        assertTrue(BlockedUserStore.isBlockedUser(context, "1", "32"));
        // User 2 never synced, so its list is empty.
        assertTrue(BlockedUserStore.getBlockedUserIds(context, "2").isEmpty());
    }

    private static User user(String id) {
        User u = new User();
        u.setUserId(id);
        u.setUserName("user" + id);
        return u;
    }

    private static List<String> sorted(List<String> ids) {
        // Sorts a copy, so the comparison does not depend on the order the store returns, and the
        // list the store returned is not changed.
        List<String> copy = new ArrayList<String>(ids);
        Collections.sort(copy);
        return copy;
    }
}
