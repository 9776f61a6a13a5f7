package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cc.velroro.im.xmpp.IXMPPMessage.MessageType;

import com.zebra.android.bo.CategoryInfo;
import com.zebra.android.data.user.DatabaseContract.MessageColumns;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.zebra.android.data.user.DatabaseContract.MessageColumns.*;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.CHECK_MSG_TYPE;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.DRAFT;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.EXT_COL1;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.LAST_CHAT_TIME;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.LAST_MESSAGE;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.MESSAGE_LOG_ID;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.ROSTER_ICON_URL;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.ROSTER_NAME;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.ROSTER_NUMBER;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.TIME_STAMP;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.UNREAD_MESSAGE_COUNT;
import static com.zebra.android.data.user.DatabaseContract.ChatSessionColumns.USER_ID;

/**
 * Data access for circle notifications: a per-user notification table plus one shared chat-session
 * row (CHECKMSGTYPE 5) that holds their unread count and last message.
 */
public class CircleNotifyDao {
	/** 保存消息列表的Projection*/
	private static final String[] CIRCLE_NOTIFY_PROJECTION = new String[] {
			_ID, SENDER, CONTENT,
			SENDER_NAME, SENDER_ICON_URL
	};
	private static final String[] SERVER_MSG_ID_PROJECTION = new String[]{SERVER_MESSAGE_ID};

	/**
	 * Each cloud user number gets its own child URI, so every read and write here is scoped to one
	 * account.
	 */
	public static Uri getCircleNotifyUri(Context context,String cloudUserNumber){
		String authority = UserContentProvider.getAuthority(context);
		return NoteContract.buildChildUri(authority, cloudUserNumber,"circlenotifies");
	}

	/**
	 * Inserts a new notification, or updates only the time, read-time and server-id columns when
	 * the wrapper already has a row id. Returns false on a duplicate server id, a failed insert or
	 * any exception.
	 */
	public synchronized static boolean saveMessage(Context context, String cloudUserNumber,String threadId,
										XMPPMessageWapper wrapper) {
        //构建消息列表中的一条记录，并添加到消息列表中
        boolean result = true;
		// Catching Throwable turns every failure into a false return, so callers never see an
		// exception from this method.
		try {
			// 如果同服务器消息相同，则不保存
			if (wrapper.getMessage().getServerMessageId() != null && hasServerMessage(context,cloudUserNumber, wrapper.getMessage().getServerMessageId())) {
				// A message whose server id is already stored is dropped, so redelivered messages
				// are not counted twice as unread.
				return false;
			}
			String messagePeer = wrapper.getMessage().getPeer();
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			ContentValues values = new ContentValues();
			/**
			 * 服务器消息时间
			 */
			if(wrapper.getMessage().getServerDate() == null){
				// With no server date, the device date fills SERVER_MESSAGE_TIME so the column is
				// never left empty on this path.
				values.put(SERVER_MESSAGE_TIME, wrapper.getMessage().getDate().getTime());
			}else{
				values.put(SERVER_MESSAGE_TIME, wrapper.getMessage().getServerDate().getTime());
			}
			/**
			 * 消息读取时间
			 */
			if (wrapper.getReadDateTime() != null) {
				values.put(READ_TIME, wrapper.getReadDateTime().getTime());
			} else {
				values.putNull(READ_TIME);
			}
			/**
			 * 服务器消息Id
			 */
			if (wrapper.getMessage().getServerMessageId() != null) {
				values.put(SERVER_MESSAGE_ID, wrapper.getMessage().getServerMessageId());
			} else {
				values.putNull(SERVER_MESSAGE_ID);
			}
			/**
			 * 更新消息
			 */
			if (wrapper.getId() > 0) {
				// An id above zero means the row already exists. Sender, content and type are not
				// rewritten, and the session's unread count is left unchanged.
				String idString = String.valueOf(wrapper.getId());
				context.getContentResolver().update(uri, values, MessageColumns._ID+"=?", new String[]{idString});
				result = true;
			} else {
				values.put(CLOUD_USER_NUMBER, cloudUserNumber);
				values.put(SENDER, wrapper.getMessage().getSender());
				values.put(RECEIVER, wrapper.getMessage().getReceiver());
				values.put(SENDER_NAME, wrapper.getMessage().getSenderName());
				values.put(SENDER_ICON_URL, wrapper.getMessage().getSenderIconUrl());
				values.put(RECEIVER_NAME, wrapper.getMessage().getReceiverName());
				/**
				 * 保存标题
				 */
				values.put(TITLE, wrapper.getMessage().getTitle());
				// Empty content is left out of the insert, so the column keeps its database
				// default instead of an empty string.
				if (!TextUtils.isEmpty(wrapper.getMessage().getContent())) {
                    values.put(CONTENT, wrapper.getMessage().getContent());
				}
				values.put(FILE_TYPE, wrapper.getMessage().getFileType().getValue());
				String messageType = wrapper.getMessage().getMessageType();
				if(messageType != null){
					values.put(MESSAGE_TYPE, messageType);
				}
				/**
				 * 设备消息时间
				 */
				values.put(MESSAGE_TIME, wrapper.getMessage().getDate().getTime());
				values.put(ORIENTATION, wrapper.getOrientation().name());
				/**
				 * 包类型
				 */
				values.put(PACKET_TYPE, wrapper.getMessage().getType().getValue());
				// This write repeats the guarded one above and can store null when the message
				// type is null.
				values.put(MESSAGE_TYPE, wrapper.getMessage().getMessageType());
				Uri newUri = context.getContentResolver().insert(uri, values);
				if(newUri != null){
					// The new row id is written back into the wrapper, and the session row points
					// at it through MESSAGE_LOG_ID.
					long id = ContentUris.parseId(newUri);
					wrapper.setId(id);
					/**
					 * 更新聊天会话列表
					 */
					updateChatSession(context, cloudUserNumber,wrapper, String.valueOf(id),1);
				}
				result = (newUri != null) ? true : false;
			}
		} catch (Throwable e) {
			result = false;
			e.printStackTrace();
		}
        return result;
    }


