/*
 * Represents one invitation record: an id, the invited user's id and name, and a time value,
 * parsed from JSON by JSON_PARSER and passed between components as a Parcelable.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedList implements Parcelable,app.http.JsonModel{
	private int invitedId;
	private String userId;
	private String userName;
	private long time;
	
	public InvitedList(){}
	
	/**
	 * Field order must match writeToParcel: the int id, the two strings, then the long time.
	 */
	private InvitedList(Parcel in) {
		this.invitedId = in.readInt();
		this.userId = in.readString();
		this.userName = in.readString();
		this.time = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(invitedId);
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeLong(time);
	}
	
	public static final Creator<InvitedList> CREATOR = new Creator<InvitedList>() {

		@Override
		public InvitedList createFromParcel(Parcel source) {
			return new InvitedList(source);
		}

		@Override
		public InvitedList[] newArray(int size) {
			return new InvitedList[size];
		}
		
	};
	
	public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {
		
		@Override
		public app.http.JsonModel parse(JSONObject object) throws JSONException {
			InvitedList invitedList = new InvitedList();
			invitedList.invitedId = object.getInt("id");
			invitedList.userId = object.getString("userId");
			invitedList.userName = object.getString("userName");
			invitedList.time = object.getLong("time");
			return invitedList;
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getInvitedId() {
		return invitedId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * userName is the only field with a setter, so it is the only one that can change after
	 * parsing.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public long getTime() {
		return time;
	}
	
}
