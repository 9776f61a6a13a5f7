/*
 * Holds a topic page: an optional topic URL and the list of Movement entries from the server's
 * "activityList". JSON_CREATOR creates an empty instance and fills it through readFromJson, which
 * passes each list element to Movement.JSON_CREATOR. writeToParcel and readFromParcel carry the
 * list first and the URL second, and both must keep that order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementTopicEntry implements Parcelable, app.http.JsonModel {

    private List<Movement> movements;
    private String topicActivityUrl;


    public List<Movement> getMovements() {
        return movements;
    }

    public String getTopicActivityUrl() {
        return topicActivityUrl;
    }


    public MovementTopicEntry() {

    }
    protected MovementTopicEntry(Parcel in) {
        readFromParcel(in);
    }

    public static app.http.ObjectParser JSON_CREATOR = new app.http.ObjectParser<app.http.JsonModel>() {

        @Override
        public app.http.JsonModel parse(JSONObject jsonObject) throws JSONException {
            MovementTopicEntry entry = new MovementTopicEntry();
            entry.readFromJson(jsonObject);
            return entry;
        }
    };

    private void readFromJson(JSONObject jsonObject) throws JSONException {
        // A missing key gives null rather than an empty string.
        topicActivityUrl = jsonObject.optString("topicActivityUrl",null);

        JSONArray movementJsonArray = jsonObject.optJSONArray("activityList");
        // A missing or non-array "activityList" leaves movements null, while an empty array gives
        // an empty list.
        if (movementJsonArray != null) {
            movements = new ArrayList<>(movementJsonArray.length());
            for (int i = 0; i < movementJsonArray.length(); i++) {
                JSONObject json = movementJsonArray.getJSONObject(i);
                Movement movement = (Movement) Movement.JSON_CREATOR.parse(json);
                // At each step i equals the list size, so add(i, ...) appends and keeps the
                // server's order.
                movements.add(i, movement);
            }
        } else {
            movements = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a -1 length and read back as null by createTypedArrayList.
        dest.writeTypedList(movements);
        dest.writeString(topicActivityUrl);
    }

    private void readFromParcel(Parcel in) {
        movements = in.createTypedArrayList(Movement.CREATOR);
        topicActivityUrl = in.readString();
    }

    public static final Creator<MovementTopicEntry> CREATOR = new Creator<MovementTopicEntry>() {
        @Override
        public MovementTopicEntry createFromParcel(Parcel in) {
            return new MovementTopicEntry(in);
        }

        @Override
        public MovementTopicEntry[] newArray(int size) {
            return new MovementTopicEntry[size];
        }
    };
}
