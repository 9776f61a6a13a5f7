package com.zebra.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zebra.android.service.ZebraCoreService;

import app.data.session.Session;
import app.util.ChannelUtil;

/**
 * The team's system account (the official chat partner) and the app's server and market settings,
 * read through ServerConfig and ChannelUtil.
 */
public final class SystemAccountUtils {

    private SystemAccountUtils() {
    }

    /**
     * Starts the core service, which connects the logged-in user's IM session and so brings the
     * system account's messages in.
     */
    public static void ensureSystemAccount(Activity activity) {
        // ACTION_MAIN with an explicit class. Starting a service that is already running delivers
        // the intent again and makes no second instance.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activity, ZebraCoreService.class);
        activity.startService(intent);
    }

    public static boolean isSystemAccount(Context context, String userId) {
        // The system account is the team account, the same id feedback goes to.
        return ServerConfig.isOfficialAccount(context, userId);
    }

    /** The system account's user id. */
    public static String getAccount(Context context) {
        return ServerConfig.getFeedbackUserId(context);
    }

    /** True when no login is held in memory. */
    public static boolean isSignedOut() {
        return Session.getUser(null) == null;
    }

    public static String getApiUrl(Context context) {
        // Scheme and host, without a trailing slash.
        return ServerConfig.getBaseUrl(context);
    }

    public static String getMarketChannel(Context context) {
        return ChannelUtil.readChannel(context);
    }
}
