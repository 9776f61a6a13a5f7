/*
 * Stores chat messages through the app's content provider and keeps each user's conversation list
 * in step. A save goes through save, toValues and statusValues to an insert into the peer's or
 * circle's log URI; updateSession then finds the matching conversation row by CHAT_SESSION or
 * GROUP_SESSION and updates it, or inserts one, adding to its unread count. Reads rebuild
 * XMPPMessageWapper objects from log rows. The other methods clear unread counts, delete rows,
 * keep drafts and remarks, and rewrite media or send state by row id. saveMessage and
 * saveGroupMessage are synchronized on the class, so the duplicate check, the insert and the
 * unread read-then-write do not interleave between those two; other writers take no lock.
 */
package com.zebra.android.data.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.concurrent.ThreadPools;
import app.settings.SettingsApi;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.IXMPPMessage.ContentType;
import cc.velroro.im.xmpp.IXMPPMessage.Direction;
import cc.velroro.im.xmpp.IXMPPMessage.MessageType;
import com.zebra.android.xmpp.XMPPContactMessage;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper.SendStatus;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores one-to-one and circle (group) chat messages and the conversation list of a user. The
 * conversations live in TB_IMCONTACTMSG ("immessages"); the messages of each peer live in the
 * table ImDatabaseSchema makes for "immsglogs/&lt;peer&gt;", those of each circle in
 * "groupmsgs/&lt;circle&gt;", all in the user's own database.
 */
public final class ChatMessageStore {

    /** The conversation columns the conversation lists read. */
    public static final String[] MESSAGE_COLUMNS = {
            "_id", "userid", "ROSTERNAME", "ROSTERNUMBER", "ROSTERICONURL", "GROUPID", "GROUPCODE",
            "GROUPNAME", "lookupkey", "CONTACTID", "spellchar", "LASTMESSAGE", "LASTCHATTIME",
            "UNREADMESSAGECOUNT", "MESSAGELOGID", "DURATION", "ZAPSECOND", "ORIENTATION", "FILETYPE",
            "PACKETTYPE", "TIME_STAMP", "MESSAGETYPE", "EXTCOL1", "CHECKMSGTYPE", "DRAFT",
            "serversessionid", "lastserverid", "EXTCOL2", "EXTCOL3"
    };

    /** Row id and unread count of a conversation, in that order. */
    public static final String[] UNREAD_COUNT_COLUMNS = { "_id", "UNREADMESSAGECOUNT" };

    /**
     * The projection for recent. readMessage looks each column up by name, so the order does not
     * matter here, but dropping a column it reads leaves its index at -1.
     */
    private static final String[] LOG_COLUMNS = {
            "_id", "SENDER", "RECEIVER", "SENDERNAME", "SENDERICONURL", "RECEIVERNAME", "TITLE",
            "CONTENT", "FILEPATH", "ORIGINALFILEPATH", "VIDEO_IMAGE_FILEPATH", "MESSAGETIME",
            "SERVERMESSAGETIME", "ORIENTATION", "FILETYPE", "PACKETTYPE", "READTIME", "SENDSTATUS",
            "SERVERMESSAGEID", "DURATION", "ZAPSECOND", "MEDIAPLAYED", "MEDIAFILEPATH", "FILESIZE",
            "MESSAGETYPE", "IMG_HEIGHT", "IMG_WIDTH"
    };

    /**
     * Picks a one-to-one conversation: no GROUPID and CHECKMSGTYPE below 2. Its arguments are
     * always {userId, peerId}.
     */
    private static final String CHAT_SESSION = "userid=? AND ROSTERNUMBER=? AND GROUPID IS NULL AND CHECKMSGTYPE<2";
    /**
     * Picks a circle conversation; its arguments are {userId, groupId}.
     */
    private static final String GROUP_SESSION = "userid=? AND GROUPID=?";

    private ChatMessageStore() {
    }

    /** The conversation list of a user. */
    public static Uri getMessageUri(Context context, String userId) {
        // Built under the user's id, so each user's conversations sit under their own path.
        return NoteContract.buildChildUri(UserContentProvider.getAuthority(context), userId,
                ImDatabaseSchema.PATH_IM_MESSAGES);
    }

