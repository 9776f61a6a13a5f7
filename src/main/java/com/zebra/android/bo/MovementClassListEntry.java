/*
 * Wraps a server list of activity categories together with a customSort flag, on top of the fields
 * handled by ActivityObject. JSON_CREATOR fills an entry by creating it and calling fromJson, and
 * CREATOR rebuilds one from a Parcel. sortClassList reorders the shared list in place: it sorts by
 * id and name, then makes three calls to moveClassToTop that lift chosen ids just after any
 * leading categories with id 0 or 1.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementClassListEntry extends ActivityObject implements JsonModel {

    public MovementClassListEntry() {
    }

    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            return MovementClassListEntry.createFromJson(json);
        }
    };

    private MovementClassListEntry(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<MovementClassListEntry> CREATOR = new Parcelable.Creator<MovementClassListEntry>() {

        @Override
        public MovementClassListEntry createFromParcel(Parcel in) {
            return new MovementClassListEntry(in);
        }

        @Override
        public MovementClassListEntry[] newArray(int size) {
            return new MovementClassListEntry[size];
        }
    };

    /**
     * Superclass fields are written first, then the list, then the flag as 1 or 0, and
     * readFromParcel reads them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(classList);
        dest.writeInt(customSort ? 1 : 0);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        classList = in.createTypedArrayList(MovementClass.CREATOR);
        customSort = in.readInt() == 1;
    }
    /**
     * 活动分类的列表
     */
    private List<MovementClass> classList;

    public List<MovementClass> getClassList() {
        return classList;
    }

    /**
     * 是否需要自定义排序
     */
    private boolean customSort;

    public boolean isCustomSort() {
        return customSort;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        if (json.has("classList")) {
            JSONArray list = json.optJSONArray("classList");
            if (list != null) {
                int len = list.length();
                classList = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject obj = list.getJSONObject(i);
                    classList.add((MovementClass) MovementClass.jsonCreator.parse(obj));
                }
            }
        } else {
            classList = null;
        }
        // Only the integer 1 turns custom sorting on, and a missing key or any other value gives
        // false.
        customSort = json.optInt("customSort") == 1;

    }

    private static MovementClassListEntry createFromJson(JSONObject json) throws JSONException {
        MovementClassListEntry entry = new MovementClassListEntry();
        entry.fromJson(json);
        return entry;
    }

    /**
     * 重新排列活动分类
     */
    public void sortClassList() {
        if (!classList.isEmpty()) {
            try {
                // Worked trace for sorted ids [0, 1, 2, 6, 7, 8]: moving 7 gives [0, 1, 7, 2, 6,
                // 8], then moving 6 gives [0, 1, 6, 7, 2, 8], then moving 8 gives [0, 1, 8, 6, 7,
                // 2]. The last id moved therefore ends up first.
                Collections.sort(classList);
                moveClassToTop(7);
                moveClassToTop(6);
                moveClassToTop(8);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 把指定分类移到前面，排在开头 id 为 0 或 1 的分类之后
     */
    public void moveClassToTop(int classId) {
        // Does nothing when no category has the id, and moves only the first match.
        for (MovementClass c : classList) {
            if (c.getClassId() == classId) {
                classList.remove(c);
                // After removal, the category goes to index 0 unless the first entry has id 0 or
                // 1. Otherwise it goes to index 1 unless the second entry also has id 0 or 1, and
                // in that case it goes to index 2.
                if (classList.isEmpty() || (classList.get(0).getClassId() != 0 && classList.get(0).getClassId() != 1)) {
                    classList.add(0,c);
                } else if (classList.size() == 1 || (classList.get(1).getClassId() != 0 && classList.get(1).getClassId() != 1)) {
                    classList.add(1, c);
                } else {
                    classList.add(2, c);
                }
                // Leaving the loop right after changing the list keeps the iterator from being
                // used on a modified list.
                break;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<MovementClass> getClasses() {
        return classList;
    }
}
