/*
 * Declares the persisted app settings: the first-run flag, stored login records, per-user sign-in
 * times, alert toggles, push device token, free-form custom strings, selected city, version code
 * and location. Most values have a getter and a setter; getPreLoginUser has only a getter.
 * SharedPrefsSettings implements it over a preference file.
 */
package app.settings;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;

public interface SettingsApi {

    boolean isFirstRun();

    void setFirstRun(boolean value);

    UserLoginInfo getLastLoginUser();

    User getPreLoginUser();

    void setLoginUser(UserLoginInfo userLoginInfo);

    void setLastSignInTime(String userId, long time);

    long getLastSignInTime(String userId);

    void setSoundAlert(boolean value);

    boolean isSoundAlert();

    void setVibrateAlert(boolean value);

    boolean isVibrateAlert();

    void setDeviceToken(String value);

    String getDeviceToken();

    void setCustomSetting(String key,String value);

    String getCustomSetting(String key);

    City getCity();

    void setCity(City city);

    int getCurrentVersion();

    void setCurrentVersion(int value);

    DelimitedRecord getLocation();

    void setLocation(DelimitedRecord location);
}
