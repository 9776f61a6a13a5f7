/*
 * Describes one sport type: an id, a name, two icon URLs and a circleOnly flag. It is built from
 * JSON only through JSON_PARSER, which maps the server keys onto setters, and it has no toJson.
 * The parcel form goes through writeToParcel and the private readFromParcel, which CREATOR calls
 * on a new instance.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchSportsType implements Parcelable, JsonModel {

    private int    sportsId;
    private String sportsName;

    private String iconUrl;
    private String smallIconUrl;

    /**
     * False when absent from JSON. In a parcel it is stored as an int 1 or 0.
     */
    private boolean circleOnly;

    public int getSportsId() {
        return sportsId;
    }

    public void setSportsId(int sportsId) {
        this.sportsId = sportsId;
    }

    public String getSportsName() {
        return sportsName;
    }

    public void setSportsName(String sportsName) {
        this.sportsName = sportsName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    public void setSmallIconUrl(String smallIconUrl) {
        this.smallIconUrl = smallIconUrl;
    }

    public boolean isCircleOnly() {
        return circleOnly;
    }

    public void setCircleOnly(boolean circleOnly) {
        this.circleOnly = circleOnly;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sportsId);
        dest.writeString(sportsName);
        dest.writeString(iconUrl);
        dest.writeString(smallIconUrl);
        dest.writeInt(circleOnly ? 1 : 0);
    }

    /**
     * Must read in the order writeToParcel writes: id, name, icon URL, small icon URL, then
     * circleOnly as an int.
     */
    private void readFromParcel(Parcel in) {
        sportsId = in.readInt();
        sportsName = in.readString();
        iconUrl = in.readString();
        smallIconUrl = in.readString();
        circleOnly = in.readInt() == 1 ? true : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates an empty instance and fills it with readFromParcel, since the class has no Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MatchSportsType> CREATOR = new Parcelable.Creator<MatchSportsType>() {
        @Override
        public MatchSportsType createFromParcel(Parcel in) {
            MatchSportsType matchSportsType = new MatchSportsType();
            matchSportsType.readFromParcel(in);
            return matchSportsType;
        }

        @Override
        public MatchSportsType[] newArray(int size) {
            return new MatchSportsType[size];
        }
    };

    public static ObjectParser JSON_PARSER = new ObjectParser() {
        @Override
        public Object parseObject(JSONObject jsonObject) throws JSONException {
            return parse(jsonObject);
        }

        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            MatchSportsType matchSportsType = new MatchSportsType();
            // A missing id gives 0. The name and icon URLs use a null fallback, so absent keys
            // leave them null rather than empty.
            matchSportsType.setSportsId(jsonObject.optInt("id"));
            matchSportsType.setSportsName(jsonObject.optString("name",null));
            // The JSON keys here are "id", "name", "iconurl" and "smalliconurl", which differ from
            // the field names. A change of key on the server side must be matched in this method.
            matchSportsType.setIconUrl(jsonObject.optString("iconurl",null));
            matchSportsType.setSmallIconUrl(jsonObject.optString("smalliconurl",null));
            matchSportsType.setCircleOnly(jsonObject.optBoolean("circleOnly"));
            return matchSportsType;
        }
    };

    @Override
    public String toString() {
        return "MatchSportsType{" +
                "sportsId=" + sportsId +
                ", sportsName='" + sportsName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", smalliconurl='" + smallIconUrl + '\'' +
                ", circleOnly='" + circleOnly + '\'' +
                '}';
    }
}