    static Uri getChatUri(Context context, String userId, String peerId) {
        // The peer's log lies under the user's id, so the same peer has a separate log for each
        // user.
        return NoteContract.buildGrandChildUri(UserContentProvider.getAuthority(context), userId,
                ImDatabaseSchema.PATH_IM_MESSAGE_LOGS, peerId);
    }

    static Uri getGroupUri(Context context, String userId, String groupId) {
        return NoteContract.buildGrandChildUri(UserContentProvider.getAuthority(context), userId,
                ImDatabaseSchema.PATH_GROUP_MESSAGES, groupId);
    }

    /**
     * Saves a one-to-one message into the peer's log and brings the conversation up to date. A
     * message with an id is updated in place; one whose server id is stored already is skipped.
     */
    public static synchronized boolean saveMessage(Context context, SettingsApi settings, String userId,
            String loadToken, XMPPMessageWapper message, int contactId, String peerName) {
        String peerId = message.getMessage().getPeer();
        // The peer comes from the message itself. With no user or no peer there is no log to write
        // to, so the result is false.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(peerId)) {
            return false;
        }
        // peerId is set and groupId null, which makes updateSession use CHAT_SESSION.
        return save(context, userId, getChatUri(context, userId, peerId), loadToken, message,
                peerId, null, contactId, peerName);
    }

    public static void saveMessageInBackground(final Context context, final SettingsApi settings,
            final String userId, final String loadToken, final XMPPMessageWapper message,
            final int contactId, final String peerName) {
        // Runs on the shared pool and drops the result; a failure shows only as the stack trace
        // that save prints.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                saveMessage(context, settings, userId, loadToken, message, contactId, peerName);
            }
        });
    }

    public static boolean saveMessages(Context context, SettingsApi settings, String userId,
            List<XMPPMessageWapper> messages) {
        boolean saved = false;
        if (messages != null) {
            for (XMPPMessageWapper message : messages) {
                // |= instead of || keeps saving every message after one succeeds. A null loadToken
                // and contactId 0 store no session id and no contact link.
                saved |= saveMessage(context, settings, userId, null, message, 0, null);
            }
        }
        return saved;
    }

    /** Saves a circle message into the circle's log and brings its conversation up to date. */
    public static synchronized boolean saveGroupMessage(Context context, SettingsApi settings,
            String userId, String loadToken, XMPPMessageWapper message, String groupId, String groupName) {
        if (TextUtils.isEmpty(groupId)) {
            // An empty argument falls back to the circle id the message carries.
            groupId = message.getMessage().getGroupId();
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupId)) {
            return false;
        }
        // peerId is null, so updateSession uses GROUP_SESSION, and no contact id applies.
        return save(context, userId, getGroupUri(context, userId, groupId), loadToken, message,
                null, groupId, 0, groupName);
    }

    public static boolean saveGroupMessages(Context context, SettingsApi settings, String userId,
            List<XMPPMessageWapper> messages) {
        boolean saved = false;
        if (messages != null) {
            for (XMPPMessageWapper message : messages) {
                // A null name leaves the conversation's GROUPNAME as it was, because updateSession
                // writes it only when it is non-empty.
                saved |= saveGroupMessage(context, settings, userId, null, message,
                        message.getMessage().getGroupId(), null);
            }
        }
        return saved;
    }

    private static boolean save(Context context, String userId, Uri uri, String loadToken,
            XMPPMessageWapper message, String peerId, String groupId, int contactId, String name) {
        try {
            IXMPPMessage m = message.getMessage();
            // A message that already has a row id only has its status columns rewritten. Its
            // conversation is not touched, and true means at least one row matched.
            if (message.getId() > 0) {
                return context.getContentResolver().update(uri, statusValues(message), "_id=?",
                        new String[] { String.valueOf(message.getId()) }) > 0;
            }
            // A copy whose server id is already stored is skipped with false, so resent messages
            // neither duplicate nor raise the unread count.
            if (m.getServerMessageId() != null
                    && count(context, uri, "SERVERMESSAGEID=?", m.getServerMessageId()) > 0) {
                return false;
            }
            ContentValues values = toValues(userId, message);
            if (groupId != null) {
                values.put("GROUPID", groupId);
            }
            // Only a token made of digits is stored, parsed as a number, in LASTCHATSESSIONID.
            if (loadToken != null && TextUtils.isDigitsOnly(loadToken)) {
                values.put("LASTCHATSESSIONID", Long.parseLong(loadToken));
            }
            Uri row = context.getContentResolver().insert(uri, values);
            if (row == null) {
                return false;
            }
            // The provider's URI ends in the new row id. It is written back so later status and
            // media updates by id reach this row.
            message.setId(Long.parseLong(row.getLastPathSegment()));
            // The conversation is updated only after a successful insert, so its MESSAGELOGID
            // names an existing row.
            updateSession(context, userId, peerId, groupId, message, contactId, name);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static ContentValues toValues(String userId, XMPPMessageWapper message) {
        IXMPPMessage m = message.getMessage();
        // Starts from the status columns, so SENDSTATUS, SERVERMESSAGETIME, SERVERMESSAGEID and
        // READTIME are also written on insert.
        ContentValues values = statusValues(message);
        values.put("cloudusernumber", userId);
        values.put("SENDER", m.getSender());
        values.put("RECEIVER", m.getReceiver());
        values.put("SENDERNAME", m.getSenderName());
        values.put("SENDERICONURL", m.getSenderIconUrl());
        values.put("RECEIVERNAME", m.getReceiverName());
        values.put("TITLE", m.getTitle());
        values.put("CONTENT", m.getContent());
        values.put("FILEPATH", m.getFilePath());
        values.put("ORIGINALFILEPATH", m.getOriginalFilePath());
        values.put("VIDEO_IMAGE_FILEPATH", m.getVideoImageFile());
        values.put("MESSAGETIME", messageTime(m));
        values.put("ORIENTATION", direction(message).name());
        // A null file type is stored as plain MESSAGE and a null packet type as NORMAL, each as
        // its int value.
        values.put("FILETYPE", (m.getFileType() != null ? m.getFileType() : ContentType.MESSAGE).getValue());
        values.put("PACKETTYPE", (m.getType() != null ? m.getType() : MessageType.NORMAL).getValue());
        values.put("DURATION", m.getDuration());
        values.put("ZAPSECOND", m.getZapSecond());
        values.put("MEDIAPLAYED", message.isAudioPlayed() ? 1 : 0);
        values.put("MEDIAFILEPATH", message.getMediaPath());
        // The size is stored as text.
        values.put("FILESIZE", String.valueOf(message.getFileSize()));
        // A null message type puts nothing into MESSAGETYPE from here.
        if (m.getMessageType() != null) {
            values.put("MESSAGETYPE", m.getMessageType());
        }
        values.put("IMG_HEIGHT", message.getHeight());
        values.put("IMG_WIDTH", message.getWidth());
        return values;
    }

    /** The columns that change after a message was first stored: send state, server id and time. */
    private static ContentValues statusValues(XMPPMessageWapper message) {
        IXMPPMessage m = message.getMessage();
        ContentValues values = new ContentValues();
        // With no send status, 0 is stored.
        values.put("SENDSTATUS", message.getSendStatus() != null ? message.getSendStatus().getType() : 0);
        // Uses the server date if there is one, else the message date, else the current time.
        values.put("SERVERMESSAGETIME", m.getServerDate() != null ? m.getServerDate().getTime() : messageTime(m));
        if (m.getServerMessageId() != null) {
            values.put("SERVERMESSAGEID", m.getServerMessageId());
        }
        if (message.getReadDateTime() != null) {
            values.put("READTIME", message.getReadDateTime().getTime());
        }
        return values;
    }

    private static long messageTime(IXMPPMessage m) {
        // A null date means now, so a stored time is never missing.
        return m.getDate() != null ? m.getDate().getTime() : System.currentTimeMillis();
    }

    private static Direction direction(XMPPMessageWapper message) {
        // The wrapper's own direction takes precedence over the message's; if neither has one, IN.
        Direction d = message.getOrientation() != null ? message.getOrientation() : message.getMessage().getOrientation();
        return d != null ? d : Direction.IN;
    }

    /**
     * Points the conversation of the peer (or circle) at the message just stored, creating it when
     * missing. An incoming message that has not been read counts as unread.
     */
    private static void updateSession(Context context, String userId, String peerId, String groupId,
            XMPPMessageWapper message, int contactId, String name) {
        IXMPPMessage m = message.getMessage();
        Uri uri = getMessageUri(context, userId);
        // groupId decides the kind of conversation: a circle is matched by GROUP_SESSION, anything
        // else by peer under CHAT_SESSION.
        String selection = groupId != null ? GROUP_SESSION : CHAT_SESSION;
        String[] args = { userId, groupId != null ? groupId : peerId };
        ContentValues cv = new ContentValues();
        cv.put("LASTMESSAGE", m.getContent());
        cv.put("LASTCHATTIME", m.getServerDate() != null ? m.getServerDate().getTime() : messageTime(m));
        cv.put("MESSAGELOGID", String.valueOf(message.getId()));
        cv.put("ORIENTATION", direction(message).name());
        cv.put("FILETYPE", (m.getFileType() != null ? m.getFileType() : ContentType.MESSAGE).getValue());
        cv.put("PACKETTYPE", (m.getType() != null ? m.getType() : MessageType.NORMAL).getValue());
        // Unlike the log row, the conversation gets "text" when the message type is null.
        cv.put("MESSAGETYPE", m.getMessageType() != null ? m.getMessageType() : "text");
        cv.put("DURATION", m.getDuration());
        cv.put("ZAPSECOND", m.getZapSecond());
        // The local time of this update. searchContacts sorts on it, so the conversation moves up
        // even for an older message.
        cv.put("TIME_STAMP", System.currentTimeMillis());
        if (groupId != null) {
            if (!TextUtils.isEmpty(name)) {
                cv.put("GROUPNAME", name);
            }
        } else {
            // An incoming message with no name passed uses the sender's name. An outgoing one
            // without a name leaves ROSTERNAME unchanged.
            if (TextUtils.isEmpty(name) && direction(message) == Direction.IN) {
                name = m.getSenderName();
            }
            if (!TextUtils.isEmpty(name)) {
                cv.put("ROSTERNAME", name);
            }
            // The icon is taken only from incoming messages, since an outgoing message's sender is
            // the user.
            if (direction(message) == Direction.IN && !TextUtils.isEmpty(m.getSenderIconUrl())) {
                cv.put("ROSTERICONURL", m.getSenderIconUrl());
            }
            // A contactId of 0 or less leaves CONTACTID unchanged.
            if (contactId > 0) {
                cv.put("CONTACTID", contactId);
            }
        }
        // For example, an incoming unread message on a conversation with 3 unread makes it 4; an
        // outgoing or already read one leaves 3.
        int unread = direction(message) == Direction.IN && message.getReadDateTime() == null ? 1 : 0;
        Cursor c = context.getContentResolver().query(uri, UNREAD_COUNT_COLUMNS, selection, args, null);
        try {
            if (c != null && c.moveToFirst()) {
                // Index 1 is UNREADMESSAGECOUNT and index 0 is _id, as UNREAD_COUNT_COLUMNS lists
                // them. Only the first matching row is updated.
                cv.put("UNREADMESSAGECOUNT", c.getInt(1) + unread);
                context.getContentResolver().update(uri, cv, "_id=?", new String[] { c.getString(0) });
                // Returning skips the insert below; the finally block still closes the cursor.
                return;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // When no conversation matched, a new row starts with an unread count of 0 or 1.
        cv.put("UNREADMESSAGECOUNT", unread);
        cv.put("userid", userId);
        // Sets the same key column the selection above tested, GROUPID for a circle or
        // ROSTERNUMBER for a peer.
        if (groupId != null) {
            cv.put("GROUPID", groupId);
        } else {
            cv.put("ROSTERNUMBER", peerId);
        }
        context.getContentResolver().insert(uri, cv);
    }

    /** Up to rows messages older than the anchor (all newest ones without it), newest first. */
    public static List<XMPPMessageWapper> getRecentMessages(Context context, String userId,
            String peerId, XMPPMessageWapper anchor, int rows) {
        // For example, with rows 20 and stored ids 1 to 50, an anchor with id 31 gives ids 30 down
        // to 11.
        return recent(context, getChatUri(context, userId, peerId), anchor, rows);
    }

    public static List<XMPPMessageWapper> getRecentGroupMessages(Context context, String userId,
            String groupId, XMPPMessageWapper anchor, int rows) {
        return recent(context, getGroupUri(context, userId, groupId), anchor, rows);
    }

    private static List<XMPPMessageWapper> recent(Context context, Uri uri, XMPPMessageWapper anchor, int rows) {
        // With an anchor, only rows with a smaller _id, meaning earlier inserts, are read. Passing
        // the oldest message shown pages further back.
        String selection = anchor != null ? "_id<?" : null;
        String[] args = anchor != null ? new String[] { String.valueOf(anchor.getId()) } : null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, LOG_COLUMNS, selection, args, "_id DESC");
            List<XMPPMessageWapper> list = new ArrayList<XMPPMessageWapper>();
            // The limit is applied while reading, not in the query, so rows of 0 or less gives an
            // empty list.
            while (c != null && list.size() < rows && c.moveToNext()) {
                list.add(readMessage(c));
            }
            return list;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failure gives null, while no matching rows give an empty list, so callers can tell
            // them apart.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static XMPPMessageWapper readMessage(Cursor c) {
        // Direction.valueOf throws for a null or unknown name; recent catches it and returns null
        // for the whole page.
        Direction direction = Direction.valueOf(c.getString(c.getColumnIndex("ORIENTATION")));
        XMPPMessageWapper w = new XMPPMessageWapper(direction, new Date(c.getLong(c.getColumnIndex("MESSAGETIME"))));
        IXMPPMessage m = w.getMessage();
        w.setId(c.getLong(c.getColumnIndex("_id")));
        m.setSender(c.getString(c.getColumnIndex("SENDER")));
        m.setReceiver(c.getString(c.getColumnIndex("RECEIVER")));
        m.setSenderName(c.getString(c.getColumnIndex("SENDERNAME")));
        m.setSenderIconUrl(c.getString(c.getColumnIndex("SENDERICONURL")));
        m.setReceiverName(c.getString(c.getColumnIndex("RECEIVERNAME")));
        m.setTitle(c.getString(c.getColumnIndex("TITLE")));
        m.setContent(c.getString(c.getColumnIndex("CONTENT")));
        m.setFilePath(c.getString(c.getColumnIndex("FILEPATH")));
        m.setOriginalFilePath(c.getString(c.getColumnIndex("ORIGINALFILEPATH")));
        m.setVideoImageFile(c.getString(c.getColumnIndex("VIDEO_IMAGE_FILEPATH")));
        m.setServerDate(new Date(c.getLong(c.getColumnIndex("SERVERMESSAGETIME"))));
        m.setFileType(ContentType.fromValue(c.getInt(c.getColumnIndex("FILETYPE"))));
        m.setType(MessageType.fromValue(c.getInt(c.getColumnIndex("PACKETTYPE"))));
        m.setServerMessageId(c.getString(c.getColumnIndex("SERVERMESSAGEID")));
        m.setDuration(c.getInt(c.getColumnIndex("DURATION")));
        m.setZapSecond(c.getInt(c.getColumnIndex("ZAPSECOND")));
        m.setMessageType(c.getString(c.getColumnIndex("MESSAGETYPE")));
        // SENDSTATUS goes back through SendStatus.fromType, the reverse of getType in
        // statusValues.
        w.setSendStatus(SendStatus.fromType(c.getInt(c.getColumnIndex("SENDSTATUS"))));
        int read = c.getColumnIndex("READTIME");
        // Tested for null first, because a null column would read as 0 and mark an unread message
        // as read.
        if (!c.isNull(read)) {
            w.setReadDateTime(new Date(c.getLong(read)));
        }
        w.setAudioPlayed(c.getInt(c.getColumnIndex("MEDIAPLAYED")) != 0);
        w.setMediaPath(c.getString(c.getColumnIndex("MEDIAFILEPATH")));
        w.setHeight(c.getInt(c.getColumnIndex("IMG_HEIGHT")));
        w.setWidth(c.getInt(c.getColumnIndex("IMG_WIDTH")));
        return w;
    }

    public static void clearUnreadCount(Context context, String userId, String peerId) {
        // Matched by the same key that updateSession uses for a chat conversation.
        setUnread(context, userId, CHAT_SESSION, new String[] { userId, peerId });
    }

    public static void clearGroupUnreadCount(Context context, String userId, String groupId) {
        setUnread(context, userId, GROUP_SESSION, new String[] { userId, groupId });
    }

    public static void clearUnreadCountById(Context context, String userId, int rowId) {
        // Matched by the conversation's row id; userId only chooses the user's URI.
        setUnread(context, userId, "_id=?", new String[] { String.valueOf(rowId) });
    }

    private static void setUnread(Context context, String userId, String selection, String[] args) {
        ContentValues cv = new ContentValues();
        cv.put("UNREADMESSAGECOUNT", 0);
        context.getContentResolver().update(getMessageUri(context, userId), cv, selection, args);
    }

    public static void deleteChatSession(Context context, String userId, String peerId) {
        // Removes only the conversation row; the peer's messages stay until deleteAllMessages
        // clears them.
        context.getContentResolver().delete(getMessageUri(context, userId), CHAT_SESSION,
                new String[] { userId, peerId });
    }

    public static void deleteAllMessages(Context context, String userId, String peerId) {
        context.getContentResolver().delete(getChatUri(context, userId, peerId), null, null);
    }

    public static void deleteGroupSession(Context context, String userId, String groupId) {
        context.getContentResolver().delete(getMessageUri(context, userId), GROUP_SESSION,
                new String[] { userId, groupId });
    }

    /** Clears the stored messages of a circle; its conversation stays. */
    public static void deleteGroupConversation(Context context, String userId, String groupId) {
        context.getContentResolver().delete(getGroupUri(context, userId, groupId), null, null);
    }

    public static void deleteMessage(Context context, SettingsApi settings, String userId,
            String peerId, long messageId, String groupId, boolean isGroup) {
        // For a circle, an empty groupId falls back to peerId as the circle id.
        Uri uri = isGroup ? getGroupUri(context, userId, TextUtils.isEmpty(groupId) ? peerId : groupId)
                : getChatUri(context, userId, peerId);
        context.getContentResolver().delete(uri, "_id=?", new String[] { String.valueOf(messageId) });
    }

    /**
     * Deletes the verification messages of a peer and takes the unread ones among them off the
     * conversation's unread count; returns how many unread ones there were.
     */
    public static int deleteVerifyMessagesCounted(Context context, String userId, String peerId) {
        Uri uri = getChatUri(context, userId, peerId);
        String verify = String.valueOf(MessageType.VERIFY.getValue());
        // The first delete removes incoming unread verification messages, and its row count is the
        // unread figure. It has to run before the second, which removes the rest, whether read or
        // outgoing.
        int unread = context.getContentResolver().delete(uri,
                "PACKETTYPE=? AND ORIENTATION=? AND READTIME IS NULL", new String[] { verify, Direction.IN.name() });
        context.getContentResolver().delete(uri, "PACKETTYPE=?", new String[] { verify });
        if (unread > 0) {
            Uri sessions = getMessageUri(context, userId);
            String[] args = { userId, peerId };
            Cursor c = context.getContentResolver().query(sessions, UNREAD_COUNT_COLUMNS, CHAT_SESSION, args, null);
            try {
                if (c != null && c.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    // Clamped at 0. For example, a conversation showing 2 unread after 3 are
                    // deleted goes to 0, not -1.
                    cv.put("UNREADMESSAGECOUNT", Math.max(0, c.getInt(1) - unread));
                    context.getContentResolver().update(sessions, cv, "_id=?", new String[] { c.getString(0) });
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return unread;
    }

    public static void renameGroupConversation(Context context, String userId, String groupId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("GROUPNAME", name);
        context.getContentResolver().update(getMessageUri(context, userId), cv, GROUP_SESSION,
                new String[] { userId, groupId });
    }

    public static String getDraft(Context context, String userId, String peerId, boolean isGroup) {
        // When isGroup is true, peerId is used as the circle id.
        Cursor c = context.getContentResolver().query(getMessageUri(context, userId), new String[] { "DRAFT" },
                isGroup ? GROUP_SESSION : CHAT_SESSION, new String[] { userId, peerId }, null);
        try {
            // null when no conversation matches, and also when its draft is null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Keeps the draft on the conversation, which is made for a non-empty draft if missing. */
    public static void saveDraft(Context context, String userId, String peerId, boolean isGroup, String draft) {
        Uri uri = getMessageUri(context, userId);
        ContentValues cv = new ContentValues();
        cv.put("DRAFT", draft);
        int n = context.getContentResolver().update(uri, cv, isGroup ? GROUP_SESSION : CHAT_SESSION,
                new String[] { userId, peerId });
        // When no conversation matched and the draft is empty or null, nothing is inserted, so
        // clearing a draft never creates a conversation.
        if (n <= 0 && !TextUtils.isEmpty(draft)) {
            cv.put("userid", userId);
            cv.put(isGroup ? "GROUPID" : "ROSTERNUMBER", peerId);
            cv.put("TIME_STAMP", System.currentTimeMillis());
            context.getContentResolver().insert(uri, cv);
        }
    }

    /** Whether any message of the circle is stored. */
    public static boolean hasMessages(Context context, String userId, String groupId) {
        // A null selection counts every row in the circle's log.
        return count(context, getGroupUri(context, userId, groupId), null, (String[]) null) > 0;
    }

    /**
     * The text and sender name of the peer's friend request when the newest verification message
     * is that request (incoming "#Request#..."), else null.
     */
    public static String[] getPendingRequest(Context context, String userId, String peerId) {
        Cursor c = context.getContentResolver().query(getChatUri(context, userId, peerId),
                new String[] { "CONTENT", "SENDERNAME", "ORIENTATION" }, "PACKETTYPE=?",
                new String[] { String.valueOf(MessageType.VERIFY.getValue()) }, "_id DESC");
        try {
            if (c != null && c.moveToFirst()) {
                String content = c.getString(0);
                // Only the newest verification row is checked. For example, an incoming
                // "#Request#hi" gives {"hi", sender name}; if the newest is outgoing or not a
                // request, the result is null even when an older request exists.
                if (content != null && content.startsWith("#Request#") && Direction.IN.name().equals(c.getString(2))) {
                    return new String[] { content.substring("#Request#".length()), c.getString(1) };
                }
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void setMediaPlayed(Context context, String userId, XMPPMessageWapper message, boolean group) {
        ContentValues cv = new ContentValues();
        cv.put("MEDIAPLAYED", 1);
        updateById(context, logUri(context, userId, message, group), message, cv);
    }

    public static void setMediaFileAndPlayed(Context context, String userId, String path,
            XMPPMessageWapper message, boolean played) {
        // Always uses the circle log of the message's own group id, the same as setGroupMediaFile.
        setMediaFile(context, logUri(context, userId, message, true), path, message, played);
    }

    public static void setMediaFileAndPlayedForChat(Context context, String userId, String peerId,
            String path, XMPPMessageWapper message, boolean played) {
        setMediaFile(context, getChatUri(context, userId, peerId), path, message, played);
    }

    public static void setGroupMediaFile(Context context, String userId, String path,
            XMPPMessageWapper message, boolean played) {
        setMediaFile(context, logUri(context, userId, message, true), path, message, played);
    }

    public static void setChatMediaFile(Context context, String userId, String peerId, String path,
            XMPPMessageWapper message, boolean played) {
        setMediaFile(context, getChatUri(context, userId, peerId), path, message, played);
    }

    private static void setMediaFile(Context context, Uri uri, String path, XMPPMessageWapper message, boolean played) {
        ContentValues cv = new ContentValues();
        cv.put("MEDIAFILEPATH", path);
        cv.put("MEDIAPLAYED", played ? 1 : 0);
        updateById(context, uri, message, cv);
    }

    public static void updateMessageStatus(Context context, String userId, String peerId, XMPPMessageWapper message) {
        updateById(context, getChatUri(context, userId, peerId), message, statusValues(message));
    }

    public static void updateGroupMessageStatus(Context context, String userId, String groupId, XMPPMessageWapper message) {
        updateById(context, getGroupUri(context, userId, groupId), message, statusValues(message));
    }

    private static Uri logUri(Context context, String userId, XMPPMessageWapper message, boolean group) {
        // The log is found from the message's own circle id or peer, so it must carry the one that
        // matches group.
        return group ? getGroupUri(context, userId, message.getMessage().getGroupId())
                : getChatUri(context, userId, message.getMessage().getPeer());
    }

    private static void updateById(Context context, Uri uri, XMPPMessageWapper message, ContentValues cv) {
        // A message with no row id (0 or less) is skipped, as there is no row to match.
        if (message.getId() > 0) {
            context.getContentResolver().update(uri, cv, "_id=?", new String[] { String.valueOf(message.getId()) });
        }
    }

    /** Keeps a remark for the peer on the conversation (EXTCOL2). */
    public static void updateRosterExtra(Context context, String userId, String peerId, String remark) {
        ContentValues cv = new ContentValues();
        cv.put("EXTCOL2", remark);
        context.getContentResolver().update(getMessageUri(context, userId), cv, CHAT_SESSION,
                new String[] { userId, peerId });
    }

    /** Conversations whose last message, of the given type, contains the keyword; newest first. */
    public static List<XMPPContactMessage> searchContacts(Context context, String userId,
            String messageType, String keyword) {
        // The keyword is wrapped in % for LIKE, so a % or _ inside it also acts as a wildcard.
        Cursor c = context.getContentResolver().query(getMessageUri(context, userId), MESSAGE_COLUMNS,
                "userid=? AND MESSAGETYPE=? AND LASTMESSAGE LIKE ?",
                new String[] { userId, messageType, "%" + keyword + "%" }, "TIME_STAMP DESC,_id");
        // null only when the provider gives no cursor; no matches give an empty list.
        if (c == null) {
            return null;
        }
        try {
            List<XMPPContactMessage> list = new ArrayList<XMPPContactMessage>();
            while (c.moveToNext()) {
                XMPPContactMessage m = new XMPPContactMessage();
                m.setRosterName(c.getString(c.getColumnIndex("ROSTERNAME")));
                m.setRosterNumber(c.getString(c.getColumnIndex("ROSTERNUMBER")));
                m.setRosterIconUrl(c.getString(c.getColumnIndex("ROSTERICONURL")));
                m.setGroupId(c.getString(c.getColumnIndex("GROUPID")));
                m.setGroupName(c.getString(c.getColumnIndex("GROUPNAME")));
                m.setLastMessage(c.getString(c.getColumnIndex("LASTMESSAGE")));
                m.setLastChatTime(new Date(c.getLong(c.getColumnIndex("LASTCHATTIME"))));
                m.setUnreadCount(c.getInt(c.getColumnIndex("UNREADMESSAGECOUNT")));
                m.setMessageType(c.getString(c.getColumnIndex("MESSAGETYPE")));
                m.setFileType(ContentType.fromValue(c.getInt(c.getColumnIndex("FILETYPE"))));
                m.setPacketType(MessageType.fromValue(c.getInt(c.getColumnIndex("PACKETTYPE"))));
                m.setDraft(c.getString(c.getColumnIndex("DRAFT")));
                list.add(m);
            }
            return list;
        } finally {
            c.close();
        }
    }

    /** The photo paths of a chat (or of a circle), oldest first; null when there are none. */
    public static List<String> getPhotoPaths(Context context, String userId, String id, boolean circle) {
        Uri uri = circle ? getGroupUri(context, userId, id) : getChatUri(context, userId, id);
        Cursor c = context.getContentResolver().query(uri, new String[] { "FILEPATH" }, "FILETYPE=?",
                new String[] { String.valueOf(ContentType.PHOTO.getValue()) }, "MESSAGETIME,_id");
        if (c == null) {
            return null;
        }
        try {
            List<String> paths = new ArrayList<String>();
            while (c.moveToNext()) {
                // Photo rows with a null FILEPATH are left out.
                if (!c.isNull(0)) {
                    paths.add(c.getString(0));
                }
            }
            // An empty result becomes null, not an empty list.
            return paths.isEmpty() ? null : paths;
        } finally {
            c.close();
        }
    }

    private static int count(Context context, Uri uri, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, NoteContract.ID_PROJECTION, selection,
                args == null || args.length == 0 ? null : args, null);
        try {
            // A missing cursor counts as 0 rows.
            return c != null ? c.getCount() : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
