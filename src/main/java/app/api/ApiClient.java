/*
 * Prepares and sends the app's HTTP requests. Each request gets a user-agent header, and any
 * request with a JSON body also gets two flags and a block of device, app and session parameters
 * before it is handed to HttpConnector. Synchronous methods return the parsed ApiResult and pass
 * its error code to ListenerWrappers.handleErrorCode when a result exists. Asynchronous methods
 * hand the request to HttpConnector.enqueue, most of them with the callback wrapped by
 * ListenerWrappers. Both header sets are kept in static volatile fields and built under a lock on
 * the class. Cache reads go straight to CacheStore without attaching any headers.
 */
package app.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.CacheStore;
import app.http.HttpConnector;
import app.http.HttpRequest;
import app.http.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.session.Session;
import app.util.ChannelUtil;
import app.util.DeviceIdUtil;
import app.util.PinyinUtil;
import app.util.ToastUtil;

/**
 * 封装了基本的加密参数作为http请求header，和一些简单的http请求
 *
 */
public class ApiClient {

    /**
     * Built once and then reused; every later buildCommonParams call rewrites its authtoken and
     * language entries in place, so the object holds the session as of the most recent call. It is
     * volatile so that threads on the unlocked fast path see an object that was fully built under
     * the lock.
     */
    private static volatile JSONObject commonParams = null;
    /**
     * Filled on the first call and never rebuilt, so later changes to the device id or version
     * name do not reach it while the class stays loaded.
     */
    private static volatile Map<String, String> userAgentHeaders = null;

    /**
     * Double-checked lock: the unlocked read serves the common case, and the second check inside
     * the lock stops two threads from both building the map. The identifier is the device id when
     * it is non-empty; otherwise it is the MAC with colons removed, so "AA:BB:CC:DD:EE:FF" becomes
     * "AABBCCDDEEFF". If both are absent, string concatenation renders the identifier as "null".
     * The user-agent value is the fixed prefix, a slash, the version name, a space, Build.MODEL, a
     * slash and that identifier.
     */
    static Map<String, String> buildUserAgentHeaders(Context context) throws JSONException {
        if (userAgentHeaders != null) {
            return userAgentHeaders;
        }
        synchronized (ApiClient.class) {
            if (userAgentHeaders != null) {
                return userAgentHeaders;
            }
            String mac = ChannelUtil.getMacAddress(context);
            if (mac != null) {
                mac = mac.replace(":", "");
            }
            String deviceId = DeviceIdUtil.getDeviceId(context);
            if (!TextUtils.isEmpty(deviceId)) {
                mac = deviceId;
            }
            userAgentHeaders = new HashMap<String, String>();
            userAgentHeaders.put("user-agent", "Acme Client/" + ToastUtil.getVersionName(context) + " "
                    + Build.MODEL + "/" + mac);
            return userAgentHeaders;
        }
    }

