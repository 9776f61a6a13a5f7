/*
 * Wraps an IXMPPMessage with the client-side state a chat screen needs: direction, read time,
 * played and send status, transfer progress, image size, delivery channel and content parsed
 * lazily from JSON. Wrappers sort by message date and then by id. Two wrappers are equal when they
 * share a non-empty server message id. They are passed between components as Parcelables whose
 * reader mirrors the writer field by field. extra, progressBar, downloaded and the three parsed
 * content objects are not parcelled, so they are lost after a round trip.
 */
package com.zebra.android.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ProgressBar;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.IXMPPMessage.ContentType;
import cc.velroro.im.xmpp.IXMPPMessage.Direction;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.Movement;
import com.zebra.android.xmpp.XmppMessageHelper.SendStatus;
import com.zebra.android.xmpp.XmppMessageHelper.VoicePlayState;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * compareTo casts its argument, so comparing with anything other than a wrapper throws
 * ClassCastException.
 */
public class XMPPMessageWapper implements Parcelable, Comparable<Object> {

	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_EXPRESSION = "expression";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_DYNAMIC = "dynamic";
	public static final String TYPE_ACTIVITY = "activity";
	public static final String TYPE_BATTLE = "battle";
	public static final String TYPE_CHECK_CODE = "checkCode";

	public static final String TYPE_LEVEL = "level";

	public static final String TYPE_ACTIVITY_SHARE = "activityShare";// 活动分享
	public static final String TYPE_ARTICLE_SHARE = "articleShare";// 攻略分享

	private static final long serialVersionUID = -7774095673915284421l;

	private long id;
	private Object extra;
	// 这个参数表示消息的方向：1.IN(接收的消息) 2.OUT(发送的消息)
	private Direction orientation;
	private IXMPPMessage message;

	private Date readDateTime;
	private boolean audioPlayed;
	private String mediaPath;
	private SendStatus sendStatus = SendStatus.NONE;
	/**
	 * Boxed so that null means "not computed yet". hasExpression() fills it on first use, and the
	 * parcel keeps the null.
	 */
	private Boolean hasExpression;
	private VoicePlayState fileTransferStatus = VoicePlayState.NONE;
	private long fileProgress;
	private long fileSize;
	private int width;
	private int height;
	/**
	 * A view reference kept only in memory; it is never parcelled.
	 */
	private ProgressBar progressBar;
	private DeliveryChannel deliveryStatus;
	private String attachmentId;
	private boolean downloaded;
	private int zapDelaySecond;
	private boolean zapped;
	private String attachedText;
	private String attachedData;
	private DynamicContent dynamicContent;
	private Movement movement;
	private Article article;

	@Override
	public int compareTo(Object another) {
		return compareByTime((XMPPMessageWapper) another);
	}