	/**
	 * Batch save. Messages whose server id is already stored are filtered out, the rest go in
	 * through one applyBatch, then the session is updated once per peer. Returns false on empty
	 * input, when every message is a duplicate, or on any exception.
	 */
	public synchronized static boolean saveMessages(Context context, String cloudUserNumber, List<XMPPMessageWapper> wrappers) {
		try {
			if(wrappers == null || wrappers.size() == 0){
				return false;
			}
			//如果wrapper有serverMessageId
			List<String> messageIds = queryExistingServerMessageIds(context,cloudUserNumber,wrappers);
			List<XMPPMessageWapper> newMsgs = null;
			// A null from the lookup means the query failed. In that case every wrapper is saved
			// with no duplicate filtering.
			if(messageIds == null || messageIds.size()== 0){
				//直接保存
				newMsgs = wrappers;
			}else{
				//过滤掉
				newMsgs = new ArrayList<XMPPMessageWapper>(wrappers.size());
				for(XMPPMessageWapper w:wrappers){
					boolean find = false;
                    for (String mid : messageIds) {
                        // Comparing with mid first copes with wrappers that have no server id:
                        // equals(null) is just false, so those messages are kept.
                        if (mid.equals(w.getMessage().getServerMessageId())) {
                            find = true;
                            break;
                        }
                    }
					if(!find){
						newMsgs.add(w);
					}
				}
				if(newMsgs.isEmpty()){
					return false;
				}
			}

			Uri uri = getCircleNotifyUri(context,cloudUserNumber);

			Map<String,XMPPMessageWapper> peerMessageMap = new HashMap<String,XMPPMessageWapper>();
			Map<String,Integer> peerMessageCountMap = new HashMap<String,Integer>();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(wrappers.size());
			for(XMPPMessageWapper wrapper : newMsgs){
				ContentValues values = new ContentValues();
				values.put(CLOUD_USER_NUMBER, cloudUserNumber);
				String sender = wrapper.getMessage().getPeer();
                String senderName = wrapper.getMessage().getSenderName();
				// For each peer the last wrapper in list order wins, and that one becomes the
				// session's last message. Example: three messages from A give count 3 and A's
				// third message.
				peerMessageMap.put(sender,wrapper);
				if(peerMessageCountMap.containsKey(sender)){
					peerMessageCountMap.put(sender,peerMessageCountMap.get(sender).intValue() + 1);
				}else{
					peerMessageCountMap.put(sender, 1);
				}

				values.put(SENDER, wrapper.getMessage().getSender());
				values.put(RECEIVER, wrapper.getMessage().getReceiver());
				values.put(SENDER_NAME, wrapper.getMessage().getSenderName());
				values.put(SENDER_ICON_URL, wrapper.getMessage().getSenderIconUrl());
				values.put(RECEIVER_NAME, wrapper.getMessage().getReceiverName());
				/**
				 * 保存标题
				 */
				values.put(TITLE, wrapper.getMessage().getTitle());

				if (!TextUtils.isEmpty(wrapper.getMessage().getContent())) {
					values.put(CONTENT, wrapper.getMessage().getContent());
				} else {
					values.putNull(CONTENT);
				}
				values.put(MESSAGE_TIME, wrapper.getMessage().getDate().getTime());
				/**
				 * 服务器端返回的消息时间
				 */
				if (wrapper.getMessage().getServerDate() == null) {
					values.put(SERVER_MESSAGE_TIME, wrapper.getMessage().getDate().getTime());
				} else {
					values.put(SERVER_MESSAGE_TIME, wrapper.getMessage().getServerDate().getTime());
				}
				values.put(ORIENTATION, wrapper.getMessage().getOrientation().name());
				values.put(FILE_TYPE, wrapper.getMessage().getFileType().getValue());
				values.put(PACKET_TYPE, wrapper.getMessage().getType().getValue());
				if (wrapper.getReadDateTime() != null) {
					values.put(READ_TIME, wrapper.getReadDateTime().getTime());
				} else {
					values.putNull(READ_TIME);
				}
				values.put(SERVER_MESSAGE_ID, wrapper.getMessage().getServerMessageId());
				values.put(MESSAGE_TYPE, wrapper.getMessage().getMessageType());

				ContentProviderOperation op = ContentProviderOperation.newInsert(uri).withValues(values).build();
				operations.add(op);
			}
			String authority = UserContentProvider.getAuthority(context);
			ContentProviderResult[] results = context.getContentResolver().applyBatch(authority,
					operations);
			if(results != null && results.length>0){
				for(int i = 0;i<results.length;i++){
					// applyBatch returns results in operation order, so result i belongs to
					// newMsgs.get(i), not to the unfiltered wrappers list.
					newMsgs.get(i).setId(ContentUris.parseId(results[i].uri));
				}
			}
			if(peerMessageMap.size() >0){
				Set<String> keySet = peerMessageMap.keySet();
				for(String key : keySet){
					XMPPMessageWapper mw = peerMessageMap.get(key);
					// Only a wrapper that got an id from the batch updates the session.
					if(mw.getId()>0){
						int msgCount = peerMessageCountMap.get(key);
						// Every peer updates the same single notification session. Example: two
						// peers with 2 and 3 messages add 5 unread in total.
						updateChatSession(context, cloudUserNumber,mw, String.valueOf(mw.getId()), msgCount);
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
	 * 查询消息是否存在
	 * @param cloudUserNumber
	 * @param serverMessageId
	 * @return
	 */
	private static boolean hasServerMessage(Context context,String cloudUserNumber, String serverMessageId) {
		Cursor cursor = null;
		boolean result = false;
		try {
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			cursor = context.getContentResolver().query(uri, NoteContract.ID_PROJECTION, SERVER_MESSAGE_ID + " = ?",
                    new String[]{serverMessageId}, null);
			// A query failure only gets logged, and the method then answers false, so the message
			// is treated as new.
			result = cursor.getCount() > 0;
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	private static List<String> queryExistingServerMessageIds(Context context,String cloudUserNumber,List<XMPPMessageWapper> messages){
		Cursor cursor = null;
		try {
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			List<String> result = new ArrayList<String>();
			List<String> selectionArgs = new ArrayList<String>(messages.size());
			StringBuilder builder = new StringBuilder();
			builder.append(SERVER_MESSAGE_ID);
			// Builds "SERVERMESSAGEID IN (?,?,?)" for several messages, or "=?" for one. A missing
			// server id is bound as the string "null".
			if(messages.size() > 1){
				builder.append(" IN (");
				int i = 0;

				for(XMPPMessageWapper w:messages){
					if(i>0){
						builder.append(",");
					}
					builder.append("?");
					selectionArgs.add(String.valueOf(w.getMessage().getServerMessageId()));
					i++;
				}
				builder.append(")");
			}else if(messages.size() == 1){
				builder.append("=?");
				selectionArgs.add(String.valueOf(messages.get(0).getMessage().getServerMessageId()));
			}
			// With an empty list the selection is just the column name. Both save paths call this
			// only with a non-empty list.
			cursor = context.getContentResolver().query(uri, SERVER_MSG_ID_PROJECTION,
					builder.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);
			int serverMesssageIdIndex = cursor.getColumnIndex(SERVER_MESSAGE_ID);
			while (cursor.moveToNext()){
				result.add(cursor.getString(serverMesssageIdIndex));
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Null tells the caller the lookup failed, which is different from an empty list meaning
		// no duplicates.
		return null;
	}
    /**
     * 
     * 更新聊天会话列表
     * @param context
     * @param cloudUserNumber
     * @param wrapper
     * @param messageLogId 消息Id
     * @param unreadMessageCount 未读消息条数
     * @return
     */
	private synchronized static boolean updateChatSession(Context context,String cloudUserNumber,
									   XMPPMessageWapper wrapper,String messageLogId,int unreadMessageCount){
		boolean result = true;
		String peer = wrapper.getMessage().getPeer();
		Cursor cursor = null;
		try {
			String sessionIdStr = null;
			int unreadMessageCountOld = 0;
			Uri uri = ChatMessageStore.getMessageUri(context,cloudUserNumber);
			// The session is found by its fixed type marker, not by peer, so all circle
			// notifications share one row whatever the sender.
			String selection = PACKET_TYPE + " = ? AND "+CHECK_MSG_TYPE+"=5";
			String[] args = {String.valueOf(MessageType.VERIFY.getValue())};
			cursor = context.getContentResolver().query(uri, ChatMessageStore.UNREAD_COUNT_COLUMNS, selection, args, null);
			if (cursor == null) {
				return false;
			}
			/**
			 * 查询会话是否存在
			 */
			if (cursor.moveToFirst()) {
				// Column 0 is read as the session id and column 1 as the current unread count, in
				// the order of UNREAD_COUNT_COLUMNS.
				sessionIdStr = cursor.getString(0);
				unreadMessageCountOld = cursor.getInt(1);
			}
			cursor.close();
			ContentValues values = new ContentValues();
			// Every new notification clears the session's draft.
			values.put(DRAFT, "");
			if (sessionIdStr != null) {
				// The new count is added to the stored one. Example: old 4 plus a batch of 3
				// stores 7.
				values.put(UNREAD_MESSAGE_COUNT, unreadMessageCountOld + unreadMessageCount);
			} else {
				values.put(UNREAD_MESSAGE_COUNT, unreadMessageCount);
			}
			values.put(ROSTER_NUMBER, peer);
            if (!TextUtils.isEmpty(wrapper.getMessage().getSenderName())) {
                values.put(ROSTER_NAME, wrapper.getMessage().getSenderName());
            } else {
                values.putNull(ROSTER_NAME);
            }
            if (!TextUtils.isEmpty(wrapper.getMessage().getSenderIconUrl())) {
                values.put(ROSTER_ICON_URL, wrapper.getMessage().getSenderIconUrl());
            } else {
                values.putNull(ROSTER_ICON_URL);
            }
            if ("dynamic".equals(wrapper.getMessage().getMessageType())) {
                // For the "dynamic" type the preview text comes from the parsed dynamic content
                // instead of the raw message body.
                values.put(LAST_MESSAGE, wrapper.getDynamicContent().description);
            } else {
                values.put(LAST_MESSAGE, wrapper.getMessage().getContent());
            }
			values.put(ORIENTATION, wrapper.getOrientation().toString());
			/**
			 * 服务器端传回的消息时间
			 */
			if(wrapper.getMessage().getServerDate() != null){
				values.put(LAST_CHAT_TIME, wrapper.getMessage().getServerDate().getTime());
			} else {
				values.put(LAST_CHAT_TIME, wrapper.getMessage().getDate().getTime());
			}
			
			values.put(MESSAGE_LOG_ID, messageLogId);
			values.put(FILE_TYPE, wrapper.getMessage().getFileType().getValue());
			values.put(PACKET_TYPE, wrapper.getMessage().getType().getValue());
			if (TextUtils.isEmpty(wrapper.getMessage().getTitle())) {
				values.putNull(EXT_COL1);
			} else {
                values.put(EXT_COL1, wrapper.getMessage().getTitle());
			}
			String messageType = wrapper.getMessage().getMessageType();
			if(messageType != null){
				values.put(MESSAGE_TYPE, messageType);
			} else {
				values.putNull(MESSAGE_TYPE);
			}
			/**
			 * 时间戳
			 */
			values.put(TIME_STAMP, System.currentTimeMillis());

			if (sessionIdStr != null) {
				context.getContentResolver().update(uri, values,"_id=?", new String[]{sessionIdStr});
			} else {
				// The type marker and owner are set only on insert, because the update's lookup
				// already matched them.
				values.put(CHECK_MSG_TYPE, 5);
				values.put(USER_ID, cloudUserNumber);
				uri = context.getContentResolver().insert(uri, values);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	public static void deleteCircleNotifies(Context context,String cloudUserNumber){
		try {
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			// The notification table is emptied completely, with no filter. Only session rows of
			// VERIFY packet type whose last message contains "#Circle" are deleted.
			String[] selectionArgs = new String[]{""+MessageType.VERIFY.getValue(),"%#Circle%"};
			context.getContentResolver().delete(uri, null, null);
			uri = ChatMessageStore.getMessageUri(context,cloudUserNumber);
			context.getContentResolver().delete(uri, PACKET_TYPE +" =? AND LASTMESSAGE LIKE ? ", selectionArgs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets the unread count to 0 on the VERIFY sessions whose last message contains "#Circle". No
	 * notification rows are touched.
	 */
	public static void clearUnreadCount(Context context,String cloudUserNumber){
		try {
			String[] selectionArgs = new String[]{""+MessageType.VERIFY.getValue(),"%#Circle%"};
			Uri uri = ChatMessageStore.getMessageUri(context,cloudUserNumber);
			ContentValues values = new ContentValues();
			values.put(UNREAD_MESSAGE_COUNT, 0);
			context.getContentResolver().update(uri, values, PACKET_TYPE +" =? AND LASTMESSAGE LIKE ? ", selectionArgs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null for an empty user number or on a query failure. Otherwise it returns a list,
	 * newest first, of VERIFY notifications whose content contains "#Circle".
	 */
	public static List<CategoryInfo> queryCircleNotifies(Context context,String cloudUserNumber){
		List<CategoryInfo> result = null;
		Cursor cursor = null;
		try {
			if(TextUtils.isEmpty(cloudUserNumber)){
				return result;
			}
			StringBuilder builder = new StringBuilder();
			builder.append(PACKET_TYPE).append(" =? AND ")
			.append(CONTENT).append(" LIKE ? ");
			String[] selectionArgs= new String[]{String.valueOf(MessageType.VERIFY.getValue()),"%".concat("#Circle").concat("%"),};
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			String order = MESSAGE_TIME + " DESC ";
			cursor = context.getContentResolver().query(uri, CIRCLE_NOTIFY_PROJECTION, builder.toString(), selectionArgs, order);
			int senderIndex = cursor.getColumnIndex(SENDER);
			int senderNameIndex = cursor.getColumnIndex(SENDER_NAME);
			int senderIconIndex = cursor.getColumnIndex(SENDER_ICON_URL);
			int contentIndex = cursor.getColumnIndex(CONTENT);
			int idIndex = cursor.getColumnIndex(_ID);
			result = new ArrayList<CategoryInfo>();

			while (cursor.moveToNext()) {
				String[] contentArr = XmppMessageHelper.parseCircleNotify(cursor.getString(contentIndex));
				if(contentArr == null || contentArr.length <= 0){
					continue;
				}
				// Notifications whose first parsed field is "CircleAccepted" are left out of the
				// list.
				if("#CircleAccepted#".equals("#" + contentArr[0] + "#")){
					continue;
				}
				CategoryInfo ci = new CategoryInfo();
				// Fields are reused: level holds the row id, name holds the sender and code holds
				// the sender name. Readers of CategoryInfo depend on this mapping.
				ci.setLevel(cursor.getInt(idIndex));
				ci.setName(cursor.getString(senderIndex));
				ci.setCode(cursor.getString(senderNameIndex));
				ci.setTags(contentArr);
				// Index 1 is read without a length check, so parsed content with only one element
				// throws and ends the loop through the catch.
				ci.setDescription(contentArr[1]);
				result.add(ci);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Replaces the content of one notification row by _id. It returns true even when no row
	 * matches.
	 */
	public static boolean updateMessageContent(Context context,String cloudUserNumber,int msgId, String newMsgContent) {
		Cursor cursor = null;
		try {
			boolean result = true;
			ContentValues values = new ContentValues();
			Uri uri = getCircleNotifyUri(context,cloudUserNumber);
			values.put(CONTENT, newMsgContent);
			context.getContentResolver().update(uri, values,MessageColumns._ID+"=?", new String[]{String.valueOf(msgId)});
			return result;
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
