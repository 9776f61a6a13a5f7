/*
 * Carries whether the current item is collected and how many times it has been collected, both
 * parsed from JSON by PARSER. Only the flag can be changed afterwards.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionStatus implements JsonModel {

    private boolean collected;

    private int collectionTimes;

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public int getCollectionTimes() {
        return collectionTimes;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            CollectionStatus collectionStatus = new CollectionStatus();
            // Only the integer 1 counts as collected; 0, 2 or a missing key all give false.
            collectionStatus.collected = json.optInt("isCollected") == 1;
            collectionStatus.collectionTimes = json.optInt("collectionTimes");
            return collectionStatus;
        }
    };
}
