/*
 * Models one album photo, including its local upload progress, and converts it to and from a
 * Parcel and a JSON object. The Parcel form carries every field, including upload state and sort
 * order, while fromJson and toJson exchange fourteen keys and leave state and sortOrder untouched.
 * JSON_PARSER is a separate, smaller reader that fills only the server-side photo fields on a new
 * instance. UploadState travels in the Parcel as its int value.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhoto implements Parcelable, JsonSerializable, JsonModel {

	/**
	 * Album type codes for albumType; nothing here compares albumType to them, it only stores and
	 * transfers the number.
	 */
	public static final int ALBUM_TYPE_0 = 0;
	public static final int ALBUM_TYPE_1 = 1;
	public static final int ALBUM_TYPE_2 = 2;
	public static final int ALBUM_TYPE_3 = 3;
	/**
	 * Upload progress of a photo, carried in a Parcel as 0, 1 or 2.
	 */
	public enum UploadState {
		NORMAL(0), UPLOADING(1), FAIL(2);

		private int value;

		UploadState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the constant whose code matches; any other value throws
		 * IllegalArgumentException, so a Parcel with a corrupt or shifted state int fails in
		 * readFromParcel instead of yielding null.
		 */
		public static UploadState fromValue(int value) {
			if (value == NORMAL.value) {
				return NORMAL;
			}
			if (value == UPLOADING.value) {
				return UPLOADING;
			}
			if (value == FAIL.value) {
				return FAIL;
			}

			throw new IllegalArgumentException();
		}
	}

	/**
	 * 照片id
	 */
	private int photoId = -1;

	/**
	 * 照片上传者id
	 */
	private String userId;

	/**
	 * 上传时间
	 */
	private long createTime = -1;

	/**
	 * 原图连接
	 */
	private String photoUrl;

	/**
	 * 小图连接
	 */
	private String photoUrlSmall;

	/**
	 * 图片描述
	 */
	private String description;

	/**
	 * 图片UUID
	 */
	private String photoUuid;

	/**
	 * 图片本地UUID
	 */
	private String photoLocalUuid;
    private String albumId;

    private String parentId;
    private String parentName;

	/**
	 * Starts as NORMAL so writeToParcel can read its value; it must be non-null whenever the photo
	 * is parceled.
	 */
	private UploadState state = UploadState.NORMAL;

    /**
     * Ordering key carried only through the Parcel; neither JSON method reads or writes it.
     */
    private long sortOrder;
	private int imageCount;
    private int albumType;

	public int getAlbumType() {
		return albumType;
	}

	public void setAlbumType(int albumType) {
		this.albumType = albumType;
	}

	/**
	 * Reads only photoId, userId, createTime, the two URLs, description and photoUuid; every other
	 * field keeps its default, and a missing photoId or createTime becomes 0 here rather than the
	 * -1 field default.
	 */
	public static ObjectParser JSON_PARSER = new ObjectParser() {
		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			AlbumPhoto photo = new AlbumPhoto();
			photo.photoId = json.optInt("photoId");
			photo.userId = json.optString("userId");
			photo.createTime = json.optLong("createTime");
			photo.photoUrl = json.optString("photoUrl");
			photo.photoUrlSmall = json.optString("photoUrlSmall");
			photo.description = json.optString("description");
			photo.photoUuid = json.optString("photoUuid");
			return photo;
		}
	};

	public static final Creator<AlbumPhoto> CREATOR = new Creator<AlbumPhoto>() {
		public AlbumPhoto createFromParcel(Parcel source) {
			return new AlbumPhoto(source);
		}

		public AlbumPhoto[] newArray(int size) {
			return new AlbumPhoto[size];
		}
	};

	public AlbumPhoto() {
	}

	/**
	 * Delegates to readFromParcel so the read order is kept in one place.
	 */
	protected AlbumPhoto(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the wire format: readFromParcel must read the same sixteen values in
		// the same order, starting with parentId and ending with imageCount.
		out.writeString(parentId);
		out.writeString(parentName);
		out.writeInt(albumType);
		out.writeInt(photoId);
		out.writeString(albumId);
		out.writeString(userId);
		out.writeLong(createTime);
		out.writeString(photoUrl);
		out.writeString(photoUrlSmall);
		out.writeString(description);
		out.writeString(photoUuid);
		out.writeString(photoLocalUuid);
		out.writeString(filePath);
		// Reads the state's int value, so a null state fails here.
		out.writeInt(state.getValue());
		out.writeLong(sortOrder);
		out.writeInt(imageCount);
	}

	protected void readFromParcel(Parcel in) {
		parentId = in.readString();
		parentName = in.readString();
		albumType=in.readInt();
		photoId = in.readInt();
		albumId = in.readString();
		userId = in.readString();
		createTime = in.readLong();
		photoUrl = in.readString();
		photoUrlSmall = in.readString();
		description = in.readString();
		photoUuid = in.readString();
		photoLocalUuid = in.readString();
		filePath = in.readString();
		// Throws unless the int is 0, 1 or 2, via UploadState.fromValue.
		state=UploadState.fromValue(in.readInt());
		sortOrder = in.readLong();
		imageCount = in.readInt();

	}

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

	public UploadState getState() {
		return state;
	}

	public void setState(UploadState state) {
		this.state = state;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * 原图文件路径
	 */
	private String filePath;
	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhotoUrlSmall() {
		return photoUrlSmall;
	}

	public void setPhotoUrlSmall(String photoUrlSmall) {
		this.photoUrlSmall = photoUrlSmall;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhotoUuid() {
		return photoUuid;
	}

	public void setPhotoUuid(String photoUuid) {
		this.photoUuid = photoUuid;
	}

	public String getPhotoLocalUuid() {
		return photoLocalUuid;
	}

	public void setPhotoLocalUuid(String photoLocalUuid) {
		this.photoLocalUuid = photoLocalUuid;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	@Override
	public String toString() {
		return "AlbumPhoto{" +
				"photoId='" + photoId + '\'' +
				", userId='" + userId + '\'' +
				", createTime=" + createTime +
				", photoUrl='" + photoUrl + '\'' +
				", photoUrlSmall='" + photoUrlSmall + '\'' +
				", description='" + description + '\'' +
				", photoUuid='" + photoUuid + '\'' +
				'}';
	}

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// Missing keys give 0 for numbers and empty strings for text, so a photo parsed without
		// photoId gets 0, not the -1 default; state and sortOrder keep whatever values they
		// already had.
		photoId = jsonObject.optInt("photoId");
		userId = jsonObject.optString("userId");
		createTime = jsonObject.optLong("createTime");
		photoUrl = jsonObject.optString("photoUrl");
		photoUrlSmall = jsonObject.optString("photoUrlSmall");
		description = jsonObject.optString("description");
		photoUuid = jsonObject.optString("photoUuid");
		photoLocalUuid = jsonObject.optString("photoLocalUuid");
		filePath = jsonObject.optString("filePath");
		imageCount = jsonObject.optInt("imageCount");
		parentId = jsonObject.optString("parentId");
		parentName = jsonObject.optString("parentName");
		albumType = jsonObject.optInt("albumType");
		albumId = jsonObject.optString("albumId");
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		// Writes the same fourteen keys fromJson reads; a null string field is dropped by put and
		// so reads back as an empty string.
		jsonObject.put("photoId", photoId);
		jsonObject.put("userId", userId);
		jsonObject.put("createTime", createTime);
		jsonObject.put("photoUrl", photoUrl);
		jsonObject.put("photoUrlSmall", photoUrlSmall);
		jsonObject.put("description", description);
		jsonObject.put("photoUuid", photoUuid);
		jsonObject.put("photoLocalUuid", photoLocalUuid);
		jsonObject.put("filePath", filePath);
		jsonObject.put("imageCount", imageCount);
		jsonObject.put("parentId", parentId);
		jsonObject.put("parentName", parentName);
		jsonObject.put("albumType", albumType);
		jsonObject.put("albumId", albumId);
	}
}
