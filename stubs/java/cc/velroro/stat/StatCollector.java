// Stand-in for the statistics SDK's user tagging (cc.velroro.stat), which is not available here.
// It keeps the user id and phone number it is given in memory; nothing is sent anywhere.
package cc.velroro.stat;

import android.content.Context;

public final class StatCollector {
    private static String userId;
    private static String userTelnumber;

    private StatCollector() {
    }

    public static void setUserId(Context context, String id) {
        userId = id;
    }

    public static void setUserTelnumber(Context context, String telnumber) {
        userTelnumber = telnumber;
    }
}
