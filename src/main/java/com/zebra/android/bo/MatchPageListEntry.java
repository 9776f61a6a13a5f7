/*
 * Holds one page of Match records and its paging values, filled from a server list response.
 * JSON_PARSER makes a new instance and fills it through the private parseFromJson, which turns
 * each element of the "battleList" array into a Match through Match.JSON_PARSER. writeToParcel and
 * readFromParcel carry the same data, plus label and note, in one fixed order.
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

/**
 * 战绩列表model，和服务器返回一一对应
 */
public class MatchPageListEntry implements Parcelable, JsonModel{

    /**
     * Null when the JSON has no "battleList" array, and empty when the array is empty. The parcel
     * form keeps both states.
     */
    private List<Match> matches;
    private int     pageNo;
    private int     pageSize;
    private boolean hasNext;
    private long    lastId;

    /**
     * Never filled from JSON. They are set directly and are carried only by the parcel form.
     */
    public String label;
    public String note;

    public MatchPageListEntry(){}

    protected MatchPageListEntry(Parcel in){
        readFromParcel(in);
    }

    public List<Match> getMatches() {
        return matches;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize(){
        return pageSize;
    }

    public long getLastId() {
        return lastId;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    private void parseFromJson(JSONObject jsonObject) throws JSONException {
        // Missing paging keys fall back to 0 or false. A non-object element in "battleList" makes
        // getJSONObject throw, so the whole page fails to parse.
        pageNo = jsonObject.optInt("pageNo");
        pageSize = jsonObject.optInt("pageSize");
        hasNext = jsonObject.optBoolean("hasNext");
        lastId = jsonObject.optLong("lastId");
        JSONArray activities = jsonObject.optJSONArray("battleList");
        if(activities != null){
            matches = new ArrayList<Match>(activities.length());
            for(int i = 0; i < activities.length(); i++){
                JSONObject object = activities.getJSONObject(i);
                Match match = (Match) Match.JSON_PARSER.parseObject(object);
                // i always equals the current size, so this appends in array order. For three
                // elements the list ends with indexes 0, 1 and 2, matching the array.
                matches.add(i, match);
            }
        }else{
            matches = null;
        }
    }

    @Override
    public String toString() {
        return "MatchPageListEntry{" +
                "mUserParticipateActivity=" + matches +
                ", mPageNum=" + pageNo +
                ", mPageSize=" + pageSize +
                ", mHasNext=" + hasNext +
                '}';
    }

    public static ObjectParser JSON_PARSER = new ObjectParser(){

        @Override
        public Object parseObject(JSONObject jsonObject) throws JSONException {
            return parse(jsonObject);
        }

        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            MatchPageListEntry matchPageEntry = new MatchPageListEntry();
            matchPageEntry.parseFromJson(jsonObject);
            return matchPageEntry;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel: list, pageNo, pageSize, lastId, hasNext as 1 or 0,
        // label, then note.
        dest.writeTypedList(matches);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        dest.writeLong(lastId);
        dest.writeInt(hasNext ? 1 : 0);
        dest.writeString(label);
        dest.writeString(note);
    }

    private void readFromParcel(Parcel in){
        matches = in.createTypedArrayList(Match.CREATOR);
        pageNo = in.readInt();
        pageSize = in.readInt();
        lastId = in.readLong();
        hasNext = in.readInt() == 1 ? true : false;
        label = in.readString();
        note = in.readString();
    }

    public static final Creator<MatchPageListEntry> CREATOR = new Creator<MatchPageListEntry>() {
        @Override
        public MatchPageListEntry createFromParcel(Parcel source) {
            return new MatchPageListEntry(source);
        }

        @Override
        public MatchPageListEntry[] newArray(int size) {
            return new MatchPageListEntry[size];
        }
    };
}
