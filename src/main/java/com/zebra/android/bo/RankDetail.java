/*
 * Models one entry in a ranking: the list it belongs to, whether the subject is a circle or a
 * user, an id, icon, name, rank and score. Two JSON paths fill it. The two-argument constructor,
 * used by RankList's parser, picks the id key by subject type and leaves the list id and name
 * unset. jsonParser reads a flat object that already carries objectId and the list fields.
 * compareTo orders entries by rank alone, and the Parcel round trip goes through the private
 * readFromParcel called from CREATOR.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RankDetail implements Parcelable, JsonModel, Comparable {
    /**
     * initFromJson tests only for TYPE_CIRCLE; every other value, TYPE_USER included, reads the id
     * from "userId".
     */
    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_USER = 2;
    private String rankListId;
    private String rankListName;
    private int subjectType;
    private String objectId;
    private String iconUrl;
    private String name;
    private int rank;
    private int score;

    public RankDetail() {
    }

    /**
     * subjectType is set here because initFromJson does not store it. rankListId and rankListName
     * stay null on this path.
     */
    public RankDetail(int subjectType, JSONObject jsonObject) throws JSONException {
        this.subjectType = subjectType;
        initFromJson(subjectType,jsonObject);
    }

    public String getRankListId() {
        return rankListId;
    }

    public void setRankListId(String rankListId) {
        this.rankListId = rankListId;
    }

    public String getRankListName() {
        return rankListName;
    }

    public void setRankListName(String rankListName) {
        this.rankListName = rankListName;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * The argument is cast to RankDetail, so passing any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        RankDetail theOther = (RankDetail)another;
        return compareRank(theOther);
    }

    /**
     * Gives ascending order by rank, so rank 1 sorts before rank 3. Equal ranks return 0, and
     * score never breaks the tie. Using < and > instead of subtraction keeps the sign right even
     * for extreme values such as Integer.MIN_VALUE.
     */
    public int compareRank(RankDetail another){
        int myRank = this.rank;
        int yourRank = another.rank;
        if(myRank < yourRank){
            return -1;
        }else if(myRank > yourRank){
            return 1;
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel: two strings, an int, three strings, then two
        // ints.
        dest.writeString(rankListId);
        dest.writeString(rankListName);
        dest.writeInt(subjectType);
        dest.writeString(objectId);
        dest.writeString(iconUrl);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeInt(score);
    }

    private void readFromParcel(Parcel in){
        this.rankListId = in.readString();
        this.rankListName = in.readString();
        this.subjectType = in.readInt();
        this.objectId = in.readString();
        this.iconUrl = in.readString();
        this.name = in.readString();
        this.rank = in.readInt();
        this.score = in.readInt();
    }

    /**
     * With type 1 the id comes from "circleId". With 0, 2 or anything else it comes from "userId".
     * A missing key gives "" and a missing number gives 0.
     */
    private void initFromJson(int type, JSONObject jsonObject) throws JSONException {
        if(type == TYPE_CIRCLE){
            this.objectId = jsonObject.optString("circleId");
        } else {
            this.objectId = jsonObject.optString("userId");
        }

        this.iconUrl = jsonObject.optString("iconUrl");
        this.name = jsonObject.optString("name");
        this.rank = jsonObject.optInt("rank");
        this.score = jsonObject.optInt("score");
    }

    public static final Parcelable.Creator<RankDetail> CREATOR = new Creator<RankDetail>() {

        @Override
        public RankDetail createFromParcel(Parcel source) {
            RankDetail rankDetail = new RankDetail();
            rankDetail.readFromParcel(source);
            return rankDetail;
        }

        @Override
        public RankDetail[] newArray(int size) {
            return new RankDetail[size];
        }

    };

    /**
     * When "battleSubject" is present it wins over "subjectType". For example,
     * {"battleSubject":1,"subjectType":2} yields subjectType 1. The id is read straight from
     * "objectId", not from circleId or userId.
     */
    public static ObjectParser jsonParser = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            RankDetail rankDetail = new RankDetail();
            rankDetail.rankListId = jsonObject.optString("rankListId");
            rankDetail.rankListName = jsonObject.optString("rankListName");
            if (jsonObject.has("battleSubject")) {
                rankDetail.subjectType = jsonObject.optInt("battleSubject");
            } else {
                rankDetail.subjectType = jsonObject.optInt("subjectType");
            }
            rankDetail.objectId = jsonObject.optString("objectId");
            rankDetail.iconUrl = jsonObject.optString("iconUrl");
            rankDetail.name = jsonObject.optString("name");
            rankDetail.rank = jsonObject.optInt("rank");
            rankDetail.score = jsonObject.optInt("score");

            return rankDetail;
        }
    };

}
