/*
 * Holds the three result lists of a search response (movements, users and circles), built either
 * from a JSON object through JSON_PARSER or from a Parcel through CREATOR. JSON_PARSER creates an
 * empty instance with the private constructor and fills all three lists in parseFromJson. The
 * Parcel constructor reads the lists back in the same order that writeToParcel wrote them.
 * hasItems lets callers tell whether any list holds at least one entry.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSearchEntity implements Parcelable, app.http.JsonModel {

    /**
     * Each list stays null when its JSON key was missing or was not an array, so callers of the
     * getters must check for null as well as for empty.
     */
    private List<Movement> movements;
    private List<User> users;
    private List<CircleInfo> circles;

    private GlobalSearchEntity() {}

    /**
     * Reads must follow writeToParcel's order exactly: movements, users, circles. A null list
     * written by writeTypedList comes back as null here.
     */
    private GlobalSearchEntity(Parcel in) {
        movements = in.createTypedArrayList(Movement.CREATOR);
        users = in.createTypedArrayList(User.CREATOR);
        circles = in.createTypedArrayList(CircleInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeTypedList(movements);
        dest.writeTypedList(users);
        dest.writeTypedList(circles);
    }

    public static final Creator<GlobalSearchEntity> CREATOR = new Creator<GlobalSearchEntity>() {
        @Override
        public GlobalSearchEntity createFromParcel(Parcel source) {
            return new GlobalSearchEntity(source);
        }

        @Override
        public GlobalSearchEntity[] newArray(int size) {
            return new GlobalSearchEntity[size];
        }
    };

    public static app.http.ObjectParser JSON_PARSER = new app.http.ObjectParser() {
        @Override
        public app.http.JsonModel parse(JSONObject object) throws JSONException {
            GlobalSearchEntity model = new GlobalSearchEntity();
            model.parseFromJson(object);
            return model;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets all three lists in turn. A JSONException from any element, e.g. an activityList entry
     * that is not an object, stops parsing and propagates out of JSON_PARSER.
     */
    private void parseFromJson(JSONObject object) throws JSONException {
        JSONArray jsonArray = object.optJSONArray("activityList");
        if (jsonArray != null) {
            movements = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                Movement movement = (Movement) Movement.JSON_CREATOR.parse(jsonItem);
                // Adding at index i keeps each list in the same order as its JSON array.
                movements.add(i, movement);
            }
        } else {
            movements = null;
        }

        jsonArray = object.optJSONArray("userList");
        if (jsonArray != null) {
            users = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                User user = (User) User.PARSER.parse(jsonItem);
                users.add(i, user);
            }
        } else {
            users = null;
        }

        jsonArray = object.optJSONArray("circleList");
        if (jsonArray != null) {
            circles = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                CircleInfo circle = (CircleInfo) CircleInfo.jsonCreator.parse(jsonItem);
                circles.add(i, circle);
            }
        } else {
            circles = null;
        }

    }

    /**
     * Example: movements empty, users null and circles with one entry gives true. All three null
     * or empty gives false.
     */
    public boolean hasItems() {
        return (movements != null && !movements.isEmpty()) ||
                (users != null && !users.isEmpty()) ||
                (circles != null && !circles.isEmpty());
    }

    public List<Movement> getMovements() {
        return movements;
    }

    public List<User> getUsers() {
        return users;
    }

    public List<CircleInfo> getCircles() {
        return circles;
    }
}
