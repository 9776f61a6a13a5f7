package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id for this device: the system's ANDROID_ID, or else a random id made once and kept in
 * the app's preferences.
 */
public final class DeviceIdUtil {

    private static final String PREFS = "device";
    private static final String KEY_ID = "device_id";

    private DeviceIdUtil() {
    }

    /**
     * Synchronized so two first calls cannot each make and store a different random id.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the stored id.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes before returning, so later calls read the same id.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
