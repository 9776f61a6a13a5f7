/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain stand-in for the push service that lets the code run; there is no push server here, so nothing registers and no message arrives. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

/** The push client's calls, under the SDK's short names. */
public class MiPushClient {
    private MiPushClient() {
    }

    /** The registration id: none, since registration never reaches a push server here. */
    public static String j(Context context) {
        return null;
    }

    /** Registers for push with the app id and key. */
    public static void a(Context context, String appId, String appKey) {
    }

    /** Removes the alias. */
    public static void b(Context context, String alias) {
    }

    /** Removes the user account. */
    public static void c(Context context, String account) {
    }
}
