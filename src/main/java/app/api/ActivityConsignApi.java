/*
 * Wraps the activity consignation endpoints of the server as static calls. Each call builds a JSON
 * body and sends it to the base URL from ServerConfig plus a fixed path, then returns the
 * ApiResult that ApiClient produces. The calls share no state besides the constant paths and the
 * status parser. The consigned-activity list is handed to readCache or fetched page by page, while
 * the consigner endpoints check a number code and list, add or remove members of one activity.
 * Each network call catches every Throwable, prints it and returns null, so callers must handle a
 * null result.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.util.ServerConfig;

import app.http.ApiResult;
import app.http.HttpRequest;
import app.http.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动代办
 */

public class ActivityConsignApi {

    /**
     * Relative paths; each is appended to the base URL when the call runs, so a change of server
     * only touches ServerConfig.
     */
    private static final String CONSIGNED_LIST_PATH = "/Application/Consignation/getConsignedActivity.do";
    private static final String CHECK_CODE_PATH = "/Application/Consignation/checkNumberCode.do";
    private static final String ADD_CONSIGNER_PATH = "/Application/Consignation/addActivityConsigner.do";
    private static final String DELETE_CONSIGNER_PATH = "/Application/Consignation/deleteActivityConsigner.do";
    private static final String CONSIGNER_LIST_PATH = "/Application/Consignation/getActivityConsignerList.do";

    /**
     * Turns the check-code response into a ConsignStatus; only checkNumberCode uses it.
     */
    private static final JsonParser<ConsignStatus> STATUS_PARSER = new JsonParser<ConsignStatus>() {

        @Override
        public ConsignStatus parse(JSONObject object) throws JSONException {
            // optInt yields 0 for an absent or non-numeric key, so {"codestatus":2} gives
            // codeStatus 2 and signUpNumber 0, unlike the 1 and 1 set by the public constructor.
            return new ConsignStatus(object.optInt("codestatus"), object.optInt("signUpNumber"));
        }
    };

    /**
     * Uses the same URL and entry parser as the paged fetch and passes the user id as the key, but
     * builds no request body.
     */
    public static ApiResult fetchConsignedActivity(Context context, String userId) {
        String apiPath = ServerConfig.getBaseUrl(context).concat(CONSIGNED_LIST_PATH);
        return ApiClient.readCache(context, apiPath, MovementPageListEntry.JSON_CREATOR, userId);
    }

    /**
     * The page number decides the caching arguments below; any exception while building the body
     * or executing leaves the result null.
     */
    public static ApiResult fetchConsignedActivityPage(Context context, String userId, int pageNo, int pageSize) {
        ApiResult result = null;
        try {
            String apiPath = ServerConfig.getBaseUrl(context);

            JSONObject params = new JSONObject();
            params.put("userId", userId);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);

            HttpRequest req = new HttpRequest(apiPath.concat(CONSIGNED_LIST_PATH));
            req.setJson(params);

            // The first page is fetched with no record key and with its result stored in the
            // cache. Later pages pass the user id as the record key and store nothing.
            final String recordKey = pageNo == 1 ? null : userId;
            result = ApiClient.executeConditional(context, req, MovementPageListEntry.JSON_CREATOR, recordKey, pageNo == 1);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    public static ApiResult checkNumberCode(Context context, String userId, String activityId, String numberCode) {
        ApiResult result = null;
        try {
            String apiPath = ServerConfig.getBaseUrl(context);

            JSONObject params = new JSONObject();
            params.put("userId", userId);
            // TextUtils.isEmpty is true for both null and "", so in either case the activityId key
            // is left out and the body holds only userId and numberCode.
            if (!TextUtils.isEmpty(activityId)) {
                params.put("activityId", activityId);
            }
            params.put("numberCode", numberCode);

            HttpRequest req = new HttpRequest(apiPath.concat(CHECK_CODE_PATH));
            req.setJson(params);
            // The response is decoded by STATUS_PARSER into a ConsignStatus.
            result = ApiClient.execute(context, req, STATUS_PARSER);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    public static ApiResult fetchConsignerList(Context context, String userId, String activityId) {
        ApiResult result = null;
        try {
            String apiPath = ServerConfig.getBaseUrl(context);

            JSONObject params = new JSONObject();
            params.put("userId", userId);
            params.put("activityId", activityId);

            HttpRequest req = new HttpRequest(apiPath.concat(CONSIGNER_LIST_PATH));
            req.setJson(params);
            // The "memberList" tag is passed to executeWithTag along with the MovementSignUpUser
            // creator; it is the same key the add and remove calls use in their request bodies.
            result = ApiClient.executeWithTag(context, req, MovementSignUpUser.jsonCreator, "memberList");

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    public static ApiResult addConsigners(Context context, String userId, String activityId, List<MovementSignUpUser> consigners) {
        ApiResult result = null;
        try {
            String apiPath = ServerConfig.getBaseUrl(context);

            JSONObject params = new JSONObject();
            params.put("userId", userId);
            params.put("activityId", activityId);

            // Only each consigner's user id is sent, as memberId, so two consigners with ids A and
            // B give memberList [{"memberId":A},{"memberId":B}]. An empty list sends an empty
            // array, and a null list throws inside the try, so null is returned.
            JSONArray memberList = new JSONArray();
            for (MovementSignUpUser consigner : consigners) {
                JSONObject consignerObj = new JSONObject();
                consignerObj.put("memberId", consigner.getUserId());
                memberList.put(consignerObj);
            }
            params.put("memberList", memberList);

            HttpRequest req = new HttpRequest(apiPath.concat(ADD_CONSIGNER_PATH));
            req.setJson(params);
            // A null parser is passed here, unlike the check and list calls.
            result = ApiClient.execute(context, req, null);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    public static ApiResult removeConsigners(Context context, String userId, String activityId, List<MovementSignUpUser> consigners) {
        ApiResult result = null;
        try {
            String apiPath = ServerConfig.getBaseUrl(context);

            JSONObject params = new JSONObject();
            params.put("userId", userId);
            params.put("activityId", activityId);

            // Same payload shape as addConsigners; the two calls differ only in the endpoint path.
            JSONArray memberList = new JSONArray();
            for (MovementSignUpUser consigner : consigners) {
                JSONObject consignerObj = new JSONObject();
                consignerObj.put("memberId", consigner.getUserId());
                memberList.put(consignerObj);
            }
            params.put("memberList", memberList);

            HttpRequest req = new HttpRequest(apiPath.concat(DELETE_CONSIGNER_PATH));
            req.setJson(params);
            result = ApiClient.execute(context, req, null);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    /**
     * Immutable result of a number-code check. The public constructor defaults both fields to 1;
     * server values arrive only through the private constructor, which STATUS_PARSER calls.
     */
    public static class ConsignStatus {
        private final int codeStatus;
        private final int signUpNumber;

        public ConsignStatus() {
            super();
            codeStatus = 1;
            signUpNumber = 1;
        }

        private ConsignStatus(int codeStatus, int signUpNumber) {
            super();
            this.codeStatus = codeStatus;
            this.signUpNumber = signUpNumber;
        }

        public int getCodeStatus() {
            return codeStatus;
        }

        public int getSignUpNumber() {
            return signUpNumber;
        }
    }
}
