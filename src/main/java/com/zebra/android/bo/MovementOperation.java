/*
 * Describes one sign-up record for an activity, adding to the fields ActivityObject handles: the
 * signing user, the city, a type code, the activity's category id and a collection count. fromJson
 * and toJson map each field to a JSON key of the same name. The Parcel constructor and
 * writeToParcel copy the fields after the superclass fields. toMovement turns the record into a
 * Movement that holds only the activity part.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MovementOperation extends ActivityObject implements JsonModel {

    private String homeImgUrl;

    /**
     * 用户id
     */
    private String signUpUserId;

    /**
     * 用户头像
     */
    private String signUpUserIconUrl;

    private String signUpUserIconUrlSmall;

    /**
     * 用户名
     */
    private String signUpUserName;

    /**
     * 类型
     */
    private int type;

    /**
     * 城市id
     */
    private int cityId;

    /**
     * 城市名字
     */
    private String cityName;

    /**
     * 活动分类的id
     */
    private int activityClassId;

    /**
     * 搜藏的次数
     */
    private int collectionTimes;

    public static final int OPERATION_TYPE_1 = 1;
    public static final int OPERATION_TYPE_2 = 2;
    public static final int OPERATION_TYPE_3 = 3;
    public static final int OPERATION_TYPE_4 = 4;

    public MovementOperation() {
    }

    public String getHomeImgUrl() {
        return homeImgUrl;
    }

    public String getSignUpUserId() {
        return signUpUserId;
    }

    public String getSignUpUserIconUrl() {
        return signUpUserIconUrl;
    }

    public String getSignUpUserIconUrlSmall() {
        return signUpUserIconUrlSmall;
    }

    public String getSignUpUserName() {
        return signUpUserName;
    }

    public int getType() {
        return type;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public int getCollectionTimes() {
        return collectionTimes;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        // The null fallback makes every missing string key come back as null rather than an empty
        // string.
        homeImgUrl = json.optString("homeImgUrl", null);
        signUpUserId = json.optString("signUpUserId", null);
        signUpUserIconUrl = json.optString("signUpUserIconUrl", null);
        signUpUserIconUrlSmall = json.optString("signUpUserIconUrlSmall", null);
        signUpUserName = json.optString("signUpUserName", null);
        // Unlike the other keys, type is required: a missing or non-integer value throws
        // JSONException and stops parsing.
        type = json.getInt("type");
        // Missing integer keys here and below give 0.
        cityId = json.optInt("cityId");
        cityName = json.optString("cityName", null);
        activityClassId = json.optInt("activityClassId");
        collectionTimes = json.optInt("collectionTimes");
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        // org.json's put removes the key when the value is null. Null strings are therefore left
        // out of the output, and fromJson reads them back as null.
        json.put("homeImgUrl", homeImgUrl);
        json.put("signUpUserId", signUpUserId);
        json.put("signUpUserIconUrl", signUpUserIconUrl);
        json.put("signUpUserIconUrlSmall", signUpUserIconUrlSmall);
        json.put("signUpUserName", signUpUserName);
        json.put("type", type);
        json.put("cityId", cityId);
        json.put("cityName", cityName);
        json.put("activityClassId", activityClassId);
        json.put("collectionTimes", collectionTimes);

    }

    /**
     * Creates an empty record and lets fromJson fill it, so the key rules of fromJson apply,
     * including the required type.
     */
    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementOperation operation = new MovementOperation();
            operation.fromJson(json);
            return operation;
        }
    };

    private MovementOperation(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<MovementOperation> CREATOR = new Parcelable.Creator<MovementOperation>() {
        @Override
        public MovementOperation createFromParcel(Parcel in) {
            return new MovementOperation(in);
        }

        @Override
        public MovementOperation[] newArray(int size) {
            return new MovementOperation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads in the same order writeToParcel writes: superclass fields, five strings, type,
        // city id, city name, category id, then collection count.
        super.readFromParcel(in);
        homeImgUrl = in.readString();
        signUpUserId = in.readString();
        signUpUserIconUrl = in.readString();
        signUpUserIconUrlSmall = in.readString();
        signUpUserName = in.readString();
        type = in.readInt();
        cityId = in.readInt();
        cityName = in.readString();
        activityClassId = in.readInt();
        collectionTimes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(homeImgUrl);
        dest.writeString(signUpUserId);
        dest.writeString(signUpUserIconUrl);
        dest.writeString(signUpUserIconUrlSmall);
        dest.writeString(signUpUserName);
        dest.writeInt(type);
        dest.writeInt(cityId);
        dest.writeString(cityName);
        dest.writeInt(activityClassId);
        dest.writeInt(collectionTimes);

    }


    /**
     * Copies the inherited activity fields plus homeImgUrl and activityClassId into a new
     * Movement. The user, city, type and collection count are not carried over.
     */
    public Movement toMovement() {
        Movement movement = new Movement();
        movement.setActivityId(getActivityId());
        movement.setTheme(getTheme());
        movement.setHomeImgUrl(homeImgUrl);
        movement.setAddress(getAddress());
        movement.setPostStatus(getPostStatus());
        movement.setCloseTime(getCloseTime());
        movement.setEndTime(getEndTime());
        movement.setLatitude(getLatitude());
        movement.setLongitude(getLongitude());
        movement.setActivityClassId(activityClassId);
        movement.setStartingTime(getStartingTime());
        return movement;
    }

}
