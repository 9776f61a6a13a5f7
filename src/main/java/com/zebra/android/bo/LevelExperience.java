/*
 * Holds one experience entry: an id, a text, the experience gained and a time value, read from
 * JSON through JSON_PARSER or from a Parcel through CREATOR.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经验列表
 */
public class LevelExperience implements Parcelable, app.http.JsonModel {

	private int experienceId;
	private String text;
	private int increasedExp;
	private long time;

	public LevelExperience() {
	}

	/**
	 * Reads in writeToParcel's order: int, string, int, long.
	 */
	private LevelExperience(Parcel in) {
		experienceId = in.readInt();
		text = in.readString();
		increasedExp = in.readInt();
		time = in.readLong();
	}

	/**
	 * Any change to this order needs the same change in the Parcel constructor, or fields will be
	 * read from the wrong positions.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(experienceId);
		dest.writeString(text);
		dest.writeInt(increasedExp);
		dest.writeLong(time);
	}

	public static final Creator<LevelExperience> CREATOR = new Creator<LevelExperience>() {

		@Override
		public LevelExperience createFromParcel(Parcel source) {
			return new LevelExperience(source);
		}

		@Override
		public LevelExperience[] newArray(int size) {
			return new LevelExperience[size];
		}

	};

	public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {

		@Override
		public app.http.JsonModel parse(JSONObject object) throws JSONException {
			LevelExperience levelExperience = new LevelExperience();
			levelExperience.experienceId = object.getInt("id");
			levelExperience.text = object.optString("text");
			levelExperience.increasedExp = object.getInt("increasedExp");
			levelExperience.time = object.getLong("time");
			return levelExperience;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public int getExperienceId() {
		return experienceId;
	}

	public String getText() {
		return text;
	}

	public int getIncreasedExp() {
		return increasedExp;
	}

	public long getTime() {
		return time;
	}

}
