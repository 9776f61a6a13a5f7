/*
 * Builds and sends the requests for creating, searching, joining, leaving, deleting and scoring
 * battles. Each method puts its arguments into a JSONObject body, wraps it in an HttpRequest for
 * the server base URL plus one of the path constants, tags the request with that path, and hands
 * it to ApiClient together with one of the parsers declared here or on a model class. The
 * synchronous methods return the ApiResult, and any exception while building or sending is printed
 * and turned into a null return. The Async variants pass a Handler and BaseCallback to
 * executeAsync and return nothing. Some lookups have a cache-read method and a network method that
 * use the same URL and parser.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;
import com.zebra.android.bo.ScoreInfo;
import com.zebra.android.util.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.http.BaseCallback;
import app.http.JsonModel;
import app.http.JsonParser;
import app.http.ObjectParser;
import app.http.HttpRequest;
import app.http.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约球接口<br>
 */
public class BattleApi {
    /**
     * 搜索约球对应的地址
     */
    private static final String searchBattlePath = "/Application/battle/searchBattle.do";

    /**
     * 获取约球类型对应的地址
     */
    private static final String battleTypePath = "/Application/battle/getBattleType.do";

    /**
     * 创建约球对应的地址
     */
    private static final String createBattlePath = "/Application/battle/createBattle.do";

    /**
     * 设置约球图像对应的地址
     */
    private static final String setBattleImgPath = "/Application/battle/setBattleImg.do";

    /**
     * 获取比赛详情路径地址
     */
    private static final String battleInfoPath = "/Application/battle/getBattleInfo.do";

    /**
     * 删除比赛路径地址
     */
    private static final String deleteBattlePath = "/Application/battle/deleteBattle.do";

    /**
     * 退出比赛路径地址
     */
    private static final String outOfBattlePath = "/Application/battle/outOfBattle.do";

    /**
     * 申请加入比赛路径地址
     */
    private static final String applyForBattlePath = "/Application/battle/applyForBattle.do";

    /**
     * 查询个人比赛项接口
     */
    private static final String battleListByUserPath = "/Application/battle/getBattleListByUser.do";

    /**
     * 录入比赛结果接口
     */
    private static final String setBattleResultPath = "/Application/battle/setBattleResult.do";

    /**
     * 获取比赛分数列表接口
     */
    private static final String battleScoreListPath = "/Application/battle/getBattleScoreList.do";

    /**
     * 同意比赛接口
     */
    private static final String agreeBattlePath = "/Application/battle/agreeBattle.do";

    /**
     * 同意申请
     */
    private static final String agreeApplyPath = "/Application/battle/agreeApply.do";
    /**
     * 确认结果
     */
    private static final String updateResultStatusPath = "/Application/battle/updateResultStatus.do";

    /**
     * 解析比赛类型及状态列表
     */
    public static ObjectParser battleTypeParser = new ObjectParser() {

        // Builds one MatchFilter from the reply. Each array is read with optJSONArray, so a
        // missing "typeList" or "statusList" leaves that part of the filter unset instead of
        // setting an empty list.
        @Override
        public JsonModel parse(JSONObject data) throws JSONException {

            MatchFilter filter = new MatchFilter();

            JSONArray typeArray = data.optJSONArray("typeList");
            if (typeArray != null) {

                int count = typeArray.length();
                List<MatchSportsType> sportTypes = new ArrayList<MatchSportsType>();
                for (int i = 0; i < count; i++) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // stops the whole parse rather than skipping that element.
                    JSONObject obj = typeArray.getJSONObject(i);
                    // The cast relies on MatchSportsType.JSON_PARSER returning a MatchSportsType;
                    // any other type would throw ClassCastException here.
                    MatchSportsType sportDomain = (MatchSportsType) MatchSportsType.JSON_PARSER
                            .parse(obj);
                    sportTypes.add(sportDomain);
                }
                // Reached only when the array exists, so an empty "typeList" array still sets an
                // empty list, unlike a missing one.
                filter.setSportsTypes(sportTypes);
            }

            // The status list is handled the same way as the type list: it is optional, and each
            // element must be an object.
            JSONArray statusArray = data.optJSONArray("statusList");
            if (statusArray != null) {
                int count = statusArray.length();
                List<MatchState> states = new ArrayList<MatchState>();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = statusArray.getJSONObject(i);
                    MatchState state = (MatchState) MatchState.JSON_PARSER.parse(obj);
                    states.add(state);
                }
                filter.setStates(states);
            }

