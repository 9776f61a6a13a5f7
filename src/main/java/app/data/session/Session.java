/*
 * Holds the current login in memory and mirrors it into SettingsApi, falling back to the last
 * saved login when memory is empty. Readers such as getUser, getSession and getToken load that
 * saved login into the cache on first use, so later calls skip settings. login and logout also
 * update the statistics user ids and post a UserEvent through EventPoster. setSession updates only
 * the cache, the settings and StatisticsAgent. Every method except showRelogin is synchronized on
 * the class, so a read and its cache fill happen as one step.
 */
package app.data.session;

import android.app.Activity;
import android.content.Context;

import com.zebra.android.ZebraApplication;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.ui.DialogActivity;

import app.settings.SettingsApi;
import app.stats.StatisticsAgent;
import cc.velroro.stat.StatCollector;

import java.util.concurrent.atomic.AtomicReference;

public class Session {

    /**
     * null means nothing is cached yet, not necessarily that the user is logged out. The saved
     * login in settings is checked before treating the user as absent.
     */
    private static final AtomicReference<UserLoginInfo> currentSession = new AtomicReference<UserLoginInfo>();

    /**
     * loginInfo and its user info must be non-null. The UserEvent is posted last, so subscribers
     * see the cache and settings already updated.
     */
    public static synchronized void login(Context context,SettingsApi settings,UserLoginInfo loginInfo) {
        currentSession.set(loginInfo);
        settings.setLoginUser(loginInfo);
        StatCollector.setUserId(context, loginInfo.getUserId());
        StatCollector.setUserTelnumber(context, loginInfo.getUserInfo().getTelnumber());
        StatisticsAgent.setUserId(loginInfo.getUserId());
        EventPoster.getInstance().postSession(loginInfo);
    }
    /**
     * Unlike login, this does not set the StatCollector ids and does not post a UserEvent.
     */
    public static synchronized void setSession(SettingsApi settings, UserLoginInfo loginInfo) {
        currentSession.set(loginInfo);
        settings.setLoginUser(loginInfo);
        StatisticsAgent.setUserId(loginInfo.getUserId());
    }
    /**
     * user must be non-null. With nothing cached, the change is applied to the saved login and
     * written back, but that login is not put into the cache.
     */
    public static synchronized void updateUser(SettingsApi settings, User user) {
        UserLoginInfo loginInfo = currentSession.get();
        if (loginInfo == null) {
            if (settings == null) {
                return;
            }
            loginInfo = settings.getLastLoginUser();
            if (loginInfo != null) {
                loginInfo.setUserInfo(user);
            }
        } else {
            loginInfo.setUserInfo(user);
        }

        StatisticsAgent.setUserId(user.getUserId());
        if (settings != null && loginInfo != null) {
            settings.setLoginUser(loginInfo);
        }
    }

    // Falls back to the last saved login when nothing is cached yet.
    public static synchronized  UserLoginInfo getSession(SettingsApi settings) {
        UserLoginInfo loginInfo = currentSession.get();
        if (loginInfo == null) {
            if(settings == null){
                return null;
            }
            loginInfo = settings.getLastLoginUser();
            if (loginInfo != null) {
                currentSession.set(loginInfo);
            }
        }
        return loginInfo;
    }
    public static synchronized  User getUser(SettingsApi settings) {
        UserLoginInfo loginInfo = currentSession.get();
        User user = null;
        if (loginInfo != null) {
            user = loginInfo.getUserInfo();
        } else {
            if (settings == null) {
                return null;
            }
            loginInfo = settings.getLastLoginUser();
            if (loginInfo != null) {
                currentSession.set(loginInfo);
                user = loginInfo.getUserInfo();
            }
        }
        return user;
    }
    /**
     * Without a cached login, the application object must be the app's Application subclass that
     * supplies SettingsApi. The lookup then continues through getToken(SettingsApi).
     */
    public static synchronized String getToken(Context context) {
        UserLoginInfo loginInfo = currentSession.get();
        if (loginInfo != null) {
            return loginInfo.getToken();
        }
        SettingsApi settings = ((ZebraApplication)context.getApplicationContext()).getAppComponent();

        if (settings == null) {
            return null;
        }

        return getToken(settings);
    }
    public static synchronized  String getToken(SettingsApi settings) {
        UserLoginInfo loginInfo = currentSession.get();
        if (loginInfo != null) {
            return loginInfo.getToken();
        }
        if (settings == null) {
            return null;
        }
        loginInfo = settings.getLastLoginUser();
        if (loginInfo != null) {
            currentSession.set(loginInfo);
            return loginInfo.getToken();
        }
        return null;
    }
    public static synchronized String getUserId(SettingsApi settings) {
        User user = getUser(settings);
        return user!=null ? user.getUserId() : null;
    }

    public static synchronized String getUserTelnumber(SettingsApi settings) {
        User user = getUser(settings);
        return user!=null ? user.getTelnumber() : null;
    }
    public static synchronized String getUserNickname(SettingsApi settings) {
        User user = getUser(settings);
        return user!=null ? user.getUserName() : null;
    }
    /**
     * The value returned by Navigator.getSession is used as the SettingsApi for the check.
     */
    public static synchronized boolean isLoggedIn(Activity activity) {
        return isLoggedIn(Navigator.getSession(activity));
    }
    public static synchronized boolean isLoggedIn(SettingsApi settings) {
        return getUser(settings)!=null;
    }
    /**
     * settings must be non-null. Returns the login that was cached, which is null if only a saved
     * login existed and no reader had loaded it yet.
     */
    public static synchronized  UserLoginInfo logout(Context context,SettingsApi settings) {
        UserLoginInfo loginInfo = currentSession.get();

        currentSession.set(null);

        settings.setLoginUser(null);
        StatCollector.setUserId(context, null);
        StatCollector.setUserTelnumber(context, null);
        StatisticsAgent.clearUserId();
        EventPoster.getInstance().postSession(null);
        return loginInfo;
    }
    /**
     * Not synchronized, because it only opens the dialog screen and touches no session state.
     */
    public static void showRelogin(Context context) {
        DialogActivity.start(context);
    }
    public static synchronized int getUserExpLevel(SettingsApi settings) {
        User user = getUser(settings);
        // With no user the level is 0.
        return user!=null ? user.getExpLevel() : 0;
    }
}
