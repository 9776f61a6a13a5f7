/*
 * Holds a large and a small icon URL read from JSON. The constructor is private and there are no
 * setters, so instances come only from PARSER and keep the values as parsed.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

public class AppIcon implements JsonModel {
    private String iconUrl;
    private String smallIconUrl;

    /**
     * 关联软件大图标地址
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * 关联软件小图标地址
     */
    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    private AppIcon() {
    }

    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            AppIcon icon = new AppIcon();
            // optString yields an empty string rather than null when a key is missing, so neither
            // URL is ever null.
            icon.iconUrl = json.optString("iconurl");
            icon.smallIconUrl = json.optString("smalliconurl");
            return icon;
        }
    };
}
