/*
 * Holds one IM message (peers, text or file paths, type codes, timing values and string extras)
 * and moves it across Android process boundaries through Parcel. writeToParcel and readFromParcel
 * read and write the fields in one fixed order, so a field added to one must be added at the same
 * position in the other. CREATOR builds instances from a Parcel through the private constructor,
 * which just calls readFromParcel. Messages order by their local date through compareTo, and they
 * count as equal by serverMessageId when it is set. The nested enums turn int codes into
 * constants, and any code they do not know becomes UNKNOWN.
 */
package cc.velroro.im.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * IM消息实体
 * 
 * @see Parcelable
 * @see Comparable
 */
public class IXMPPMessage implements Parcelable, Comparable {
	static final String KEY_RECEIVER = "receiver";

	static final String KEY_SENDER = "sender";
	
	static final String KEY_RECEIVER_NAME = "receiverName";
	
	static final String KEY_SENDER_NAME = "senderName";
	
	static final String KEY_SENDER_ICON_URL = "senderIconUrl";
	
	static final String KEY_TITLE = "title";
	
	static final String KEY_FILE_TYPE = "fileType";
	
	static final String KEY_TYPE = "type";
	
	static final String KEY_MESSAGE = "message";
	
	static final String KEY_DURATION = "duration";
	
	static final String KEY_ZAP_SECOND = "zapSecond";
	
	static final String KEY_LANGUAGE = "language";
	
	static final String KEY_MESSAGE_TYPE = "messageType";
	
	public static final String KEY_LOCATION = "location";
	
	public static final String KEY_EXPRESSION = "expression";

	public static final String KEY_TEXT = "text";

	static final String KEY_FILE = "file";

	static final String KEY_ORIGINAL_FILE = "originalfile";
	

	/**
	 * 消息归属方向枚举
	 */
	public enum Direction {
		/**
		 * The Parcel stores this value as its name(), so renaming a constant changes the parcel
		 * format, and Direction.valueOf would then reject the old name when reading.
		 */
		IN, OUT
	}

	/**
	 * 消息类型枚举
	 */
	public enum MessageType {

		/**
		 * 普通消息
		 */
		NORMAL(0),

		/**
		 * 群发消息
		 */
		GROUPSEND(1),

		/**
		 * 系统消息
		 */
		SYSTEM(2),

		/**
		 * 群接收消息
		 */
		GROUPRECV(3),

		/**
		 * 验证消息
		 */
		VERIFY(4),

		/**
		 * 其他未知消息
		 */
		UNKNOWN(5);

		private final int type;

		MessageType(int type) {
			this.type = type;
		}
		
		/**
		 * Any value with no match falls through to UNKNOWN, so both 5 and 7 give UNKNOWN; this
		 * differs from DeliveryChannel.fromValue, which returns null.
		 */
		public static final MessageType fromValue(int value) {
			return (value == NORMAL.type ? NORMAL
					: value == GROUPSEND.type ? GROUPSEND
							: value == SYSTEM.type ? SYSTEM
									: value == GROUPRECV.type ? GROUPRECV
											: value == VERIFY.type ? VERIFY : UNKNOWN);
		}

		public int getValue() {
			return type;
		}
	}

	/**
	 * 消息内容类型枚举
	 */
	public enum ContentType {

		/**
		 * 文字消息
		 */
		MESSAGE(0),

		/**
		 * 图片消息
		 */
		PHOTO(1),

		/**
		 * 语音消息
		 */
		VOICE(2),

		/**
		 * 动图消息
		 */
		GIF(3),

		/**
		 * 视频消息
		 */
		VIDEO(4),

		/**
		 * 其他未知类型消息
		 */
		UNKNOWN(5);

		private final int type;

		ContentType(int type) {
			this.type = type;
		}

		/**
		 * Codes with no match map to UNKNOWN, e.g. 9 gives UNKNOWN, so an unknown code is never
		 * reported as MESSAGE.
		 */
		public static final ContentType fromValue(int value) {
			return (value == MESSAGE.type ? MESSAGE : value == PHOTO.type ? PHOTO : value == VOICE.type ? VOICE
					: value == GIF.type ? GIF : value == VIDEO.type ? VIDEO : UNKNOWN);
		}

