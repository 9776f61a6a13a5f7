/*
 * Holds a user's small and large avatar URLs, parsed from JSON by PARSER and read-only afterwards.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPortrait implements JsonModel {
    private String smallIconUrl;
    private String iconUrl;

    /**
     * 小图标路径
     */
    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    /**
     * 大图标路径
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            UserPortrait userPortrait = new UserPortrait();
            // getString throws JSONException when either key is missing, so both URLs must be
            // present.
            userPortrait.smallIconUrl = json.getString("userIconUrlSmall");
            userPortrait.iconUrl = json.getString("userIconUrl");
            return userPortrait;
        }
    };

    @Override
    public String toString() {
        // Labels each value with its JSON key rather than its field name; for example,
        // smallIconUrl shows as userIconUrlSmall.
        return "UserPortrait{" +
                "userIconUrlSmall='" + smallIconUrl + '\'' +
                ", userIconUrl='" + iconUrl + '\'' +
                '}';
    }
}
