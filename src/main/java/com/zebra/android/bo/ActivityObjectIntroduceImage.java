/*
 * Describes one introduction image of an activity (image id, URL, owner id, description) and
 * converts it to and from a Parcel and a JSON object. JSON_PARSER and the Parcel constructor each
 * build a fresh instance and fill it through the matching read path, so both formats carry the
 * same four fields.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityObjectIntroduceImage implements Parcelable, JsonSerializable, JsonModel {

	private String imgId;

	private String imgUrl;

	private String ownerId;

	private String description;

	/**
	 * 创建一个匿名{@link ObjectParser}对象，来负责将JSON转为{@link ActivityObjectIntroduceImage}对象。
	 */
	public static ObjectParser JSON_PARSER = new ObjectParser() {
		// Builds an empty instance and fills it via fromJson, so parsing and fromJson share one
		// set of JSON keys.
		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			ActivityObjectIntroduceImage entry = new ActivityObjectIntroduceImage();
			entry.fromJson(json);
			return entry;
		}
	};

	public static final Creator<ActivityObjectIntroduceImage> CREATOR = new Creator<ActivityObjectIntroduceImage>() {
		public ActivityObjectIntroduceImage createFromParcel(Parcel source) {
			return new ActivityObjectIntroduceImage(source);
		}

		public ActivityObjectIntroduceImage[] newArray(int size) {
			return new ActivityObjectIntroduceImage[size];
		}
	};

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public ActivityObjectIntroduceImage() {
	}

	public ActivityObjectIntroduceImage(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * Reads the four strings in the same order writeToParcel writes them; the two must change
	 * together.
	 */
	protected ActivityObjectIntroduceImage(Parcel in) {
		imgId = in.readString();
		imgUrl = in.readString();
		ownerId = in.readString();
		description = in.readString();
	}

	/**
	 * Shows only the id and URL; owner and description are left out.
	 */
	@Override
	public String toString() {
		return "ActivityObjectIntroduceImage{" +
				"imgId='" + imgId + '\'' +
				", imgUrl='" + imgUrl + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imgId);
		dest.writeString(imgUrl);
		dest.writeString(ownerId);
		dest.writeString(description);
	}

	/**
	 * Missing keys become empty strings through optString, and put in toJson drops a null value,
	 * so a null field written and read back ends up as an empty string.
	 */
	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		imgId = jsonObject.optString("imgId");
		imgUrl = jsonObject.optString("imgUrl");
		ownerId = jsonObject.optString("ownerId");
		description = jsonObject.optString("description");
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		jsonObject.put("imgId", imgId);
		jsonObject.put("imgUrl", imgUrl);
		jsonObject.put("ownerId", ownerId);
		jsonObject.put("description", description);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
