/*
 * Holds one page of invitation records together with the invitedExp value and the paging values
 * lastId, pageSize and hasNext. JSON_PARSER fills the fields and turns each invitedList element
 * into an InvitedList through InvitedList.JSON_PARSER. CREATOR rebuilds the same state from a
 * Parcel by calling readFromParcel on a new instance.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我邀请的
 */
public class InvitedPageListEntry implements Parcelable, app.http.JsonModel {
	private int invitedExp;
	private long lastId;
	private int pageSize;
	private boolean hasNext;
	private List<InvitedList> invitedList;

	public InvitedPageListEntry() {
	}

	/**
	 * Order mirrors writeToParcel. hasNext travels as a byte, and any nonzero value reads back as
	 * true.
	 */
	private void readFromParcel(Parcel in) {
		invitedExp = in.readInt();
		lastId = in.readLong();
		pageSize = in.readInt();
		hasNext = in.readByte() != 0;
		invitedList = in.createTypedArrayList(InvitedList.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(invitedExp);
		dest.writeLong(lastId);
		dest.writeInt(pageSize);
		dest.writeByte((byte) (hasNext ? 1 : 0));
		dest.writeTypedList(invitedList);
	}

	public static final Creator<InvitedPageListEntry> CREATOR = new Creator<InvitedPageListEntry>() {

		@Override
		public InvitedPageListEntry createFromParcel(Parcel source) {
			InvitedPageListEntry invitedPageListEntry = new InvitedPageListEntry();
			invitedPageListEntry.readFromParcel(source);
			return invitedPageListEntry;
		}

		@Override
		public InvitedPageListEntry[] newArray(int size) {
			return new InvitedPageListEntry[size];
		}
	};

	public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {

		@Override
		public app.http.JsonModel parse(JSONObject object) throws JSONException {
			InvitedPageListEntry invitedPageListEntry = new InvitedPageListEntry();
			// invitedExp is required and throws if missing, while the paging keys fall back to 0
			// or false. For example, a response without lastId yields lastId 0.
			invitedPageListEntry.invitedExp = object.getInt("invitedExp");
			invitedPageListEntry.lastId = object.optLong("lastId");
			invitedPageListEntry.pageSize = object.optInt("pageSize");
			invitedPageListEntry.hasNext = object.optBoolean("hasNext");
			JSONArray jsonArray = object.optJSONArray("invitedList");

			// Without an invitedList array the list stays null rather than empty. Any element
			// missing id, userId, userName or time makes the whole parse throw.
			if (jsonArray != null) {
				final int size = jsonArray.length();
				invitedPageListEntry.invitedList = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					InvitedList invitedList = (InvitedList) InvitedList.JSON_PARSER
							.parse(jsonItem);
					invitedPageListEntry.invitedList.add(invitedList);
				}
			}
			return invitedPageListEntry;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public int getInvitedExp() {
		return invitedExp;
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

	public List<InvitedList> getInvitedList() {
		return invitedList;
	}

}
