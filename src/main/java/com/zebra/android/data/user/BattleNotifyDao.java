/*
 * Stores battle notification messages in a per-user content provider table and keeps a single
 * summary row for them in the chat message table. saveMessage and saveMessages turn each message
 * wrapper into a row. The JSON body is unpacked into separate battle columns. New messages are
 * skipped when their server message id is already stored. Each successful insert calls
 * updateRosterSummary, which adds the new messages to that summary row's unread count and records
 * the latest message. The remaining static methods change the apply status, content or unread
 * count, or delete rows, through the same URIs.
 */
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

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and works only through the ContentResolver, so the class holds no
 * per-instance state; saveMessage, saveMessages and updateRosterSummary synchronize on the class
 * object.
 */
public class BattleNotifyDao {
	/**
	 * Only SERVERMESSAGEID is projected in queryExistingServerMessageIds, since the batch dedupe
	 * needs nothing else from the matching rows.
	 */
	private static final String[] serverMessageIdProjection = new String[] { "SERVERMESSAGEID" };
	private static final String[] defaultProjection = new String[] { "_id", "SENDER", "CONTENT",
			"SENDERNAME", "SENDERICONURL" };

	/**
	 * Every read and write of battle notifications goes through this URI, built from the provider
	 * authority, the cloud user number and the "battlenotifies" segment, so rows are scoped per
	 * cloud user.
	 */
	public static Uri getBattleNotifyUri(Context context, String cloudUserNumber) {
		Uri extContent = NoteContract.buildChildUri(UserContentProvider.getAuthority(context),
				cloudUserNumber, "battlenotifies");
		return extContent;
	}

