/*
 * Display record for one conversation row in a chat list, holding the contact or group, the last
 * message, the unread count, a draft and the last chat time. readFromCursor fills it from a
 * database row, or it travels between Android components as a Parcelable. The private Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. orientation, packetType
 * and fileType are not parcelled, so they come back null after a round trip.
 */
package com.zebra.android.xmpp;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.Date;

/**
 * 联系人&消息状态实体类(用于展示)
 * 
 */
public class XMPPContactMessage implements Parcelable {
	private String rosterName;// 联系人昵称
	private String rosterNumber;// 联系人号码
	private String extra2;
	private String extra3;
	private String rosterIconUrl;
	private String groupId;
	private String groupName;
	private String extra1;
	private IXMPPMessage.Direction orientation;
	private String lastMessage;
	private IXMPPMessage.MessageType packetType;
	private IXMPPMessage.ContentType fileType;
	private int unreadCount;
	private int zapSecond;// 闪信时长
	private int messageStatus;
	/**
	 * Starts as "text" for instances made with the public constructor. readFromCursor and the
	 * Parcel constructor overwrite it, possibly with null.
	 */
	private String messageType = "text";
	private Date lastChatTime;// 最后一次会话时间
	/**
	 * Filled from the DRAFT column and carried through the parcel.
	 */
	private String draft;

	public XMPPContactMessage() {
	}

	/**
	 * Must read the same types in the same order as writeToParcel. Moving or adding one field on
	 * only one side shifts every later value.
	 */
	private XMPPContactMessage(Parcel source) {
		rosterName = source.readString();
		rosterNumber = source.readString();
		extra2 = source.readString();
		extra3 = source.readString();
		rosterIconUrl = source.readString();
		groupId = source.readString();
		groupName = source.readString();
		unreadCount = source.readInt();
		zapSecond = source.readInt();
		extra1 = source.readString();
		lastMessage = source.readString();
		draft = source.readString();
		messageStatus = source.readInt();
		messageType = source.readString();
		// Any value of 0 or below leaves lastChatTime null, matching the 0 that writeToParcel
		// writes for null. A real time of exactly 0 therefore also comes back as null.
		long time = source.readLong();
		if (time > 0) {
			lastChatTime = new Date(time);
		}
	}

	public String getRosterName() {
		return rosterName;
	}

	public void setRosterName(String rosterName) {
		this.rosterName = rosterName;
	}

	public String getRosterNumber() {
		return rosterNumber;
	}

