/* Stand-in for the WeChat SDK (old com.tencent.mm.sdk package), which is not served: a plain stand-in for the sign-in and share service. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Makes an API for the WeChat app, found when the package com.tencent.mm is installed (none is,
 * unless a test installs one). Such an app "authorises" a login request at once: it hands the app's
 * &lt;package&gt;.wxapi.WXEntryActivity a new one-time code, which that screen trades with the WeChat
 * OAuth host (a stand-in) for the signed-in WeChat user. A share request (SendMessageToWX) is
 * kept in {@link #sentMessages}, where a test reads it, and answered as a completed share.
 */
public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_auth_code";
    /** The API level the installed app reports: the first one with sharing to Moments. */
    private static final int SUPPORTED_API = 0x21020001;

    /** The share requests the installed app has taken, oldest first. */
    public static final List<SendMessageToWX.Req> sentMessages = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored here, while the SDK uses it to check the signature of the
     * installed WeChat app.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredId;

            public boolean registerApp(String id) { registeredId = id; return true; }
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            public int getWXAppSupportAPI() { return isWXAppInstalled() ? SUPPORTED_API : 0; }
            public boolean sendReq(BaseReq req) {
                // Requests are not checked with checkArgs here, unlike the SDK, whose sendReq
                // returns false for an invalid request.
                if (!(req instanceof SendAuth.Req || req instanceof SendMessageToWX.Req) || !isWXAppInstalled()) {
                    return false;
                }
                if (req instanceof SendMessageToWX.Req) {
                    sentMessages.add((SendMessageToWX.Req) req);
                }
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, 0);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString());
                }
                context.startActivity(intent);
                return true;
            }
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                if (!intent.hasExtra(EXTRA_CODE)) {
                    SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
                    shared.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                    handler.onResp(shared);
                    return true;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
