/*
 * Thin wrapper over MiPushClient calls, with registration limited to the process whose name equals
 * the app's package name.
 */
package com.zebra.android.util;

import android.app.ActivityManager;
import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushUtils {


    public static final int DEFAULT_ID = 0;
    public static final String APP_KEY = "";
    public static final String APP_ID = "";

    public static String getRegId(Context context) {
        return MiPushClient.j(context);
    }

    /**
     * Only the process that isMainProcess accepts calls MiPushClient.a; other processes of the app
     * skip it.
     */
    public static void registerPush(Context context) {
        if (isMainProcess(context)) {
            MiPushClient.a(context, APP_ID, APP_KEY);
        }
    }

    public static void clearAlias(Context context) {
        MiPushClient.b(context, null);
    }

    public static void clearAccount(Context context) {
        MiPushClient.c(context, null);
    }

    /**
     * True only when a running process entry has both the id FeeCalculator.getProcessId returns
     * and a name equal to the package name. A process named "package:push", for example, returns
     * false.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = FeeCalculator.getProcessId();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
