/*
 * Holds a store record and converts it to and from JSON through fromJson and toJson, with
 * JSON_PARSER creating a new instance for fromJson. The parcel form carries storeId and storeName,
 * in that order, through writeToParcel and the Parcel constructor that CREATOR calls.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchStore implements Parcelable, JsonSerializable, JsonModel {
	private int 	storeId;
	private String 	storeName;
	private String 	address;
	private int 	cityId;
	private String 	introduction;
	private int 	storeType;

	public MatchStore() {}

	public MatchStore(Parcel in) {
		// Reads the same two values that writeToParcel writes, id and then name. The other fields
		// keep their default values.
		storeId = in.readInt();
		storeName = in.readString();
	}

	public int getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getAddress() {
		return address;
	}

	public int getCityId() {
		return cityId;
	}
	
	public String getIntroduction() {
		return introduction;
	}
	
	public int getStoreType() {
		return storeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(storeId);
		dest.writeString(storeName);
	}

	public static final Creator<MatchStore> CREATOR = new Creator<MatchStore>() {
		@Override
		public MatchStore createFromParcel(Parcel source) {
			return new MatchStore(source);
		}

		@Override
		public MatchStore[] newArray(int size) {
			return new MatchStore[size];
		}
	};

	@Override
	public String toString() {
		return "MatchStore{" + "id=" + storeId + ", storeName='" + storeName + '\'' + '}';
	}

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// storeId comes from "id", and address from "addresss". storeName has no fallback and
		// reads as an empty string when absent, while address and introduction read as null.
		storeId = jsonObject.optInt("id");
		storeName = jsonObject.optString("storeName");
		address = jsonObject.optString("addresss",null);
		introduction = jsonObject.optString("introduction",null);
		cityId = jsonObject.optInt("cityId");
		storeType = jsonObject.optInt("storeType");
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		jsonObject.put("id", storeId);
		jsonObject.put("storeName", storeName);
		// A null address or introduction leaves its key out, and fromJson then reads it back as
		// null. The other four keys are always written.
		if(address != null)
			jsonObject.put("addresss", address);
		if(introduction != null)
			jsonObject.put("introduction", introduction);
		jsonObject.put("cityId",cityId);
		jsonObject.put("storeType", storeType);
	}

	public static ObjectParser JSON_PARSER = new ObjectParser() {
		@Override
		public Object parseObject(JSONObject jsonObject) throws JSONException {
			return parse(jsonObject);
		}

		public JsonModel parse(JSONObject jsonObject) throws JSONException {
			MatchStore store = new MatchStore();
			store.fromJson(jsonObject);
			return store;
		}
	};
	
}