	/**
	 * Returns false for a duplicate server id or any thrown error. Returns true after an update of
	 * an existing row, or when the insert yields a row URI.
	 */
	public static synchronized boolean saveMessage(Context context, String cloudUserNumber,
			String userId, XMPPMessageWapper msgWapper) {
		try {
			// Messages without a server message id skip the duplicate check and always reach the
			// update or insert step.
			if (msgWapper.getMessage().getServerMessageId() != null) {
				if (existsByServerMessageId(context, cloudUserNumber,
						msgWapper.getMessage().getServerMessageId())) {
					return false;
				}
			}

			msgWapper.getMessage().getPeer();
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			ContentValues contentValues = new ContentValues();

			// The server timestamp is preferred; the local message date stands in when the server
			// sent none.
			if (msgWapper.getMessage().getServerDate() == null)
				contentValues.put("SERVERMESSAGETIME", msgWapper.getMessage().getDate()
						.getTime());
			else
				contentValues.put("SERVERMESSAGETIME", msgWapper.getMessage().getServerDate()
						.getTime());
			if (msgWapper.getReadDateTime() != null)
				contentValues.put("READTIME",
						Long.valueOf(msgWapper.getReadDateTime().getTime()));
			if (msgWapper.getMessage().getServerMessageId() != null) {
				contentValues.put("SERVERMESSAGEID", msgWapper
						.getMessage().getServerMessageId());
			}
			// A wrapper that already has a row id takes the update path, which writes only the
			// columns put so far (server time, read time, server id). It returns true whether or
			// not a row matched, and it leaves the summary row untouched.
			if (msgWapper.getId() > 0L) {
				String idStr = String.valueOf(msgWapper.getId());
				context.getContentResolver().update(tableUri,
						contentValues, "_id=?", new String[] { idStr });
				return true;
			}

			contentValues.put("cloudusernumber", cloudUserNumber);
			contentValues.put("SENDER", msgWapper.getMessage().getSender());
			contentValues.put("RECEIVER", msgWapper.getMessage().getReceiver());
			contentValues.put("SENDERNAME", msgWapper.getMessage().getSenderName());
			contentValues.put("SENDERICONURL", msgWapper
					.getMessage().getSenderIconUrl());
			contentValues.put("RECEIVERNAME", msgWapper.getMessage()
					.getReceiverName());
			contentValues.put("TITLE", msgWapper.getMessage().getTitle());
			// Empty or null content leaves CONTENT and every parsed battle column unset on insert.
			if (!TextUtils.isEmpty(msgWapper.getMessage()
					.getContent())) {
				contentValues.put("CONTENT", msgWapper
						.getMessage().getContent());
				//解析json字符串，并入库
				try {
					JSONObject json = new JSONObject(msgWapper
							.getMessage().getContent());
					// getString throws JSONException when "battleId" is absent. The catch below
					// then skips every later key, but the row is still inserted with CONTENT and
					// the other plain columns.
					contentValues.put("BATTLEID",json.getString("battleId"));
					if(json.has("iconUrl")){
						contentValues.put("ICONURL", json.getString("iconUrl"));
					}
					if(json.has("startingTime")){
						contentValues.put("STARTTIME", json.getLong("startingTime"));
					}
					if(json.has("endTime")){
						contentValues.put("ENDTIME", json.getLong("endTime"));
					}
					if(json.has("objectName")){
						contentValues.put("OBJECTNAME", json.getString("objectName"));
					}
					if(json.has("subjectName")){
						contentValues.put("SUBJECTNAME", json.getString("subjectName"));
					}
					if(json.has("address")){
						contentValues.put("ADDRESS", json.getString("address"));
					}
					//赛事邀请(像我来挑战)的战贴值
					if(json.has("tips")){
						// optString converts a non-string "tips" value to text instead of throwing
						// as getString would.
						contentValues.put("BATTLETIP", json.optString("tips"));
					}
					if(json.has("applyId")){
						// getInt throws if "applyId" is not numeric; as with battleId, this ends
						// parsing at this key and keeps the columns already put.
						contentValues.put("APPLYID", json.getInt("applyId"));
					}
					if(json.has("subjectType")){
						contentValues.put("SUBJECTTYPE", json.getInt("subjectType"));
					}
					//战果详细战贴值
					if(json.has("tips")){
						contentValues.put("BATTLETIP", json.optString("tips"));
					}
					if(json.has("resultId")){
						contentValues.put("RESULTID", json.getInt("resultId"));
					}
					if(json.has("status")){
						contentValues.put("BATTLESTATUS", json.getInt("status"));
					}
					if(json.has("subjectResult")){
						contentValues.put("SUBJECTRESULT", json.getInt("subjectResult"));
					}
					if(json.has("objectResult")){
						contentValues.put("OBJECTRESULT", json.getInt("objectResult"));
					}
					if(json.has("description")){
						contentValues.put("BATTLEDESCRIPTION", json.getString("description"));
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// A null file type or packet type throws here; the outer catch turns that into a false
			// return with nothing inserted.
			contentValues.put("FILETYPE", Integer.valueOf(msgWapper
					.getMessage().getFileType().getValue()));
			String texttype = msgWapper.getMessage().getMessageType();
			if (texttype != null) 
				contentValues.put("MESSAGETYPE", texttype);
			contentValues.put("MESSAGETIME", msgWapper.getMessage().getDate().getTime());
			contentValues.put("ORIENTATION", msgWapper.getOrientation().name());
			contentValues.put("PACKETTYPE",
					Integer.valueOf(msgWapper.getMessage().getType()
							.getValue()));
			contentValues.put("MESSAGETYPE", msgWapper.getMessage().getMessageType());
			// The provider returns the new row's URI, and ContentUris.parseId reads the row id
			// from its last path segment.
			Uri uri = context.getContentResolver().insert(tableUri,
					contentValues);
			if (uri != null) {
				long msgId = ContentUris.parseId(uri);
				msgWapper.setId(msgId);
				// A single insert adds exactly one to the summary's unread count, and the new row
				// id becomes the summary's MESSAGELOGID.
				updateRosterSummary(context, cloudUserNumber, msgWapper,
						String.valueOf(msgId), 1);
			}
			return uri != null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Batch form of saveMessage. Returns false for a null or empty list, when every message
	 * already exists, or on any error. Returns true otherwise. Unlike saveMessage it always
	 * inserts, even for wrappers that already carry an id.
	 */
	public static synchronized boolean saveMessages(Context context, String cloudUserNumber,
			List<XMPPMessageWapper> msgWappers) {
		try {
			if ((msgWappers == null) || (msgWappers.size() == 0)) {
				return false;
			}
			// One query covers the whole list. A null result (query failure) or an empty one means
			// no filtering, so every wrapper is inserted.
			List<String> existingMsgIds = queryExistingServerMessageIds(context,
					cloudUserNumber, msgWappers);
			List<XMPPMessageWapper> newMsgWappers = msgWappers;
			if ((existingMsgIds != null) && (existingMsgIds.size() != 0)) {
				List<XMPPMessageWapper> filteredMsgWappers = new ArrayList<XMPPMessageWapper>(
						msgWappers.size());
				// Keeps each wrapper whose server id matches none of the stored ids; a null server
				// id never equals a stored string, so such wrappers are kept.
				for (XMPPMessageWapper wapper : msgWappers) {
					boolean existsInDb = false;
					for (String existingId : existingMsgIds) {
						if (existingId.equals(wapper.getMessage().getServerMessageId())) {
							existsInDb = true;
							break;
						}
					}
					if (!existsInDb) {
						filteredMsgWappers.add(wapper);
					}
				}
				if (filteredMsgWappers.isEmpty()) {
					return false;
				}
				newMsgWappers = filteredMsgWappers;
			}
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);

			Map<String,Integer> unReadCountMap = new HashMap<String,Integer>();
			// Per peer, messageLogRefers ends up holding the last wrapper seen and
			// messageLogCounts the number of wrappers; for peers A, B, A it holds A→third,
			// B→second and counts A=2, B=1.
			Map<String,XMPPMessageWapper> messageLogRefers = new HashMap<String,XMPPMessageWapper>();
			Map<String,Integer> messageLogCounts = new HashMap<String,Integer>();
			
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(
					msgWappers.size());
			for (XMPPMessageWapper msgWapper : newMsgWappers) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("cloudusernumber", cloudUserNumber);

				String rosterNumber = msgWapper.getMessage().getPeer();
				msgWapper.getMessage().getSenderName();
				messageLogRefers.put(rosterNumber, msgWapper);
				if(messageLogCounts.containsKey(rosterNumber)){
					messageLogCounts.put(rosterNumber, messageLogCounts.get(rosterNumber)+1);
				}else{
					messageLogCounts.put(rosterNumber, 1);
				}
				contentValues.put("SENDER", msgWapper.getMessage().getSender());
				contentValues.put("RECEIVER", msgWapper.getMessage().getReceiver());
				contentValues.put("SENDERNAME", msgWapper.getMessage().getSenderName());
				contentValues.put("SENDERICONURL", msgWapper
						.getMessage().getSenderIconUrl());
				contentValues.put("RECEIVERNAME", msgWapper.getMessage()
						.getReceiverName());
				contentValues.put("TITLE", msgWapper.getMessage().getTitle());
				if (!TextUtils.isEmpty(msgWapper.getMessage()
						.getContent())) {
					contentValues.put("CONTENT", msgWapper
							.getMessage().getContent());
					try {
						JSONObject json = new JSONObject(msgWapper
								.getMessage().getContent());
						contentValues.put("BATTLEID",json.getString("battleId"));
						if(json.has("iconUrl")){
							contentValues.put("ICONURL", json.getString("iconUrl"));
						}
						if(json.has("startingTime")){
							contentValues.put("STARTTIME", json.getLong("startingTime"));
						}
						if(json.has("endTime")){
							contentValues.put("ENDTIME", json.getLong("endTime"));
						}
						if(json.has("objectName")){
							contentValues.put("OBJECTNAME", json.getString("objectName"));
						}
						if(json.has("subjectName")){
							contentValues.put("SUBJECTNAME", json.getString("subjectName"));
						}
						if(json.has("address")){
							contentValues.put("ADDRESS", json.getString("address"));
						}
						//赛事邀请(像我来挑战)的战贴值
						if(json.has("tips")){
							contentValues.put("BATTLETIP", json.optString("tips"));
						}
						if(json.has("applyId")){
							contentValues.put("APPLYID", json.getInt("applyId"));
						}
						if(json.has("subjectType")){
							contentValues.put("SUBJECTTYPE", json.getInt("subjectType"));
						}
						//战果详细战贴值
						if(json.has("tips")){
							contentValues.put("BATTLETIP", json.optString("tips"));
						}
						if(json.has("resultId")){
							contentValues.put("RESULTID", json.getInt("resultId"));
						}
						if(json.has("status")){
							contentValues.put("BATTLESTATUS", json.getInt("status"));
						}
						if(json.has("subjectResult")){
							contentValues.put("SUBJECTRESULT", json.getInt("subjectResult"));
						}
						if(json.has("objectResult")){
							contentValues.put("OBJECTRESULT", json.getInt("objectResult"));
						}
						if(json.has("description")){
							contentValues.put("BATTLEDESCRIPTION", json.getString("description"));
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// Unlike saveMessage, empty content is written as an explicit NULL.
					contentValues.putNull("CONTENT");
				}
				contentValues.put("MESSAGETIME", msgWapper.getMessage()
						.getDate().getTime());
				if (msgWapper.getMessage().getServerDate() == null)
					contentValues.put("SERVERMESSAGETIME", msgWapper
							.getMessage().getDate().getTime());
				else
					contentValues.put("SERVERMESSAGETIME", msgWapper
							.getMessage().getServerDate().getTime());
				// Orientation here comes from the message, while saveMessage reads it from the
				// wrapper.
				contentValues.put("ORIENTATION", msgWapper
						.getMessage().getOrientation().name());
				contentValues.put("FILETYPE", Integer.valueOf(msgWapper
						.getMessage().getFileType().getValue()));
				contentValues.put("PACKETTYPE", Integer.valueOf(msgWapper
						.getMessage().getType().getValue()));
				if (msgWapper.getReadDateTime() != null)
					contentValues.put("READTIME", msgWapper
							.getReadDateTime().getTime());
				else {
					contentValues.putNull("READTIME");
				}
				contentValues.put("SERVERMESSAGEID", msgWapper
						.getMessage().getServerMessageId());
				contentValues.put("MESSAGETYPE", msgWapper.getMessage().getMessageType());
				operations.add(ContentProviderOperation.newInsert(tableUri)
								.withValues(contentValues).build());
			}

			String authority = UserContentProvider
					.getAuthority(context);
			// applyBatch returns one result per operation in the same order, which is why result i
			// is matched to newMsgWappers.get(i) below.
			ContentProviderResult[] operationResult = context.getContentResolver()
					.applyBatch(authority, operations);
			if ((operationResult != null) && (operationResult.length > 0)) {
				for (int i = 0; i < operationResult.length; i++) {
					Uri uri = operationResult[i].uri;
					// Each insert result carries the new row URI; its id is copied back onto the
					// caller's wrapper.
					long msgId = ContentUris.parseId(uri);
					newMsgWappers.get(i).setId(msgId);
				}
			}
			// One summary update runs per peer, using that peer's last wrapper and its message
			// count. Every call reads and updates the same battle summary row, so the counts add
			// up. For example, an existing count of 3 with peers A(2) and B(1) ends at 6.
			// Whichever peer HashMap iteration reaches last supplies LASTMESSAGE.
			if (messageLogRefers.size() > 0)  {
				for(String senderId : messageLogRefers.keySet()){
					XMPPMessageWapper wapper = messageLogRefers.get(senderId);
					// Wrappers whose id was never set by the batch results are left out of the
					// summary.
					if(wapper.getId()>0){
						int count = messageLogCounts.get(senderId);
						updateRosterSummary(context, cloudUserNumber, wapper,
							String.valueOf(wapper.getId()),count);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure, including a failed batch, reports false; inserts that the batch already
			// applied are not rolled back here.
			return false;
		}
		return true;
	}

	/**
	 * A query error is logged and reported as false, so saveMessage then goes on to save the
	 * message.
	 */
	private static boolean existsByServerMessageId(Context context,
			String cloudUserNumber, String serverMessageId) {
		boolean result = false;
		Cursor cur = null;
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			String selection = "SERVERMESSAGEID = ?";
			String[] selectionArgs = { serverMessageId };
			cur = context.getContentResolver().query(tableUri,
					NoteContract.ID_PROJECTION, selection, selectionArgs,
					null);
			result = cur.getCount() > 0;
			cur.close();
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if ((cur != null) && (!cur.isClosed()))
				cur.close();
		}
		return false;
	}

	/**
	 * Builds the WHERE clause from escaped literals instead of bind arguments. For ids a and b it
	 * is SERVERMESSAGEID IN ('a','b'); for one id it is SERVERMESSAGEID='a'. A null id becomes the
	 * literal 'null'. Returns null on error.
	 */
	private static List<String> queryExistingServerMessageIds(
			Context context, String cloudUserNumber,
			List<XMPPMessageWapper> msgWappers) {
		Cursor cur = null;
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			List<String> existingMsgIds = new ArrayList<String>();
			StringBuilder verifySQL = new StringBuilder();
			verifySQL.append("SERVERMESSAGEID");
			String[] whereArgs;
			if (msgWappers.size() > 1) {
				verifySQL.append(" IN (");
				int i = 0;
				for (XMPPMessageWapper wapper : msgWappers) {
					if (i > 0) {
						verifySQL.append(",");
					}
					verifySQL.append(DatabaseUtils.sqlEscapeString(
							String.valueOf(wapper.getMessage().getServerMessageId())));
					i++;
				}
				verifySQL.append(")");
				whereArgs = null;
			} else {
				// With an empty list the clause would be the bare column name; saveMessages
				// returns before calling here with no wrappers.
				if (msgWappers.size() == 1) {
					verifySQL.append("=").append(DatabaseUtils.sqlEscapeString(
							String.valueOf(msgWappers.get(0)
									.getMessage().getServerMessageId())));
				}
				whereArgs = null;
			}
			cur = context.getContentResolver().query(tableUri,
					serverMessageIdProjection, verifySQL.toString(),
					whereArgs, null);
			int serverMessageIdIndex = cur
					.getColumnIndex("SERVERMESSAGEID");
			while (cur.moveToNext()) {
				// Column lookup is done once outside the loop; each matching row adds its server
				// id, so duplicates in the table appear more than once.
				existingMsgIds.add(cur.getString(serverMessageIdIndex));
			}
			cur.close();
			return existingMsgIds;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ((cur != null) && (!cur.isClosed()))
				cur.close();
		}
		return null;
	}

	/**
	 * Maintains one conversation row for all battle notifications in the chat message table,
	 * identified by MESSAGETYPE 'battle' and CHECKMSGTYPE 6. Exceptions are not caught here and go
	 * to the callers, which both catch Throwable.
	 */
	private static synchronized boolean updateRosterSummary(Context context,
			String cloudUserNumber, XMPPMessageWapper msgWapper, String logId,
			int unreadMessageCount) {
		Cursor unreadCsr = null;
		String rosterNumber = msgWapper.getMessage().getPeer();
		String id = null;
		int count = 0;
		try {

			Uri tableUri = ChatMessageStore.getMessageUri(context,
					cloudUserNumber);
			// 先读取未读消息记录数和记录ID
			unreadCsr = context.getContentResolver().query(tableUri,
					ChatMessageStore.UNREAD_COUNT_COLUMNS,
					"MESSAGETYPE = 'battle' AND CHECKMSGTYPE=6", null, null);
			if (unreadCsr == null) {
				return false;
			}
			if (unreadCsr.moveToFirst()) {
				id = unreadCsr.getString(0);
				count = unreadCsr.getInt(1);
			}
			unreadCsr.close();

			ContentValues contentValues = new ContentValues();
			contentValues.put("DRAFT", "");
			// With a summary row present the counts add (stored 4 plus 2 new gives 6); without
			// one, the new count alone is stored.
			contentValues.put("UNREADMESSAGECOUNT", Integer.valueOf(id != null ? unreadMessageCount + count : unreadMessageCount));
			contentValues.put("ROSTERNUMBER", rosterNumber);
			if (!TextUtils.isEmpty(msgWapper.getMessage().getSenderName())) {
				contentValues.put("ROSTERNAME", msgWapper.getMessage()
						.getSenderName());
			}
			if (!TextUtils.isEmpty(msgWapper.getMessage().getSenderIconUrl())) {
				contentValues.put("ROSTERICONURL", msgWapper.getMessage()
						.getSenderIconUrl());
			}

			// Dynamic messages show the description of the wrapper's dynamic content as the
			// preview; all other types show the raw content.
			if ("dynamic".equals(msgWapper.getMessage().getMessageType()))
				contentValues.put("LASTMESSAGE", msgWapper
						.getDynamicContent().description);
			else {
				contentValues.put("LASTMESSAGE", msgWapper.getMessage()
						.getContent());
			}
			contentValues.put("ORIENTATION", msgWapper.getOrientation()
					.toString());
			if (msgWapper.getMessage().getServerDate() != null)
				contentValues.put("LASTCHATTIME", msgWapper.getMessage()
						.getServerDate().getTime());
			else {
				contentValues.put("LASTCHATTIME", msgWapper.getMessage()
						.getDate().getTime());
			}
			// MESSAGELOGID links the summary to the newest battle notification row saved.
			contentValues.put("MESSAGELOGID", logId);
			contentValues.put("FILETYPE",
					Integer.valueOf(msgWapper.getMessage().getFileType().getValue()));
			contentValues.put("PACKETTYPE",
					Integer.valueOf(msgWapper.getMessage().getType().getValue()));

			if (TextUtils.isEmpty(msgWapper.getMessage().getTitle())) {
				contentValues.putNull("EXTCOL1");
			} else {
				contentValues.put("EXTCOL1", msgWapper.getMessage()
						.getTitle());
			}

			String texttype = msgWapper.getMessage().getMessageType();
			if (texttype != null)
				contentValues.put("MESSAGETYPE", texttype);
			else {
				contentValues.putNull("MESSAGETYPE");
			}

			contentValues.put("TIME_STAMP",
					Long.valueOf(System.currentTimeMillis()));
			// Updates the found summary row, or creates it with CHECKMSGTYPE 6 and the user id so
			// the query above finds it next time.
			if (id != null) {
				context.getContentResolver().update(tableUri, contentValues,
						"_id=?", new String[] { id });
			} else {
				contentValues.put("CHECKMSGTYPE", Integer.valueOf(6));
				contentValues.put("userid", cloudUserNumber);
				context.getContentResolver().insert(tableUri, contentValues);
			}
		} finally {
			if ((unreadCsr != null) && (!unreadCsr.isClosed()))
				unreadCsr.close();
		}

		return true;
	}
	
	/**
	 * 根据applyId更新战贴消息的applystatus
	 * */
	public static void updateApplyStatusByApplyId(Context context,
			String cloudUserNumber, int applyId,int applyStatus) {
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			ContentValues contentValues = new ContentValues();
			contentValues.put("APPLYSTATUS", applyStatus);
			// The int applyId is concatenated directly, and every row with that APPLYID gets the
			// new status; failures are only logged.
			String whereClause = "APPLYID =" + applyId;
			context.getContentResolver().update(tableUri, contentValues, whereClause, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据resultId更新战贴消息的applystatus
	 * */
	public static void updateApplyStatusByResultId(Context context,
			String cloudUserNumber, int resultId,int applyStatus) {
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			ContentValues contentValues = new ContentValues();
			contentValues.put("APPLYSTATUS", applyStatus);
			// Same as the applyId update but matched on RESULTID, the id taken from result
			// notifications.
			String whereClause = "RESULTID =" + resultId;
			context.getContentResolver().update(tableUri, contentValues, whereClause, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据battleId更新战贴消息的applystatus
	 * */
	public static void updateApplyStatusByBattleId(Context context,
			String cloudUserNumber, String battleId,int applyStatus) {
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			ContentValues contentValues = new ContentValues();
			contentValues.put("APPLYSTATUS", applyStatus);
			// BATTLEID was stored as the string from the JSON body, so it is matched as a bound
			// string argument.
			String whereClause = "BATTLEID = ?";
			context.getContentResolver().update(tableUri, contentValues, whereClause,
					new String[] { battleId });
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除全部战贴消息
	 * */
	public static void clearBattleNotifies(Context context, String cloudUserNumber) {
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			// A null selection deletes every notification row for this user, then the battle
			// summary rows are removed so the conversation entry disappears too.
			context.getContentResolver().delete(tableUri, null, null);

			// 设置会话表
			Uri mstTableUri = ChatMessageStore.getMessageUri(context, cloudUserNumber);
			context.getContentResolver().delete(mstTableUri,
					"MESSAGETYPE ='battle'", null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * 根据ID删除战贴消息
	 * */
	public static void deleteById(Context context, String cloudUserNumber,String id) {
		try {
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			context.getContentResolver().delete(tableUri, "_id=?", new String[]{id});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Zeroes the unread count on every battle summary row; the notification rows themselves are
	 * not changed.
	 */
	public static void clearUnreadCount(Context context, String cloudUserNumber) {
		try {
			// 设置会话表
			Uri mstTableUri = ChatMessageStore.getMessageUri(context, cloudUserNumber);
			ContentValues values = new ContentValues();
			values.put("UNREADMESSAGECOUNT", 0);
			context.getContentResolver().update(mstTableUri, values,
					"MESSAGETYPE ='battle'", null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces only the raw CONTENT. Columns parsed from the old JSON (BATTLEID, APPLYID and so
	 * on) are not re-derived. Returns true once the update call returns without throwing, even if
	 * no row matched.
	 */
	public static boolean updateContent(Context context, String cloudUserNumber,
			int notifyId, String content) {
		boolean result = false;
		Cursor cur = null;
		try {
			ContentValues contentValues = new ContentValues();
			Uri tableUri = getBattleNotifyUri(context, cloudUserNumber);
			contentValues.put("CONTENT", content);
			context.getContentResolver().update(tableUri, contentValues,
					"_id=?", new String[] { String.valueOf(notifyId) });
			result = true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if ((cur != null) && (!cur.isClosed()))
				cur.close();
		}

		return result;
	}
}
