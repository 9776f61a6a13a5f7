/*
 * Reads a day count, the current experience and the experience for the next level from JSON. All
 * three keys are required.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelInfo implements JsonModel {

    private int day;
    /**
     * current exp
     */
    private int exp;

    private int nextExp;

    public int getDay() {
        return day;
    }

    public int getExp() {
        return exp;
    }

    public int getNextExp() {
        return nextExp;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            LevelInfo levelInfo = new LevelInfo();
            // getInt throws JSONException when a key is missing or not a number, so a partial
            // response fails the parse instead of defaulting to 0.
            levelInfo.day = json.getInt("day");
            levelInfo.exp = json.getInt("exp");
            levelInfo.nextExp = json.getInt("nextExp");
            return levelInfo;
        }
    };
}
