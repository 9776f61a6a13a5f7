/*
 * Holds one page of score results: paging fields, an icon URL, a total score, win/lost/tie counts
 * and a list of CircleScore entries. jsonParser builds it through parseFromJson, which hands each
 * list element to CircleScore.jsonCreator. The Parcel pair writes the list first and then the
 * scalars, and readFromParcel mirrors that order exactly; CREATOR uses the public Parcel
 * constructor.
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

public class ScoreInfo implements Parcelable, JsonModel {
    private int pageNo;
    private int pageSize;
    private boolean hasNext;
    private String subjectIconUrl;
    private int totalScore;
    private int win;
    private int lost;
    private int tie;
    private List<CircleScore> scoreList;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public List<CircleScore> getScoreList() {
        return scoreList;
    }

    public void setScoreList(List<CircleScore> scoreList) {
        this.scoreList = scoreList;
    }

    public String getSubjectIconUrl() {
        return subjectIconUrl;
    }

    public void setSubjectIconUrl(String subjectIconUrl) {
        this.subjectIconUrl = subjectIconUrl;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getWin() {
        return win;
    }

    public void setWin(int win) {
        this.win = win;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public int getTie() {
        return tie;
    }

    public void setTie(int tie) {
        this.tie = tie;
    }

    public ScoreInfo() {
    }

    /**
     * Public, so CREATOR and any caller can rebuild from a Parcel positioned at data written by
     * writeToParcel.
     */
    public ScoreInfo(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Missing numbers become 0, a missing hasNext becomes false and a missing icon becomes "".
     */
    private void parseFromJson(JSONObject src) throws JSONException {
        pageNo = src.optInt("pageNo");
        pageSize = src.optInt("pageSize");
        hasNext = src.optBoolean("hasNext");
        subjectIconUrl = src.optString("subjectIconUrl");
        totalScore = src.optInt("totalScore");
        win = src.optInt("win");
        this.lost = src.optInt("lost");
        tie = src.optInt("tie");

        // A missing or non-array "scoreList" sets the list to null, while an empty array gives an
        // empty list. The cast needs jsonCreator to return a CircleScore, or it throws
        // ClassCastException. add(i, …) appends, because i always equals the current size.
        JSONArray array = src.optJSONArray("scoreList");
        if (array != null) {
            scoreList = new ArrayList<CircleScore>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject each = array.getJSONObject(i);
                CircleScore each1 = (CircleScore) CircleScore.jsonCreator.parse(each);
                scoreList.add(i, each1);
            }

        } else {
            this.scoreList = null;
        }
    }


    /**
     * Paging values are labelled mPageNum, mPageSize and mHasNext here, not by their field names.
     */
    @Override
    public String toString() {
        return "ScoreInfo{" +
                "scoreList=" + scoreList +
                ", mPageNum=" + pageNo +
                ", mPageSize=" + pageSize +
                ", mHasNext=" + hasNext +
                ", subjectIconUrl=" + subjectIconUrl +
                ", totalScore=" + totalScore +
                ", win=" + win +
                ", lost=" + lost +
                ", tie=" + tie +
                '}';
    }

    /**
     * Reads the list first and then the eight scalars, matching the writeToParcel order.
     */
    private void readFromParcel(Parcel src) {
        this.scoreList = src.createTypedArrayList(CircleScore.CREATOR);
        this.pageNo = src.readInt();
        this.pageSize = src.readInt();
        // hasNext travels as an int: writeToParcel writes 1 or 0, and any value other than 1 reads
        // back as false.
        this.hasNext = src.readInt() == 1 ? true : false;
        this.subjectIconUrl = src.readString();
        this.totalScore = src.readInt();
        this.win = src.readInt();
        this.lost = src.readInt();
        this.tie = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as such and comes back null from createTypedArrayList.
        dest.writeTypedList(this.scoreList);
        dest.writeInt(this.pageNo);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.hasNext ? 1 : 0);
        dest.writeString(this.subjectIconUrl);
        dest.writeInt(this.totalScore);
        dest.writeInt(this.win);
        dest.writeInt(this.lost);
        dest.writeInt(this.tie);
    }

    /**
     * Each call creates a new ScoreInfo, so results share no state.
     */
    public static ObjectParser jsonParser = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            ScoreInfo info = new ScoreInfo();
            info.parseFromJson(jsonObject);
            return info;
        }
    };

    public static final Parcelable.Creator<ScoreInfo> CREATOR = new Creator<ScoreInfo>() {

        @Override
        public ScoreInfo createFromParcel(Parcel source) {
            return new ScoreInfo(source);
        }

        @Override
        public ScoreInfo[] newArray(int size) {
            return new ScoreInfo[size];
        }

    };

}
