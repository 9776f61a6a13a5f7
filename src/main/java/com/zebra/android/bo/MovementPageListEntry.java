/*
 * Holds one page of activities with its paging data and the city the page belongs to. JSON_CREATOR
 * creates an entry and fills it through fillFromJson, which parses each element of activityList
 * with Movement.JSON_CREATOR. The list and paging fields are read through getters, while cityId
 * and cityName are public fields. writeToParcel and readFromParcel copy seven fields in one fixed
 * order.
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

public class MovementPageListEntry implements Parcelable, JsonModel {
    /**
     * 活动的列表
     */
    private List<Movement> activityList;

    /**
     * 页码
     */
    private int pageNo;

    /**
     * 本页数据的大小
     */
    private int pageSize;

    private long lastId;

    /**
     * 判断是否有尾条数据
     */
    private boolean hasNext;

    /**
     * 城市的id
     */
    public int cityId;

    /**
     * 城市的名称
     */
    public String cityName;



    public List<Movement> getActivityList() {
        return activityList;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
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

    private void fillFromJson(JSONObject json) throws JSONException {
        this.pageNo = json.optInt("pageNo");
        this.pageSize = json.optInt("pageSize");
        this.lastId = json.optLong("lastId");
        this.hasNext = json.optBoolean("hasNext");
        this.cityId = json.optInt("cityId");
        // Missing numeric keys give 0 and a missing hasNext gives false. A missing cityName gives
        // an empty string, not null.
        this.cityName = json.optString("cityName");

        JSONArray mupArray = json.optJSONArray("activityList");
        // A missing or non-array activityList leaves the list null rather than empty, and getCount
        // turns that into 0. Each element must be a JSON object or getJSONObject throws.
        if (mupArray != null) {
            this.activityList = new ArrayList<>(mupArray.length());
            for (int i = 0; i < mupArray.length(); i++) {
                JSONObject obj = mupArray.getJSONObject(i);
                Movement mup = (Movement)Movement.JSON_CREATOR.parse(obj);
                // Inserting at i appends, because the list holds exactly i items at that step.
                this.activityList.add(i, mup);
            }
        } else {
            this.activityList = null;
        }
    }

    public MovementPageListEntry() {
    }

    protected MovementPageListEntry(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<MovementPageListEntry> CREATOR = new Creator<MovementPageListEntry>() {
        @Override
        public MovementPageListEntry createFromParcel(Parcel in) {
            return new MovementPageListEntry(in);
        }

        @Override
        public MovementPageListEntry[] newArray(int size) {
            return new MovementPageListEntry[size];
        }
    };

    /**
     * lastId, cityId and cityName are not part of this text.
     */
    @Override
    public String toString() {
        return "MovementPageListEntry{" +
                "mUserParticipateActivity=" + activityList +
                ", mPageNum=" + pageNo +
                ", mPageSize=" + pageSize +
                ", mHasNext=" + hasNext +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The city fields go last, and readFromParcel must read in this same order. A null list is
        // written so that it reads back as null.
        dest.writeTypedList(activityList);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        dest.writeLong(lastId);
        dest.writeInt(hasNext ? 1 : 0);
        dest.writeInt(cityId);
        dest.writeString(cityName);
    }

    private void readFromParcel(Parcel in) {
        activityList = in.createTypedArrayList(Movement.CREATOR);
        pageNo = in.readInt();
        pageSize = in.readInt();
        lastId = in.readLong();
        hasNext = in.readInt() == 1;
        cityId = in.readInt();
        cityName = in.readString();
    }

    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementPageListEntry entry = new MovementPageListEntry();
            entry.fillFromJson(json);
            return entry;
        }
    };

    /**
     * The number of movements on this page.
     */
    public int getCount() {
        // For example, a page parsed without an activityList key gives 0 here rather than
        // throwing.
        return activityList != null ? activityList.size() : 0;
    }
}
