/*
 * Gets hot search keywords, hot activities and global search results from the server. Each of the
 * two cache readers builds the same full URL as its network counterpart and passes the same parser
 * and list key to ApiClient.readCacheWithKey. The network methods post a JSON body through
 * executeWithTagAndKey or executeConditional, with parsing done by KEYWORD_PARSER,
 * Movement.JSON_CREATOR or GlobalSearchEntity.JSON_PARSER. On a caught exception they return null.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import app.http.ApiResult;
import app.http.HttpRequest;
import app.http.JsonParser;

import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.GlobalSearchEntity;
import com.zebra.android.bo.Movement;
import com.zebra.android.util.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchApi {
    private static final String GLOBAL_SEARCH_URL = "/Application/Activity/globalSearch.do";
    private static final String HOT_ACTIVITY_URL = "/Application/Activity/getHotSearchActivity.do";
    private static final String HOT_KEYWORD_URL = "/Application/Activity/getHotKeyWord.do";

    /**
     * Uses optString, so an entry without "keyWord" yields "" instead of throwing.
     */
    private static JsonParser<String> KEYWORD_PARSER = new JsonParser<String>(){

        @Override
        public String parse(JSONObject jsonObject) throws JSONException {
            return parseKeyWord(jsonObject);
        }

        public String parseKeyWord(JSONObject jsonObject) throws JSONException {
            return jsonObject.optString("keyWord");
        }
    };

    public static ApiResult getHotKeyWords(Context context) {
        String endpoint = ServerConfig.getServerUrl(context).concat(HOT_KEYWORD_URL);
        // Passes the list key "keyWordList" and KEYWORD_PARSER, the same pair fetchHotKeyWordsSync
        // passes for this URL. No request is built here.
        return ApiClient.readCacheWithKey(context, endpoint, KEYWORD_PARSER, "keyWordList", null);
    }

    public static ApiResult fetchHotKeyWordsSync(Context context) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(HOT_KEYWORD_URL));
            httpRequest.setJson(botBodyParam);
            // The empty body is still set, and the request has no tag, unlike
            // getHotActivitiesNearby.
            ret = ApiClient.executeWithTagAndKey(context, httpRequest, KEYWORD_PARSER, "keyWordList", null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static ApiResult getHotActivities(Context context) {
        String endpoint = ServerConfig.getServerUrl(context).concat(HOT_ACTIVITY_URL);
        // Passes the key "activityList" and Movement.JSON_CREATOR, the same pair
        // getHotActivitiesNearby uses for this URL.
        return ApiClient.readCacheWithKey(context, endpoint, Movement.JSON_CREATOR, "activityList", null);
    }

    /**
     * 获取热门活动列表, 并设置经度纬度和城市id
     *
     * @param userId
     * @param location
     * @param cityId
     * @return
     */
    public static ApiResult getHotActivitiesNearby(Context context, String userId, DelimitedRecord location, int cityId) {

        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            // Every filter is optional: userId is left out when null, each coordinate when empty,
            // and cityId unless it is positive.
            if (userId != null) {
                botBodyParam.put("userId", userId);
            }
            if (location != null) {
                // The location's longitude and latitude go out; each key is left out when its value
                // is null or empty.
                if (!TextUtils.isEmpty(location.getLongitude())) {
                    botBodyParam.put("longitude", location.getLongitude());
                }
                if (!TextUtils.isEmpty(location.getLatitude())) {
                    botBodyParam.put("latitude", location.getLatitude());
                }
            }
            // A cityId of 0 or less is not sent, so callers can pass 0 for no city.
            if(cityId > 0) {
                botBodyParam.put("cityId", cityId);
            }
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(HOT_ACTIVITY_URL));
            httpRequest.setTag(HOT_ACTIVITY_URL);
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.executeWithTagAndKey(context, httpRequest, Movement.JSON_CREATOR, "activityList", null, true);
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return ret;
    }


    public static ApiResult globalSearch(Context context, String keyword) {
        // Passes pageSize 0, which the overload below treats as "not set" and leaves out of the
        // body.
        return globalSearch(context, keyword, 0);
    }

    /**
     * 全局搜索, 忽视地域和cityId
     *
     * @param keyword 搜索关键字
     */
    public static ApiResult globalSearch(Context context, String keyword, int pageSize) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("keyword", keyword);
            // pageSize is sent only when positive; for example, 20 adds "pageSize":20, while 0
            // leaves the key out.
            if(pageSize > 0) {
                botBodyParam.put("pageSize", pageSize);
            }
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GLOBAL_SEARCH_URL));
            httpRequest.setTag(GLOBAL_SEARCH_URL);
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.executeConditional(context, httpRequest, GlobalSearchEntity.JSON_PARSER, null, true);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }
}
