/*
 * Copies three identity entries from the caller's map into a new map, sends that map through the
 * tracker client, then returns the device id obtained for the given context.
 */
package app.identity;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.util.DeviceIdUtil;
import tracker.TrackerClient;
import app.util.MapUtils;

/**
 * 设备身份上报：上报 utdid、tid、userId，并返回设备标识。
 */
public class IdentityReporter {

    /**
     * Static synchronized, so concurrent calls lock the class and report one at a time.
     */
    public static synchronized String collectIdentity(final Context context, final Map<String, String> identityMap) {
        Map<String, String> extras = new HashMap<>();
        // Each key is read from identityMap with an empty string passed as the default.
        extras.put("utdid", MapUtils.getString(identityMap, "utdid", ""));
        extras.put("tid", MapUtils.getString(identityMap, "tid", ""));
        extras.put("userId", MapUtils.getString(identityMap, "userId", ""));

        TrackerClient.getInstance(context).report(0, extras, null);
        return DeviceIdUtil.getDeviceId(context);
    }
}