		public int getValue() {
			return type;
		}
	}

	/**
	 * The Parcel stores a null date as 0, and compareDate dereferences this field on both
	 * messages, so sorting needs it set.
	 */
	private Date date; // 消息日期

	private Date serverDate; // 服务器的日期

	private Direction orientation; // 消息归属方向

	private String receiver;

	private String receiverName;

	private String groupId; // 群ID

	private String sender;

	private String senderName;

	private String senderIconUrl;

	private String title; // 消息标题

	private String content; // 消息内容

	private String filePath; // 文件路径

	private String originalFilePath; // 原始文件路径

	private ContentType fileType; // 内容类型，如图片、语音等等

	private String serverMessageId; // 消息ID

	private MessageType type; // 消息类型

	private int duration; // 语音、视频的时长

	private int zapSecond; // 阅后即焚时长

	private String messageType = KEY_TEXT;

	private String language; // 语种

	/**
	 * Stays null until putExtra adds an entry or a parcel with at least one entry is read;
	 * getExtras hands out this map itself.
	 */
	private Map<String, String> extras; // 额外信息

	private String videoImageFile; // 视频第一帧的图片文件

	/**
	 * The cast means comparing with any other type throws ClassCastException; ordering is by local
	 * date only, ascending.
	 */
	@Override
	public int compareTo(Object o) {
		return compareDate((IXMPPMessage) o);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used only by CREATOR, and it starts from default field values, so messageType holds "text"
	 * until readFromParcel overwrites it.
	 */
	private IXMPPMessage(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 0 stands for null, and reading treats 0 or less as null, so a date at exactly epoch 0
		// comes back as null.
		dest.writeLong(this.date == null ? 0 : this.date.getTime());
		dest.writeLong(this.serverDate != null ? serverDate.getTime() : 0);
		// Orientation has to be non-null when writing, because name() is called on it directly.
		dest.writeString(this.orientation.name());
		dest.writeString(this.receiver);
		dest.writeString(this.receiverName);
		dest.writeString(this.groupId);
		dest.writeString(this.sender);
		dest.writeString(this.senderName);
		dest.writeString(this.senderIconUrl);
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.filePath);
		dest.writeString(this.originalFilePath);
		if (this.fileType != null) {
			dest.writeInt(this.fileType.getValue());
		} else {
			// -1 marks a null fileType, and readFromParcel turns any negative code back into null.
			dest.writeInt(-1);
		}
		dest.writeString(this.serverMessageId);
		if (this.type != null) {
			dest.writeInt(this.type.getValue());
		} else {
			// Same -1 marker as fileType, this time for a null MessageType.
			dest.writeInt(-1);
		}
		dest.writeInt(this.duration);
		dest.writeInt(this.zapSecond);
		dest.writeString(this.messageType);
		dest.writeString(this.language);
		dest.writeString(this.videoImageFile);

		// 每条附加信息写成 "key\nvalue"
		if (extras != null) {
			int size = extras.size();
			// The count goes first so that the reader knows how many "key\nvalue" strings follow.
			dest.writeInt(size);
			if (size > 0) {
				StringBuilder builder = new StringBuilder();
				for (String key : extras.keySet()) {
					if (builder.length() > 0) {
						builder.delete(0, builder.length());
					}
					builder.append(key);
					builder.append("\n");
					// StringBuilder appends a null value as the text "null", so a null extra comes
					// back as the string "null".
					builder.append(extras.get(key));
					dest.writeString(builder.toString());
				}
			}
		} else {
			// A null map and an empty map both write 0, and both read back as null.
			dest.writeInt(0);
		}
	}

