/*
 * Holds the shared fields of an activity-like record (id, theme, start, end and close times,
 * coordinates, address, post status) and moves them between a Parcel, JSON and copies. Subclasses
 * call the protected copy constructor, readFromParcel and writeToParcel, then add their own fields
 * after these, so the base field order here must stay first and identical on both sides. The post
 * status travels as an int code in both formats, and toJson writes the id under a key that
 * fromJson only uses as its last fallback.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动对象抽象类
 */
public abstract class ActivityObject implements Parcelable, JsonSerializable {

	private String activityId;

	private String theme;

	private long startingTime;

	private long endTime;

	private long closeTime;

	private double longitude;

	private double latitude;

	private String address;

	private PostStatus postStatus;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setStartingTime(long startingTime) {
		this.startingTime = startingTime;
	}

	public long getStartingTime() {
		return startingTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(long closeTime) {
		this.closeTime = closeTime;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public PostStatus getPostStatus() {
		return this.postStatus;
	}

	public void setPostStatus(PostStatus postStatus) {
		this.postStatus = postStatus;
	}

	/**
	 * True once the close time is now or past; a close time of 0, which fromJson gives when the
	 * key is missing, counts as closed because 0 <= any current millis value.
	 */
	public boolean isClosed() {
		return this.closeTime <= System.currentTimeMillis();
	}

	/**
	 * 活动发表状态
	 */
	public enum PostStatus {
		POSTING(1),
		FAILED(2);
		private final int value;

		PostStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Maps the stored code back to a constant; any other code yields null, including the 0
		 * that writeToParcel writes for a null status and that fromJson uses as its default.
		 */
		public static PostStatus fromValue(int v) {
			if (v == 1) {
				return POSTING;
			} else if (v == 2) {
				return FAILED;
			} else {
				return null;
			}
		}
	}

	public ActivityObject() {
	}

	/**
	 * Copies every base field by reference, for use by subclass copy constructors such as
	 * Article's.
	 */
	protected ActivityObject(ActivityObject that) {
		this.activityId = that.activityId;
		this.theme = that.theme;
		this.startingTime = that.startingTime;
		this.endTime = that.endTime;
		this.closeTime = that.closeTime;
		this.longitude = that.longitude;
		this.latitude = that.latitude;
		this.address = that.address;
		this.postStatus = that.postStatus;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
	 * mirrored on the other and in subclass overrides that call this first.
	 */
	protected void readFromParcel(Parcel in) {
		activityId = in.readString();
		theme = in.readString();
		startingTime = in.readLong();
		endTime = in.readLong();
		closeTime = in.readLong();
		longitude = in.readDouble();
		latitude = in.readDouble();
		address = in.readString();
		postStatus = PostStatus.fromValue(in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(activityId);
		dest.writeString(theme);
		dest.writeLong(startingTime);
		dest.writeLong(endTime);
		dest.writeLong(closeTime);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeString(address);
		// A null status is stored as 0, so the read side restores null through fromValue.
		if (this.postStatus == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(this.postStatus.value);
		}
	}

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// Id key precedence is activityId, then battleId, then id; with none present optString
		// gives an empty string. For {"battleId":"b2","id":"i1"} the result is b2.
		if (jsonObject.has("activityId")) {
			activityId = jsonObject.getString("activityId");
		} else if (jsonObject.has("battleId")) {
			activityId = jsonObject.getString("battleId");
		} else {
			activityId = jsonObject.optString("id");
		}
		theme = jsonObject.optString("theme");
		address = jsonObject.optString("address");
		startingTime = jsonObject.optLong("startingTime");
		endTime = jsonObject.optLong("endTime");
		closeTime = jsonObject.optLong("closeTime");
		longitude = jsonObject.optDouble("longitude");
		latitude = jsonObject.optDouble("latitude");
		postStatus = PostStatus.fromValue(jsonObject.optInt("postStatus", 0));
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		// The id goes out under "id", which fromJson only reaches when neither activityId nor
		// battleId is present.
		jsonObject.put("id", activityId);
		jsonObject.put("theme", theme);
		jsonObject.put("address", address);
		jsonObject.put("startingTime", startingTime);
		jsonObject.put("endTime", endTime);
		jsonObject.put("closeTime", closeTime);
		// A missing coordinate (NaN) is left out; fromJson then reads it back as NaN.
		if (!Double.isNaN(longitude)) {
			jsonObject.put("longitude", longitude);
		}
		if (!Double.isNaN(latitude)) {
			jsonObject.put("latitude", latitude);
		}

		// A null status is omitted, and fromJson's default of 0 maps back to null.
		if (this.postStatus != null) {
			jsonObject.put("postStatus", postStatus.getValue());
		}
	}
}