	private XMPPMessageWapper(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * The new IXMPPMessage gets the same direction, so orientation starts in step with the inner
	 * message.
	 */
	public XMPPMessageWapper(Direction direction, Date date) {
		this.orientation = direction;
		message = new IXMPPMessage(direction, date);
	}

	public XMPPMessageWapper(IXMPPMessage message) {
		this.orientation = message.getOrientation();
		this.message = message;
		// 图片消息以“宽,高”的形式携带尺寸
		if (message.getFileType() == ContentType.PHOTO && message.getVideoImageFile() != null) {
			String[] size = message.getVideoImageFile().split(",");
			if (size != null && size.length == 2 && TextUtils.isDigitsOnly(size[0]) && TextUtils.isDigitsOnly(size[1])) {
				this.width = Integer.parseInt(size[0]);
				this.height = Integer.parseInt(size[1]);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the same order writeToParcel writes. The date is read before the IXMPPMessage is
	 * built because its constructor takes it, and the message then reads its own fields from the
	 * same parcel. A written 0 becomes a null date.
	 */
	protected void readFromParcel(Parcel source) {
		this.id = source.readLong();
		this.orientation = IXMPPMessage.Direction.valueOf(source.readString());
		long time = source.readLong();
		Date date = null;
		if (time > 0) {
			date = new Date(time);
		}
		message = new IXMPPMessage(orientation, date);
		message.readFromParcel(source);
		// A written 0 for a null readDateTime is restored as null.
		long readTime = source.readLong();
		readDateTime = readTime != 0 ? new Date(readTime) : null;
		audioPlayed = (source.readInt() == 1);
		mediaPath = source.readString();
		// SendStatus travels as its int type and is restored through fromType.
		sendStatus = SendStatus.fromType(source.readInt());
		String ha = source.readString();
		// "1" restores true and "0" restores false. null stays null, so hasExpression() recomputes
		// the value on its next call.
		hasExpression = ha == null ? null : ha.equals("1");
		fileProgress = source.readLong();
		fileSize = source.readLong();
		String state = source.readString();
		// An empty or null string falls back to NONE. Any other string must be the exact name of a
		// VoicePlayState constant, or valueOf throws.
		if (TextUtils.isEmpty(state)) {
			fileTransferStatus = VoicePlayState.NONE;
		} else {
			fileTransferStatus = VoicePlayState.valueOf(state);
		}
		width = source.readInt();
		height = source.readInt();
		deliveryStatus = DeliveryChannel.fromValue(source.readInt());
		attachmentId = source.readString();
		zapDelaySecond = source.readInt();
		zapped = source.readInt() == 1;
		attachedText = source.readString();
		attachedData = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(orientation.name());
		// A null date is written as 0, and readFromParcel turns 0 back into null.
		dest.writeLong(message.getDate() == null ? 0 : message.getDate().getTime());
		message.writeToParcel(dest, flags);
		dest.writeLong(readDateTime != null ? readDateTime.getTime() : 0);
		dest.writeInt(audioPlayed ? 1 : 0);
		dest.writeString(mediaPath);
		dest.writeInt(sendStatus.getType());
		if (hasExpression != null) {
			dest.writeString(hasExpression ? "1" : "0");
		} else {
			dest.writeString(null);
		}
		dest.writeLong(fileProgress);
		dest.writeLong(fileSize);
		dest.writeString(fileTransferStatus.name());
		dest.writeInt(width);
		dest.writeInt(height);
		// A null deliveryStatus is written as 0 and read back through
		// DeliveryChannel.fromValue(0).
		dest.writeInt(deliveryStatus == null ? 0 : deliveryStatus.getValue());
		dest.writeString(attachmentId);
		dest.writeInt(zapDelaySecond);
		dest.writeInt(zapped ? 1 : 0);
		dest.writeString(attachedText);
		dest.writeString(attachedData);
	}

	public IXMPPMessage getMessage() {
		return message;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public VoicePlayState getFileTransferStatus() {
		return fileTransferStatus;
	}

	public void setFileTransferStatus(VoicePlayState fileTransferStatus) {
		this.fileTransferStatus = fileTransferStatus;
	}

	public long getFileProgress() {
		return fileProgress;
	}

	public void setFileProgress(long fileProgress) {
		this.fileProgress = fileProgress;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Direction getOrientation() {
		return orientation;
	}

	public void setOrientation(Direction orientation) {
		this.orientation = orientation;
	}

	public Date getDisplayTime() {
		// Outgoing messages show the local creation date; incoming messages show the server date.
		return orientation == Direction.OUT ? message.getDate() : message.getServerDate();
	}

	public boolean hasExpression() {
		// Only plain MESSAGE content is scanned. The answer is cached after the first call, so
		// later changes to the content are not seen.
		if (message.getFileType() == ContentType.MESSAGE) {
			if (hasExpression != null) {
				return hasExpression;
			}
			hasExpression = ExpressionUtil.containsNumericCode(message.getContent());
			return hasExpression;
		}
		return false;
	}

	public SendStatus getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(SendStatus sendStatus) {
		this.sendStatus = sendStatus;
	}

	public Date getReadDateTime() {
		return readDateTime;
	}

	public void setReadDateTime(Date readDateTime) {
		this.readDateTime = readDateTime;
	}

	/**
	 * Parses the content JSON once and caches the result. Missing keys give "" from optString and
	 * 0 from optInt. If parsing fails, the empty DynamicContent is still cached and returned on
	 * every later call.
	 */
	public DynamicContent getDynamicContent() {
		if (dynamicContent != null) {
			return dynamicContent;
		}
		try {
			dynamicContent = new DynamicContent();
			JSONObject obj = new JSONObject(message.getContent());
			dynamicContent.description = obj.optString("description");
			dynamicContent.photoTotal = obj.optInt("photo_total");
			dynamicContent.photoId = obj.optInt("photo_id");
			dynamicContent.userId = obj.optString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dynamicContent;
	}

	/**
	 * Cached the same way as getDynamicContent: a parse failure leaves a default Movement that is
	 * returned from then on.
	 */
	public Movement getMovement() {
		if (movement != null) {
			return movement;
		}
		try {
			movement = new Movement();
			JSONObject obj = new JSONObject(message.getContent());
			movement.fromJson(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return movement;
	}

	/**
	 * Parsed once through Article.fromJson. A default Article stays cached if the content is not
	 * valid JSON.
	 */
	public Article getArticle() {
		if (article != null) {
			return article;
		}
		try {
			article = new Article();
			JSONObject obj = new JSONObject(message.getContent());
			article.fromJson(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return article;
	}

	public void setDeliveryStatus(DeliveryChannel status) {
		this.deliveryStatus = status;
	}

	public DeliveryChannel getDeliveryStatus() {
		return deliveryStatus;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public int getZapDelaySecond() {
		return zapDelaySecond;
	}

	public void setZapDelaySecond(int zapDelaySecond) {
		this.zapDelaySecond = zapDelaySecond;
	}

	public boolean isZapped() {
		return zapped;
	}

	public void setZapped(boolean zapped) {
		this.zapped = zapped;
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		return "XMPPMessage " + "[id=" + id + "," + "orientation=" + orientation + ", "
				+ ", " + "mReadDateTime=" + readDateTime + ", " + "audioPlayed=" + audioPlayed + ", " + "mMediaPath="
				+ mediaPath + ", " + "sendStatus=" + sendStatus + ", " + "hasExpression=" + hasExpression + ", "
				+ "fileDownloadOrUploadStatus=" + fileTransferStatus + ", " + "fileProgress=" + fileProgress + ", "
				+ "fileSize=" + fileSize + ", " + "zapDelaySecond=" + zapDelaySecond + ", " + "mXMPPMessage=[" + message
				+ "]]";
	}

	public boolean isAudioPlayed() {
		return audioPlayed;
	}

	public void setAudioPlayed(boolean audioPlayed) {
		this.audioPlayed = audioPlayed;
	}

	public static class DynamicContent implements Parcelable {
		public String description;
		public int photoTotal;
		public int photoId;
		public String userId;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes photoId before photoTotal, and createFromParcel reads them back in that same
		 * order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(description);
			dest.writeInt(photoId);
			dest.writeInt(photoTotal);
			dest.writeString(userId);
		}

		public static final Creator<DynamicContent> CREATOR = new Creator<DynamicContent>() {

			@Override
			public DynamicContent createFromParcel(Parcel source) {
				DynamicContent mDynamicContent = new DynamicContent();
				mDynamicContent.description = source.readString();
				mDynamicContent.photoId = source.readInt();
				mDynamicContent.photoTotal = source.readInt();
				mDynamicContent.userId = source.readString();
				return mDynamicContent;
			}

			@Override
			public DynamicContent[] newArray(int size) {
				return new DynamicContent[size];
			}
		};
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	/**
	 * When this message has a non-empty server id, equality is decided by that id alone, so two
	 * wrappers loaded separately for the same server message are equal. Otherwise only the same
	 * instance is equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof XMPPMessageWapper == false) {
			return false;
		}
		XMPPMessageWapper that = (XMPPMessageWapper) o;
		if (!TextUtils.isEmpty(this.message.getServerMessageId())) {
			return this.message.getServerMessageId().equals(that.message.getServerMessageId());
		} else
			return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses the server id's hash whenever the id is non-null. This agrees with equals, because
		// wrappers with an empty id are only equal to themselves.
		if (this.message.getServerMessageId() != null) {
			return this.message.getServerMessageId().hashCode();
		}
		return super.hashCode();
	}

	public int compareByTime(XMPPMessageWapper another) {
		// Dates are compared first, and ties are broken by id. For example, the same date with ids
		// 5 and 7 gives -1. Both messages need a non-null date, because Date.compareTo throws on
		// null.
		int result = message.getDate().compareTo(another.message.getDate());
		if (result == 0) {
			if (this.id == another.id) {
				result = 0;
			} else if (this.id > another.id) {
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Parcelable requires this static CREATOR field; it builds each wrapper through the private
	 * constructor that calls readFromParcel.
	 */
	public static final Creator<XMPPMessageWapper> CREATOR = new Creator<XMPPMessageWapper>() {
		@Override
		public XMPPMessageWapper createFromParcel(Parcel source) {
			XMPPMessageWapper xmpp = new XMPPMessageWapper(source);
			return xmpp;
		}

		@Override
		public XMPPMessageWapper[] newArray(int size) {
			return new XMPPMessageWapper[size];
		}
	};

}