	public void setRosterNumber(String rosterNumber) {
		this.rosterNumber = rosterNumber;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public String getRosterIconUrl() {
		return rosterIconUrl;
	}

	public void setRosterIconUrl(String rosterIconUrl) {
		this.rosterIconUrl = rosterIconUrl;
	}

	public IXMPPMessage.Direction getOrientation() {
		return orientation;
	}

	public void setOrientation(IXMPPMessage.Direction orientation) {
		this.orientation = orientation;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getZapSecond() {
		return zapSecond;
	}

	public void setZapSecond(int zapSecond) {
		this.zapSecond = zapSecond;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public IXMPPMessage.MessageType getPacketType() {
		return packetType;
	}

	public void setPacketType(IXMPPMessage.MessageType packetType) {
		this.packetType = packetType;
	}

	public IXMPPMessage.ContentType getFileType() {
		return fileType;
	}

	public void setFileType(IXMPPMessage.ContentType fileType) {
		this.fileType = fileType;
	}

	/**
	 * 取得更新消息状态
	 */
	public int getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

	/**
	 * 消息类型
	 */
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rosterName);
		dest.writeString(rosterNumber);
		dest.writeString(extra2);
		dest.writeString(extra3);
		dest.writeString(rosterIconUrl);
		dest.writeString(groupId);
		dest.writeString(groupName);
		dest.writeInt(unreadCount);
		dest.writeInt(zapSecond);
		dest.writeString(extra1);
		dest.writeString(lastMessage);
		dest.writeString(draft);
		dest.writeInt(messageStatus);
		dest.writeString(messageType);
		// A null date is written as 0 so the reader always finds a long in this position.
		if (lastChatTime != null) {
			dest.writeLong(lastChatTime.getTime());
		} else {
			dest.writeLong(0);
		}
	}

	/**
	 * The cursor must already be positioned on a row. Columns are looked up by name, and every
	 * column except ZAPSECOND must be present in the query's projection.
	 */
	public void readFromCursor(Cursor c) {
		c.getColumnIndex("_id");
		int indexRosterNumber = c
				.getColumnIndex("ROSTERNUMBER");
		int indexRosterName = c.getColumnIndex("ROSTERNAME");
		int indexRosterIconUrl = c
				.getColumnIndex("ROSTERICONURL");
		int indexExtraCol2 = c.getColumnIndex("EXTCOL2");
		int indexExtraCol3 = c.getColumnIndex("EXTCOL3");
		int indexGroupId = c.getColumnIndex("GROUPID");
		int indexGroupName = c.getColumnIndex("GROUPNAME");
		int indexExtraCol1 = c.getColumnIndex("EXTCOL1");
		int indexOrientation = c.getColumnIndex("ORIENTATION");
		int indexFILETYPE = c.getColumnIndex("FILETYPE");
		int indexPACKETTYPE = c.getColumnIndex("PACKETTYPE");
		c.getColumnIndex("DURATION");
		int indexZapSecond = c.getColumnIndex("ZAPSECOND");
		int indexMessageType = c
				.getColumnIndex("MESSAGETYPE");
		int indexDraft = c.getColumnIndex("DRAFT");
		int indexLastMessage = c.getColumnIndex("LASTMESSAGE");
		int indexLastChatTime = c.getColumnIndex("LASTCHATTIME");
		int unreadMessageCount = c
				.getColumnIndex("UNREADMESSAGECOUNT");
		// ORIENTATION must hold the exact name of a Direction constant. Enum.valueOf throws
		// IllegalArgumentException for any other string and NullPointerException for null.
		IXMPPMessage.Direction direction = IXMPPMessage.Direction.valueOf(c
				.getString(indexOrientation));
		this.setRosterName(c.getString(indexRosterName));
		this.setRosterNumber(c.getString(indexRosterNumber));
		this.setRosterIconUrl(c.getString(indexRosterIconUrl));
		this.setExtra2(c.getString(indexExtraCol2));
		this.setExtra3(c.getString(indexExtraCol3));
		this.setGroupId(c.getString(indexGroupId));
		this.setGroupName(c.getString(indexGroupName));
		this.setOrientation(direction);
		this.setExtra1(c.getString(indexExtraCol1));
		this.setLastMessage(c.getString(indexLastMessage));
		// Assigned directly because the class has no setter call here; the value may be null when
		// the column is null.
		this.draft = c.getString(indexDraft);
		this.setUnreadCount(c.getInt(unreadMessageCount));
		// When the cursor has no ZAPSECOND column the index is -1, and zapSecond keeps its earlier
		// value, which is 0 for a fresh instance.
		if (indexZapSecond >= 0) {
			this.setZapSecond(c.getInt(indexZapSecond));
		}
		// FILETYPE and PACKETTYPE are stored as ints and mapped back to enums through fromValue.
		this.setFileType(IXMPPMessage.ContentType.fromValue(c.getInt(indexFILETYPE)));
		this.setPacketType(IXMPPMessage.MessageType.fromValue(c.getInt(indexPACKETTYPE)));
		// Unlike the parcel path, a stored 0 here becomes a Date at the epoch rather than null.
		this.lastChatTime = new Date(c.getLong(indexLastChatTime));
		// Can replace the "text" default with null if the column is null.
		setMessageType(c.getString(indexMessageType));
	}

	public Date getLastChatTime() {
		return lastChatTime;
	}

	public void setLastChatTime(Date lastChatTime) {
		this.lastChatTime = lastChatTime;
	}

	/**
	 * Parcelable requires this static CREATOR field; it delegates to the private Parcel
	 * constructor.
	 */
	public static final Creator<XMPPContactMessage> CREATOR = new Creator<XMPPContactMessage>() {

		@Override
		public XMPPContactMessage createFromParcel(Parcel source) {
			XMPPContactMessage contactMessage = new XMPPContactMessage(source);
			return contactMessage;
		}

		@Override
		public XMPPContactMessage[] newArray(int size) {
			return new XMPPContactMessage[size];
		}
	};

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

}
