/*
 * Holds one circle score entry with its battle details, and moves it between JSON and Android
 * Parcels. fromJson and the jsonCreator parser fill the fields through the setters, and toJson
 * writes them back under the same keys. writeToParcel and readFromParcel move the nine fields in
 * one fixed order, and CREATOR depends on that order matching.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleScore implements Parcelable, JsonSerializable,
		JsonModel {

	/**
	 * 分数
	 */
	private int score;
	/** 类型 */
	private int type;
	/** 类型名称 */
	private String typeName;
	/** 耍战/捧友战id */
	private String battleId;
	/** 耍战/捧友战结果 */
	private int battleResult;
	/** 耍战/捧友战名称 */
	private String objectName;
	/** 耍战/捧友战图标 */
	private String objectIconUrl;
	/** 耍战/捧友小图标 */
	private String objectSmallIconUrl;
	/** 耍战/捧友战 开始时间 */
	private long startingTime;

	/** 类型 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * 分数
	 */
	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/** 耍战id */
	public String getBattleId() {
		return battleId;
	}

	public void setBattleId(String battleId) {
		this.battleId = battleId;
	}

	/** 耍战结果 */
	public int getBattleResult() {
		return battleResult;
	}

	public void setBattleResult(int battleResult) {
		this.battleResult = battleResult;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectIconUrl() {
		return objectIconUrl;
	}

	public void setObjectIconUrl(String objectIconUrl) {
		this.objectIconUrl = objectIconUrl;
	}

	/** 耍战/捧友战小图标 */
	public String getObjectSmallIconUrl() {
		return objectSmallIconUrl;
	}

	public void setObjectSmallIconUrl(String objectSmallIconUrl) {
		this.objectSmallIconUrl = objectSmallIconUrl;
	}

	/** 耍战/捧友战开始时间 */
	public long getStartingTime() {
		return startingTime;
	}

	public void setStartingTime(long startingTime) {
		this.startingTime = startingTime;
	}

	public CircleScore() {
	}

	/**
	 * Used by CREATOR; all field values come from readFromParcel.
	 */
	public CircleScore(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads score, type, typeName, battleId, battleResult, objectName, objectIconUrl,
	 * objectSmallIconUrl and startingTime in exactly the order writeToParcel writes them.
	 * Reordering a line, or adding a field on one side only, shifts every later read onto the
	 * wrong value.
	 */
	protected void readFromParcel(Parcel in) {
		score = in.readInt();
		type = in.readInt();
		typeName = in.readString();
		battleId = in.readString();
		battleResult = in.readInt();
		objectName = in.readString();
		objectIconUrl = in.readString();
		objectSmallIconUrl = in.readString();
		startingTime = in.readLong();
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		setScore(json.optInt("score"));
		setType(json.optInt("type"));
		// The type name is the only key in snake_case ("type_name"). toJson writes the same key,
		// so a JSON round trip keeps it.
		setTypeName(json.optString("type_name"));
		setBattleId(json.optString("battleId"));
		setBattleResult(json.optInt("battleResult"));
		setObjectName(json.optString("objectName"));
		setObjectIconUrl(json.optString("objectIconUrl"));
		setObjectSmallIconUrl(json.optString("objectSmallIconUrl"));
		setStartingTime(json.optLong("startingTime"));
	}

	@Override
	public void toJson(JSONObject json) throws JSONException {
		json.put("score", getScore());
		json.put("type", getType());
		json.put("type_name", getTypeName());
		json.put("battleId", getBattleId());
		json.put("battleResult", getBattleResult());
		json.put("objectName", getObjectName());
		json.put("objectIconUrl", getObjectIconUrl());
		json.put("objectSmallIconUrl", getObjectSmallIconUrl());
		json.put("startingTime", getStartingTime());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must stay in step with readFromParcel.
		dest.writeInt(score);
		dest.writeInt(type);
		dest.writeString(typeName);
		dest.writeString(battleId);
		dest.writeInt(battleResult);
		dest.writeString(objectName);
		dest.writeString(objectIconUrl);
		dest.writeString(objectSmallIconUrl);
		dest.writeLong(startingTime);
	}

	/**
	 * Rebuilds instances through the Parcel constructor.
	 */
	public static final Creator<CircleScore> CREATOR = new Creator<CircleScore>() {

		@Override
		public CircleScore[] newArray(int size) {
			return new CircleScore[size];
		}

		@Override
		public CircleScore createFromParcel(Parcel source) {
			return new CircleScore(source);
		}
	};

	/**
	 * Parser hook that builds an empty instance and fills it with fromJson, so key handling lives
	 * in one method only.
	 */
	public static final ObjectParser jsonCreator = new ObjectParser() {

		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			CircleScore score = new CircleScore();
			score.fromJson(json);
			return score;
		}
	};

	@Override
	public String toString() {
		// The label "type_name" matches the JSON key, not the field name.
		return "CircleScore [score=" + score + ", type=" + type
				+ ", type_name=" + typeName + ", battleId=" + battleId
				+ ", battleResult=" + battleResult + ", objectName="
				+ objectName + ", objectIconUrl=" + objectIconUrl
				+ ", objectSmallIconUrl=" + objectSmallIconUrl
				+ ", startingTime=" + startingTime + "]";
	}

}
