/*
 * One page of a user list response, holding the users along with the pageSize, lastId and hasNext
 * values read from the same object. PARSER fills it through parseEntry, and the Parcel methods
 * carry these four fields in a fixed order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPageListEntry implements Parcelable, JsonModel {
	public List<User> getUsers() {
		return users;
	}

	private List<User> users;
	private int pageSize;
	private long lastId;

	public int getPageSize() {
		return pageSize;
	}

	public long getLastId() {
		return lastId;
	}

	public boolean hasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	private boolean hasNext;

	public UserPageListEntry() {
	}

	protected UserPageListEntry(Parcel in) {
		readFromParcel(in);
	}

	public static final Creator<UserPageListEntry> CREATOR = new Creator<UserPageListEntry>() {
		@Override
		public UserPageListEntry createFromParcel(Parcel in) {
			return new UserPageListEntry(in);
		}

		@Override
		public UserPageListEntry[] newArray(int size) {
			return new UserPageListEntry[size];
		}
	};

	public static ObjectParser PARSER = new ObjectParser() {
		@Override
		public Object parse(JSONObject json) throws JSONException {
			return parseUserPageListEntry(json);
		}

		public JsonModel parseUserPageListEntry(JSONObject json) throws JSONException {
			UserPageListEntry entry = new UserPageListEntry();
			entry.parseEntry(json);
			return entry;
		}
	};

	private void parseEntry(JSONObject json) throws JSONException {
		// Missing paging values default to 0, 0 and false through the opt getters.
		pageSize = json.optInt("pageSize");
		lastId = json.optLong("lastId");
		hasNext = json.optBoolean("hasNext");
		JSONArray array;
		// friendList wins when both keys exist. If it is present but not an array, getJSONArray
		// throws; a missing or non-array userList just leaves users null.
		if (json.has("friendList")) {
			array = json.getJSONArray("friendList");
		} else {
			array = json.optJSONArray("userList");
		}
		if (array != null) {
			users = new ArrayList<User>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				// Each element goes through User.PARSER, so list items are plain User objects with
				// User.fromJson's missing-key defaults.
				User item = (User) User.PARSER.parse(j);
				users.add(item);
			}
		} else {
			users = null;
		}

	}

	@Override
	public String toString() {
		return "UserPageListEntry{" + "mUserParticipateActivity=" + users + ", mPageSize=" + pageSize
				+ ", mHasNext=" + hasNext + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeTypedList records a null list as -1, which createTypedArrayList turns back into
		// null. Items are rebuilt with User.CREATOR, so they come back as plain User objects.
		dest.writeTypedList(users);
		dest.writeInt(pageSize);
		dest.writeLong(lastId);
		dest.writeInt(hasNext ? 1 : 0);
	}

	private void readFromParcel(Parcel in) {
		users = in.createTypedArrayList(User.CREATOR);
		pageSize = in.readInt();
		lastId = in.readLong();
		hasNext = in.readInt() == 1;
	}
}
