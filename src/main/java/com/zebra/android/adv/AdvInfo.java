/*
 * Server model for the start-screen advertisement: an image URL and an update timestamp. CREATOR
 * turns a JSONObject into an instance.
 */
package com.zebra.android.adv;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvInfo implements JsonModel {
    private String picUrl;
    /**
     * AdvManager compares this value with the stored time to decide whether the image must be
     * downloaded again.
     */
    private long updateTime;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "AdvInfo{" +
                "picUrl='" + picUrl + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }

    public static ObjectParser CREATOR = new ObjectParser() {
        @Override
        public Object parse(JSONObject jsonObject) throws JSONException {
            return parseInfo(jsonObject);
        }

        // optString and optLong mean missing keys yield "" and 0 instead of throwing. An empty
        // picUrl makes AdvManager delete the stored image.
        public JsonModel parseInfo(JSONObject jsonObject) throws JSONException {
            AdvInfo info = new AdvInfo();
            info.picUrl = jsonObject.optString("picUrl");
            info.updateTime = jsonObject.optLong("updateTime");
            return info;
        }
    };
}
