/*
 * Extends the basic user profile with five collections from a detailed profile: circle scores,
 * album photos, two id-to-image maps and a list of interest names. fromJson, toJson, writeToParcel
 * and readFromParcel each let User handle the base fields first, then process the collections in a
 * fixed order. The two Parcel methods must keep that order in step. The copy constructor and
 * toUser move the base fields between the two classes. PARSER2 and NESTED_PARSER differ only in
 * where the profile sits in the JSON.
 */
package com.zebra.android.bo;

import android.os.Parcel;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends User {

	public UserInfo() {
	}

	protected UserInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Copies each of User's fields through its getters and setters. The five collections stay null
	 * until fromJson, readFromParcel or a setter fills them.
	 */
	public UserInfo(User info) {
		setUserId(info.getUserId());
		setUserName(info.getUserName());
		setTelnumber(info.getTelnumber());
		setAreaCode(info.getAreaCode());
		setUserIconUrlSmall(info.getUserIconUrlSmall());
		setUserIconUrl(info.getUserIconUrl());
		setGender(info.getGender());
		setArea(info.getArea());
		setInterest(info.getInterest());
		setMeData(info.getMeData());
		setUserRealName(info.getUserRealName());
		setAlipayAccount(info.getAlipayAccount());
		setWeixinAccount(info.getWeixinAccount());
		setRemark(info.getRemark());
		setUserBgUrl(info.getUserBgUrl());
		setAlbumId(info.getAlbumId());
		setExpLevel(info.getExpLevel());
		setInviteCode(info.getInviteCode());
		setInterestShow(info.isInterestShow());
	}

	/**
	 * A collection is null when its JSON array was missing or its Parcel count was 0. fromJson
	 * leaves an empty list for an empty array, but readFromParcel maps a count of 0 to null, so
	 * callers must handle both.
	 */
	private List<CircleScore> circleScores;

	private List<AlbumPhoto> albumPhotos;

	/**
	 * Maps activity id to image URL, and circles below maps group id to small icon URL. Both are
	 * LinkedHashMaps when filled, so iteration keeps the JSON or Parcel order.
	 */
	private Map<String, String> activities;

	private Map<String, String> circles;

	private List<String> interests;

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		super.fromJson(json);

		// optJSONArray returns null both when scoreList is missing and when it holds a non-array
		// value, and either case leaves circleScores null.
		JSONArray array = json.optJSONArray("scoreList");
		if (array != null) {
			circleScores = new ArrayList<CircleScore>(array.length());
			for (int i = 0; i < array.length(); i ++) {
				circleScores.add((CircleScore) CircleScore.jsonCreator.parse(array.getJSONObject(i)));
			}
		} else {
			circleScores = null;
		}

		// toJson writes back under this same key, so changing it on one side breaks the round
		// trip.
		array = json.optJSONArray("ablumPhotoList");
		if (array != null) {
			albumPhotos = new ArrayList<AlbumPhoto>(array.length());
			for (int i = 0; i < array.length(); i ++) {
				albumPhotos.add((AlbumPhoto) AlbumPhoto.JSON_PARSER.parse(array.getJSONObject(i)));
			}
		} else {
			albumPhotos = null;
		}

		array = json.optJSONArray("activityList");
		if (array != null) {
			activities = new LinkedHashMap<String, String>();
			for (int i=0; i<array.length(); i++){
				// getString throws JSONException if an element lacks id or imageurl, which stops
				// fromJson with the fields already set left in place. For duplicate ids the last
				// URL is kept, at the position of the first, since re-inserting into a
				// LinkedHashMap keeps the original order.
				String key = array.getJSONObject(i).getString("id");
				String value = array.getJSONObject(i).getString("imageurl");
				activities.put(key, value);
			}
		} else {
			activities = null;
		}

		array = json.optJSONArray("circleList");
		if (array != null) {
			circles = new LinkedHashMap<String, String>();
			for (int i=0; i<array.length(); i++){
				String key = array.getJSONObject(i).getString("group_id");
				String value = array.getJSONObject(i).getString("smalliconurl");
				circles.put(key, value);
			} 
		} else {
			circles = null;
		}

		array = json.optJSONArray("interestList");
		if (array != null) {
			interests = new ArrayList<String>(array.length());
			for (int i=0; i<array.length(); i++){
				// optString gives "" for an element without name, so unlike the maps above, a
				// missing name doesn't throw.
				interests.add(array.getJSONObject(i).optString("name"));
			} 
		} else {
			interests = null;
		}
	}

	@Override
	public void toJson(JSONObject json) throws JSONException {
		super.toJson(json);

		// All five keys are always written. A null or empty collection becomes an empty array, so
		// fromJson on the output yields empty lists and maps rather than null.
		JSONArray array = new JSONArray();
		if (circleScores != null && !circleScores.isEmpty()) {
			int i = 0;
			for (CircleScore score : circleScores) {
				JSONObject item = new JSONObject();
				item.put("score", score.getScore());
				item.put("type", score.getType());
				item.put("type_name", score.getTypeName());
				// put(i, item) with i counting from 0 places items in iteration order, the same
				// result as appending.
				array.put(i, item);
				i ++;
			}
		}
		json.put("scoreList", array);

		array = new JSONArray();
		if (albumPhotos != null && !albumPhotos.isEmpty()) {
			int i = 0;
			for (AlbumPhoto item : albumPhotos) {
				JSONObject json2 = new JSONObject();
				json2.put("photoId", item.getPhotoId());
				json2.put("userId", item.getUserId());
				json2.put("createTime", item.getCreateTime());
				json2.put("photoUrl", item.getPhotoUrl());
				json2.put("photoUrlSmall", item.getPhotoUrlSmall());
				json2.put("photoUuid", item.getPhotoUuid());
				json2.put("description", item.getDescription());
				array.put(i, json2);
				i ++;
			}
		}
		json.put("ablumPhotoList", array);


		array = new JSONArray();
		if (activities != null && !activities.isEmpty()) {
			int i=0;
			for (Entry<String, String> item : activities.entrySet()) {
				JSONObject json2 = new JSONObject();
				json2.put("id", item.getKey());
				json2.put("imageurl", item.getValue());
				array.put(i, json2);
				i ++;
			}
		}
		json.put("activityList", array);


		array = new JSONArray();
		if (circles != null && !circles.isEmpty()) {
			int i=0;
			for (Entry<String, String> item : circles.entrySet()) {
				JSONObject json2 = new JSONObject();
				json2.put("group_id", item.getKey());
				json2.put("smalliconurl", item.getValue());
				array.put(i, json2);
				i ++;
			}
		}
		json.put("circleList", array);


		array = new JSONArray();
		if (interests != null && !interests.isEmpty()) {
			int i = 0;
			for(String item : interests) {
				JSONObject json2 = new JSONObject();
				json2.put("name", item);
				array.put(i, json2);
				i ++;
			}
		}
		json.put("interestList", array);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Each collection is written as a count followed by its items, with 0 standing for both
		// null and empty. readFromParcel uses the count to know how many items to pull, so
		// CircleScore's and AlbumPhoto's writeToParcel and Parcel constructors must consume the
		// same data.
		if (circleScores != null && !circleScores.isEmpty()) {
			dest.writeInt(circleScores.size());
			for (CircleScore item : circleScores) {
				item.writeToParcel(dest, flags);
			}
		} else {
			dest.writeInt(0);
		}

		if (albumPhotos != null && !albumPhotos.isEmpty()) {
			dest.writeInt(albumPhotos.size());
			for (AlbumPhoto item : albumPhotos) {
				item.writeToParcel(dest, flags);
			}
		} else {
			dest.writeInt(0);
		}

		if (activities != null && !activities.isEmpty()) {
			dest.writeInt(activities.size());
			// Each entry takes two strings, key then value, matching the two readString calls per
			// entry on the read side.
			for (Entry<String, String> item : activities.entrySet()) {
				dest.writeString(item.getKey());
				dest.writeString(item.getValue());
			}
		} else {
			dest.writeInt(0);
		}

		if (circles != null && !circles.isEmpty()) {
			dest.writeInt(circles.size());
			for (Entry<String, String> item : circles.entrySet()) {
				dest.writeString(item.getKey());
				dest.writeString(item.getValue());
			}
		} else {
			dest.writeInt(0);
		}

		if (interests != null && !interests.isEmpty()) {
			dest.writeInt(interests.size());
			for (String item : interests) {
				dest.writeString(item);
			}
		} else {
			dest.writeInt(0);
		}
	}
	@Override
	protected void readFromParcel(Parcel in) {
		// The base fields are read first because writeToParcel wrote them first, and the five
		// sections follow in write order. For example, two scores and no photos give counts 2 then
		// 0: the 2 builds a two-item list and the 0 sets albumPhotos to null.
		super.readFromParcel(in);
		int size = in.readInt();
		if (size > 0) {
			circleScores = new ArrayList<CircleScore>(size);
			for (int i = 0; i < size; i ++) {
				CircleScore item = new CircleScore(in);
				circleScores.add(item);
			}
		} else {
			circleScores = null;
		}

		size = in.readInt();
		if (size > 0) {
			albumPhotos = new ArrayList<AlbumPhoto>(size);
			for (int i = 0; i < size; i ++) {
				AlbumPhoto item = new AlbumPhoto(in);
				albumPhotos.add(item);
			}
		} else {
			albumPhotos = null;
		}

		size = in.readInt();
		if (size > 0) {
			activities = new LinkedHashMap<String, String>();
			for (int i = 0; i < size; i ++) {
				String key = in.readString();
				String value = in.readString();
				activities.put(key, value);
			}
		} else {
			activities = null;
		}

		size = in.readInt();
		if (size > 0) {
			circles = new LinkedHashMap<String, String>();
			for (int i = 0; i < size; i ++) {
				String key = in.readString();
				String value = in.readString();
				circles.put(key, value);
			}
		} else {
			circles = null;
		}

		size = in.readInt();
		if (size > 0) {
			interests = new ArrayList<String>(size);
			for (int i = 0; i < size; i ++) {
				String value = in.readString();
				interests.add(value);
			}
		} else {
			interests = null;
		}
	}

	/**
	 * This CREATOR hides User's. Reading with it restores the collections, while reading the same
	 * data with User.CREATOR stops after the base fields.
	 */
	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	/**
	 * Builds a separate plain User from the base fields and drops the collections. getUser, by
	 * contrast, returns this same object typed as User.
	 */
	public User toUser() {
		User info = new User();
		info.setUserId(getUserId());
		info.setUserName(getUserName());
		info.setTelnumber(getTelnumber());
		info.setAreaCode(getAreaCode());
		info.setUserIconUrlSmall(getUserIconUrlSmall());
		info.setUserIconUrl(getUserIconUrl());
		info.setGender(getGender());
		info.setArea(getArea());
		info.setInterest(getInterest());
		info.setMeData(getMeData());
		info.setUserRealName(getUserRealName());
		info.setAlipayAccount(getAlipayAccount());
		info.setWeixinAccount(getWeixinAccount());
		info.setRemark(getRemark());
		info.setUserBgUrl(getUserBgUrl());
		info.setAlbumId(getAlbumId());
		info.setExpLevel(getExpLevel());
		info.setInviteCode(getInviteCode());
		info.setInterestShow(isInterestShow());
		return info;
	}

	/**
	 * Reads the profile from the top level of the given object, with fromJson running both the
	 * base and the collection parsing.
	 */
	public static ObjectParser PARSER2 = new ObjectParser() {
		@Override
		public Object parse(JSONObject json) throws JSONException {
			return parseUserInfo(json);
		}

		public JsonModel parseUserInfo(JSONObject json) throws JSONException {
			UserInfo user = new UserInfo();
			user.fromJson(json);
			return user;
		}
	};

	public static ObjectParser NESTED_PARSER = new ObjectParser() {
		@Override
		public Object parse(JSONObject json) throws JSONException {
			return parseNestedUserInfo(json);
		}

		// Looks under userInfo first, then user_info. If neither holds an object it returns null
		// rather than an empty UserInfo, so callers must check the result.
		public JsonModel parseNestedUserInfo(JSONObject json) throws JSONException {
			UserInfo result = null;
			JSONObject json2 = json.optJSONObject("userInfo");
			if (json2 == null) {
				json2 = json.optJSONObject("user_info");
			}

			if (json2 != null) {
				result = new UserInfo();
				result.fromJson(json2);
			}

			return result;
		}
	};

	public List<CircleScore> getCircleScores() {
		return circleScores;
	}

	public void setCircleScores(List<CircleScore> circleScores) {
		this.circleScores = circleScores;
	}

	public List<AlbumPhoto> getAlbumPhotos() {
		return albumPhotos;
	}

	public void setAlbumPhotos(List<AlbumPhoto> albumPhotos) {
		this.albumPhotos = albumPhotos;
	}

	public Map<String, String> getActivities() {
		return activities;
	}

	public void setActivities(Map<String, String> activities) {
		this.activities = activities;
	}

	public Map<String, String> getCircles() {
		return circles;
	}

	public void setCircles(Map<String, String> circles) {
		this.circles = circles;
	}

	public List<String> getInterests() {
		return interests;
	}

	/**
	 * Pictures of the user's movements, by movement id.
	 */
	public Map<String, String> getMovementPhotos() {
		return activities;
	}

	/**
	 * Pictures of the user's circles, by circle id.
	 */
	public Map<String, String> getCirclePhotos() {
		return circles;
	}

	public User getUser() {
		return this;
	}
}
