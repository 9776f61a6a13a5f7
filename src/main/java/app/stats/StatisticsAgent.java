package app.stats;

import android.app.Activity;
import android.util.Log;

/**
 * Usage statistics: records which user is signed in and when screens are shown and left. Nothing
 * is sent anywhere; each event is written to the log.
 */
public final class StatisticsAgent {

    private static final String TAG = "StatisticsAgent";

    /**
     * Volatile so that an id set on one thread shows up in events logged on another.
     */
    private static volatile String userId;

    private StatisticsAgent() {
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user " + id);
    }

    public static void clearUserId() {
        // Logged before clearing, so the log names the user who left.
        Log.i(TAG, "user cleared (was " + userId + ")");
        userId = null;
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName() + " user=" + userId);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName() + " user=" + userId);
    }
}
