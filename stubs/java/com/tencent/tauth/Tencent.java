/* Stand-in for the QQ Connect SDK (com.tencent.tauth), which is not served: a plain stand-in for the share service; no QQ app is installed here, so nothing is shared. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The listener (the SDK's UI callback) is only ever passed as null by the app. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
    }

    public void shareToQzone(Activity activity, Bundle params, Object listener) {
    }
}
