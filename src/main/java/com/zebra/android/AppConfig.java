/*
 * Compile-time constants for the release build: server and IM addresses, the app key, package and
 * version identity, flavor, statistics switch and log tags. As static final primitives and
 * strings, they are inlined into callers at compile time.
 */
package com.zebra.android;

public final class AppConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String API_DOMAIN = "api.service.example";
    public static final boolean API_ENABLED = true;
    public static final String IM_SERVER_URL = "http://api.service.example:8092/imserver/";
    public static final String APP_KEY = "YOUR_APP_KEY";

    public static final String PACKAGE_NAME = "com.zebra.paoyou";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    public static final String FLAVOR = "paoyou";
    public static final boolean STAT_ENABLED = true;
    public static final String API_HOST = "http://api.service.example";
    public static final String LOG_TAG = "PaoYouBill";
    public static final String APP_TAG = "Zebra";
}
