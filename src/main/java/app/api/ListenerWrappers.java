/*
 * Wraps response callbacks so that each server result is checked for error code -407 before the
 * caller's own callback runs. wrapCallback chooses a wrapper by testing the callback against
 * CacheableCallback, then ResultCallback, then RawCallback, so an object implementing several gets
 * the first match. When -407 arrives and the core service is already running, a synthetic incoming
 * system message titled "exclusivelogin" is sent to that service. Any other error code passes
 * through untouched.
 */
package app.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.CacheableCallback;
import app.http.RawCallback;
import app.http.ResultCallback;
import app.util.ToastUtil;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.service.ZebraCoreService;

import java.util.Date;

import org.json.JSONObject;

/**
 * 监听器装饰器（统一处理服务器返回的错误码，如-407）
 */
class ListenerWrappers {

    /**
     * Error code that marks a login from another device; it is the only code handled.
     */
    private static final int exclusiveLoginCode = -407;//异地登录错误码

    /**
     * 处理服务器返回的错误码（如-407）
     */
    public static void handleErrorCode(Context context, int errno) {
        if (errno == exclusiveLoginCode) {
            //只处理异地登录错误
            notifyExclusiveLogin(context);
        }
    }

    /**
     * 模拟接收异地登录消息
     */
    private static void notifyExclusiveLogin(Context context) {
        // When the service is not running this returns at once, so this path never starts a
        // stopped service.
        if (!ToastUtil.isServiceRunning(context, ZebraCoreService.class
                .getName())) {
            return;
        }
        Bundle bundle = new Bundle();
        // The message is marked incoming, stamped with the current time and typed SYSTEM, then
        // carried in the Intent extras under "cloudconstant_data".
        IXMPPMessage msg = new IXMPPMessage(IXMPPMessage.Direction.IN,
                new Date());
        msg.setTitle("exclusivelogin");
        msg.setType(IXMPPMessage.MessageType.SYSTEM);
        bundle.putParcelable("cloudconstant_data", msg);
        // 启动ZebraCoreService
        Intent msgIntent = new Intent("android.intent.action.MAIN");
        msgIntent.setClass(context, ZebraCoreService.class);
        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    /**
     * 根据传入的回调进行包装
     */
    public static BaseCallback wrapCallback(Context context, BaseCallback callback) {
        // A null callback and a callback of an unrecognised type both give null, so the caller
        // then has no callback at all.
        if (callback == null) {
            return null;
        }
        // CacheableCallback is tested first, so a callback that also implements ResultCallback
        // gets the wrapper that forwards onCacheable.
        if (callback instanceof CacheableCallback) {
            return new ObjectCallbackWrapper(context, (CacheableCallback) callback);
        } else if (callback instanceof ResultCallback) {
            return new ResultCallbackWrapper(context, (ResultCallback) callback);
        } else if (callback instanceof RawCallback) {
            return new StringCallbackWrapper(context, (RawCallback) callback);
        }
        return null;
    }

    /**
     * 原生结果监听器包装类：处理服务器返回的错误码（如-407）
     */
    public static class StringCallbackWrapper implements RawCallback {

        private final RawCallback listener;
        private final Context context;

        public StringCallbackWrapper(Context context, RawCallback listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onRawResponse(String rawResponse) {
            // With a null listener the response is dropped without any error-code check.
            if (listener != null) {
                try {
                    if (rawResponse != null) {
                        JSONObject json = new JSONObject(rawResponse);
                        if (json != null && json.has("errno")) {
                            // optInt also coerces a numeric string, so "errno":"-407" triggers the
                            // same handling as the number -407.
                            int errorCode = json.optInt("errno");
                            handleErrorCode(context, errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onRawResponse(rawResponse);
            }
        }
    }

    /**
     * ApiResult结果监听器包装类：处理服务器返回的错误码（如-407）
     */
    public static class ResultCallbackWrapper implements ResultCallback {

        private final ResultCallback listener;
        private final Context context;

        public ResultCallbackWrapper(Context context, ResultCallback listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onResult(ApiResult result) {
            // A null result skips the check but is still forwarded; wrapCallback only builds this
            // wrapper with a non-null listener.
            if (result != null) {
                handleErrorCode(context, result.getErrorCode());
            }
            listener.onResult(result);
        }
    }

    /**
     * 可缓存的对象监听器包装类：处理服务器返回的错误码（如-407）
     */
    public static class ObjectCallbackWrapper implements CacheableCallback {

        private final CacheableCallback listener;
        private final Context context;

        public ObjectCallbackWrapper(Context context, CacheableCallback listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onResult(ApiResult result) {
            // Only onResult checks the error code; the result passed to onCacheable is forwarded
            // unchecked.
            if (result != null) {
                handleErrorCode(context, result.getErrorCode());
            }
            listener.onResult(result);
        }

        @Override
        public void onCacheable(ApiResult result) {
            // Forwarded with no error-code handling, so a -407 seen only here triggers nothing.
            listener.onCacheable(result);
        }
    }
}