	/**
	 * The reads must follow writeToParcel's order exactly; a single missing or extra read shifts
	 * every later field. Because the method is public, it can also refill an existing message.
	 */
	public void readFromParcel(Parcel in) {

		long time = in.readLong();
		if (time > 0) {
			this.date = new Date(time);
		} else {
			this.date = null;
		}

		time = in.readLong();
		if (time > 0) {
			this.serverDate = new Date(time);
		} else {
			this.serverDate = null;
		}

		String value = in.readString();
		// valueOf throws IllegalArgumentException on a name it does not know, so the parcel must
		// have come from writeToParcel.
		this.orientation = Direction.valueOf(value);

		this.receiver = in.readString();
		this.receiverName = in.readString();
		this.groupId = in.readString();
		this.sender = in.readString();
		this.senderName = in.readString();
		this.senderIconUrl = in.readString();
		this.title = in.readString();
		this.content = in.readString();
		this.filePath = in.readString();
		this.originalFilePath = in.readString();

		int intValue = in.readInt();
		if (intValue >= 0) {
			this.fileType = ContentType.fromValue(intValue);
		} else {
			this.fileType = null;
		}

		this.serverMessageId = in.readString();

		intValue = in.readInt();
		if (intValue >= 0) {
			this.type = MessageType.fromValue(intValue);
		} else {
			this.type = null;
		}

		this.duration = in.readInt();
		this.zapSecond = in.readInt();
		this.messageType = in.readString();
		this.language = in.readString();
		this.videoImageFile = in.readString();

		int size = in.readInt();
		if (size > 0) {
			// An existing map is cleared and reused, so extras already on this instance are
			// replaced rather than merged.
			if (extras == null) {
				extras = new HashMap<String, String>();
			} else {
				extras.clear();
			}
			for (int i = 0; i < size; i++) {
				// "lang\nen" splits to ["lang","en"], while "lang\n" splits to just ["lang"]
				// because split drops trailing empty strings, so that value reads back as "". A
				// value that itself contains a newline keeps only its part before that newline.
				String[] values = in.readString().split("\n");
				extras.put(values[0], values.length > 1 ? values[1] : "");
			}
		} else {
			extras = null;
		}
	}

	/**
	 * Android looks up this static CREATOR field to rebuild Parcelable objects of this class.
	 */
	public static final Parcelable.Creator<IXMPPMessage> CREATOR = new Parcelable.Creator<IXMPPMessage>() {
		public IXMPPMessage createFromParcel(Parcel in) {
			return new IXMPPMessage(in);
		}

		public IXMPPMessage[] newArray(int size) {
			return new IXMPPMessage[size];
		}
	};

	/**
	 * 构造一个消息
	 * 
	 * @param orientation
	 *            消息归属
	 * @param date
	 *            消息日期
	 */
	public IXMPPMessage(Direction orientation, Date date) {

		// Every other field keeps its default: strings and enums are null, counts are 0, extras is
		// null, and messageType is "text".
		this.date = date;
		this.orientation = orientation;
	}

	/**
	 * 获取语种
	 * 
	 * @return 语种
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * 设置语种
	 * 
	 * @param language
	 *            语种
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * 获取视频的第一帧图片位置
	 * 
	 * @return 视频的第一帧图片位置
	 */
	public String getVideoImageFile() {
		return this.videoImageFile;
	}

	/**
	 * 设置视频的第一帧图片位置
	 * 
	 * @param videoImageFile
	 *            视频的第一帧图片位置
	 */
	public void setVideoImageFile(String videoImageFile) {
		this.videoImageFile = videoImageFile;
	}

	/**
	 * 获取消息内容的类型
	 * 
	 * @return 消息内容的类型
	 */
	public String getMessageType() {
		return this.messageType;
	}

	/**
	 * 设置消息内容的类型
	 * 
	 * @param messageType
	 *            消息内容的类型
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * 获取消息的对方：发出的消息取接收方，收到的消息取发送方
	 * 
	 * @return 对方的XMPP号码
	 */
	public String getPeer() {
		// An OUT message gives its receiver, and an IN message or a null orientation gives its
		// sender.
		return this.orientation == Direction.OUT ? this.receiver : this.sender;
	}

	public String getReceiver() {
		return receiver;
	}

	/**
	 * 设置消息的接收方
	 * 
	 * @param receiver
	 *            接收方的XMPP号码
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	/**
	 * 获取消息的接收方的用户名
	 * 
	 * @return 接收方的用户名
	 */
	public String getReceiverName() {
		return receiverName;
	}

