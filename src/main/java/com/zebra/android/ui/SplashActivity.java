/*
 * Launch screen that sizes its artwork to the screen, starts background setup and, after a short
 * timer, moves on to an ad or the main screen. onCreate scales the views against a 480-wide
 * reference. initData then hands an ordered chain of sync steps (version bookkeeping, city lists,
 * session token and profile, the code database, battle types) to ThreadPools and starts a
 * CountdownTimer. Nothing in the timer waits for that work. When it fires it opens AdvActivity or
 * calls startMain, which forwards any launch URI to ZebraActivity.
 */
package com.zebra.android.ui;

import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.zebra.android.adv.AdvActivity;
import com.zebra.android.adv.AdvManager;
import com.zebra.android.bo.CityEntity;
import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.InternationalCodeDb;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.data.MovementDao;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.UserDao;
import com.zebra.android.util.CountdownTimer;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.api.BattleApi;
import app.data.session.AccountFlow;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;
import app.util.ToastUtil;

import java.util.Date;

public class SplashActivity extends FullScreenBaseActivity {
    private final int splashDelaySeconds = 2;
    private CountdownTimer countdownTimer;
    private SettingsApi preferenceStore;
    /**
     * Set in onDestroy and checked in onFinish, so a timer that fires after the activity is gone
     * starts no other screen.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        this.preferenceStore = Navigator.getSession(this);
        ImageView iv_main = (ImageView) this.findViewById(R.id.iv_main);
        iv_main.setVisibility(View.GONE);
        // Each size is the screen width times a factor divided by 480, in integer math. For a
        // 1080-pixel screen with the TW image, that gives 1080*224/480 = 504 wide and 1080*79/480
        // = 177 high (177.75 truncated).
        int width = ToastUtil.getScreenWidth(this);
        LayoutParams fifth = (LayoutParams) iv_main.getLayoutParams();
        if (Language.fromContext(this) == Language.TW) {
            iv_main.setImageResource(R.drawable.img_splash2tr);
            fifth.width = width * 224 / 480;
            fifth.height = width * 79 / 480;
        } else if (Language.fromContext(this) == Language.EN) {
            iv_main.setImageResource(R.drawable.img_splash2en);
            fifth.width = width * 109 / 480;
            fifth.height = width * 30 / 480;
        } else {
            fifth.width = width * 223 / 480;
            fifth.height = width * 78 / 480;
        }

        iv_main.setLayoutParams(fifth);
        View v1 = this.findViewById(R.id.view1);
        LayoutParams v1Layout = (LayoutParams) v1.getLayoutParams();
        v1Layout.width = width * 242 / 480;
        v1Layout.height = width * 101 / 480;
        v1.setLayoutParams(v1Layout);
        View v3 = this.findViewById(R.id.view2);
        LayoutParams zebraLayout = (LayoutParams) v3.getLayoutParams();
        zebraLayout.width = width * 129 / 480;
        // The height copies the width, so this view stays square.
        zebraLayout.height = zebraLayout.width;
        v3.setLayoutParams(zebraLayout);
        View fifth1 = this.findViewById(R.id.view4);
        LayoutParams fifth1Layout = (LayoutParams) fifth1.getLayoutParams();
        fifth1Layout.width = width;
        // Full width and half as tall, for example 1080 by 540.
        fifth1Layout.height = width / 2;
        fifth1.setLayoutParams(fifth1Layout);
        this.initData();
        // The flag is cleared before the shortcut check, so the shortcut is tried only on the
        // first launch, even if it fails.
        if (this.preferenceStore.isFirstRun()) {
            this.preferenceStore.setFirstRun(false);
            if (!ToastUtil.hasShortcut(this, this.getString(R.string.app_name))) {
                this.createShortcut();
            }
        }
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
        System.gc();
    }

    private void initData() {
        // The steps run in order on a pool thread. A failed or null response only skips saving
        // that step's data.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                int lastVersionCode = SplashActivity.this.preferenceStore.getCurrentVersion();
                int versionCode = ToastUtil.getVersionCode(SplashActivity.this);
                // Stored movement classes from versions before 16 are cleared
                if (lastVersionCode < 16) {
                    MovementDao.clearMovementClasses(SplashActivity.this);
                }

                // Stored early, so the next launch compares against this version even if later
                // steps fail.
                SplashActivity.this.preferenceStore.setCurrentVersion(versionCode);
                // Cities are fetched here only when none are stored. On success LASTCITYUPDATE is
                // set to today, so the daily check below skips a second fetch in the same run.
                if (!LocationRepository.hasCities(SplashActivity.this)) {
                    ApiResult result = ActivityApi.getActivityCityList(self);
                    if (result != null && result.isSuccess()) {
                        CityEntity cityEntity = (CityEntity) result.getData();
                        LocationRepository.saveCities(self, cityEntity.getCityList());
                        LocationRepository.saveProvinces(self, cityEntity.getProvinceList());
                        String currentDate = DateFormatUtil.formatDate(new Date());
                        SplashActivity.this.preferenceStore.setCustomSetting("LASTCITYUPDATE", currentDate);
                    }
                }

                ApiResult apiResult;
                final UserLoginInfo userLoginInfo = Session.getSession(SplashActivity.this.preferenceStore);
                if (userLoginInfo != null) {
                    // A token is requested only when the stored session has none, and it is saved
                    // back into the session on success.
                    if (TextUtils.isEmpty(userLoginInfo.getToken())) {
                        apiResult = AccountApi.getAuthToken(SplashActivity.this, userLoginInfo.getUserId());
                        if (apiResult != null && apiResult.isSuccess()) {
                            userLoginInfo.setToken((String) apiResult.getData());
                            Session.setSession(SplashActivity.this.preferenceStore, userLoginInfo);
                        }
                    }

                    // Uses the user info from the stored session; the profile fetched on the next
                    // line is not used for this call.
                    AccountFlow.connectIm(SplashActivity.this, SplashActivity.this.preferenceStore, userLoginInfo.getUserInfo(), "1234");
                    // The user's own id is passed as both arguments.
                    apiResult = AccountApi.getUserInfo(SplashActivity.this, userLoginInfo.getUserId(), userLoginInfo.getUserId());
                    if (apiResult != null && apiResult.isSuccess()) {
                        UserInfo fresh = (UserInfo) apiResult.getData();
                        UserDao.updateUser(SplashActivity.this, fresh);
                        Session.updateUser(SplashActivity.this.preferenceStore, fresh.toUser());
                    }
                }

                if (!InternationalCodeDb.isDatabaseReady(SplashActivity.this.getApplication())) {
                    InternationalCodeDb.copyDatabaseIfNeeded(SplashActivity.this.getApplication());
                }

                // Reloaded only when a session exists.
                if (userLoginInfo != null) {
                    UserCache.reload(SplashActivity.this, SplashActivity.this.preferenceStore);
                }

                String currentDate1 = DateFormatUtil.formatDate(new Date());
                // Refreshes the city lists once per formatted date. A stored date of yesterday
                // triggers a refetch and saves today. A stored date of today, including one
                // written by the first-fetch step above, skips it.
                if (!currentDate1.equals(SplashActivity.this.preferenceStore.getCustomSetting("LASTCITYUPDATE"))) {
                    apiResult = ActivityApi.getActivityCityList(self);
                    if (apiResult != null && apiResult.isSuccess()) {
                        CityEntity cityEntity1 = (CityEntity) apiResult.getData();
                        LocationRepository.saveCities(self, cityEntity1.getCityList());
                        LocationRepository.saveProvinces(self, cityEntity1.getProvinceList());
                        SplashActivity.this.preferenceStore.setCustomSetting("LASTCITYUPDATE", currentDate1);
                    }
                }

                // Sports types and match states both come from this one response.
                ApiResult result = BattleApi.getBattleTypesCached(self);
                if (result != null && result.isSuccess()) {
                    MatchFilter matchFilter = (MatchFilter) result.getData();
                    MatchDataAccess.saveBattleTypes(self, matchFilter.getSportsTypes());
                    MatchDataAccess.saveMatchStates(self, matchFilter.getStates());
                }

            }
        });
        this.countdownTimer = new CountdownTimer(new Handler()) {
            @Override
            public void onFinish() {
                if (destroyed) {
                    return;
                }
                // A launch with a data URI skips the ad so that startMain can forward the URI.
                // Without one, the ad screen opens if AdvManager reports an ad available.
                if (getIntent().getData() == null && AdvManager.isAdvAvailable(SplashActivity.this)) {
                    Intent intent = new Intent(SplashActivity.this, AdvActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // When no ad is shown now, fetchAdv is called with the application context
                    // before moving on to the main screen.
                    AdvManager.fetchAdv(getApplicationContext());
                    startMain();
                }
            }
        };
        this.countdownTimer.setDuration(2);
        this.countdownTimer.start();
    }

    private void startMain() {
        Intent intent = new Intent(SplashActivity.this, ZebraActivity.class);
        // Copies the launch URI so ZebraActivity receives the same data this activity was started
        // with.
        Uri uri = getIntent().getData();
        if (uri != null) {
            intent.setData(uri);
        }

        startActivity(intent);
        SplashActivity.this.finish();
    }

    private void createShortcut() {
        try {
            Intent shortcutIntent = new Intent();
            // The shortcut relaunches this activity as a MAIN/LAUNCHER entry.
            shortcutIntent.setClass(this, SplashActivity.class);
            shortcutIntent.setAction("android.intent.action.MAIN");
            shortcutIntent.addCategory("android.intent.category.LAUNCHER");
            Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            ShortcutIconResource iconRes = ShortcutIconResource.fromContext(this.getApplicationContext(), R.mipmap.ic_launcher);
            addShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", this.getString(R.string.app_name));
            addShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            // Passes false under "duplicate", alongside the name, intent and icon extras.
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconRes);
            this.sendBroadcast(addShortcutIntent);
        } catch (Exception e) {
            // A failed broadcast is printed and the splash carries on.
            e.printStackTrace();
        }

    }
}
