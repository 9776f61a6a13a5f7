/*
 * Bundles an activity, its circle and a share URL from one server response. JSON_CREATOR parses
 * the activity from the activityDetailList object and the circle from circleInfo, then copies
 * several circle values onto the activity so the activity carries them itself. Last, it fills the
 * activity's tickets from ticketList when the activity has none. The Parcel constructor and
 * writeToParcel move the three fields in the same order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementInfo implements Parcelable, JsonModel {

    private String activityShareUrl;

    private Movement movement;

    private CircleInfo circleInfo;

    /**
     * Class loaders are passed so the nested Parcelable types can be found when reading, and the
     * read order must match writeToParcel.
     */
    protected MovementInfo(Parcel in) {
        activityShareUrl = in.readString();
        movement = in.readParcelable(Movement.class.getClassLoader());
        circleInfo = in.readParcelable(CircleInfo.class.getClassLoader());
    }

    public static final Creator<MovementInfo> CREATOR = new Creator<MovementInfo>() {
        @Override
        public MovementInfo createFromParcel(Parcel in) {
            return new MovementInfo(in);
        }

        @Override
        public MovementInfo[] newArray(int size) {
            return new MovementInfo[size];
        }
    };


    public MovementInfo() {
    }

    public String getActivityShareUrl() {
        return activityShareUrl;
    }

    public Movement getMovement() {
        return movement;
    }

    public CircleInfo getCircleInfo() {
        return circleInfo;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activityShareUrl);
        dest.writeParcelable(movement, flags);
        dest.writeParcelable(circleInfo, flags);
    }

    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementInfo mInfo = new MovementInfo();
            // optString yields an empty string, not null, when the key is missing.
            mInfo.activityShareUrl = json.optString("activityShareUrl");
            JSONObject movementObj = json.optJSONObject("activityDetailList");
            if (movementObj != null) {
                mInfo.movement = (Movement) Movement.JSON_CREATOR.parse(movementObj);
            }

            JSONObject circleObj = json.optJSONObject("circleInfo");
            if (circleObj != null) {
                mInfo.circleInfo = (CircleInfo) CircleInfo.jsonCreator.parse(circleObj);
                // Copying needs both objects, which is why the activity is parsed before the
                // circle. The circle's max count is stored on the activity as a string.
                if (mInfo.movement != null) {
                    mInfo.movement.setCircleId(mInfo.circleInfo.getCircleId());
                    mInfo.movement.setCircleName(mInfo.circleInfo.getName());
                    mInfo.movement.setCircleImageUrl(mInfo.circleInfo.getPortraitThumbnailUrl());
                    mInfo.movement.setPeopleSum(mInfo.circleInfo.getMemberCount());
                    mInfo.movement.setMaxCount(String.valueOf(mInfo.circleInfo.getMaxCount()));
                    mInfo.movement.setDescription(mInfo.circleInfo.getDescription());
                }
            }

            // Tickets already set while parsing the activity are kept, so ticketList is read only
            // as a fallback. The fallback also needs a parsed activity.
            if (mInfo.movement != null && mInfo.movement.tickets == null && json.has("ticketList")) {
                JSONArray tickets = json.optJSONArray("ticketList");
                mInfo.movement.tickets = JsonUtils.parseList(tickets, MovementTicket.class);
            }

            return mInfo;
        }
    };

}
