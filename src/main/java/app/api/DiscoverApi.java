/*
 * Fetches discover-page settings, rotating banner images, advertisements and recommended
 * activities from the server. Each content type has a method that reads through ApiClient's cache
 * helpers by URL, plus a method that posts a JSON body to the same URL. The posting methods catch
 * every exception, print it and return null; the cache-reading methods have no try block. The
 * paging method sets the trailing boolean of executeConditional only for the first page.
 */
package app.api;

import android.content.Context;

import app.http.ApiResult;
import app.http.HttpRequest;

import com.zebra.android.bo.DiscoverAdvertisement;
import com.zebra.android.bo.DiscoverRotate;
import com.zebra.android.bo.MovementOperationPageListEntry;
import com.zebra.android.bo.ShowSwitch;
import com.zebra.android.util.ServerConfig;

import org.json.JSONObject;

/**
 * 活动，轮播图片相关API
 */
public class DiscoverApi {

    /**
     * Paths are joined to the domain, and the cache readers below use that full URL, so a read and
     * a post for the same content share one URL.
     */
    private static final String discoverSettingPath = "/Application/discover/getDiscoverSetting.do";//发现页设置
    private static final String rotateListPath = "/Application/discover/getRotateList.do";//轮播图片
    private static final String advertisementPath = "/Application/Activity/getAdviertisement.do";//广告
    private static final String activityOperationPushPath = "/Application/Activity/getActivityOperationPush.do";//活动推荐

    /**
     * 获取发现页设置
     */
    public static ApiResult getDiscoverSetting(Context context) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject pm = new JSONObject();
            HttpRequest request = new HttpRequest(domain.concat(discoverSettingPath));
            request.setJson(pm);
            return ApiClient.execute(context, request,
                    ShowSwitch.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 首页轮播广告
     */
    public static ApiResult getRotateList(Context context) {
        // Passes the same URL and "rotateList" tag that getRotateListByCity hands to
        // executeWithTagAndKey, with no extra key.
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(rotateListPath);
        return ApiClient.readCacheWithKey(context, url,
                DiscoverRotate.jsonCreator, "rotateList",
                null);
    }

    /**
     * 首页轮播广告（按城市）
     */
    public static ApiResult getRotateListByCity(Context context, int cityId) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject pm = new JSONObject();
            // A negative cityId leaves the field out, but 0 is sent: cityId -1 gives {}, cityId 0
            // gives {"cityId":0}.
            if (cityId >= 0) {
                pm.put("cityId", cityId);
            }
            HttpRequest request = new HttpRequest(domain.concat(rotateListPath));
            request.setJson(pm);
            return ApiClient.executeWithTagAndKey(context, request,
                    DiscoverRotate.jsonCreator, "rotateList", null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取广告
     */
    public static ApiResult getAdvertisement(Context context) {
        // Reads by URL alone, with a null key, using the same parser as getAdvertisementOnce.
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(advertisementPath);
        return ApiClient.readCache(context, url, DiscoverAdvertisement.PARSER, null);
    }

    /**
     * 获取广告
     */
    public static ApiResult getAdvertisementOnce(Context context) {
        // Posts an empty JSON object and always passes true as the last argument of
        // executeConditional.
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject pm = new JSONObject();
            HttpRequest request = new HttpRequest(domain.concat(advertisementPath));
            request.setJson(pm);
            return ApiClient.executeConditional(context, request,
                    DiscoverAdvertisement.PARSER, null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 活动推荐第一页
     */
    public static ApiResult getActivityOperationPush(Context context) {
        // Uses the same URL and parser as getActivityOperationPushPage with a null key, so both
        // refer to the same stored entry.
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(activityOperationPushPath);
        return ApiClient.readCache(context, url, MovementOperationPageListEntry.PARSER, null);
    }

    /**
     * 活动推荐分页
     */
    public static ApiResult getActivityOperationPushPage(Context context, long lastId, int pageSize) {
        try {
            String domain = ServerConfig.getDomain(context);

            JSONObject pm = new JSONObject();
            // A negative lastId omits the field, but 0 is sent and also makes the last argument
            // true: lastId 0 with pageSize 20 gives {"lastId":0,"pageSize":20} and true, while
            // lastId 55 gives false.
            if (lastId >= 0) {
                pm.put("lastId", lastId);
            }
            pm.put("pageSize", pageSize);

            HttpRequest request = new HttpRequest(domain.concat(activityOperationPushPath));
            request.setJson(pm);
            return ApiClient.executeConditional(context, request,
                    MovementOperationPageListEntry.PARSER,
                    null, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
