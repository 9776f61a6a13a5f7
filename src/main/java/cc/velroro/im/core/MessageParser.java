/*
 * Builds IXMPPMessage objects from two sources: the key/value maps in a NotificationIQPacket and
 * JSON objects. On the map path, fromNotification calls fromMap for each message, and fromMap
 * sends each key to setField, keeping keys it does not recognise as extras. The JSON path reads a
 * fixed set of keys and accepts two spellings for the id and the timestamp. Numbers are parsed
 * with parseInt or parseLong, so a malformed number throws out of the call.
 */
package cc.velroro.im.core;

import android.text.TextUtils;

import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.packet.NotificationIQPacket;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParser {
	
	/**
	 * Marks the message as incoming and uses the local time as the server date unless a
	 * createTimestamp entry set one.
	 */
	static IXMPPMessage fromMap(Map<String, String> map) {
		Date date=new Date();
		IXMPPMessage message=new IXMPPMessage(IXMPPMessage.Direction.IN, date);
		java.util.Iterator<String> it=map.keySet().iterator();
		while(it.hasNext()) {
			String key=it.next();
			String value=map.get(key);
			if(!setField(key,value,message)) {
				message.putExtra(key, value);
			}
		}
		if(null==message.getServerDate()) {
			message.setServerDate(date);
		}
		return message;
	}
	
	static ArrayList<IXMPPMessage> fromNotification(NotificationIQPacket packet) {
		// Indexes getMessageList up to getMessageCount, so the count must not exceed the list's
		// size.
		int count=packet.getMessageCount();
		ArrayList<IXMPPMessage> list=new ArrayList<IXMPPMessage>(count);
		for(int i=0;i<count;i++) {
			list.add(fromMap(packet.getMessageList().get(i)));
		}
		return list;
	}
	
	/**
	 * Returns false for an unrecognised key so fromMap keeps it as an extra. Matching is
	 * case-sensitive: "originalfile" and "createTimestamp" are recognised here, while fillFromJson
	 * reads "originalFile" and also "createtimestamp".
	 */
	static boolean setField(String key, String value,IXMPPMessage message) {
		boolean handled=true;
		if("id".equals(key)) {
			message.setServerMessageId(value);
		}else if("title".equals(key)) {
			message.setTitle(value);
		}else if("message".equals(key)) {
			message.setContent(value);
		}else if("sender".equals(key)) {
			message.setSender(value);
		}else if("receiver".equals(key)) {
			message.setReceiver(value);
		}else if("senderName".equals(key)) {
			message.setSenderName(value);
		}else if("senderIconUrl".equals(key)) {
			message.setSenderIconUrl(value);
		}else if("receiverName".equals(key)) {
			message.setReceiverName(value);
		}else if("file".equals(key)) {
			message.setFilePath(value);
		}else if("originalfile".equals(key)) {
			message.setOriginalFilePath(value);
		}else if("createTimestamp".equals(key)) {
			// The value is epoch milliseconds; empty text or "null" in any case is skipped,
			// leaving fromMap's fallback date.
			if(!TextUtils.isEmpty(value)&&!"null".equalsIgnoreCase(value)) {
				message.setServerDate(new Date(Long.parseLong(value)));
			}
		}else if("type".equals(key)) {
			// An empty type is skipped; non-numeric text throws NumberFormatException.
			if(!TextUtils.isEmpty(value)) {
				message.setType(IXMPPMessage.MessageType.fromValue(Integer.parseInt(value)));
			}
		}else if("messageType".equals(key)) {
			message.setMessageType(value);
		}else if("fileType".equals(key)) {
			// A missing or empty fileType falls back to MESSAGE.
			if(!TextUtils.isEmpty(value)) {
				message.setFileType(IXMPPMessage.ContentType.fromValue(Integer.parseInt(value)));
			}else {
				message.setFileType(IXMPPMessage.ContentType.MESSAGE);
			}
		}else if("groupid".equals(key)) {
			message.setGroupId(value);
		}else if("duration".equals(key)) {
			// Only empty text is skipped here, so the text "null" reaches parseInt and throws
			// NumberFormatException.
			if(!TextUtils.isEmpty(value)) {
				message.setDuration(Integer.parseInt(value));
			}
		}else if("zapSecond".equals(key)) {
			if(!TextUtils.isEmpty(value)) {
				message.setZapSecond(Integer.parseInt(value));
			}
		}else if("videopic".equals(key)) {
			message.setVideoImageFile(value);
		}else {
			handled=false;
		}
		return handled;
	}
	
	public static void fillFromJsonString(IXMPPMessage message,String json)throws JSONException {
		fillFromJson(message, new JSONObject(json));
	}
	
	/**
	 * sender and receiver are required, since getString throws JSONException when either is
	 * missing. "messageid" wins over "id", and lowercase "createtimestamp" wins over
	 * "createTimestamp".
	 */
	public static void fillFromJson(IXMPPMessage message,JSONObject json)throws JSONException {
		String sender=json.getString("sender");
		String receiver=json.getString("receiver");
		if(json.has("messageid")) {
			message.setServerMessageId(json.getString("messageid"));
		}else {
			message.setServerMessageId(json.optString("id"));
		}
		message.setSender(sender);
		message.setReceiver(receiver);
		message.setSenderName(json.optString("senderName"));
		message.setSenderIconUrl(json.optString("senderIconUrl"));
		message.setReceiverName(json.optString("receiverName"));
		long createTimeStamp=0;
		if(json.has("createtimestamp")) {
			createTimeStamp=json.optLong("createtimestamp");
		}else {
			createTimeStamp=json.optLong("createTimestamp");
		}
		// A timestamp of 0 or a missing one leaves the message's existing server date untouched.
		if(createTimeStamp>0) {
			message.setServerDate(new Date(createTimeStamp));
		}
		String duration=json.optString("duration");
		// The literal text "null" counts as absent, like empty text.
		if(!TextUtils.isEmpty(duration)&&!duration.equals("null")) {
			message.setDuration(Integer.parseInt(duration));
		}
		String zapSecond=json.optString("zapSecond");
		if(!TextUtils.isEmpty(zapSecond)&&!zapSecond.equals("null")) {
			message.setZapSecond(Integer.parseInt(zapSecond));
		}
		// optString gives "" for absent keys, so this and the later plain string setters overwrite
		// earlier values with empty strings.
		message.setContent(json.optString("message"));
		String type=json.optString("type");
		// isDigitsOnly keeps "-1" or "abc" from reaching parseInt, but a digit string longer than
		// int range still throws NumberFormatException.
		if(!TextUtils.isEmpty(type)&&TextUtils.isDigitsOnly(type)) {
			message.setType(IXMPPMessage.MessageType.fromValue(Integer.parseInt(type)));
		}
		message.setMessageType(json.optString("messageType"));
		message.setTitle(json.optString("title"));
		message.setFilePath(json.optString("file"));
		message.setOriginalFilePath(json.optString("originalFile"));
		String fileType=json.optString("fileType");
		// A non-numeric or missing fileType falls back to MESSAGE.
		if(!TextUtils.isEmpty(fileType)&&TextUtils.isDigitsOnly(fileType)) {
			message.setFileType(IXMPPMessage.ContentType.fromValue(Integer.parseInt(fileType)));
		}else {
			message.setFileType(IXMPPMessage.ContentType.MESSAGE);
		}
		String groupId=json.optString("groupid");
		if(!TextUtils.isEmpty(groupId)&&!groupId.equals("null")) {
			message.setGroupId(groupId);
		}
		String videoImage=json.optString("videopic");
		if(!TextUtils.isEmpty(videoImage)&&!videoImage.equals("null")) {
			message.setVideoImageFile(videoImage);
		}
	}
	
}
