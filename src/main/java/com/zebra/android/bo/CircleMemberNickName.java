/*
 * Holds a member's nickname read from a server reply. PARSER creates a new instance and copies
 * "nick_name" into it, leaving null when the key is missing.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's nickname in a circle group ("nick_name", as mygroupnickname.do sets it).
 */
public class CircleMemberNickName implements JsonModel {
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            CircleMemberNickName name = new CircleMemberNickName();
            // The null fallback keeps a missing key apart from an empty name.
            name.nickName = json.optString("nick_name", null);
            return name;
        }
    };
}
