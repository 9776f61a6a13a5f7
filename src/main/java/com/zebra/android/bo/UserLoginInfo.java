/*
 * Keeps the login session: a token, the user id, third-party login details and the nested User
 * profile. fromJson and toJson read and write the same keys. Absent keys are read as null and null
 * fields are left out on write, so a saved object reloads with the same values. PARSER builds a
 * fresh instance through fromJson.
 */
package com.zebra.android.bo;

import android.text.TextUtils;

import app.data.JsonSerializable;
import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 登录用户信息实体
 * </p>
 */
public class UserLoginInfo implements JsonSerializable, JsonModel {
    private String token;

    private User userInfo;

    private String userId;
    private String thirdPartPlatform;
    private String thirdPartUserId;
    private String thirdPartUnionId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Prefers the stored userId and falls back to the profile's id, returning null only when both
     * are missing. For example, an instance built from a User alone answers with that user's id.
     */
    public String getUserId() {
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        if (userInfo != null) {
            return userInfo.getUserId();
        }
        return null;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public UserLoginInfo() {

    }

    public UserLoginInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public void fromJson(JSONObject object) throws JSONException {
        // The null default keeps missing keys as null instead of an empty string, which lets
        // toJson skip them.
        token = object.optString("token", null);
        userId = object.optString("userId", null);
        thirdPartPlatform = object.optString("thirdPartPlatform", null);
        thirdPartUserId = object.optString("thirdPartUserId", null);
        thirdPartUnionId = object.optString("thirdPartUnionId", null);

        JSONObject userJson = object.optJSONObject("userInfo");
        if (userJson != null) {
            // An existing User is reused and refilled rather than replaced, so references held
            // elsewhere see the new data.
            if (userInfo == null) {
                userInfo = new User();
            }
            userInfo.fromJson(userJson);
        } else {
            // A missing or non-object "userInfo" clears any profile held before.
            userInfo = null;
        }
    }

    @Override
    public void toJson(JSONObject object) throws JSONException {
        if (token != null) {
            object.put("token", token);
        }
        if (userId != null) {
            object.put("userId", userId);
        }
        if (thirdPartPlatform != null) {
            object.put("thirdPartPlatform", thirdPartPlatform);
        }
        if (thirdPartUserId != null) {
            object.put("thirdPartUserId", thirdPartUserId);
        }
        if (thirdPartUnionId != null) {
            object.put("thirdPartUnionId", thirdPartUnionId);
        }
        if (userInfo != null) {
            // The profile is written as a nested object, which fromJson reads back through
            // User.fromJson.
            JSONObject userJson = new JSONObject();
            userInfo.toJson(userJson);
            object.put("userInfo", userJson);
        }
    }

    @Override
    public String toString() {
        // Shows only the token and the profile, not the user id or the third-party fields.
        return "UserLoginInfo{" +
                "token='" + token + '\'' +
                ", userInfo=" + userInfo +
                '}';
    }

    public String getThirdPartPlatform() {
        return thirdPartPlatform;
    }

    public void setThirdPartPlatform(String thirdPartPlatform) {
        this.thirdPartPlatform = thirdPartPlatform;
    }

    public String getThirdPartUserId() {
        return thirdPartUserId;
    }

    public void setThirdPartUserId(String thirdPartUserId) {
        this.thirdPartUserId = thirdPartUserId;
    }

    public String getThirdPartUnionId() {
        return thirdPartUnionId;
    }

    public void setThirdPartUnionId(String thirdPartUnionId) {
        this.thirdPartUnionId = thirdPartUnionId;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            UserLoginInfo userLoginInfo = new UserLoginInfo();
            userLoginInfo.fromJson(json);
            return userLoginInfo;
        }
    };
}
