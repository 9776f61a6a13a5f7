/*
 * Stores a user's full and small background image URLs and converts them to and from JSON under
 * the keys userBgUrl and userBgUrlSmall. Because both methods use the same keys, output from
 * toJson can be read back by fromJson. PARSER builds an instance through fromJson.
 */
package com.zebra.android.bo;

import app.data.JsonSerializable;
import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 用户背景图实体
 * </p>
 */
public class UserBackground implements JsonSerializable, JsonModel {

    private String smallBgUrl;

    private String bgUrl;

    public String getSmallBgUrl() {
        return smallBgUrl;
    }

    public void setSmallBgUrl(String smallBgUrl) {
        this.smallBgUrl = smallBgUrl;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        // optString gives an empty string for a missing key, so neither URL is null after parsing.
        bgUrl = json.optString("userBgUrl");
        smallBgUrl = json.optString("userBgUrlSmall");
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("userBgUrlSmall", smallBgUrl);
        json.put("userBgUrl", bgUrl);
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            UserBackground userBackground = new UserBackground();
            userBackground.fromJson(json);
            return userBackground;
        }
    };
}
