/*
 * Fetches ranking and store lists in pairs. One method reads a stored result from CacheStore via
 * ApiClient, and the matching method posts a request and writes its reply back with overwrite set
 * to true. The two methods in each pair build the same cache key from the same inputs, so changing
 * the key format in one without the other makes reads miss fresh data. getMyRankList is the
 * exception: it has no cache key and chooses its path from contentType.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import com.zebra.android.bo.DiscoverRank;
import com.zebra.android.bo.MatchStore;
import com.zebra.android.bo.OrderPageListEntry;
import com.zebra.android.bo.RankList;
import com.zebra.android.util.ServerConfig;

import app.http.ApiResult;
import app.http.HttpRequest;

import org.json.JSONObject;

public class RankApi {

    private static final String rankListPath = "/Application/rank/getRankList.do";
    private static final String contestRankListPath = "/Application/rank/getContestRankList.do";
    private static final String leagueRankListPath = "/Application/rank/getLeagueRankList.do";
    private static final String myContestRankListPath = "/Application/rank/getMyContestRankList.do";
    private static final String myLeagueRankListPath = "/Application/rank/getMyLeagueRankList.do";
    private static final String storeListPath = "/Application/rank/getStoreList.do";

    /**
     * Cache-only read. The key is "rankList" plus the userId, so "42" gives "rankList42", and a
     * null userId gives "rankList". The list key is "rankList".
     */
    public static ApiResult getRankList(Context context, String userId) {
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(rankListPath);
        String key;
        if (userId != null) {
            key = "rankList" + userId;
        } else {
            key = "rankList";
        }
        return ApiClient.readCacheWithKey(context, url, DiscoverRank.jsonCreator, "rankList", key);
    }

    /**
     * Network counterpart of getRankList, with the same list key and cache key. An empty userId
     * leaves "userId" out of the body and also yields the key "rankList", so it shares the entry
     * used for a null userId. No request tag is set here.
     */
    public static ApiResult getRankListForUser(Context context, String userId) {
        try {
            String domain = ServerConfig.getDomain(context);
            String url = domain.concat(rankListPath);
            JSONObject object = new JSONObject();
            if (!TextUtils.isEmpty(userId)) {
                object.put("userId", userId);
            }
            HttpRequest request = new HttpRequest(url);
            request.setJson(object);
            String key;
            if (userId != null) {
                key = "rankList" + userId;
            } else {
                key = "rankList";
            }
            return ApiClient.executeWithTagAndKey(context, request, DiscoverRank.jsonCreator, "rankList", key, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cache-only read. The key joins battleType and cityId with an underscore, so battle 3 in city
     * 10 gives "3_10".
     */
    public static ApiResult getStoreList(Context context, int battleType, int cityId) {
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(storeListPath);
        StringBuilder builder = new StringBuilder();
        builder.append(battleType).append("_").append(cityId);
        return ApiClient.readCacheWithKey(context, url, MatchStore.JSON_PARSER, "storeList", builder.toString());
    }

    /**
     * Posts both values and writes the reply under the same "battleType_cityId" key and the list
     * key "storeList" that getStoreList reads.
     */
    public static ApiResult getStoreListByBattle(Context context, int battleType, int cityId) {
        try {
            String domain = ServerConfig.getDomain(context);
            String url = domain.concat(storeListPath);
            JSONObject object = new JSONObject();
            object.put("battleType", battleType);
            object.put("cityId", cityId);
            HttpRequest request = new HttpRequest(url);
            request.setJson(object);
            StringBuilder builder = new StringBuilder();
            builder.append(battleType).append("_").append(cityId);
            return ApiClient.executeWithTagAndKey(context, request, MatchStore.JSON_PARSER, "storeList", builder.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key has four parts, so battle 1, subject 2, city 10, store 0 gives "1_2_10_0". The
     * parser is picked by subjectType, the same way the fetch method picks it.
     */
    public static ApiResult getContestRankList(Context context, int battleType, int subjectType, int cityId, int storeId) {
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(contestRankListPath);
        StringBuilder builder = new StringBuilder();
        builder.append(battleType).append("_").append(subjectType).append("_").append(cityId).append("_").append(storeId);
        return ApiClient.readCache(context, url, RankList.getContestParser(subjectType), builder.toString());
    }

    public static ApiResult getContestRankListForUser(Context context, String userId, int battleType,
                                                      int subjectType, int cityId, int storeId) {
        try {
            String domain = ServerConfig.getDomain(context);
            String url = domain.concat(contestRankListPath);
            JSONObject object = new JSONObject();
            if (!TextUtils.isEmpty(userId)) {
                object.put("userId", userId);
            }
            object.put("battleType", battleType);
            object.put("subjectType", subjectType);
            object.put("cityId", cityId);
            // storeId goes into the body only when it is positive, but it is always part of the
            // key, so 0 still produces "..._0".
            if (storeId > 0) {
                object.put("storeId", storeId);
            }
            HttpRequest request = new HttpRequest(url);
            request.setJson(object);
            StringBuilder builder = new StringBuilder();
            builder.append(battleType).append("_").append(subjectType).append("_").append(cityId).append("_").append(storeId);
            // Because overwrite is true, executeConditional passes the cache key on, and this
            // reply replaces what getContestRankList reads.
            return ApiClient.executeConditional(context, request, RankList.getContestParser(subjectType),
                    builder.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cache key order is battle, subject, province, city, so 1, 2, 0, 0 gives "1_2_0_0".
     */
    public static ApiResult getLeagueRankList(Context context, int battleType, int subjectType, int provinceId, int cityId) {
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(leagueRankListPath);
        StringBuilder builder = new StringBuilder();
        builder.append(battleType).append("_").append(subjectType).append("_").append(provinceId).append("_").append(cityId);
        return ApiClient.readCache(context, url, RankList.getLeagueParser(subjectType), builder.toString());
    }

    public static ApiResult getLeagueRankListForUser(Context context, String userId, int battleType,
                                                     int subjectType, int provinceId, int cityId) {
        try {
            String domain = ServerConfig.getDomain(context);
            String url = domain.concat(leagueRankListPath);
            JSONObject object = new JSONObject();
            if (!TextUtils.isEmpty(userId)) {
                object.put("userId", userId);
            }
            object.put("battleType", battleType);
            object.put("subjectType", subjectType);
            // provinceId and cityId are sent only when positive, but both appear in the key
            // whatever their value.
            if (provinceId > 0) {
                object.put("provinceId", provinceId);
            }
            if (cityId > 0) {
                object.put("cityId", cityId);
            }
            HttpRequest request = new HttpRequest(url);
            request.setJson(object);
            StringBuilder builder = new StringBuilder();
            builder.append(battleType).append("_").append(subjectType).append("_").append(provinceId).append("_").append(cityId);
            return ApiClient.executeConditional(context, request, RankList.getLeagueParser(subjectType),
                    builder.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * contentType 1 selects the contest path; any other value selects the league path. Both
     * replies are parsed with OrderPageListEntry.jsonCreator and are not cached under a key.
     */
    public static ApiResult getMyRankList(Context context, String userId, int contentType) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("userId", userId);
            HttpRequest request;
            if (contentType == 1) {
                request = new HttpRequest(domain.concat(myContestRankListPath));
                request.setTag(myContestRankListPath);
            } else {
                request = new HttpRequest(domain.concat(myLeagueRankListPath));
                request.setTag(myLeagueRankListPath);
            }
            request.setJson(object);
            return ApiClient.execute(context, request, OrderPageListEntry.jsonCreator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
