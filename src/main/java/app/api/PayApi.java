/*
 * Builds the payment requests: three prepay calls and a notify call, the notify in a blocking and
 * a fire-and-forget form. Each method assembles a JSON body, posts it to the configured domain
 * plus a fixed path, tags the request with that path, and sends it through ApiClient, which adds
 * the shared parameters. Only createPrepay maps its reply into a PrepayResult; the others pass a
 * null parser. Any exception while building or sending is printed and turned into a null return,
 * or into nothing for the async call.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import com.zebra.android.bo.MovementAnswer;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.util.ServerConfig;

import java.util.List;

import app.http.ApiResult;
import app.http.HttpRequest;
import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayApi {

    /**
     * Relative paths: each is appended to ServerConfig.getDomain and is also used as the request
     * tag.
     */
    private static final String prepayPath = "/Application/pay/prepay.do";
    private static final String alipayPrepayPath = "/Application/pay/alipay_prepay.do";
    private static final String paypalPrepayPath = "/Application/pay/paypal_prepay.do";
    private static final String paypalNotifyPath = "/Application/pay/paypal_notify.do";

    /**
     * Reads only the nested "obj" object. If "obj" is missing, the parser returns null instead of
     * an empty model. Because optString is used, absent fields become empty strings rather than
     * nulls.
     */
    private static ObjectParser prepayResultParser = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonobj) throws JSONException {
            JSONObject objectJson = jsonobj.optJSONObject("obj");
            PrepayResult prepayResult = null;
            if (objectJson != null) {
                prepayResult = new PrepayResult();
                prepayResult.prepayId = objectJson.optString("prepay_id");
                prepayResult.timestamp = objectJson.optString("timestamp");
                prepayResult.sign = objectJson.optString("sign");
                prepayResult.nonceStr = objectJson.optString("noncestr");
            }
            return prepayResult;
        }
    };

    /**
     * Holds the four prepay values exactly as strings from the "obj" reply; the parser does no
     * conversion or checking on them.
     */
    public static class PrepayResult implements JsonModel {
        public String prepayId;
        public String timestamp;
        public String sign;
        public String nonceStr;
    }

    /**
     * This is the only prepay call that sends "body" and "accountVersion" and parses its reply. A
     * null return means either that the connector returned nothing or that an exception, including
     * IOException and JSONException, was caught and printed.
     */
    public static ApiResult createPrepay(Context context, String outTradeNo,
                                         String body, int totalFee, int quantity, String userId,
                                         String activityId, MovementTicket currentTicket, String telnumber,
                                         List<MovementAnswer> answerList) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("outTradeNo", outTradeNo);
            object.put("body", body);
            object.put("totalFee", totalFee);
            object.put("quantity", quantity);
            object.put("userId", userId);
            object.put("activityId", activityId);
            // Ticket fields are added only when a ticket is given. The key "numerCountLimit" is
            // sent exactly as written, so renaming it changes what the server receives.
            if (currentTicket != null) {
                object.put("ticketId", currentTicket.getTicketId());
                object.put("name", currentTicket.getName());
                object.put("budget", currentTicket.getBudget());
                object.put("numerCountLimit", currentTicket.getNumberCountLimit());
                object.put("onlineOrTheLine", currentTicket.getOnlineOrTheLine());
                object.put("text", currentTicket.getText());
            }
            // telnumber is left out entirely when it is null or empty.
            if (!TextUtils.isEmpty(telnumber)) {
                object.put("telnumber", telnumber);
            }
            // A null or empty list leaves out "answerList" rather than sending an empty array.
            // Each answer becomes {"questionId": answer id, "value": answer content}; for example,
            // two answers give a two-element array in list order.
            if (answerList != null && !answerList.isEmpty()) {
                JSONArray answerArray = new JSONArray();
                for (MovementAnswer answer : answerList) {
                    JSONObject answerObje = new JSONObject();
                    answerObje.put("questionId", answer.getAnswerId());
                    answerObje.put("value", answer.getAnswerContent());
                    answerArray.put(answerObje);
                }
                object.put("answerList", answerArray);
            }
            // Sent with the fixed value 2, and only in this prepay body.
            object.put("accountVersion", 2);
            HttpRequest request = new HttpRequest(domain.concat(prepayPath));
            request.setTag(prepayPath);
            request.setJson(object);
            return ApiClient.execute(context, request, prepayResultParser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The body is the same as in createPrepay but without "body" and "accountVersion". With a null
     * parser, the reply is not turned into a PrepayResult.
     */
    public static ApiResult createAlipayPrepay(Context context, String outTradeNo, int totalFee,
                                               int quantity, String userId, String activityId, MovementTicket currentTicket,
                                               String telnumber, List<MovementAnswer> answerList) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("outTradeNo", outTradeNo);
            object.put("totalFee", totalFee);
            object.put("quantity", quantity);
            object.put("userId", userId);
            object.put("activityId", activityId);
            if (currentTicket != null) {
                object.put("ticketId", currentTicket.getTicketId());
                object.put("name", currentTicket.getName());
                object.put("budget", currentTicket.getBudget());
                object.put("numerCountLimit", currentTicket.getNumberCountLimit());
                object.put("onlineOrTheLine", currentTicket.getOnlineOrTheLine());
                object.put("text", currentTicket.getText());
            }
            if (!TextUtils.isEmpty(telnumber)) {
                object.put("telnumber", telnumber);
            }
            if (answerList != null && !answerList.isEmpty()) {
                JSONArray answerArray = new JSONArray();
                for (MovementAnswer answer : answerList) {
                    JSONObject answerObje = new JSONObject();
                    answerObje.put("questionId", answer.getAnswerId());
                    answerObje.put("value", answer.getAnswerContent());
                    answerArray.put(answerObje);
                }
                object.put("answerList", answerArray);
            }
            HttpRequest request = new HttpRequest(domain.concat(alipayPrepayPath));
            request.setTag(alipayPrepayPath);
            request.setJson(object);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The body is built the same way as in createAlipayPrepay; only the path, and therefore the
     * tag, differs.
     */
    public static ApiResult createPaypalPrepay(Context context, String outTradeNo,
                                               int totalFee, int quantity, String userId, String activityId,
                                               MovementTicket currentTicket, String telnumber, List<MovementAnswer> answerList) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("outTradeNo", outTradeNo);
            object.put("totalFee", totalFee);
            object.put("quantity", quantity);
            object.put("userId", userId);
            object.put("activityId", activityId);
            if (currentTicket != null) {
                object.put("ticketId", currentTicket.getTicketId());
                object.put("name", currentTicket.getName());
                object.put("budget", currentTicket.getBudget());
                object.put("numerCountLimit", currentTicket.getNumberCountLimit());
                object.put("onlineOrTheLine", currentTicket.getOnlineOrTheLine());
                object.put("text", currentTicket.getText());
            }
            if (!TextUtils.isEmpty(telnumber)) {
                object.put("telnumber", telnumber);
            }
            if (answerList != null && !answerList.isEmpty()) {
                JSONArray answerArray = new JSONArray();
                for (MovementAnswer answer : answerList) {
                    JSONObject answerObje = new JSONObject();
                    answerObje.put("questionId", answer.getAnswerId());
                    answerObje.put("value", answer.getAnswerContent());
                    answerArray.put(answerObje);
                }
                object.put("answerList", answerArray);
            }
            HttpRequest request = new HttpRequest(domain.concat(paypalPrepayPath));
            request.setTag(paypalPrepayPath);
            request.setJson(object);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blocking form. The transaction id is sent under "txn_id", while the other keys are
     * camelCase.
     */
    public static ApiResult sendPaypalNotify(Context context, String outTradeNo,
                                             String txnId, String userId, String activityId) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("outTradeNo", outTradeNo);
            // Key spelling is part of the request format: "txn_id" here, but "outTradeNo",
            // "userId" and "activityId" for the rest.
            object.put("txn_id", txnId);
            object.put("userId", userId);
            object.put("activityId", activityId);
            HttpRequest request = new HttpRequest(domain.concat(paypalNotifyPath));
            request.setTag(paypalNotifyPath);
            request.setJson(object);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same body and path as sendPaypalNotify, but queued with no parser, handler or callback, so
     * the caller gets no result. The method returns before the request completes, and build errors
     * are only printed.
     */
    public static void sendPaypalNotifyAsync(Context context, String outTradeNo,
                                             String txnId, String userId, String activityId) {
        try {
            String domain = ServerConfig.getDomain(context);
            JSONObject object = new JSONObject();
            object.put("outTradeNo", outTradeNo);
            object.put("txn_id", txnId);
            object.put("userId", userId);
            object.put("activityId", activityId);
            HttpRequest request = new HttpRequest(domain.concat(paypalNotifyPath));
            request.setTag(paypalNotifyPath);
            request.setJson(object);
            ApiClient.executeAsync(context, request, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