	/**
	 * 设置消息的接收方的用户名
	 * 
	 * @param receiverName
	 *            接收方的用户名
	 */
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getSender() {
		return sender;
	}

	/**
	 * 设置消息的发送方
	 * 
	 * @param sender
	 *            发送方的XMPP号码
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderIconUrl() {
		return senderIconUrl;
	}

	public void setSenderIconUrl(String senderIconUrl) {
		this.senderIconUrl = senderIconUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取消息的内容
	 * 
	 * @return 消息的内容
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 设置消息的内容
	 * 
	 * @param content
	 *            消息的内容
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date timestamp) {
		this.date = timestamp;
	}

	public Direction getOrientation() {
		return orientation;
	}

	public void setOrientation(Direction orientation) {
		this.orientation = orientation;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOriginalFilePath() {
		return originalFilePath;
	}

	public void setOriginalFilePath(String originalFilePath) {
		this.originalFilePath = originalFilePath;
	}

	public ContentType getFileType() {
		return fileType;
	}

	public void setFileType(ContentType fileType) {
		this.fileType = fileType;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(String serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public Date getServerDate() {
		return serverDate;
	}

	public void setServerDate(Date serverDate) {
		this.serverDate = serverDate;
	}

	/**
	 * 媒体消息返回文件路径，其他消息返回内容
	 */
	public String getBody() {
		// PHOTO, VOICE, GIF and VIDEO give filePath; MESSAGE, UNKNOWN or a null fileType give
		// content.
		if (this.fileType == ContentType.GIF || this.fileType == ContentType.PHOTO || this.fileType == ContentType.VIDEO
				|| this.fileType == ContentType.VOICE) {
			return this.filePath;
		} else {
			return this.content;
		}
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getZapSecond() {
		return zapSecond;
	}

	public void setZapSecond(int zapSecond) {
		this.zapSecond = zapSecond;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String toString() {
		return "IXMPPMessage [date=" + this.date + ", serverDate=" + this.serverDate + ", orientation=" + this.orientation + ", receiver=" + this.receiver + ", receiverName=" + this.receiverName + ", groupId=" + this.groupId + ", sender="
				+ this.sender + ", senderName=" + this.senderName + ", senderIconUrl=" + this.senderIconUrl + ", title=" + this.title + ", content=" + this.content + ", filePath=" + this.filePath + ", originalFilePath=" + this.originalFilePath
				+ ", fileType=" + this.fileType + ", serverMessageId=" + this.serverMessageId + ", type=" + this.type + ", duration=" + this.duration + ", zapSecond=" + this.zapSecond + ", messageType=" + this.messageType + ", language="
				+ this.language + ", videoImageFile=" + this.videoImageFile + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IXMPPMessage))
			return false;
		IXMPPMessage that = (IXMPPMessage) o;
		// When this message has a serverMessageId, two messages are equal exactly when their ids
		// match. Without one, the Object check applies, which is false here because identity was
		// already checked above.
		return (serverMessageId != null) ? serverMessageId.equals(that.serverMessageId) : super.equals(o);
	}

	@Override
	public int hashCode() {
		// This follows the same rule as equals, so messages that share a serverMessageId land in
		// the same hash bucket.
		return (serverMessageId != null) ? serverMessageId.hashCode() : super.hashCode();
	}

	/**
	 * 比较日期
	 * 
	 * @param msgPacket
	 *            IM消息实体
	 * @return 日期比较的结果
	 */
	public int compareDate(IXMPPMessage msgPacket) {
		// Date.compareTo throws NullPointerException if the other message's date is null, and so
		// does a null date on this message.
		return this.date.compareTo(msgPacket.date);
	}

	/**
	 * 获取消息的附加信息
	 * 
	 * @return 消息的附加信息
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	/**
	 * 为消息放置附加信息
	 * 
	 * @param name
	 *            (key)名称
	 * @param value
	 *            值
	 */
	public void putExtra(String name, String value) {
		// The map is created on first use, and putting the same name twice keeps only the last
		// value.
		if (extras == null) {
			extras = new HashMap<String, String>();
		}
		extras.put(name, value);
	}
}
