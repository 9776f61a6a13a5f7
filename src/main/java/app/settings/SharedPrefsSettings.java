/*
 * Implements SettingsApi over the "setting" preference file, with one key constant per setting.
 * Login records are turned into JSON by JsonUtils and passed through CryptoUtils.encrypt with
 * CryptoUtils.getKey() before storage, and they are read back in the reverse order. The city is
 * stored as plain JSON, and the location as the text from toTabSeparated. Custom settings go
 * through a static map shared by all instances, which is filled on first read and updated on each
 * write. Most setters commit synchronously; setLocation uses apply.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;

import app.util.CryptoUtils;
import app.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefsSettings implements SettingsApi {
    /**
     * push token
     */
    public static final String DEVICE_TOKEN_KEY = "configuration_device_token";


    /**
     * Preference store backing these settings.
     */
    protected final SharedPreferences prefs;
    /**
     * Kept for the resource lookups done by the helper readers below.
     */
    protected final Context context;
    private final String settingsName = "setting";

    private static final String PRELOGIN_USER_KEY = "configuration_preloginuser";

    /**
     * user data.
     */
    private static final String LASTLOGIN_USER_KEY = "configuration_lastloginuser";


    /**
     * is first run
     */
    private static final String FIRST_RUN_KEY = "configuration_applicationfirstrun";


    /**
     * last sign in time cache key.
     */
    private static final String LAST_SIGNIN_TIME_KEY = "configuration_lastsignintime";
    /**
     * sound alert
     */
    private static final String SOUND_ALERT_KEY = "configuration_alert_sound";
    /**
     * vibarte alert
     */
    private static final String VIBRATE_ALERT_KEY = "configuration_alert_virbrate";


    private static final String CUSTOM_SETTINGS_PREFIX = "customsttings_";

    private static final String CITY_SELECTIONS_KEY = "configuration_cityselections";

    private static final String LOCATION_KEY="configuration_location";


    /**
     * current version code.
     */
    private static final String CURRENT_VERSION_KEY = "configuration_currentversiuon";


    /**
     * Static, so every instance sees the same cached values; keys already carry the
     * custom-settings prefix, and a key read before any write caches null.
     */
    private static final Map<String, String> customSettingsCache = new HashMap<String, String>();


    /**
     * Opens the preference file with mode 0, the private mode.
     */
    public SharedPrefsSettings(Context context) {
        this.prefs = context.getSharedPreferences(this.settingsName, 0);
        this.context = context;
    }

    private String getStringRes(int resId) {
        return this.context.getResources().getString(resId);
    }

    private String getString2(String name, int resId) {
        return this.prefs.getString(name, this.getStringRes(resId));
    }

    /**
     * The resource text is turned into the default with Boolean.parseBoolean, so any text other
     * than "true", in any letter case, gives false.
     */
    private boolean getBooleanRes(String name, int resId) {
        String res = this.getStringRes(resId);
        return this.prefs.getBoolean(name, Boolean.parseBoolean(res));
    }

    /**
     * An empty resource string gives a default of 0; any other text must parse as an int, or
     * Integer.parseInt throws NumberFormatException.
     */
    private int getIntRes(String name, int resId) {
        int def = 0;
        String res = this.getStringRes(resId);
        if (!TextUtils.isEmpty(res)) {
            def = Integer.parseInt(res);
        }
        return this.prefs.getInt(name, def);
    }

    /**
     * is the first time that the app started on this machine.
     */
    @Override
    public boolean isFirstRun() {
        // Defaults to true, so a fresh install reads as a first run until setFirstRun(false) is
        // stored.
        return this.prefs.getBoolean(FIRST_RUN_KEY, true);
    }

    /**
     * is the first time that the app started on this machine.
     *
     * @param value The new value.
     */
    @Override
    public void setFirstRun(boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(FIRST_RUN_KEY, value);
        editor.commit();
    }


    @Override
    public UserLoginInfo getLastLoginUser() {
        // The stored text is decrypted first and then parsed as JSON; a null from decrypt or any
        // parse exception yields null.
        String buffer = this.prefs.getString(LASTLOGIN_USER_KEY, null);
        if (buffer == null) {
            return null;
        }

        // Both login getters use CryptoUtils.getKey(), the same key setLoginUser encrypts with, so
        // stored values can be read back.
        String buf = CryptoUtils.decrypt(CryptoUtils.getKey(), buffer);
        if (buf != null) {
            // de-serialize.
            try {
                return JsonUtils.fromJson(UserLoginInfo.class, buf);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public User getPreLoginUser() {
        String buffer = this.prefs.getString(PRELOGIN_USER_KEY, null);
        if (buffer == null) {
            return null;
        }

        String buf = CryptoUtils.decrypt(CryptoUtils.getKey(), buffer);
        if (buf != null) {
            // de-serialize.
            try {
                // The stored record is parsed in full, but only its user part is returned.
                UserLoginInfo lgInfo = JsonUtils.fromJson(UserLoginInfo.class, buf);
                return lgInfo.getUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * set login user info.
     *
     * @param user login user.
     */
    @Override
    public void setLoginUser(UserLoginInfo user) {
        // A non-null user is written to both the last-login and pre-login keys with the same
        // encrypted text. Clearing with null removes only the last-login key, so getPreLoginUser
        // still returns the earlier user.
        SharedPreferences.Editor editor = this.prefs.edit();
        if (user == null) {
            editor.remove(LASTLOGIN_USER_KEY);
        } else {
            String buffer = null;
            try {
                buffer = JsonUtils.toJson(user);
                buffer  = CryptoUtils.encrypt(CryptoUtils.getKey(), buffer);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            if (buffer == null) {
                editor.remove(LASTLOGIN_USER_KEY);
                return;
            }
            editor.putString(LASTLOGIN_USER_KEY, buffer);
            editor.putString(PRELOGIN_USER_KEY, buffer);
        }
        editor.commit();
    }

    @Override
    public void setLastSignInTime(String userId, long value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Each user id gets its own key by appending it to the constant; ids that were never set
        // read 0.
        editor.putLong(LAST_SIGNIN_TIME_KEY + userId, value);
        editor.commit();
    }

    @Override
    public long getLastSignInTime(String userId) {
        return this.prefs.getLong(LAST_SIGNIN_TIME_KEY + userId, 0);
    }


    /**
     * sound alert
     */
    @Override
    public void setSoundAlert(boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(SOUND_ALERT_KEY, value);
        editor.commit();
    }

    /**
     * is sound alert
     */
    @Override
    public boolean isSoundAlert() {
        // Sound and vibration alerts both default to on when they have never been set.
        return this.prefs.getBoolean(SOUND_ALERT_KEY, true);
    }

    /**
     * vibarate alert
     */
    @Override
    public void setVibrateAlert(boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(VIBRATE_ALERT_KEY, value);
        editor.commit();
    }

    @Override
    public boolean isVibrateAlert() {
        return this.prefs.getBoolean(VIBRATE_ALERT_KEY, true);
    }

    @Override
    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Null or empty tokens remove the key, so getDeviceToken then returns null rather than an
        // empty string.
        if (TextUtils.isEmpty(deviceToken)) {
            editor.remove(DEVICE_TOKEN_KEY);
        } else {
            editor.putString(DEVICE_TOKEN_KEY, deviceToken);
        }
        editor.commit();
    }

    @Override
    public String getDeviceToken() {
        return this.prefs.getString(DEVICE_TOKEN_KEY, null);
    }

    /**
     * set custom settings.
     *
     * @param key   key.
     * @param value value.
     */
    @Override
    public void setCustomSetting(String key, String value) {
        // The prefix keeps custom keys apart from the fixed configuration keys in the same file,
        // e.g. "theme" is stored as "customsttings_theme".
        key = CUSTOM_SETTINGS_PREFIX + key;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
        // The cache is updated after the commit, under the same lock that readers take when they
        // miss.
        synchronized (customSettingsCache) {
            customSettingsCache.put(key, value);
        }
    }

    /**
     * get custom settings.
     *
     * @param key key.
     * @return value.
     */
    @Override
    public String getCustomSetting(String key) {
        key = CUSTOM_SETTINGS_PREFIX + key;
        String value;
        // A cache hit skips the file. On a miss the check is repeated inside the lock, so two
        // threads do not both load the same key, and the value read, even null, is cached for
        // later calls.
        if (customSettingsCache.containsKey(key)) {
            value = customSettingsCache.get(key);
        } else {
            synchronized (customSettingsCache) {
                if (customSettingsCache.containsKey(key)) {
                    value = customSettingsCache.get(key);
                } else {
                    value = this.prefs.getString(key,null);
                    customSettingsCache.put(key, value);
                }
            }
        }
        return value;
    }

    @Override
    public City getCity() {
        // Unlike the login records, the city JSON is not encrypted; a parse failure is printed and
        // null is returned.
        String buffer = this.prefs.getString(CITY_SELECTIONS_KEY, null);
        if (buffer == null) {
            return null;
        }
        City city = null;
        // de-serialize.
        try {
            city  = JsonUtils.fromJson(City.class, buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return city;
    }

    @Override
    public void setCity(City city) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (city == null) {
            editor.remove(CITY_SELECTIONS_KEY);
        } else {
            String buffer =null;
            try {
                buffer = JsonUtils.toJson(city);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (buffer == null) {
                editor.remove(CITY_SELECTIONS_KEY);
                return;
            }
            editor.putString(CITY_SELECTIONS_KEY, buffer);
        }
        editor.commit();
    }

    @Override
    public int getCurrentVersion() {
        // Reads 0 until setCurrentVersion stores a version code.
        return this.prefs.getInt(CURRENT_VERSION_KEY, 0);
    }

    @Override
    public void setCurrentVersion(int versionCode) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(CURRENT_VERSION_KEY, versionCode);
        editor.commit();
    }

    @Override
    public DelimitedRecord getLocation() {
        // null here means no location was ever stored or it was cleared by setLocation(null).
        String locationStr = this.prefs.getString(LOCATION_KEY, null);
        DelimitedRecord location =null;
        if (locationStr!=null){
            try {
                // Text comes from DelimitedRecord.toTabSeparated() and is parsed back by this
                // constructor. Text that fails to parse gives null.
                location = new DelimitedRecord(locationStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return location;
    }

    @Override
    public void setLocation(DelimitedRecord location) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (location==null){
            editor.remove(LOCATION_KEY);
        }else{
            editor.putString(LOCATION_KEY,location.toTabSeparated());
        }
        // apply writes in the background, unlike the commit calls elsewhere in this class; a read
        // right after still sees the new value from memory.
        editor.apply();
    }
}
