/*
 * Holds three display switches, for ads, rankings and circles, read from JSON by PARSER and
 * exposed read-only.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowSwitch implements JsonModel {

    /**
     * 广告是否显示
     */
    private boolean adShow;
    /**
     * 排行榜是否显示
     */
    private boolean rankShow;
    /**
     * 圈子是否显示
     */
    private boolean circleShow;

    public boolean isAdShow() {
        return adShow;
    }

    public boolean isRankShow() {
        return rankShow;
    }

    public boolean isCircleShow() {
        return circleShow;
    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            ShowSwitch showSwitch = new ShowSwitch();
            // getInt makes each of the three keys mandatory and throws JSONException if any is
            // absent. Only the value 1 turns a switch on, so 0 and 2 both hide it.
            showSwitch.adShow = json.getInt("isAdShow") == 1;
            showSwitch.rankShow = json.getInt("isRankShow") == 1;
            showSwitch.circleShow = json.getInt("isCircleShow") == 1;
            return showSwitch;
        }
    };
}
