/*
 * Pairs a state id with its display name. JSON_PARSER reads them from the keys "status" and
 * "name", and the Parcel constructor and writeToParcel carry them as an int and then a string.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchState implements Parcelable, JsonModel {
    private int    stateId;
    private String stateName;

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public MatchState(){}

    /**
     * Public and called by CREATOR. Reads stateId and then stateName, matching writeToParcel.
     */
    public MatchState(Parcel in){
        stateId = in.readInt();
        stateName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is stateId then stateName. Changing it requires the same change in the Parcel
        // constructor.
        dest.writeInt(stateId);
        dest.writeString(stateName);
    }

    public static final Parcelable.Creator<MatchState> CREATOR = new Creator<MatchState>() {
        @Override
        public MatchState createFromParcel(Parcel source) {
            return new MatchState(source);
        }

        @Override
        public MatchState[] newArray(int size) {
            return new MatchState[size];
        }
    };

    @Override
    public String toString() {
        return "MatchState{" +
                "stateId=" + stateId +
                ", stateName='" + stateName + '\'' +
                '}';
    }

    public static ObjectParser JSON_PARSER = new ObjectParser() {
        @Override
        public Object parseObject(JSONObject jsonObject) throws JSONException {
            return parse(jsonObject);
        }

        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            MatchState matchState = new MatchState();
            // The id comes from the "status" key and is 0 when absent. The name has no fallback,
            // so an absent key gives an empty string rather than null.
            matchState.setStateId(jsonObject.optInt("status"));
            matchState.setStateName(jsonObject.optString("name"));
            return matchState;
        }
    };
}
