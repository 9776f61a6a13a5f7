/*
 * Builds and sends the requests for level rank lists, vouchers, invitations, activity tickets and
 * share reporting. Each method puts its arguments into a JSONObject, wraps it in an HttpRequest on
 * the server base URL plus a path constant, and hands it to ApiClient with a parser from a model
 * class or the one declared here. The two rank lookups each come as a cache read and a network
 * fetch that share URL, parser and key name. Paged calls use a lastId and pageSize instead of a
 * page number. Exceptions are printed, and the synchronous methods then return null.
 */
package app.api;

import android.content.Context;
import android.os.Handler;

import com.zebra.android.bo.InvitedPageListEntry;
import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.LevelRankPageListEntry;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementTicketData;
import com.zebra.android.bo.Voucher;
import com.zebra.android.util.ServerConfig;

import java.util.ArrayList;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;
import app.http.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelApi {
    /**
     * 等级排行榜请求地址
     */
    private static final String rankListPath = "/Application/level/getLevelRankList.do";

    /**
     * 等级排行榜详情请求地址
     */
    private static final String rankListDetailPath = "/Application/level/getLevelRankListDetail.do";

    /**
     * 等级排行详情分页请求地址
     */
    private static final String levelRankPath = "/Application/level/getLevelRank.do";

    /**
     * 优惠券列表请求地址
     */
    private static final String voucherListPath = "/Application/level/getVoucherList.do";

    /**
     * 优惠券活动列表请求地址
     */
    private static final String voucherActivityListPath = "/Application/level/getVoucherActivityList.do";

    /**
     * 邀请列表请求地址
     */
    private static final String invitedListPath = "/Application/level/getInvitedList.do";

    /**
     * 活动票券列表请求地址
     */
    private static final String activityTicketListPath = "/Application/level/getActivityTicketList.do";

    /**
     * 邀请地址
     */
    private static final String invitedUrlPath = "/Application/level/getInvitedUrl.do";

    /**
     * 分享成功请求地址
     */
    private static final String shareSuccessPath = "/Application/level/shareSuccess.do";


    /**
     * 获取等级排行榜<br>
     *
     * @param ctx 上下文
     */
    public static ApiResult getCachedLevelRankList(Context ctx) {
        // Reads the cache only, sending no request. The response is parsed by LevelRank.JSON_PARSER under the "rankList"
        // key, with no id passed.
        return ApiClient.readCacheWithKey(ctx, ServerConfig.getServerUrl(ctx)
                        .concat(rankListPath), LevelRank.JSON_PARSER,
                "rankList", null);
    }

    /**
     * 获取等级排行榜<br>
     *
     * @param ctx 上下文
     */
    public static ApiResult fetchLevelRankList(Context ctx) {
        // Network variant of getCachedLevelRankList. The trailing true is passed to
        // executeWithTagAndKey, and the same "rankList" key is used as in the cache read.
        try {
            // The endpoint receives an empty object, and unlike the battle calls no request tag is
            // set.
            JSONObject jsonObject = new JSONObject();
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(rankListPath));
            req.setJson(jsonObject);
            return ApiClient.executeWithTagAndKey(ctx, req,
                    LevelRank.JSON_PARSER, "rankList", null, true);
        } catch (Exception ex) {
            // A failure is printed and the method returns null, so callers must handle null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取排行榜对应的用户<br>
     *
     * @param ctx 上下文
     */
    public static ApiResult getCachedRankListMembers(Context ctx, String rankListId) {
        // Passes the same URL, parser, "memberList" key and rankListId as fetchRankListMembers.
        return ApiClient.readCacheWithKey(ctx, ServerConfig.getServerUrl(ctx)
                        .concat(rankListDetailPath), LevelRank.JSON_PARSER,
                "memberList", rankListId);
    }

    /**
     * 获取排行榜对应的用户<br>
     *
     * @param ctx 上下文
     */
    public static ApiResult fetchRankListMembers(Context ctx, String rankListId) {
        // Unlike the cache read, this puts rankListId into the request body itself. It also
        // uses it as the key together with "memberList".
        try {
            JSONObject jsonObject = new JSONObject();
            // A null rankListId is dropped by JSONObject.put, so the body would then be empty.
            jsonObject.put("rankListId", rankListId);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx).concat(rankListDetailPath));
            req.setJson(jsonObject);
            return ApiClient.executeWithTagAndKey(ctx, req, LevelRank.JSON_PARSER,
                    "memberList", rankListId, true);
        } catch (Exception ex) {
            // Any exception, including a JSONException from put, ends in a null return.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 分页获取等级排名
     *
     * @param ctx        上下文
     * @param objectType 查询的等级类型
     * @param objectId   排行榜id
     * @param lastId     上次的id
     * @param pageSize   分页大小
     */
    public static ApiResult getLevelRankPage(Context ctx,
                                             int objectType, String objectId,
                                             long lastId, int pageSize) {
        // Paging is by lastId: the caller passes an id from the previous page together with the
        // page size, and LevelRankPageListEntry.JSON_PARSER builds the page.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("objectType", objectType);
            jobj.put("objectId", objectId);
            // lastId is a long and goes into the body unchanged, including 0.
            jobj.put("lastId", lastId);
            jobj.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(levelRankPath));
            req.setJson(jobj);

            return ApiClient.execute(ctx, req, LevelRankPageListEntry.JSON_PARSER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 我的优惠券
     *
     * @param ctx    上下文
     * @param userId 用户id
     */
    public static ApiResult getVoucherList(Context ctx, String userId, int types) {
        // Sends userId and the int type filter, and passes "voucherList" to executeWithTag for
        // Voucher.PARSER.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("userId", userId);
            // The Java parameter is named types, but it is sent under the key "type".
            jobj.put("type", types);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(voucherListPath));
            req.setJson(jobj);

            return ApiClient
                    .executeWithTag(ctx, req, Voucher.PARSER, "voucherList");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 我的优惠券
     *
     * @param ctx    上下文
     * @param userId 用户id
     */
    public static ApiResult getUserVoucherList(Context ctx, String userId) {
        // Same endpoint, tag and parser as getVoucherList, but the body carries only userId and no
        // "type".
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("userId", userId);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(voucherListPath));
            req.setJson(jobj);

            return ApiClient
                    .executeWithTag(ctx, req, Voucher.PARSER, "voucherList");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 我的优惠券-分享活动列表
     */
    public static ApiResult getVoucherActivityList(Context ctx, String userId,
                                                   int voucherId, long lastId, int pageSize) {
        // The share-activity list for one voucher, paged by lastId;
        // MovementPageListEntry.JSON_CREATOR builds the result.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("userId", userId);
            jobj.put("voucherId", voucherId);
            jobj.put("lastId", lastId);
            jobj.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(voucherActivityListPath));
            req.setJson(jobj);

            return ApiClient.execute(ctx, req, MovementPageListEntry.JSON_CREATOR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取邀请列表
     */
    public static ApiResult getInvitedList(Context ctx, String userId, long lastId, int pageSize) {
        // Invitation list for a user, paged by lastId and pageSize, and parsed by
        // InvitedPageListEntry.JSON_PARSER.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("userId", userId);
            jobj.put("lastId", lastId);
            jobj.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(invitedListPath));
            req.setJson(jobj);

            return ApiClient.execute(ctx, req, InvitedPageListEntry.JSON_PARSER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * 获取活动票券列表
     */
    public static ApiResult getActivityTicketList(Context ctx,
                                                  String activityId) {
        // Only activityId is sent; MovementTicketData.jsonCreator builds the reply.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("activityId", activityId);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(activityTicketListPath));
            req.setJson(jobj);

            return ApiClient.execute(ctx, req, MovementTicketData.jsonCreator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 解析邀请地址返回值
     */
    private static JsonParser<ArrayList<String>> invitedUrlParser = new JsonParser<ArrayList<String>>() {

        // Always returns a two-element list, with the url at index 0 and the content at index 1.
        // The null fallback makes a missing key a null entry, so the size stays 2.
        @Override
        public ArrayList<String> parse(JSONObject data) throws JSONException {

            ArrayList<String> result = new ArrayList<String>();
            result.add(data.optString("url", null));
            result.add(data.optString("content", null));
            return result;
        }
    };

    /**
     * 获取邀请地址
     */
    public static void requestInvitedUrl(Context ctx, Handler handler,
                                         BaseCallback callback, String userId) {
        // The request is tagged with its path, and the parsed list reaches callback through
        // handler. If building the request fails, the exception is only printed.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(invitedUrlPath);
            JSONObject requestObject = new JSONObject();
            requestObject.put("userId", userId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(invitedUrlPath);
            req.setJson(requestObject);

            // invitedUrlParser supplies the list that the callback receives.
            ApiClient.executeAsync(ctx, req, invitedUrlParser, handler,
                    callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 分享成功
     */
    public static ApiResult reportShareSuccess(Context ctx, String userId, String platform) {
        // The platform string is sent as given, with a null parser.
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("userId", userId);
            requestObj.put("platform", platform);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(shareSuccessPath));
            req.setJson(requestObj);
            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * 分享成功-活动
     */
    public static ApiResult reportActivityShareSuccess(Context ctx, String userId, String platform, String activityId) {
        // Same endpoint as reportShareSuccess, with "contentType" set to "activity" plus the
        // activity's id.
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("userId", userId);
            requestObj.put("platform", platform);
            requestObj.put("contentType", "activity");
            requestObj.put("activityId", activityId);
            HttpRequest req = new HttpRequest(ServerConfig.getServerUrl(ctx)
                    .concat(shareSuccessPath));
            req.setJson(requestObj);

            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
