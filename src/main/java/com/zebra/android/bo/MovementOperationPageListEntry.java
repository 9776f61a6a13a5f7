/*
 * Holds one page of sign-up records with its paging data: page number, page size, the last id and
 * whether another page follows. PARSER builds an entry and fills it through fillFromJson, which
 * parses each element of signUpList with MovementOperation.jsonCreator. writeToParcel and
 * readFromParcel copy the same five fields in the same order.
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

public class MovementOperationPageListEntry implements Parcelable, JsonModel {
    /* 报名者的列表 */
    private List<MovementOperation> signUpList;

    /* 页码 */
    private int pageNo;

    /* 本页数据的大小 */
    private int pageSize;

    private long lastId;

    /* 判断是否有尾条数据 */
    private boolean hasNext;

    public List<MovementOperation> getSignUpList() {
        return signUpList;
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
        // Missing paging keys give 0 for the numbers and false for hasNext.
        this.pageNo = json.optInt("pageNo");
        this.pageSize = json.optInt("pageSize");
        this.lastId = json.optLong("lastId");
        this.hasNext = json.optBoolean("hasNext");
        JSONArray podArray = json.optJSONArray("signUpList");
        // A missing or non-array signUpList leaves the list null rather than empty, so callers
        // must check for null. An element that is not a JSON object throws, and one without an
        // integer type throws inside the record parser.
        if (podArray != null) {
            this.signUpList = new ArrayList<>(podArray.length());
            for (int i = 0; i < podArray.length(); i++) {
                JSONObject obj = podArray.getJSONObject(i);
                MovementOperation operation = (MovementOperation) MovementOperation.jsonCreator.parse(obj);
                // Inserting at i appends, because the list holds exactly i items at that point.
                this.signUpList.add(i, operation);
            }
        } else {
            this.signUpList = null;
        }
    }

    public MovementOperationPageListEntry() {
    }

    protected MovementOperationPageListEntry(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<MovementOperationPageListEntry> CREATOR = new Creator<MovementOperationPageListEntry>() {
        @Override
        public MovementOperationPageListEntry createFromParcel(Parcel in) {
            return new MovementOperationPageListEntry(in);
        }

        @Override
        public MovementOperationPageListEntry[] newArray(int size) {
            return new MovementOperationPageListEntry[size];
        }
    };

    /**
     * lastId is not included in this text.
     */
    @Override
    public String toString() {
        return "MovementOperationPageListEntry{" +
                "list=" + signUpList +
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
        // writeTypedList accepts a null list and createTypedArrayList reads it back as null, so a
        // null list survives the round trip. readFromParcel must keep this field order.
        dest.writeTypedList(signUpList);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        dest.writeLong(lastId);
        dest.writeInt(hasNext ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        signUpList = in.createTypedArrayList(MovementOperation.CREATOR);
        pageNo = in.readInt();
        pageSize = in.readInt();
        lastId = in.readLong();
        hasNext = in.readInt() == 1;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementOperationPageListEntry entry = new MovementOperationPageListEntry();
            entry.fillFromJson(json);
            return entry;
        }
    };

}