            // The filter is returned even if neither array was present, in which case both lists
            // stay at whatever MatchFilter starts with.
            return filter;
        }
    };

    /**
     * Used by createBattle to pull the new battle's id out of the reply; optString does not throw
     * when "battleId" is missing.
     */
    public static JsonParser<String> battleIdParser = new JsonParser<String>() {

        @Override
        public String parse(JSONObject data) throws JSONException {
            return data.optString("battleId");
        }
    };

    /**
     * Reuses ActivityApi.MovementPhotoEntry to hold the id and URL of an uploaded battle image.
     */
    private static ObjectParser battleImgParser = new ObjectParser() {

        // Used by setBattleImage. Both keys are read with optString, so a reply lacking either one
        // still yields an entry instead of an exception.
        @Override
        public JsonModel parse(JSONObject data) throws JSONException {

            ActivityApi.MovementPhotoEntry entry = new ActivityApi.MovementPhotoEntry();
            entry.imageId = data.optString("imgId");
            entry.imageUrl = data.optString("imgUrl");

            return entry;
        }
    };

    /**
     * 根据查询条件搜索约球列表
     *
     * @param ctx        上下文
     * @param categoryId 类型
     * @return 约球列表
     */
    public static ApiResult searchBattles(Context ctx, String categoryId) {
        // The category is the cache key, as searchBattlesFiltered stores its first page.
        return ApiClient.readCache(ctx, ServerConfig.getServerUrl(ctx)
                .concat(searchBattlePath), MatchPageListEntry.JSON_PARSER, categoryId);
    }


    /**
     * 根据分页和附近筛选条件搜索约球列表
     */
    public static ApiResult searchBattlesFiltered(Context ctx,
                                                  DelimitedRecord location,
                                                  String categoryId,
                                                  String status,
                                                  String query,
                                                  int cityId,
                                                  int pageNo, int pageSize) {
        // Any exception here, from JSONObject.put, ServerConfig or ApiClient, is printed and the
        // method falls through to return null, so callers must check for a null result.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(searchBattlePath);
            JSONObject json = new JSONObject();
            // A null or empty query leaves "text" out of the body entirely rather than sending an
            // empty string.
            if (!TextUtils.isEmpty(query)) {
                json.put("text", query);
            }
            // searchBattlesNearby reads the same location fields.
            if (null != location) {
                // Each coordinate is checked on its own, so a location with only a longitude sends
                // just "longitude".
                if (!TextUtils.isEmpty(location.getLongitude())) {
                    json.put("longitude", location.getLongitude());
                }
                if (!TextUtils.isEmpty(location.getLatitude())) {
                    json.put("latitude", location.getLatitude());
                }

            }
            // A null or empty categoryId sends no "type" key; the same value is still passed to
            // ApiClient below as the key.
            if (!TextUtils.isEmpty(categoryId)) {
                json.put("type", categoryId);
            }

            if (!TextUtils.isEmpty(status)) {
                json.put("status", status);
            }
            // Only positive ids are sent: cityId 0 adds nothing, while cityId 12 adds "cityId":12.
            if (cityId > 0) {
                json.put("cityId", cityId);
            }
            // Page number and size are always sent as given, with no range check.
            json.put("pageNo", pageNo);
            json.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(url);
            // Tagging with the path constant gives every search request the same tag, including
            // those sent from searchBattlesNearby.
            req.setTag(searchBattlePath);
            req.setJson(json);

            // categoryId doubles as the cache key, and the trailing flag is true only for page
            // 1. Later pages are passed false.
            return ApiClient.executeConditional(ctx, req,
                    MatchPageListEntry.JSON_PARSER, categoryId, pageNo == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after the catch block, so null here always means an exception was thrown
        // above.
        return null;
    }

    /**
     * 查询约球类型
     *
     * @return 约球类型
     */
    public static ApiResult getBattleTypes(Context ctx) {
        // Passes the same URL and parser as getBattleTypesCached, with a null key, so the two
        // calls match on all three.
        return ApiClient.readCache(ctx, ServerConfig.getServerUrl(ctx)
                .concat(battleTypePath), battleTypeParser, null);
    }

    /**
     * 查询约球类型
     */
    public static ApiResult getBattleTypesCached(Context ctx) {
        // Starts as null so that the final return yields null when the try block throws before
        // assigning it.
        ApiResult result = null;
        try {
            String urlStr = ServerConfig.getServerUrl(ctx).concat(battleTypePath);
            // The endpoint receives an empty JSON object; the body is still set so that the
            // request carries JSON.
            JSONObject requestObject = new JSONObject();
            HttpRequest req = new HttpRequest(urlStr);
            req.setTag(battleTypePath);
            req.setJson(requestObject);
            // The key is null and the flag is true, the same combination that the paged searches
            // use for their first page.
            result = ApiClient.executeConditional(ctx, req, battleTypeParser,
                    null, true);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 创建约球
     *
     * @param ctx    上下文
     * @param userId 发起人id
     * @param match  创建比赛
     * @return 新创建的比赛id
     */

    public static ApiResult createBattle(Context ctx, String userId,
                                         Match match, String rankListId) {
        // A null match throws NullPointerException at the first getter; the catch turns that into
        // a null return.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(createBattlePath);
            JSONObject json = new JSONObject();
            // Values are put as the getters return them; org.json drops a key whose value is null,
            // so null fields are simply absent from the body.
            json.put("theme", match.getTheme());
            json.put("type", match.getType());
            json.put("startingTime", match.getStartingTime());
            json.put("endTime", match.getEndTime());
            json.put("closeTime", match.getCloseTime());
            json.put("area", match.getArea());
            json.put("address", match.getAddress());
            json.put("longitude", match.getLongitude());
            json.put("latitude", match.getLatitude());
            json.put("budget", match.getBudget());
            json.put("subjectType", match.getSubjectType());
            json.put("subjectId", match.getSubjectId());
            // objectId and introduction are checked explicitly, so they are omitted when null and
            // sent otherwise.
            if (match.getObjectId() != null) {
                json.put("objectId", match.getObjectId());
            }
            json.put("userId", userId);
            if (match.getIntroduction() != null) {
                json.put("introduction", match.getIntroduction());
            }

            // Only the number of images is sent here, and a null image list counts as 0. The image
            // files themselves go through setBattleImage, which takes a battleId and an index.
            int imgNum = 0;
            if (match.getImageList() != null) {
                imgNum = match.getImageList().size();
            }

            json.put("imgNumber", imgNum);
            json.put("onlineOrTheLine", match.getOnLineOrTheLine());
            // rankListId is optional, and a null value sends no key.
            if (rankListId != null) {
                json.put("rankListId", rankListId);
            }

            HttpRequest req = new HttpRequest(url);
            req.setTag(createBattlePath);
            req.setJson(json);

            // battleIdParser turns the reply into the new battle's id string.
            return ApiClient.execute(ctx, req, battleIdParser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 添加约球图像
     *
     * @param ctx      上下文
     * @param path     图像路径
     * @param battleId 约球id
     * @param index    序号
     */
    public static ApiResult setBattleImage(Context ctx, String path,
                                           String battleId, int index) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(setBattleImgPath);
            JSONObject json = new JSONObject();
            // index is sent as "imgNumber", the same key that createBattle uses for the image
            // count.
            json.put("battleId", battleId);
            json.put("imgNumber", index);

            HttpRequest req = new HttpRequest(url);
            req.setTag(setBattleImgPath);
            req.setJson(json);
            // The file is attached as a part named "icon" beside the JSON body. new File does not
            // check that the path exists, so a bad path only fails later, inside execute.
            req.addFilePart("icon", new File(path), null, null);

            // battleImgParser returns the uploaded image's id and URL in an
            // ActivityApi.MovementPhotoEntry.
            return ApiClient.execute(ctx, req, battleImgParser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 获取比赛详情
     *
     * @param ctx       上下文
     * @param matchBoId 约球id
     * @return 比赛详情
     */
    public static ApiResult getBattleDetail(Context ctx, String matchBoId) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(battleInfoPath);
            JSONObject json = new JSONObject();
            // The body needs only the battle id.
            json.put("battleId", matchBoId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(battleInfoPath);
            req.setJson(json);
            // The match has its own "status", so it comes nested: the top level's is the reply's.
            req.setRootKey("battle");

            // The key embeds the battle id, so id "42" gives "getMatchDetail_42" and each battle
            // has its own entry; the flag is always true.
            return ApiClient.executeConditional(ctx, req, Match.JSON_PARSER,
                    "getMatchDetail_" + matchBoId, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 退出比赛
     *
     * @param ctx       上下文
     * @param userId    用户id
     * @param matchBoId 约球id
     * @return 操作结果
     */
    public static ApiResult quitBattle(Context ctx, String matchBoId,
                                       String userId) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(outOfBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(outOfBattlePath);
            req.setJson(json);

            // No parser is given, so this class builds no model from the reply and callers work
            // with the ApiResult itself.
            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 退出比赛
     *
     * @param ctx       上下文
     * @param handler   发起请求线程对应的Handler
     * @param callback  处理请求结果的回调对象
     * @param userId    用户id
     * @param matchBoId 约球id
     */
    public static void quitBattleAsync(Context ctx, String matchBoId,
                                       String userId, Handler handler,
                                       BaseCallback callback) {
        // The body and tag match quitBattle. If building the request throws, the exception is only
        // printed, and the callback is not invoked from this method.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(outOfBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(outOfBattlePath);
            req.setJson(json);

            // The reply is delivered to callback through handler rather than returned.
            ApiClient.executeAsync(ctx, req, null, handler, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除比赛
     *
     * @param ctx       上下文
     * @param matchBoId 约球id
     * @return 操作结果
     */
    public static ApiResult deleteBattle(Context ctx, String matchBoId,
                                         String userId) {
        // The body carries both the battle id and the acting user's id.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(deleteBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(deleteBattlePath);
            req.setJson(json);

            // A null parser is passed, as in quitBattle.
            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 删除比赛<br>
     */
    public static void deleteBattleAsync(Context ctx, String matchBoId,
                                         String userId, Handler handler,
                                         BaseCallback callback) {
        // This mirrors deleteBattle, but delivery goes through handler and callback. A failure
        // while building the request reaches neither of them.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(deleteBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            HttpRequest req = new HttpRequest(url);
            req.setTag(deleteBattlePath);
            req.setJson(json);

            ApiClient.executeAsync(ctx, req, null, handler, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 申请加入比赛
     *
     * @param ctx       上下文
     * @param matchBoId 约球id
     * @param userId    用户id
     * @return 操作结果
     */
    public static ApiResult applyForBattle(Context ctx, String matchBoId,
                                           String userId, String circleId) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(applyForBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            // circleId is optional; a null or empty value leaves the key out.
            if (!TextUtils.isEmpty(circleId)) {
                json.put("circleId", circleId);
            }

            HttpRequest req = new HttpRequest(url);
            req.setTag(applyForBattlePath);
            req.setJson(json);

            // A null parser is passed, so the caller gets no model built here.
            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 申请加入比赛
     *
     * @param ctx       上下文
     * @param handler   发起请求线程对应的Handler
     * @param callback  处理请求结果的回调对象
     * @param userId    用户id
     * @param matchBoId 约球id
     */
    public static void applyForBattleAsync(Context ctx, String matchBoId,
                                           String userId, String circleId,
                                           Handler handler,
                                           BaseCallback callback) {
        // The body rules match applyForBattle, including the optional circleId.
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(applyForBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", matchBoId);
            json.put("userId", userId);

            if (!TextUtils.isEmpty(circleId)) {
                json.put("circleId", circleId);
            }

            HttpRequest req = new HttpRequest(url);
            req.setTag(applyForBattlePath);
            req.setJson(json);

            // The result is delivered only through callback on handler.
            ApiClient.executeAsync(ctx, req, null, handler, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Agrees to or rejects a battle for a user. The boolean is sent as an integer option, and this
     * request sets no tag.
     */
    public static ApiResult agreeBattle(Context ctx, String battleId,
                                        String userId, boolean option) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(agreeBattlePath);
            JSONObject json = new JSONObject();
            json.put("battleId", battleId);
            json.put("userId", userId);
            // The boolean becomes 1 for true and 0 for false, so agreeing sends "option":1.
            json.put("option", option ? 1 : 0);

            HttpRequest req = new HttpRequest(url);
            req.setJson(json);

            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static ApiResult agreeApply(Context ctx, int applyId,
                                       String userId, boolean option) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(agreeApplyPath);
            JSONObject json = new JSONObject();
            // The application is identified by an int applyId, not by the battle id.
            json.put("applyId", applyId);
            json.put("userId", userId);
            // The option encoding is the same as in agreeBattle: true becomes 1 and false becomes
            // 0.
            json.put("option", option ? 1 : 0);

            HttpRequest req = new HttpRequest(url);
            req.setTag(agreeApplyPath);
            req.setJson(json);

            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Confirms or rejects a recorded result, identified by resultId, using the same 1 or 0 option
     * encoding.
     */
    public static ApiResult updateResultStatus(Context ctx, int resultId,
                                               String userId, boolean option) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(updateResultStatusPath);
            JSONObject json = new JSONObject();
            json.put("resultId", resultId);
            json.put("userId", userId);
            // For example, option false sends "option":0.
            json.put("option", option ? 1 : 0);

            HttpRequest req = new HttpRequest(url);
            req.setTag(updateResultStatusPath);
            req.setJson(json);

            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Paged list of a user's battles. The cache key is per user and type, and the flag is true only when
     * pageNumber is 1.
     */
    public static ApiResult getBattleListByUser(Context ctx, String userId,
                                                int type, int pageNumber,
                                                int pageSize) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(battleListByUserPath);
            JSONObject json = new JSONObject();
            // type is sent as an int and also forms part of the key below.
            json.put("type", type);
            json.put("userId", userId);
            json.put("pageNo", pageNumber);
            json.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(url);
            req.setTag(battleListByUserPath);
            req.setJson(json);

            // The key depends on userId and type, not on pageSize.
            String cacheKey = "RELESAEACTIVITY_" + userId + "_" + type;
            // For example, userId "u7", type 2 and pageNumber 3 give the key
            // "RELESAEACTIVITY_u7_2" and a false flag; pageNumber 1 gives the same key with true.
            return ApiClient.executeConditional(ctx, req,
                    MatchPageListEntry.JSON_PARSER, cacheKey, pageNumber == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Records the two sides' results for a battle. The two ints are sent unchanged, and the
     * description is optional.
     */
    public static ApiResult setBattleResult(Context ctx, String battleId,
                                            int subjectResult, int objectResult,
                                            String userId, String description) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(setBattleResultPath);
            JSONObject json = new JSONObject();
            json.put("battleId", battleId);
            json.put("subjectResult", subjectResult);
            json.put("objectResult", objectResult);
            json.put("userId", userId);

            // A null or empty description leaves the key out.
            if (!TextUtils.isEmpty(description)) {
                json.put("description", description);
            }

            HttpRequest req = new HttpRequest(url);
            req.setTag(setBattleResultPath);
            req.setJson(json);

            return ApiClient.execute(ctx, req, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Paged score list of one battle subject, given by its type and id.
     */
    public static ApiResult getBattleScoreList(Context ctx, int subjectType,
                                               String subjectId, int battleType,
                                               int pageNo, int pageSize) {
        try {
            String url = ServerConfig.getServerUrl(ctx).concat(battleScoreListPath);
            JSONObject json = new JSONObject();
            // Together, subjectType and subjectId select whose scores are listed, and battleType
            // narrows them down.
            json.put("subjectType", subjectType);
            json.put("subjectId", subjectId);
            json.put("battleType", battleType);
            json.put("pageNo", pageNo);
            json.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(url);
            req.setTag(battleScoreListPath);
            req.setJson(json);

            String cacheKey = "";

            // The flag is true for every page here, unlike the searches, which set it only for
            // page 1. ScoreInfo.jsonParser builds the result.
            return ApiClient.executeConditional(ctx, req,
                    ScoreInfo.jsonParser, cacheKey, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * 查询约球
     *
     * @param ctx        上下文
     * @param query      搜索词
     * @param status     比赛状态
     * @param categoryId 类型
     * @param pageNo     第几页
     * @param pageSize   当前list的分页大小
     * @param cityId     城市id
     */
    public static ApiResult searchBattlesPaged(Context ctx, String query,
                                               int pageNo, int categoryId,
                                               int status, int pageSize, int cityId) {
        // Delegates with a null location, so no coordinates are sent.
        return searchBattlesNearby(ctx, query, pageNo, categoryId, status,
                pageSize, cityId, null);
    }

    /**
     * 查询约球
     *
     * @param ctx        上下文
     * @param query      搜索词
     * @param status     比赛状态
     * @param categoryId 类型
     * @param pageNo     第几页
     * @param pageSize   当前list的分页大小
     * @param cityId     城市id
     * @param location   用户地理信息
     */
    public static ApiResult searchBattlesNearby(Context ctx, String query,
                                                int pageNo, int categoryId,
                                                int status, int pageSize,
                                                int cityId,
                                                DelimitedRecord location) {
        // The same search endpoint as searchBattlesFiltered is used, but here the category and
        // status arrive as ints.
        try {

            String url = ServerConfig.getServerUrl(ctx).concat(searchBattlePath);
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(query)) {
                json.put("text", query);
            }
            json.put("pageNo", pageNo);
            json.put("pageSize", pageSize);
            // Each numeric filter is sent only when it is greater than 0, so 0 or below leaves
            // that filter out.
            if (cityId > 0) {
                json.put("cityId", cityId);
            }
            if (categoryId > 0) {
                json.put("type", categoryId);
            }
            if (status > 0) {
                json.put("status", status);
            }
            // When location is non-null, both coordinates are put without the emptiness checks
            // used in searchBattlesFiltered; a null getter result only drops that key.
            if (null != location) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }

            HttpRequest req = new HttpRequest(url);
            req.setTag(searchBattlePath);
            req.setJson(json);

            // This is plain execute, with no key or flag, so these results do not go through the
            // conditional path that searchBattlesFiltered uses.
            return ApiClient
                    .execute(ctx, req, MatchPageListEntry.JSON_PARSER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
