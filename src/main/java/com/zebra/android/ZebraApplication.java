/*
 * Application class built on StatApplicationBase. MultiDex is installed when the base context is
 * attached. On creation it builds a preferences-backed settings object, registers push, starts the
 * map SDK in the main process only, and hands itself to Navigator. It also supplies the base class
 * with a key, a channel string and an app name through the overridden a(), b() and c() hooks.
 */
package com.zebra.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.settings.SharedPrefsSettings;

import cc.velroro.stat.StatApplicationBase;

import com.baidu.mapapi.SDKInitializer;
import com.zebra.android.util.PushUtils;
import com.zebra.android.util.ServerConfig;

import app.util.ChannelUtil;
import app.util.DeviceIdUtil;
import app.util.ToastUtil;

@SuppressWarnings({"unused"})
public class ZebraApplication extends StatApplicationBase {
    private static final String TAG = ZebraApplication.class.getName();
    // Created lazily, either in onCreate or on the first getAppComponent call, whichever runs
    // first, so callers never get null.
    private SettingsApi appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        if (appComponent == null) {
            appComponent = new SharedPrefsSettings(this);
        }

        // Push registration runs in every process, unlike the map SDK setup below.
        PushUtils.registerPush(this);

        // The map SDK is initialized only in the main process
        if (ToastUtil.getProcessName(this).equals(ToastUtil.getMainProcessName(this))) {
            SDKInitializer.initialize(getApplicationContext());
        }

        // Runs last, so Navigator receives the application after settings, push and map setup are
        // done.
        Navigator.setApplication(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes from secondary dex files can
        // be loaded by anything onCreate touches.
        MultiDex.install(this);
    }

    public SettingsApi getAppComponent() {
        if (appComponent == null) {
            appComponent = new SharedPrefsSettings(this);
        }
        return appComponent;
    }

    @TargetApi(11)
    private void enableStrictMode() {
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String a() {
        return "YOUR_APP_KEY";
    }

    @Override
    protected String b() {
        // Falls back to the device id with colons removed when no channel is stored, e.g.
        // "AA:BB:CC" becomes "AABBCC". With neither value the result is "", never null.
        String channelId = ChannelUtil.readChannel(this);
        if (TextUtils.isEmpty(channelId)) {
            String deviceId = DeviceIdUtil.getDeviceId(this);
            if (deviceId != null) {
                channelId = deviceId.replace(":", "");
            } else {
                channelId = "";
            }
        }
        return channelId;
    }

    @Override
    protected String c() {
        return ServerConfig.getAppName(this);
    }
}
