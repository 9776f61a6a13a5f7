package com.zebra.android.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.zebra.android.AppConfig;
import com.zebra.paoyou.R;

import app.util.ChannelUtil;

/**
 * Where the servers are, and the app's fixed accounts. Each address comes from a system property
 * (set by the tests and the start command to point at the stand-ins), else the build's constant.
 */
public final class ServerConfig {
    /**
     * Setting: base of the API, scheme://host[:port] without a trailing slash.
     */
    public static final String API_URL_SETTING = "zebra.api.url";
    /**
     * Setting: the IM HTTP server's URL, ending in "/imserver/" (XmppNetUtils, AppConfig).
     */
    public static final String IM_URL_SETTING = "zebra.im.url";
    /**
     * Settings: the XMPP server's host and port (XmppConnectionConfig).
     */
    public static final String XMPP_HOST_SETTING = "zebra.xmpp.host";
    public static final String XMPP_PORT_SETTING = "zebra.xmpp.port";

    /**
     * The team's account: feedback goes to it, and it is shown as the team, not as a user.
     */
    public static final String TEAM_USER_ID = "10000";

    private ServerConfig() {
    }

    public static String getServerUrl(Context context) {
        // With the property unset, the build's AppConfig.API_HOST is used; the context is not
        // read.
        return System.getProperty(API_URL_SETTING, AppConfig.API_HOST);
    }

    /**
     * Same value as getServerUrl, as are getDomain and getHost.
     */
    public static String getBaseUrl(Context context) {
        return getServerUrl(context);
    }

    public static String getDomain(Context context) {
        return getServerUrl(context);
    }

    /**
     * Prefix of the share links (QR codes, circle share URL).
     */
    public static String getHost(Context context) {
        return getServerUrl(context);
    }

    public static String getMarketId(Context context) {
        return ChannelUtil.readChannel(context);
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    public static String getFeedbackUserId(Context context) {
        return TEAM_USER_ID;
    }

    public static boolean isTeamAccount(Context context, String userId) {
        // A null or any other id gives false. Ids are compared as strings, so "010000" is not the
        // team.
        return TEAM_USER_ID.equals(userId);
    }

    public static boolean isOfficialAccount(Context context, String userId) {
        return isTeamAccount(context, userId);
    }

    public static boolean isOfficialUser(Context context, String userId) {
        return isTeamAccount(context, userId);
    }

    /**
     * True only in a build whose movement screen is a read-only preview; this one is not.
     */
    public static boolean isOnline() {
        return false;
    }

    public static boolean isSharingDisabled() {
        return false;
    }

    /**
     * Once the keyboard has come up over the form, scrolls it to the end so the field being typed
     * in stays visible.
     */
    public static void hideKeyboard(Handler handler, final ScrollView scrollView) {
        // The 300 ms wait lets the keyboard resize the window first. A scroll made at once would
        // stop at the old bottom.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null scroll view is allowed and does nothing.
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        }, 300);
    }

    /**
     * Statistics event of the article editor's colour button; no statistics service is joined, so
     * it is only logged.
     */
    public static void logColorClick(Context context) {
        Log.d(AppConfig.LOG_TAG, "article color click");
    }
}
