/*
 * Builds JSON request bodies for circle and sharing endpoints and starts a CircleRequestTask for
 * each call that sends, which reports back through ResultCallback. Each method fills a JSONObject,
 * mostly leaving out empty fields, and appends a fixed path to the base URL from ServerConfig. The
 * requestCode and an ApiAction travel with the task and come back in onResult, so one callback can
 * serve many calls. executeTask picks the executor. The task may read the cache first, then posts
 * through ApiClient and publishes each result to the UI thread. JSON errors are printed and
 * swallowed, so a failed build starts no task and never calls the callback.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleLabel;
import com.zebra.android.bo.CirclePrivacy;
import com.zebra.android.util.ServerConfig;

import app.concurrent.ThreadPools;

import app.http.ApiResult;
import app.http.HttpRequest;
import app.http.ObjectParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleTaskApi {

    private final String TAG = CircleTaskApi.class.getName();

    /**
     * Each path is appended unchanged to the base URL from ServerConfig. CIRCLE_INFO_PATH serves
     * both edit methods and PRIVACY_PATH serves both privacy methods; the privacy calls differ
     * only in the type field and the permit fields they send.
     */
    private static final String CIRCLE_INFO_PATH = "/Application/circle/setcircleinfo.do";
    private static final String CIRCLE_LIST_PATH = "/Application/circle/getcircleinfolistbyuser.do";
    private static final String NEARBY_PATH = "/Application/location/getnearby.do";
    private static final String SHARE_INFO_PATH = "/Auth/share/getsharerecommendinfo.do";
    private static final String RECOMMEND_USER_PATH = "/Auth/share/getrecommenduserlist.do";
    private static final String SEND_POINTS_PATH = "/Auth/share/sendsharepoints.do";
    private static final String CARD_LIST_PATH = "/Payment/card/getcardlist.do";
    private static final String PRIVACY_PATH = "/Application/circle/circleprivacy.do";

    /**
     * Circle 隐私设置
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param circleid
     * @param update
     */
    public static void updatePrivacy(Context context, int requestCode, String userid, String circleid, boolean update, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            params.put("userid", userid);
            params.put("circle_id", circleid);
            // The type value "update" is what sets this body apart from queryPrivacy, which posts
            // "query" to the same path.
            params.put("type", "update");
            // requestCode 1: 邀请权限, 2: 照片权限
            if (requestCode == 1) {
                // The flag is sent as 1 or 0, not as a JSON boolean.
                params.put("invite_permit", update ? 1 : 0);
            }
            // The two checks are independent, and any other requestCode still sends the request
            // with no permit field; e.g. requestCode 3 posts only userid, circle_id and type.
            if (requestCode == 2) {
                params.put("photo_permit", update ? 1 : 0);
            }

            String url = ServerConfig.getBaseUrl(context).concat(PRIVACY_PATH);

            // requestCode comes back unchanged in onResult together with CIRCLE_PRIVACY_SETTING.
            // Through the 7-argument constructor, the task skips the cache read, writes the cache
            // and always fetches remotely.
            CircleRequestTask task = new CircleRequestTask(context, requestCode, ApiAction.CIRCLE_PRIVACY_SETTING, params, url,
                    callback, CirclePrivacy.PARSER
            );
            executeTask(task);

        } catch (JSONException e) {
            // A JSONException here means no task was started, so the callback is never called for
            // this request.
            e.printStackTrace();
        }
    }

    /**
     * 查询Circle隐私设置
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param circleid
     * @param callback
     */
    public static void queryPrivacy(Context context, int requestCode, String userid, String circleid, CircleTaskApi.ResultCallback callback) {
        JSONObject params = new JSONObject();
        try {

            params.put("userid", userid);
            params.put("circle_id", circleid);
            params.put("type", "query");

            String url = ServerConfig.getBaseUrl(context).concat(PRIVACY_PATH);


            // The reply is parsed with the same CirclePrivacy.PARSER as the update call but
            // reported under CIRCLE_PRIVACY_REQUEST, so one callback can tell the two apart.
            CircleRequestTask task = new CircleRequestTask(context, requestCode, ApiAction.CIRCLE_PRIVACY_REQUEST, params, url, callback, CirclePrivacy.PARSER);
            executeTask(task);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编辑圈子基本信息
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param circleid
     * @param circlename
     * @param labels
     * @param desc
     * @param callback
     */
    public static void editCircleInfo(Context context, int requestCode, String userid, String circleid, String circlename, List<CircleLabel> labels, String desc, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            // Unlike the optional fields below, userid and circle_id are put unconditionally; a
            // null one leaves its key out, since JSONObject.put with a null value removes the
            // mapping.
            params.put("userid", userid);
            params.put("circle_id", circleid);

            // Empty fields are left out rather than sent blank, so an omitted name or description
            // adds no key to the request.
            if (!TextUtils.isEmpty(circlename)) {
                params.put("circle_name", circlename);
            }
            // A null list skips this whole block. Worked example: labels with ids "", "7" and "9",
            // the first named "fun", give user_lable "fun" and sys_lable "7##9".
            if (labels != null) {
                //Circle标签
                String syslable = "";
                String userlable = "";
                // TextUtils.isEmpty treats a null id as empty, so such a label is sent by name.
                // That name must be non-null, since String.concat rejects null with a
                // NullPointerException, which the JSONException catch does not take and which
                // escapes the method.
                for (CircleLabel l : labels) {

                    // Labels with an empty id are taken as user-made and sent by name; labels with
                    // an id are sent by id only, with their name dropped.
                    if (TextUtils.isEmpty(l.getLabelId())) {
                        // Each entry gets a "##" separator after it, e.g. names "a" and "b" build
                        // "a##b##" before trimming.
                        userlable = userlable.concat(l.getLabelName()).concat("##");
                    } else {
                        syslable = syslable.concat(l.getLabelId()).concat("##");
                    }
                }
                // Removes the trailing "##" separator, so "a##b##" becomes "a##b". The length
                // check stops an empty string from being cut.
                if (syslable.length() >= 2) {
                    syslable = syslable.subSequence(0, syslable.length() - 2).toString();
                }
                if (userlable.length() >= 2) {
                    userlable = userlable.subSequence(0, userlable.length() - 2).toString();
                }

                // A list that is empty, or that holds only one kind of label, leaves the other key
                // out of the request entirely.
                if (!TextUtils.isEmpty(syslable)) {
                    params.put("sys_lable", syslable);
                }
                if (!TextUtils.isEmpty(userlable)) {
                    params.put("user_lable", userlable);
                }
            }
            // The description follows the same rule: an empty or null desc sends no description
            // key, so a blank description is never sent.
            if (!TextUtils.isEmpty(desc)) {
                params.put("description", desc);
            }

            String url = ServerConfig.getBaseUrl(context).concat(CIRCLE_INFO_PATH);

            // Passing a null parser means the response body is not turned into an object for the
            // callback.
            executeTask(new CircleRequestTask(context, requestCode, ApiAction.CIRCLE_INFO_EDIT, params, url, callback, null));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编辑圈子基本信息
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param circleid
     * @param circlename
     * @param callback
     */
    public static void editCircleBasicInfo(Context context, int requestCode, String userid, String circleid, String circlename, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            params.put("userid", userid);
            // Only the two ids and the name are sent, so this posts to the same endpoint as
            // editCircleInfo with no label or description fields.
            params.put("circle_id", circleid);
            // An empty name leaves only userid and circle_id in the body; the request is still
            // posted and still calls back.
            if (!TextUtils.isEmpty(circlename)) {
                params.put("circle_name", circlename);
            }

            String url = ServerConfig.getBaseUrl(context).concat(CIRCLE_INFO_PATH);

            // Reported as CIRCLE_INFO_EDIT, the same action as editCircleInfo, so a shared
            // callback must use requestCode to tell the two apart.
            executeTask(new CircleRequestTask(context, requestCode, ApiAction.CIRCLE_INFO_EDIT, params, url, callback, null));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定Circle基本信息列表
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param telnumber
     * @param callback
     */

    public static void getUserCircleList(Context context, int requestCode, String userid, String telnumber, String latitude, String longitude, CircleTaskApi.ResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // Every field is optional, so an all-empty call sends an empty JSON object.
            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
            }
            if (!TextUtils.isEmpty(telnumber)) {
                params.put("telnumber", telnumber);
            }
            //经纬度
            if (!TextUtils.isEmpty(latitude)) {
                // Coordinates are sent as the strings given, not as numbers; getNearbyUsers, by
                // contrast, puts them as doubles.
                params.put("latitude", latitude);
            }
            if (!TextUtils.isEmpty(longitude)) {
                params.put("longitude", longitude);
            }

            String url = ServerConfig.getBaseUrl(context).concat(CIRCLE_LIST_PATH);
            // The parser reads its entries from the "circle_list" array in the response. This
            // constructor also turns on the cache write and the remote fetch, and leaves the cache
            // read off.
            CircleRequestTask task = new CircleRequestTask(context, requestCode, ApiAction.GET_USER_CIRCLELIST, params, url, callback, CircleInfo.jsonCreator, "circle_list");
            // Since this constructor turns the cache read off, the callback gets exactly one call:
            // the remote result, or null when the request throws.
            executeTask(task);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 组装选择用户的请求参数
     *
     * @param requestCode
     * @param userid
     * @param telnumber
     * @param selcetType
     * @param circleid
     * @param selectid
     * @param albumid
     * @param startIndex
     * @param topnum
     */
    public static void fetchSelectableUsers(int requestCode, String userid,
                                            String telnumber, SelectType selcetType, String circleid, String selectid, String albumid, String startIndex, String topnum) {

        // The params object is built here but never sent or returned, so this method has no effect
        // outside itself.
        JSONObject params = new JSONObject();
        try {

            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
            }

            if (!TextUtils.isEmpty(telnumber)) {
                params.put("telnumber", telnumber);
            }

            if (selcetType != null) {
                // The type number is sent as a string, e.g. CIRCLE becomes "1".
                params.put("select_type", "" + selcetType.getTypenum());
            }

            if (!TextUtils.isEmpty(circleid)) {
                params.put("circle_id", circleid);
            }
            if (!TextUtils.isEmpty(selectid)) {
                params.put("select_userid", selectid);
            }
            if (!TextUtils.isEmpty(albumid)) {
                params.put("albumid", albumid);
            }
            if (!TextUtils.isEmpty(startIndex)) {

                // The start index is sent only when it holds digits alone. isDigitsOnly accepts
                // an empty string, which is why the emptiness check runs first.
                if (TextUtils.isDigitsOnly(startIndex)) {
                    // A digit string too large for an int makes parseInt throw. The outer catch
                    // takes that exception, and the start_idx key is left out.
                    params.put("start_idx", Integer.parseInt(startIndex));
                }
            }
            if (!TextUtils.isEmpty(topnum)) {

                // Same digit-only rule as the start index: "20" is sent as the number 20, while
                // "-5" or "2a" is dropped because a sign or a letter is not a digit.
                if (TextUtils.isDigitsOnly(topnum)) {
                    // An oversized count is handled in the same way: the outer catch takes it and
                    // select_count is not sent.
                    params.put("select_count", Integer.parseInt(topnum));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each constant stores the number sent as select_type, so reordering the constants does not
     * change what is sent, unlike a value taken from ordinal().
     */
    public enum SelectType {
        PERSON(0),
        CIRCLE(1);
        private int typenum;

        SelectType(int num) {
            typenum = num;
        }

        public int getTypenum() {
            return typenum;
        }
    }


    /**
     * Each constant holds the lowercase string sent as searchGender; fromGender maps that string
     * back to the constant.
     */
    public static enum Gender {

        FEMALE("female"), // 女性
        MALE("male"), // 男性
        ALL("all"); // 全部

        private String gender;

        private Gender(String gender) {
            this.gender = gender;
        }

        public String getGender() {
            return gender;
        }

        /**
         * The match is exact and case-sensitive. Any other value, null included, throws
         * IllegalArgumentException instead of falling back to ALL.
         */
        public static Gender fromGender(String gender) {
            // Comparing from the constant's side means a null argument never throws
            // NullPointerException here; it falls through to the final throw instead.
            if (FEMALE.getGender().equals(gender)) {
                return FEMALE;
            }
            if (MALE.getGender().equals(gender)) {
                return MALE;
            }
            if (ALL.getGender().equals(gender)) {
                return ALL;
            }
            throw new IllegalArgumentException();
        }
    }


    /**
     * 获取周边所有活跃用户
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param telnumber
     * @param searchGender
     * @param searchLatitude
     * @param searchLongitude
     * @param pagesize
     * @param pagenumber
     * @param callback
     * @param needCache
     * @param needRefeshRemote
     * @return
     */
    public static CircleRequestTask getNearbyUsers(Context context, int requestCode, String userid, String telnumber,
                                                   Gender searchGender, double searchLatitude, double searchLongitude,
                                                   int pagesize, int pagenumber, CircleTaskApi.ResultCallback callback,
                                                   boolean needCache, boolean needRefeshRemote) {

        try {
            // The key grows with the user id and the gender, e.g. "NearBy" + "42" + "male" gives
            // "NearBy42male". When gender is null, nothing is added for it.
            String key = "NearBy";

            JSONObject params = new JSONObject();
            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
                key += userid;
            }

            // telnumber goes into the request but not into the key, so calls that differ only by
            // phone number produce the same key.
            if (!TextUtils.isEmpty(telnumber)) {
                params.put("telnumber", telnumber);
            }

            if (searchGender == null) {
                // A null gender is sent as "all", but it is not added to the key.
                params.put("searchGender", Gender.ALL.getGender());
            } else {
                params.put("searchGender", searchGender.getGender());
                key = key.concat(searchGender.getGender());
            }

            // The coordinates go in as JSON numbers; JSONObject.put rejects NaN or infinite
            // doubles with a JSONException, which the first catch prints.
            params.put("latitude", searchLatitude);
            params.put("longitude", searchLongitude);

            // A page size of zero or less becomes 15, and a page number below 1 becomes 1.
            if (pagesize <= 0) {
                // Worked example: pagesize 0 and pagenumber -3 are sent as 15 and 1, while
                // pagesize 20 and pagenumber 2 pass unchanged.
                params.put("pagesize", 15);
            } else {
                params.put("pagesize", pagesize);
            }

            if (pagenumber <= 0) {
                params.put("pagenumber", 1);
            } else {
                params.put("pagenumber", pagenumber);
            }

            String url = ServerConfig.getBaseUrl(context).concat(NEARBY_PATH);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This always returns null. No task is created and no request is sent.
        return null;
    }

    /**
     * 获取分享推介标签
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param telnumber
     * @param callback
     */
    public static void getShareRecommendInfo(Context context, int requestCode, String userid, String telnumber, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
                // The phone number is sent only together with a user id. A null telnumber puts no
                // telnumber key in the request.
                params.put("telnumber", telnumber);
            }
            String url = ServerConfig.getBaseUrl(context).concat(SHARE_INFO_PATH);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取推介用户列表
     *
     * @param context
     * @param requestCode
     * @param userid
     * @param pagenumber
     * @param pagesize
     * @param callback
     */
    public static void getRecommendUserList(Context context, int requestCode, String userid, int pagenumber, int pagesize, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
            }

            // Page numbers below 1 are sent as 1. Page size falls back to 15 only when it is
            // negative, so a size of 0 is sent unchanged.
            params.put("pagenumber", pagenumber < 1 ? 1 : pagenumber);
            // e.g. a pagesize of -1 goes out as 15, but 0 stays 0, whereas getNearbyUsers turns 0
            // into 15 as well.
            params.put("pagesize", pagesize < 0 ? 15 : pagesize);

            String url = ServerConfig.getBaseUrl(context).concat(RECOMMEND_USER_PATH);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 软件分享后发放点数
     *
     * @param context
     * @param requestCode
     * @param user_number
     * @param user_id
     * @param platform_code
     * @param platform_name
     * @param callback
     */
    public static void sendSharePoints(Context context, int requestCode, String user_number, String user_id, String platform_code, String platform_name, CircleTaskApi.ResultCallback callback) {

        JSONObject params = new JSONObject();
        try {
            // Every field is optional, so a call with all four empty still posts an empty object
            // and reports under SEND_SHARE_POINT.
            if (!TextUtils.isEmpty(user_number)) {
                params.put("user_number", user_number);
            }
            if (!TextUtils.isEmpty(user_id)) {
                params.put("user_id", user_id);
            }
            if (!TextUtils.isEmpty(platform_code)) {
                params.put("platform_code", platform_code);
            }
            if (!TextUtils.isEmpty(platform_name)) {
                params.put("platform_name", platform_name);
            }

            String url = ServerConfig.getBaseUrl(context).concat(SEND_POINTS_PATH);

            // With no parser and a null listKey, this goes through ApiClient.executeConditional
            // with the cache write on, like the other write calls here.
            executeTask(new CircleRequestTask(context, requestCode, ApiAction.SEND_SHARE_POINT, params, url,
                    callback, null));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // This broader catch also takes runtime exceptions thrown while building the URL or
            // starting the task, so none reach the caller; the callback is then not called.
            e.printStackTrace();
        }
    }

    /**
     * 获取卡券列表
     *
     * @param context
     * @param telnumber
     * @param requestCode
     * @param callback
     */
    public static void getCardList(Context context, String telnumber, int requestCode, CircleTaskApi.ResultCallback callback) {

        try {

            JSONObject params = new JSONObject();
            // As with the required ids in editCircleInfo, telnumber is put without an emptiness
            // check, so an empty string is sent as is.
            params.put("telnumber", telnumber);

            String url = ServerConfig.getBaseUrl(context).concat(CARD_LIST_PATH);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run the task.
     */
    @SuppressLint("NewApi")
    private static void executeTask(CircleRequestTask task) {
        // On API 11 and later, the task runs on the shared pool instead of AsyncTask's default
        // serial executor, so tasks started here can run at the same time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // executeOnExecutor exists only from API 11, which is why this call sits behind the
            // version check and the NewApi lint warning is suppressed.
            task.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            task.execute();
        }
    }


    /**
     * A task may publish twice: first a cached result when caching is on, then the remote result
     * or an empty update. The callback can therefore be called more than once for one request.
     */
    public static class CircleRequestTask extends AsyncTask<Void, ApiResult, Void> {

        private final Context context;
        private int requestCode;
        private ApiAction requestType;
        private JSONObject params;
        private String url;
        private ResultCallback callback;
        private ObjectParser parser;
        /**
         * A non-null listKey switches both the cache read and the remote call to the keyed
         * ApiClient methods and is passed to them; null selects the plain methods.
         */
        private final String listKey;
        /**
         * recordKey reaches every ApiClient call but is null unless the 12-argument constructor is
         * used, since the shorter overloads fix it to null.
         */
        private final String recordKey;
        /**
         * needsCache gates the cache read before the request, needsCacheWrite is only forwarded to
         * the remote ApiClient call, and needsRemote decides whether a request is sent at all.
         */
        private final boolean needsCache;
        private final boolean needsCacheWrite;
        private final boolean needsRemote;

        public CircleRequestTask(Context context, int requestCode, ApiAction requestType, JSONObject params, String url, ResultCallback callback, ObjectParser parser) {
            // Passing a null listKey leads to the 8-argument form, so these tasks skip the cache
            // read, write the cache, fetch remotely and use the unkeyed ApiClient methods.
            this(context, requestCode, requestType, params, url, callback, parser, null);
        }

        /**
         * The only constructor that keeps every setting as given; all the others fix needsCache to
         * false, recordKey to null, and needsCacheWrite and needsRemote to true.
         */
        public CircleRequestTask(Context context, int requestCode, ApiAction requestType, JSONObject params, String url, ResultCallback callback, ObjectParser parser, String listKey, boolean needsCache, String recordKey, boolean needsCacheWrite, boolean needsRemote) {
            super();
            this.context = context;
            this.requestCode = requestCode;
            this.requestType = requestType;
            this.params = params;
            this.url = url;
            this.callback = callback;
            this.parser = parser;
            this.listKey = listKey;
            this.recordKey = recordKey;
            this.needsCache = needsCache;
            this.needsCacheWrite = needsCacheWrite;
            this.needsRemote = needsRemote;
        }

        public CircleRequestTask(Context context, int requestCode, ApiAction requestType, JSONObject params, String url, ResultCallback callback, ObjectParser parser, String listKey, boolean needsCache, String recordKey, boolean needsCacheWrite) {
            // needsCache, recordKey and needsCacheWrite are ignored here. This overload always uses
            // no cache read, a null record key, the cache write on and the remote fetch on.
            this(context, requestCode, requestType, params, url, callback, parser, listKey, false, null, true, true);
        }

        public CircleRequestTask(Context context, int requestCode, ApiAction requestType, JSONObject params, String url, ResultCallback callback, ObjectParser parser, String listKey) {
            this(context, requestCode, requestType, params, url, callback, parser, listKey, false, null, true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cache is read only when someone will get the result. A null cached result is not
            // published.
            if (needsCache && callback != null && requestType != null) {
                ApiResult result;
                if (listKey != null) {
                    result = ApiClient.readCacheWithKey(context, url, parser, listKey, recordKey);
                } else {
                    result = ApiClient.readCache(context, url, parser, recordKey);
                }
                if (result != null) {
                    publishProgress(result);
                }
            }

            // The request runs only after the cache read, so when both happen the cached result is
            // published first; AsyncTask delivers the updates on the UI thread in that order.
            if (needsRemote) {
                try {
                    // A new HttpRequest is built for each run with the params as its JSON body;
                    // exceptions from building or sending it land in the catch below.
                    HttpRequest request = new HttpRequest(this.url);
                    request.setJson(this.params);
                    ApiResult result = null;
                    // Both branches forward needsCacheWrite and recordKey; only the keyed call
                    // also receives listKey, which tells the parser which array to read.
                    if (listKey != null) {
                        result = ApiClient.executeWithTagAndKey(context, request, parser, listKey, recordKey, needsCacheWrite);
                    } else {
                        result = ApiClient.executeConditional(context, request, parser, recordKey, needsCacheWrite);
                    }
                    // The remote result is published even when it is null; the callback then
                    // receives null.
                    publishProgress(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure, an update with no values is published, which the callback
                    // receives as a null result.
                    publishProgress();
                }

            } else {
                // When the remote fetch is off, an empty update is still sent, so the callback
                // always gets a final call.
                publishProgress();
            }
            return null;
        }

        /**
         * Every result has already gone out through onProgressUpdate, so completion needs no work
         * here.
         */
        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(ApiResult... values) {
            // The requestType check matches the one before the cache read: a task built with a
            // null ApiAction still sends its request but never calls back.
            if (callback != null && requestType != null) {
                // An empty values array comes from publishProgress() with no arguments, and is
                // passed on as a null result.
                if (values.length > 0) {
                    // Only the first value is used; doInBackground only ever publishes zero or one
                    // result per call.
                    ApiResult result = values[0];
                    callback.onResult(requestCode, requestType, result);
                } else {
                    callback.onResult(requestCode, requestType, null);
                }
            }
        }
    }


    /**
     * onResult runs on the UI thread, once or twice per task, with the requestCode and ApiAction
     * the task was built with; result may be null.
     */
    public static interface ResultCallback {
        public void onResult(int requestCode, ApiAction requestType, ApiResult result);
    }


}