    /**
     * Returns the shared parameter object. After the first call, only authtoken and language are
     * refreshed, read again from Session and resources; the device fields stay as they were first
     * built. A null token is stored as an empty string, so the key is always present.
     */
    static JSONObject buildCommonParams(Context context) throws JSONException {
        if (commonParams != null) {
            String token = Session.getToken(context);
            if (token == null) {
                token = "";
            }
            commonParams.put("authtoken", token);
            commonParams.put("language",context.getString(R.string.language));
            return commonParams;
        }
        synchronized (ApiClient.class) {
            if (commonParams != null) {
                String token = Session.getToken(context);
                if (token == null) {
                    token = "";
                }
                commonParams.put("authtoken", token);
                commonParams.put("language",context.getString(R.string.language)); 
                return commonParams;
            }
            // 先完整构建再赋值给共享字段
            JSONObject params = new JSONObject();
            params.put("devicetype", "Android");
            String mac = ChannelUtil.getMacAddress(context);
            if (mac != null) {
                mac = mac.replace(":", "");
            }
            // Here the device id is preferred and the colon-free MAC is used only when the device
            // id is empty. The "mac" field below falls back to "" so that it is always sent.
            String deviceId = DeviceIdUtil.getDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = mac;
            }
            params.put("deviceid", deviceId);
            // The device model is passed through PinyinUtil before it is sent, rather than sent as
            // the raw Build.MODEL.
            String deviceName = PinyinUtil.toPinyin(android.os.Build.MODEL);
            params.put("devicename", deviceName);
            if (TextUtils.isEmpty(mac)) {
                mac = "";
            }
            params.put("mac", mac);
            params.put("osversion", android.os.Build.VERSION.RELEASE);

            String marketId = ServerConfig.getMarketId(context);
            params.put("marketid", marketId);
            params.put("appversion", ToastUtil.getVersionName(context));
            params.put("protocol", "1");
            params.put("appkey", "PaoYouBill");
            params.put("language",context.getString(R.string.language));
            String token = Session.getToken(context);
            if (token == null) {
                token = "";
            }
            params.put("authtoken", token);
            commonParams = params;
            return commonParams;
        }
    }

    /**
     * 添加http header参数和公共参数
     */
    private static void attachHeaders(Context context, HttpRequest request)
            throws JSONException {
        // The user-agent header is set on every request, even one without a body. The flags and
        // common parameters depend on getJson, so callers must call setJson before the request
        // reaches this method.
        request.setHeaders(buildUserAgentHeaders(context));
        if (request.getJson() != null) {
            request.setPlain(true);
            request.setEncrypted(true);
            JSONObject inputParam = buildCommonParams(context);
            // The common parameters travel inside the JSON body under the key "http_headers"; they
            // are not sent as real HTTP headers.
            request.getJson().put("http_headers", inputParam);
        }
    }

    public static ApiResult readCache(Context context, String requestUrl,
                                    JsonParser<?> jsonPaser, String cacheKey) {
        return CacheStore.get(context, requestUrl, jsonPaser, null, cacheKey);
    }

    public static ApiResult readCacheWithKey(Context context, String requestUrl,
                                           JsonParser<?> jsonPaser, String listKey, String cacheKey) {

        return CacheStore.getWithKey(context, requestUrl, jsonPaser, listKey, cacheKey);
    }

    public static ApiResult execute(Context context, HttpRequest request,
                                    JsonParser<?> jsonPaser) throws IOException, JSONException {
        attachHeaders(context, request);
        ApiResult result = HttpConnector.getWithCache(context, request,
                jsonPaser);
        // A null result skips error-code handling and is returned to the caller as null.
        if (result != null) {
            ListenerWrappers.handleErrorCode(context, result.getErrorCode());
        }
        return result;
    }

    /**
     * Same steps as execute, except that listKey is passed through to the connector.
     */
    public static ApiResult executeWithTag(Context context, HttpRequest request,
                                           JsonParser<?> jsonPaser, String listKey) throws IOException,
            JSONException {
        attachHeaders(context, request);
        ApiResult result = HttpConnector.getWithCache(context, request,
                jsonPaser, listKey);
        if (result != null) {
            ListenerWrappers.handleErrorCode(context, result.getErrorCode());
        }
        return result;
    }

    public static ApiResult executeConditional(Context context, HttpRequest request,
                                               JsonParser<?> jsonPaser, String cacheKey, boolean overwrite)
            throws IOException, JSONException {
        attachHeaders(context, request);
        ApiResult result = null;
        // Without overwrite the cache key is not passed on at all.
        if (!overwrite) {
            result = HttpConnector.getWithCache(context, request,
                    jsonPaser);
        } else {
            // Only when overwrite is true is the five-argument connector call used, which carries
            // cacheKey and overwrite=true.
            result = HttpConnector.getWithCache(context, request,
                    jsonPaser, cacheKey, overwrite);
        }
        if (result != null) {
            ListenerWrappers.handleErrorCode(context, result.getErrorCode());
        }
        return result;
    }

    public static ApiResult executeWithTagAndKey(Context context, HttpRequest request,
                                                 JsonParser<?> jsonPaser, String listKey, String cacheKey, boolean overwrite)
            throws IOException, JSONException {
        attachHeaders(context, request);
        ApiResult result = HttpConnector.getWithCache(context, request,
                jsonPaser, listKey, cacheKey, overwrite);
        if (result != null) {
            ListenerWrappers.handleErrorCode(context, result.getErrorCode());
        }
        return result;
    }

    /**
     * A JSONException from attachHeaders is thrown to the caller before anything is queued. The
     * caller's callback is wrapped by ListenerWrappers.wrapCallback before it is handed over.
     */
    public static void executeAsync(Context context, HttpRequest request,
                                    JsonParser<?> jsonPaser, Handler handler, BaseCallback l)
            throws JSONException {
        attachHeaders(context, request);
        HttpConnector.enqueue(context, request, jsonPaser, handler,
                ListenerWrappers.wrapCallback(context, l));
    }

    public static void executeAsyncWithTag(Context context, HttpRequest request,
                                           JsonParser<?> jsonPaser, String listKey, Handler handler, BaseCallback l)
            throws IOException, JSONException {
        attachHeaders(context, request);
        HttpConnector.enqueue(context, request, jsonPaser, listKey, handler,
                ListenerWrappers.wrapCallback(context, l));
    }

    public static void executeAsyncWithOptions(Context context, HttpRequest request,
                                               JsonParser<?> jsonPaser, Handler handler,
                                               BaseCallback l, String cacheKey, boolean getFirst, boolean overwrite)
            throws JSONException {
        attachHeaders(context, request);
        // Unlike the other async methods, this one passes the callback to HttpConnector as given,
        // not through ListenerWrappers.wrapCallback.
        HttpConnector.enqueue(context, request, jsonPaser, handler, l, cacheKey, getFirst, overwrite);
    }

    public static void executeAsyncWithTagAndOptions(Context context, HttpRequest request,
                                                     JsonParser<?> jsonPaser, String listKey, Handler handler,
                                                     BaseCallback l, String cacheKey, boolean getFirst, boolean overwrite)
            throws JSONException {
        attachHeaders(context, request);
        HttpConnector.enqueue(context, request, jsonPaser, listKey, handler,
                ListenerWrappers.wrapCallback(context, l), cacheKey, getFirst, overwrite);
    }

    /**
     * Same steps and the same connector call as executeWithTag.
     */
    public static ApiResult executeWithTagCopy(Context context, HttpRequest request,
                                               JsonParser<?> jsonPaser, String listKey) throws IOException,
            JSONException {
        attachHeaders(context, request);
        ApiResult result = HttpConnector.getWithCache(context, request,
                jsonPaser, listKey);
        if (result != null) {
            ListenerWrappers.handleErrorCode(context, result.getErrorCode());
        }
        return result;
    }

    /**
     * Shows a toast only for failures. A null result means the load itself failed. A failed result
     * that has a message shows the server's message. A failed result with no message falls back to
     * the generic operation-fail text.
     */
    public static void showResultError(Context context, ApiResult result) {
        if (result != null && result.isSuccess()) {
            return;
        }

        if (result != null && result.getMessage() != null) {
            ToastUtil.showToast(context, result.getMessage());
        } else if (result == null) {
            ToastUtil.showToast(context, R.string.load_webpage_fail);
        } else {
            ToastUtil.showToast(context, R.string.operation_fail);
        }
    }

}
