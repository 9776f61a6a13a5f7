/*
 * Represents one reply under a circle post: its id, author, text and time. It is built from JSON
 * by jsonCreator, using the same keys CircleDynamic uses for reply_list entries, or rebuilt from a
 * parcel. Equality and hashing go by replyId only.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonModel;
import app.http.ObjectParser;

public class CircleDynamicReply implements Parcelable,JsonModel {
    private String replyId;
    private String replyUser;
    private Date replyTime;
    private String replyInfo;

    public static final ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            CircleDynamicReply obj = new CircleDynamicReply();
            // reply_id is the one required key: getString throws JSONException when it is absent.
            // The other strings fall back to "".
            obj.replyId = jsonObject.getString("reply_id");
            obj.replyUser = jsonObject.optString("reply_user");
            obj.replyInfo = jsonObject.optString("reply_info");
            // reply_time is read as epoch milliseconds; a missing, zero or negative value leaves
            // replyTime null.
            long replyTimeNum = jsonObject.optLong("reply_time");
            if(replyTimeNum>0){
                obj.replyTime = new Date(replyTimeNum);
            }
            return obj;
        }
    };

    public static final Parcelable.Creator<CircleDynamicReply> CREATOR = new Parcelable.Creator<CircleDynamicReply>() {

        @Override
        public CircleDynamicReply createFromParcel(Parcel source) {
            return new CircleDynamicReply(source);
        }

        @Override
        public CircleDynamicReply[] newArray(int size) {
            return new CircleDynamicReply[size];
        }
    };

    public CircleDynamicReply() {
    }

    private CircleDynamicReply(Parcel source) {
        readFromParcel(source);
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setReplyUser(String replyUser) {
        this.replyUser = replyUser;
    }

    public void setReplyTime(Date replyTime) {
        this.replyTime = replyTime;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getReplyUser() {
        return replyUser;
    }

    public Date getReplyTime() {
        return replyTime;
    }

    public String getReplyInfo() {
        return replyInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if(this==obj){
            return true;
        }
        if(!(obj instanceof CircleDynamicReply)){
            return false;
        }
        CircleDynamicReply other = (CircleDynamicReply)obj;
        // Compares replyId values only. replyId must be non-null before equals or hashCode runs,
        // because both call methods on it.
        return replyId.equals(other.replyId);
    }

    @Override
    public int hashCode() {
        // Uses the string hash of replyId, so it stays consistent with equals.
        return replyId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, user, info, then time, which differs from the field declaration
        // order. readFromParcel follows this same order.
        dest.writeString(replyId);
        dest.writeString(replyUser);
        dest.writeString(replyInfo);
        // A null replyTime is written as 0 so that a long is always present for readFromParcel to
        // consume.
        dest.writeLong(replyTime==null?0:replyTime.getTime());
    }

    private void readFromParcel(Parcel source){
        replyId = source.readString();
        replyUser = source.readString();
        replyInfo = source.readString();
        // Any value of 0 or below is read back as no time, clearing replyTime.
        long replyTimeNum = source.readLong();
        if(replyTimeNum>0){
            this.replyTime = new Date(replyTimeNum);
        }else{
            this.replyTime = null;
        }
    }
}
