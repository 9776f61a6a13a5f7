/*
 * Wraps android.util.Log behind one constant DEBUG switch: each method concatenates its arguments
 * into one message and forwards it to the matching Log level, but only while DEBUG is true.
 */
package hk.taldazo.common.log;

import android.util.Log;

public final class LogUtil {

    /**
     * Default tag used by log and logError; the other methods take the tag from the caller.
     */
    public static final String TAG = "TaldaZo";

    /**
     * Package-private directory name that LogcatService places under external storage.
     */
    static final String DIR = "taldazo";

    /**
     * With this constant false, every method below returns without writing anything.
     */
    public static final boolean DEBUG = false;

    /**
     * Appends each argument with no separator, so a null argument becomes "null" and an empty
     * argument array gives an empty message.
     */
    private static String buildMessage(Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            builder.append(arg);
        }
        return builder.toString();
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, buildMessage(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, buildMessage(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, buildMessage(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, buildMessage(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, buildMessage(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.e(tag, buildMessage(msg), tr);
        }
    }

    /**
     * Passes no pieces, so the message is empty and only the throwable's trace carries
     * information.
     */
    public static void e(String tag, Throwable tr) {
        if (DEBUG) {
            Log.e(tag, buildMessage(), tr);
        }
    }

    /**
     * Pieces are joined directly, e.g. log("id=", 5) logs "id=5" under TAG.
     */
    public static void log(Object... msg) {
        if (DEBUG) {
            Log.d(TAG, buildMessage(msg));
        }
    }

    public static void logError(Throwable tr, Object... msg) {
        if (DEBUG) {
            Log.e(TAG, buildMessage(msg), tr);
        }
    }
}
