/*
 * Describes one rank entry: an id, a name, two icon URLs, the numeric exp, rank and objectType
 * values, gender, description, a maxCount string and a peopleSum count. JSON_PARSER builds it from
 * a JSON object and CREATOR rebuilds it from a Parcel. Setters let callers change several fields
 * afterwards.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelRank implements Parcelable,app.http.JsonModel{
	private String rankId;
	private String rankName;
	private String iconUrl;
	private String smallIconUrl;
	private int exp;
	private int rank;
	private int objectType;
	private String gender;
	private String description;
	/**
	 * Kept as a String: optString turns a JSON number into its text form, and a missing key gives
	 * an empty string.
	 */
	private String maxCount;	//限量
	private int peopleSum;		//人统计
	
	public static final int TYPE_FIRST = 1;
	public static final int TYPE_SECOND = 2;
	
	public LevelRank(){}
	
	/**
	 * Eleven fields are read in exactly the order writeToParcel writes them. Strings may come back
	 * null, because readString returns whatever writeString stored.
	 */
	private LevelRank(Parcel in) {
		rankId = in.readString();
		rankName = in.readString();
		iconUrl = in.readString();
		smallIconUrl = in.readString();
		exp = in.readInt();
		rank = in.readInt();
		objectType = in.readInt();
		gender = in.readString();
		description = in.readString();
		maxCount = in.readString();
		peopleSum = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rankId);
		dest.writeString(rankName);
		dest.writeString(iconUrl);
		dest.writeString(smallIconUrl);
		dest.writeInt(exp);
		dest.writeInt(rank);
		dest.writeInt(objectType);
		dest.writeString(gender);
		dest.writeString(description);
		dest.writeString(maxCount);
		dest.writeInt(peopleSum);
	}
	
	public static final Creator<LevelRank> CREATOR = new Creator<LevelRank>() {

		@Override
		public LevelRank createFromParcel(Parcel source) {
			return new LevelRank(source);
		}

		@Override
		public LevelRank[] newArray(int size) {
			return new LevelRank[size];
		}
		
	};
	
	public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {
		
		@Override
		public app.http.JsonModel parse(JSONObject object) throws JSONException {
			LevelRank levelRank = new LevelRank();
			// Only id and name are required, and getString throws JSONException when either is
			// missing.
			levelRank.rankId = object.getString("id");
			levelRank.rankName = object.getString("name");
			// The null fallback makes a missing icon URL null. The other optString calls below
			// give an empty string for a missing key, so callers must handle the two cases
			// differently.
			levelRank.iconUrl = object.optString("iconurl",null);
			levelRank.smallIconUrl = object.optString("smalliconurl",null);
			// Missing numeric keys default to 0, so a 0 exp, rank or objectType cannot be told
			// apart from an absent value.
			levelRank.exp = object.optInt("exp");
			levelRank.rank = object.optInt("rank");
			levelRank.objectType = object.optInt("objectType");
			levelRank.gender = object.optString("gender");
			levelRank.description = object.optString("description");
			levelRank.maxCount = object.optString("maxCount");
			levelRank.peopleSum = object.optInt("peopleSum");

			return levelRank;
		}

	};
	
	public String getRankId() {
		return rankId;
	}
	public String getRankName() {
		return rankName;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getSmallIconUrl() {
		return smallIconUrl;
	}
	public int getExp() {
		return exp;
	}
	public int getRank() {
		return rank;
	}
	public int getObjectType() {
		return objectType;
	}

	/**
	 * Setters exist only for rankId, rankName, objectType, gender, description, maxCount and
	 * peopleSum. The icon URLs, exp and rank keep their parsed or unparceled values.
	 */
	public void setRankId(String rankId) {
		this.rankId = rankId;
	}

	public void setRankName(String rankName) {
		this.rankName = rankName;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}

	public int getPeopleSum() {
		return peopleSum;
	}

	public void setPeopleSum(int peopleSum) {
		this.peopleSum = peopleSum;
	}
	
}
