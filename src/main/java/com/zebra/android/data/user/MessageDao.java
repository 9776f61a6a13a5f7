package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.xmpp.XMPPMessageWapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDao {

    private static final String[] SERVER_ID_PROJECTION = new String[] {
            "SERVERMESSAGEID"
    };

    private static final String[] MESSAGE_PROJECTION = new String[] {
            "_id",
            "SENDER",
            "CONTENT",
            "SENDERNAME",
            "SENDERICONURL"
    };

    public static Uri getMessageUri(Context context, String ownerNumber) {
        String authority = UserContentProvider.getAuthority(context);
        return hk.taldazo.common.data.NoteContract.buildChildUri(authority, ownerNumber, "movementnotifies");
    }

    public static synchronized boolean saveMessage(Context context, String userNumber, String beCaredNumber,
            XMPPMessageWapper message) {

        boolean saved = false;
        try {
            // 判断消息是否与之前的消息重复
            if (message.getMessage().getServerMessageId() != null
                    && isMessageSaved(context, userNumber, message.getMessage().getServerMessageId())) {
                return false;
            }
            message.getMessage().getPeer();
            Uri messageUri = getMessageUri(context, userNumber);
            ContentValues msg = new ContentValues();
            // Falls back to the local message time when the server gave none, so the column is
            // always filled.
            if (message.getMessage().getServerDate() == null) {
                msg.put("SERVERMESSAGETIME", message.getMessage().getDate().getTime());
            } else {
                msg.put("SERVERMESSAGETIME", message.getMessage().getServerDate().getTime());
            }
            Date readDateTime = message.getReadDateTime();
            if (readDateTime != null) {
                msg.put("READTIME", readDateTime.getTime());
            }
            if (message.getMessage().getServerMessageId() != null) {
                msg.put("SERVERMESSAGEID", message.getMessage().getServerMessageId());
            }

            // An existing row gets only its time, read time and server id refreshed. Sender,
            // content and the chat summary are left unchanged.
            if (message.getId() > 0) {
                String msgId = String.valueOf(message.getId());
                context.getContentResolver().update(messageUri, msg, "_id=?",
                        new String[] {
                            msgId
                        });
                saved = true;
            } else {
                msg.put("cloudusernumber", userNumber);
                msg.put("SENDER", message.getMessage().getSender());
                msg.put("RECEIVER", message.getMessage().getReceiver());
                msg.put("SENDERNAME", message.getMessage().getSenderName());
                msg.put("SENDERICONURL", message.getMessage().getSenderIconUrl());
                msg.put("RECEIVERNAME", message.getMessage().getReceiverName());
                msg.put("TITLE", message.getMessage().getTitle());
                // Empty content is left out of the insert, so the column gets whatever default the
                // provider gives it. The batch path writes an explicit null instead.
                if (!TextUtils.isEmpty(message.getMessage().getContent())) {
                    msg.put("CONTENT", message.getMessage().getContent());
                }
                msg.put("FILETYPE", message.getMessage().getFileType().getValue());
                String type = message.getMessage().getMessageType();
                if (type != null) {
                    msg.put("MESSAGETYPE", type);
                }
                msg.put("MESSAGETIME", message.getMessage().getDate().getTime());
                // 对本条消息的方向进行标示
                msg.put("ORIENTATION", message.getOrientation().name());
                msg.put("PACKETTYPE", message.getMessage().getType().getValue());
                msg.put("MESSAGETYPE", message.getMessage().getMessageType());
                Uri insertUri = context.getContentResolver().insert(messageUri, msg);
                if (insertUri != null) {
                    long id = ContentUris.parseId(insertUri);
                    message.setId(id);
                    // The summary is updated only when the insert returned a row URI. It counts
                    // this message as one unread.
                    updateChatSummary(context, userNumber, message, String.valueOf(id), 1);
                }
                // False covers three cases: a duplicate, a failed insert, or any exception above.
                saved = insertUri == null ? false : true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return saved;
    }

    public static synchronized boolean saveMessages(Context context, String userNumber, List<XMPPMessageWapper> messages) {
        try {
            if (messages == null || messages.size() == 0) {
                return false;
            }

            // 判断消息是否与之前的消息重复
            List<String> serverIds = queryExistingServerIds(context, userNumber, messages);
            if (serverIds != null && serverIds.size() != 0) {
                List<XMPPMessageWapper> temp = new ArrayList<XMPPMessageWapper>(messages.size());
                for (XMPPMessageWapper message : messages) {
                    if (!isExist(serverIds, message.getMessage().getServerMessageId())) {
                        temp.add(message);
                    }
                }
                messages = temp;
                if (messages.isEmpty()) {
                    return false;
                }
            }

            int messageSize = messages.size();
            Uri messageUri = getMessageUri(context, userNumber);
            Map<String, XMPPMessageWapper> latestMessage = new HashMap<String, XMPPMessageWapper>();
            Map<String, Integer> userMessageMap = new HashMap<String, Integer>();
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(
                    messageSize);
            ContentValues msg = null;
            for (XMPPMessageWapper message : messages) {
                msg = new ContentValues();
                msg.put("cloudusernumber", userNumber);
                String number = message.getMessage().getPeer();
                String from = message.getMessage().getSenderName();
                // Later messages for the same peer replace earlier ones, so the summary shows the
                // last message of the batch for each peer.
                latestMessage.put(number, message);
                // Counts messages per peer in this batch. The count is added to the summary's
                // unread count, not stored as the total.
                if (userMessageMap.containsKey(number)) {
                    userMessageMap.put(number, userMessageMap.get(number) + 1);
                } else {
                    userMessageMap.put(number, 1);
                }
                msg.put("SENDER", message.getMessage().getSender());
                msg.put("RECEIVER", message.getMessage().getReceiver());
                msg.put("SENDERNAME", message.getMessage().getSenderName());
                msg.put("SENDERICONURL", message.getMessage().getSenderIconUrl());
                msg.put("RECEIVERNAME", message.getMessage().getReceiverName());
                msg.put("TITLE", message.getMessage().getTitle());
                if (!TextUtils.isEmpty(message.getMessage().getContent())) {
                    msg.put("CONTENT", message.getMessage().getContent());
                } else {
                    msg.putNull("CONTENT");
                }
                msg.put("MESSAGETIME", message.getMessage().getDate().getTime());
                if (message.getMessage().getServerDate() == null) {
                    msg.put("SERVERMESSAGETIME", message.getMessage().getDate().getTime());
                } else {
                    msg.put("SERVERMESSAGETIME", message.getMessage().getServerDate().getTime());
                }
                // 对本条消息的方向进行标示
                msg.put("ORIENTATION", message.getMessage().getOrientation().name());
                msg.put("FILETYPE", message.getMessage().getFileType().getValue());
                msg.put("PACKETTYPE", message.getMessage().getType().getValue());
                Date readDateTime = message.getReadDateTime();
                if (readDateTime != null) {
                    msg.put("READTIME", readDateTime.getTime());
                } else {
                    msg.putNull("READTIME");
                }
                msg.put("SERVERMESSAGEID", message.getMessage().getServerMessageId());
                msg.put("MESSAGETYPE", message.getMessage().getMessageType());

                operationList.add(ContentProviderOperation.newInsert(messageUri).withValues(msg)
                        .build());
            }

            String authority = UserContentProvider.getAuthority(context);
            ContentProviderResult[] results = context.getContentResolver().applyBatch(authority,
                    operationList);
            if (results != null && results.length > 0) {
                for (int i = 0; i < results.length; i++) {
                    // Each insert result lines up by index with the message list, because the loop
                    // above adds exactly one insert per message in list order, and that list is
                    // already the filtered one.
                    messages.get(i).setId(ContentUris.parseId(results[i].uri));
                }
            }

            // Peers whose latest message got no row id from the batch are skipped. An exception
            // from a summary update makes this method return false even though the batch was
            // already applied.
            if (latestMessage.size() > 0) {
                for (String number : latestMessage.keySet()) {
                    XMPPMessageWapper wapper = latestMessage.get(number);
                    if (wapper.getId() > 0) {
                        int unreadCount = userMessageMap.get(number);
                        updateChatSummary(context, userNumber, wapper, String.valueOf(wapper.getId()),
                                unreadCount);
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any error counts as not saved, so the caller goes on and inserts the message.
     */
    private static boolean isMessageSaved(Context context, String userNumber, String serverMessageId) {
        Cursor existsC = null;
        try {
            Uri messageUri = getMessageUri(context, userNumber);
            existsC = context.getContentResolver().query(messageUri,
                    hk.taldazo.common.data.NoteContract.ID_PROJECTION,
                    "SERVERMESSAGEID = ?", new String[] {
                        serverMessageId
                    }, null);
            // The cursor is closed on the success path too. The finally block only closes it if it
            // is still open.
            boolean exists = existsC.getCount() > 0;
            existsC.close();
            return exists;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            if (existsC != null && !existsC.isClosed()) {
                existsC.close();
            }
        }
    }

    /**
     * 根据消息的SEVER ID 判断该消息是否重复
     */
    private static List<String> queryExistingServerIds(Context context, String userNumber,
            List<XMPPMessageWapper> messages) {
        Cursor cursor = null;
        try {
            Uri messageUri = getMessageUri(context, userNumber);
            List<String> serverIds = new ArrayList<String>();
            StringBuilder selection = new StringBuilder();
            selection.append("SERVERMESSAGEID");

            // Expects a non-empty list. With no messages the selection would be the bare column
            // name. The caller returns early in that case.
            if (messages.size() > 1) {
                selection.append(" IN (");
                int index = 0;
                for (XMPPMessageWapper msg : messages) {
                    if (index > 0) {
                        selection.append(",");
                    }
                    // Each id is quoted and escaped, so ids can be placed straight into the IN
                    // list. A null id is sent as the text "null".
                    selection.append(DatabaseUtils.sqlEscapeString(
                            String.valueOf(msg.getMessage().getServerMessageId())));
                    index++;
                }
                selection.append(")");
            } else if (messages.size() == 1) {
                selection.append("=");
                selection.append(DatabaseUtils.sqlEscapeString(
                        String.valueOf(messages.get(0).getMessage().getServerMessageId())));
            }

            cursor = context.getContentResolver().query(messageUri, SERVER_ID_PROJECTION, selection.toString(),
                    null, null);
            int serverIdIndex = cursor.getColumnIndex("SERVERMESSAGEID");
            while (cursor.moveToNext()) {
                serverIds.add(cursor.getString(serverIdIndex));
            }
            cursor.close();
            return serverIds;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Linear scan per message, so filtering a batch costs messages times existing ids. A null
     * serverId never matches, so such messages are always kept.
     */
    private static boolean isExist(List<String> serverIds, String serverId) {
        boolean exist = false;
        for (String id : serverIds) {
            if (id.equals(serverId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Locks on the class, the same lock as both save methods. The read of the old count and the
     * write of the new one therefore do not interleave with those saves in this process.
     */
    private synchronized static boolean updateChatSummary(Context context, String ownNumber,
            XMPPMessageWapper message, String messageLogId, int unreadCount) {
        String number = message.getMessage().getPeer();
        Cursor summaryNumberCursor = null;
        try {
            Uri summaryUri = ChatMessageStore.getMessageUri(context, ownNumber);
            // Only the first row matching this filter is used. Column 0 is read as the row id and
            // column 1 as the unread count.
            summaryNumberCursor = context.getContentResolver().query(summaryUri,
                    ChatMessageStore.UNREAD_COUNT_COLUMNS,
                    "MESSAGETYPE = 'activity' AND CHECKMSGTYPE=4", null, null);
            // With no cursor nothing is written and false is returned. Any other exception here is
            // thrown to the caller rather than caught.
            if (summaryNumberCursor == null) {
                return false;
            }
            int oldCount = 0;
            String _id = null;
            if (summaryNumberCursor.moveToFirst()) {
                _id = summaryNumberCursor.getString(0);
                oldCount = summaryNumberCursor.getInt(1);
            }
            summaryNumberCursor.close();
            ContentValues cv = new ContentValues();
            // Writing a new message clears any draft kept on the summary.
            cv.put("DRAFT", "");
            // Activity messages share one summary row, not one per peer, so counts pile up. With a
            // stored count of 3 and a batch of two messages from A and one from B, this runs once
            // per peer: 3+2 = 5, then 5+1 = 6.
            cv.put("UNREADMESSAGECOUNT", _id != null ? oldCount + unreadCount : unreadCount);
            // The peer stored here is overwritten on every call. After a batch it is whichever
            // peer's summary was written last, and HashMap iteration decides that order.
            cv.put("ROSTERNUMBER", number);
            if (!TextUtils.isEmpty(message.getMessage().getSenderName())) {
                cv.put("ROSTERNAME", message.getMessage().getSenderName());
            }
            if (!TextUtils.isEmpty(message.getMessage().getSenderIconUrl())) {
                cv.put("ROSTERICONURL", message.getMessage().getSenderIconUrl());
            }
            // Dynamic messages show the description of their dynamic content as the last message,
            // not the raw content.
            if ("dynamic".equals(message.getMessage().getMessageType())) {
                cv.put("LASTMESSAGE", message.getDynamicContent().description);
            } else {
                cv.put("LASTMESSAGE", message.getMessage().getContent());
            }
            cv.put("ORIENTATION", message.getOrientation().toString());
            if (message.getMessage().getServerDate() != null) {
                cv.put("LASTCHATTIME", message.getMessage().getServerDate().getTime());
            } else {
                cv.put("LASTCHATTIME", message.getMessage().getDate().getTime());
            }
            cv.put("MESSAGELOGID", messageLogId);
            cv.put("FILETYPE", message.getMessage().getFileType().getValue());
            cv.put("PACKETTYPE", message.getMessage().getType().getValue());
            if (TextUtils.isEmpty(message.getMessage().getTitle())) {
                cv.putNull("EXTCOL1");
            } else {
                cv.put("EXTCOL1", message.getMessage().getTitle());
            }

            String messageType = message.getMessage().getMessageType();
            if (messageType != null) {
                cv.put("MESSAGETYPE", messageType);
            } else {
                cv.putNull("MESSAGETYPE");
            }
            // 设置TIME STAMP
            cv.put("TIME_STAMP", System.currentTimeMillis());
            if (_id != null) {
                context.getContentResolver().update(summaryUri, cv, "_id=?",
                        new String[] {
                            _id
                        });
            } else {
                // The insert path sets CHECKMSGTYPE to 4 so the query above finds this row next
                // time and updates it instead of adding another.
                cv.put("CHECKMSGTYPE", 4);
                cv.put("userid", ownNumber);
                context.getContentResolver().insert(summaryUri, cv);
            }

        } finally {
            if (summaryNumberCursor != null && !summaryNumberCursor.isClosed()) {
                summaryNumberCursor.close();
            }
        }
        return true;
    }

    /**
     * Removes every message under this owner and every activity summary. Other summary types are
     * kept.
     */
    public static void clearMessages(Context context, String userNumber) {
        try {
            Uri messageUri = getMessageUri(context, userNumber);
            context.getContentResolver().delete(messageUri, null, null);
            Uri summaryUri = ChatMessageStore.getMessageUri(context, userNumber);
            context.getContentResolver().delete(summaryUri,
                    "MESSAGETYPE ='activity'", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void deleteMessage(Context context, String userNumber, String msgLogId) {
        try {
            Uri messageUri = getMessageUri(context, userNumber);
            context.getContentResolver().delete(messageUri, "_id=?",
                    new String[] {
                        msgLogId
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void clearUnreadCount(Context context, String userNumber) {
        try {
            Uri summaryUri = ChatMessageStore.getMessageUri(context, userNumber);
            ContentValues cv = new ContentValues();
            cv.put("UNREADMESSAGECOUNT", 0);
            // Zeroes the count on all activity summaries of this owner, since they share one
            // filter.
            context.getContentResolver().update(summaryUri, cv, "MESSAGETYPE ='activity'",
                    null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean updateMessageContent(Context context, String userNumber, int messageId,
            String content) {
        Cursor cursor = null;
        try {
            ContentValues cv = new ContentValues();
            Uri messageUri = getMessageUri(context, userNumber);
            cv.put("CONTENT", content);
            // Returns true even when no row has this id. Only an exception gives false.
            context.getContentResolver().update(messageUri, cv, "_id=?",
                    new String[] {
                        String.valueOf(messageId)
                    });
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
