// Stand-in for the statistics SDK's application base class (cc.velroro.stat), which is not
// available here. It keeps the app key, channel and app name the application gives it; nothing
// is sent anywhere.
package cc.velroro.stat;

import android.app.Application;

public abstract class StatApplicationBase extends Application {
    private static String appKey;
    private static String channel;
    private static String appName;

    @Override
    public void onCreate() {
        super.onCreate();
        appKey = a();
        channel = b();
        appName = c();
    }

    /** The app key. */
    protected abstract String a();

    /** The channel. */
    protected abstract String b();

    /** The app name. */
    protected abstract String c();

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAppName() {
        return appName;
    }
}
