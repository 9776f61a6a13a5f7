/*
 * Holds one page of experience entries along with the level, exp, expOfLevel and rank values and
 * the paging values lastId, pageSize and hasNext. JSON_PARSER treats every scalar as optional and
 * turns each expList element into a LevelExperience through LevelExperience.JSON_PARSER. CREATOR
 * creates an empty instance and fills it with readFromParcel, which mirrors writeToParcel.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelRankPageListEntry implements Parcelable, app.http.JsonModel {

	private int level;
	private int exp;
	private int expOfLevel;
	private int rank;
	private long lastId;
	private int pageSize;
	private boolean hasNext;
	private List<LevelExperience> expList;

	public LevelRankPageListEntry() {
	}

	/**
	 * Eight values are read in writeToParcel's order. hasNext is a byte where nonzero means true,
	 * and a list written as null reads back as null.
	 */
	private void readFromParcel(Parcel source) {
		level = source.readInt();
		exp = source.readInt();
		expOfLevel = source.readInt();
		rank = source.readInt();
		lastId = source.readLong();
		pageSize = source.readInt();
		hasNext = source.readByte() != 0;
		expList = source.createTypedArrayList(LevelExperience.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(level);
		dest.writeInt(exp);
		dest.writeInt(expOfLevel);
		dest.writeInt(rank);
		dest.writeLong(lastId);
		dest.writeInt(pageSize);
		dest.writeByte((byte) (hasNext ? 1 : 0));
		dest.writeTypedList(expList);
	}

	public static final Creator<LevelRankPageListEntry> CREATOR = new Creator<LevelRankPageListEntry>() {

		@Override
		public LevelRankPageListEntry createFromParcel(Parcel source) {
			LevelRankPageListEntry levelRankPageListEntry = new LevelRankPageListEntry();
			levelRankPageListEntry.readFromParcel(source);
			return levelRankPageListEntry;
		}

		@Override
		public LevelRankPageListEntry[] newArray(int size) {
			return new LevelRankPageListEntry[size];
		}
	};

	public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {

		@Override
		public app.http.JsonModel parse(JSONObject object) throws JSONException {
			LevelRankPageListEntry item = new LevelRankPageListEntry();
			// Every scalar is optional, and an absent key gives 0 or false. For example, an object
			// with only {"level":3} yields level 3, exp 0, rank 0 and hasNext false.
			item.level = object.optInt("level");
			item.exp = object.optInt("exp");
			item.expOfLevel = object.optInt("expOfLevel");
			item.rank = object.optInt("rank");
			item.lastId = object.optLong("lastId");
			item.pageSize = object.optInt("pageSize");
			item.hasNext = object.optBoolean("hasNext");
			JSONArray jsonArray = object.optJSONArray("expList");
			// expList stays null when the key is missing or is not an array. An element that is
			// not an object, or that lacks id, increasedExp or time, throws and fails the whole
			// page.
			if (jsonArray != null) {
				final int size = jsonArray.length();
				item.expList = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					LevelExperience levelExperience = (LevelExperience) LevelExperience.JSON_PARSER
							.parse(jsonItem);
					item.expList.add(levelExperience);
				}
			}

			return item;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public int getLevel() {
		return level;
	}

	public int getExp() {
		return exp;
	}

	public int getExpOfLevel() {
		return expOfLevel;
	}

	public int getRank() {
		return rank;
	}

	public long getLastId() {
		return lastId;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Returns false both when the response said false and when hasNext was absent.
	 */
	public boolean getHasNext() {
		return hasNext;
	}

	public List<LevelExperience> getExpList() {
		return expList;
	}

}
