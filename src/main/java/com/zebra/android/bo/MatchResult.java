/*
 * Holds a match outcome as two integer results, a description and an extra value, and is embedded
 * in Match. The parcel form carries all four fields in a fixed order, while fromJson and toJson
 * handle subjectResult, objectResult and description. JSON_PARSER builds a new instance through
 * fromJson, which is also how Match reads its nested result.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchResult implements Parcelable,JsonSerializable, JsonModel {

    private int             subjectResult;
    private int             objectResult;
    private String          description;
    private int             extra;

    public int getSubjectResult() {
        return subjectResult;
    }

    public int getObjectResult() {
        return objectResult;
    }

    public String getDescription() {
        return description;
    }

    public void setSubjectResult(int subjectResult) {
        this.subjectResult = subjectResult;
    }

    public void setObjectResult(int objectResult) {
        this.objectResult = objectResult;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public MatchResult(){}

    private MatchResult(Parcel in){
        // Reads in the order writeToParcel writes: subjectResult, objectResult, description, then
        // extra.
        subjectResult = in.readInt();
        objectResult = in.readInt();
        description = in.readString();
        extra = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subjectResult);
        dest.writeInt(objectResult);
        dest.writeString(description);
        dest.writeInt(extra);
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // Missing results read as 0. description has no fallback argument, so an absent key gives
        // an empty string rather than null, unlike the string fields of Match.
        subjectResult = jsonObject.optInt("subjectResult");
        objectResult = jsonObject.optInt("objectResult");
        description = jsonObject.optString("description");
    }

    @Override
    public void toJson(JSONObject jsonObject) throws JSONException {
        // subjectResult is always written here, and it is the key Match.fromJson checks before it
        // accepts a nested battleResult.
        jsonObject.put("subjectResult", subjectResult);
        jsonObject.put("objectResult", objectResult);
        jsonObject.put("description", description);
    }

    public static final Creator<MatchResult> CREATOR = new Creator<MatchResult>() {
        @Override
        public MatchResult createFromParcel(Parcel source) {
            return new MatchResult(source);
        }

        @Override
        public MatchResult[] newArray(int size) {
            return new MatchResult[size];
        }
    };

    /**
     * parseObject forwards to parse, which returns a fresh instance filled by fromJson.
     */
    public static ObjectParser JSON_PARSER = new ObjectParser() {
        @Override
        public Object parseObject(JSONObject jsonObject) throws JSONException {
            return parse(jsonObject);
        }

        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            MatchResult matchResult = new MatchResult();
            matchResult.fromJson(jsonObject);
            return matchResult;
        }
    };
}
