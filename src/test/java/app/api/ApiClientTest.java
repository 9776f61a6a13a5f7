/*
 * Drives the app's account and battle API calls end to end against ApiServer, under Robolectric
 * with ZebraApplication. ApiServer is started before each test and stopped after it. Login goes
 * through the SMS code flow, reading the code the server recorded. The tests check that replies
 * are parsed into models, that a refusal carries its code and message through to a toast, and that
 * a token taken by another login makes ZebraCoreService end the session. They also check that a
 * cached reply is served after the server has stopped.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zebra.android.ZebraApplication;
import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.util.ServerConfig;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import cc.velroro.im.xmpp.IXMPPMessage;
import standin.api.ApiServer;

/**
 * The API layer as the screens call it (app/api over app/http), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZebraApplication.class)
public class ApiClientTest {
    private Application context;
    private SettingsApi settings;

    @Before
    public void setUp() {
        ApiServer.start();
        context = RuntimeEnvironment.getApplication();
        // The app's SettingsApi; Session keeps the login here, and the API calls made as a user
        // rely on it.
        settings = ((ZebraApplication) context).getAppComponent();
    }

    @After
    public void tearDown() {
        // The session outlives the test (static); its token means nothing to the next server.
        Session.logout(context, settings);
        ApiServer.stop();
    }

    /** Asks for an SMS code for the number and logs in with the code the server sent. */
    private ApiResult login(String telnumber) {
        // Asserted so that a failed send shows up here, not as a missing code from lastSmsCode.
        assertTrue(AccountApi.sendSmsLoginCode(context, "86", telnumber).isSuccess());
        String code = ApiServer.state().lastSmsCode(telnumber);
        return AccountApi.loginByPhone(context, "86", telnumber, code);
    }

    @Test
    public void registerAndLoginRepliesAreParsedIntoTheirModels() {
        ApiResult first = login("13800000001");
        assertTrue(first.isSuccess());
        UserLoginInfo pending = (UserLoginInfo) first.getData();
        assertNotNull(pending.getToken());
        // A new number has no profile yet: the app registers it next.
        assertNull(pending.getUserInfo());

        // Registration answers with the new user id, which later logins of this number must
        // report.
        ApiResult added = AccountApi.addUserInfo(context, "86", "13800000001", "Ann", "female");
        assertTrue(added.isSuccess());
        String userId = (String) added.getData();

        // The second login now carries the profile that was just added.
        UserLoginInfo info = (UserLoginInfo) login("13800000001").getData();
        assertEquals(userId, info.getUserId());
        assertEquals("Ann", info.getUserInfo().getUserName());

        // The session is stored first so that the next call is made as this user.
        Session.setSession(settings, info);
        ApiResult profile = AccountApi.getUserInfo(context, userId, userId);
        assertTrue(profile.isSuccess());
        UserInfo user = (UserInfo) profile.getData();
        assertEquals("13800000001", user.getTelnumber());
        assertEquals("female", user.getGender());
    }

    @Test
    public void refusedRequestReachesTheCallerWithItsCodeAndMessage() {
        AccountApi.sendSmsLoginCode(context, "86", "13800000002");
        // A code other than the one sent is refused with error code -2 and no data.
        ApiResult result = AccountApi.loginByPhone(context, "86", "13800000002", "0000");
        assertFalse(result.isSuccess());
        assertEquals(-2, result.getErrorCode());
        assertNull(result.getData());

        // showResultError puts the server's message in a toast unchanged.
        ApiClient.showResultError(context, result);
        assertEquals(result.getMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenReplacedByAnotherLoginForcesLogout() {
        // The first login and addUserInfo register the account, and the next login gives the token
        // this device keeps.
        login("13800000003");
        AccountApi.addUserInfo(context, "86", "13800000003", "Bob", "male");
        UserLoginInfo here = (UserLoginInfo) login("13800000003").getData();
        Session.setSession(settings, here);
        // The same account logs in on another device: this device's token stops working.
        login("13800000003");

        // ActivityManager is made to list ZebraCoreService among the running services before the
        // failing call.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ZebraCoreService.class);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));

        // -407 is the code this request gets once its token has been replaced.
        ApiResult result = AccountApi.getUserInfo(context, here.getUserId(), here.getUserId());
        assertEquals(-407, result.getErrorCode());

        // The refusal is passed on as a started-service intent carrying an IXMPPMessage titled
        // "exclusivelogin". The session stays logged in until the service handles it, as the next
        // lines check.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ZebraCoreService.class.getName(), started.getComponent().getClassName());
        IXMPPMessage message = started.getParcelableExtra("cloudconstant_data");
        assertEquals("exclusivelogin", message.getTitle());

        assertTrue(Session.isLoggedIn(settings));
        // Runs the service on that intent, then drains the main looper so that its posted work,
        // including the logout, completes.
        Robolectric.buildService(ZebraCoreService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(Session.isLoggedIn(settings));
    }

    @Test
    public void storedReplyIsReplayedWithoutTheServer() {
        // Nothing stored yet: the cache read answers null rather than calling the server.
        assertNull(BattleApi.getBattleTypes(context));
        // This call reaches the server and stores the reply, which the next read replays.
        assertTrue(BattleApi.getBattleTypesCached(context).isSuccess());

        // The server is gone; its address stays set, so the cache is looked up under the same url.
        String url = ApiServer.baseUrl();
        ApiServer.stop();
        // The property keeps the API base at the stopped server's address, so the cache is looked
        // up under the same URL.
        System.setProperty(ServerConfig.API_URL_SETTING, url);
        ApiResult replay = BattleApi.getBattleTypes(context);
        assertTrue(replay.isSuccess());
        MatchFilter filter = (MatchFilter) replay.getData();
        assertEquals("Football", filter.getSportsTypes().get(0).getSportsName());
        assertFalse(filter.getStates().isEmpty());
        System.clearProperty(ServerConfig.API_URL_SETTING);
    }
}
