/*
 * Robolectric tests of WeChat login followed either by binding a phone or by creating an account
 * without one. The class does its own setup instead of using the JUnit rule: it starts the API
 * server and the WeChat OAuth server, logs the app out and installs the WeChat package in the
 * package manager. weChatLogin taps the WeChat button, runs the callback screen and returns the
 * activity it starts, which tells whether the WeChat user is new or already linked. The bind
 * screen reuses requestCode and submitCode from RegisterActivityTest.
 */
package com.zebra.android.user;

import static com.zebra.android.user.RegisterActivityTest.requestCode;
import static com.zebra.android.user.RegisterActivityTest.submitCode;
import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.bo.PlatformUser;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.wxapi.WXEntryActivity;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.data.session.Navigator;
import app.data.session.Session;
import standin.api.ApiServer;
import standin.api.State;
import standin.wechat.WeChatOAuthServer;

/** WeChat login, then binding a phone to the WeChat account; the next WeChat login is direct. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartLoginTest {
    private State server;

    @Before
    public void start() {
        ApiServer.start();
        server = ApiServer.state();
        // Each test starts with no session, so the WeChat login cannot fall back on an account
        // that is already logged in.
        TestAccounts.loggedOut(RuntimeEnvironment.getApplication());
        WeChatOAuthServer.start();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers the WeChat package with the package manager so the app sees WeChat as
        // installed when the login button is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    @After
    public void stop() throws Exception {
        // settle runs before the servers stop, so any work still calling them finishes first.
        TestAccounts.settle();
        WeChatOAuthServer.stop();
        ApiServer.stop();
    }

    /** Taps WeChat on the login tab and runs the WeChat callback screen; returns what it started. */
    private Intent weChatLogin() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.ll_wechat_login).performClick();
        Intent callback = shadowOf(register).getNextStartedActivity();
        // The callback screen is looked up by name under the app's own package plus ".wxapi",
        // which is where the test expects it.
        assertEquals(register.getPackageName() + ".wxapi.WXEntryActivity", callback.getComponent().getClassName());
        // Only created, not fully set up; the callback screen is expected to finish by itself once
        // the login round trip is done, which the next line waits for.
        final WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).create().get();
        waitFor(entry::isFinishing);
        // The activity the callback started shows the outcome: ThirdPartLoginActivity for a WeChat
        // user with no linked account, ZebraActivity for one already linked.
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void weChatUserBindsPhoneThenLogsInDirectly() throws Exception {
        WeChatOAuthServer.signIn("Wei", 1, "");
        Intent next = weChatLogin();
        assertEquals(ThirdPartLoginActivity.class.getName(), next.getComponent().getClassName());

        ThirdPartLoginActivity third = Robolectric.buildActivity(ThirdPartLoginActivity.class, next).setup().get();
        assertEquals("Wei", ((TextView) third.findViewById(R.id.tv_username)).getText().toString());
        // The bottom bar holding the bind and login choices is visible for a WeChat user not yet
        // linked.
        assertEquals(View.VISIBLE, third.findViewById(R.id.ll_bottom).getVisibility());
        third.findViewById(R.id.tv_bind).performClick();
        Intent bindIntent = shadowOf(third).getNextStartedActivity();
        assertEquals(RegisterBindActivity.class.getName(), bindIntent.getComponent().getClassName());

        RegisterBindActivity bind = Robolectric.buildActivity(RegisterBindActivity.class, bindIntent).setup().get();
        submitCode(bind, requestCode(bind, "13900000001"));
        // With the right code the bind screen finishes at once and opens the main screen on the
        // "more" tab.
        assertTrue(bind.isFinishing());
        Intent main = shadowOf(bind).getNextStartedActivity();
        assertEquals(ZebraActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("TAG_TAB_MORE", main.getStringExtra("EXTRA_SELECT_TAB"));

        String userId = server.userIdByPhone("86", "13900000001");
        // The account found by the bound phone carries the WeChat name, showing the bind created
        // it from the WeChat user.
        assertEquals("Wei", server.user(userId).getString("userName"));
        assertEquals(userId, Session.getUserId(Navigator.getSession(bind)));

        // logged out, the same WeChat user now gets straight in
        Session.logout(bind, Navigator.getSession(bind));
        // The second login with the same WeChat user goes straight to ZebraActivity, because the
        // first run linked WeChat to the account.
        next = weChatLogin();
        assertEquals(ZebraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(userId, Session.getUserId(Navigator.getSession(bind)));
    }

    @Test
    public void weChatUserLogsInDirectlyWithANewAccount() throws Exception {
        WeChatOAuthServer.signIn("Lin", 2, "");
        ThirdPartLoginActivity third = Robolectric.buildActivity(ThirdPartLoginActivity.class, weChatLogin()).setup().get();
        // Logging in with WeChat alone, without a phone, creates the account directly.
        third.findViewById(R.id.tv_login_third).performClick();
        RegisterActivityTest.waitForTask();
        assertTrue(third.isFinishing());
        assertEquals(ZebraActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        String userId = Session.getUserId(Navigator.getSession(third));
        assertEquals("Lin", server.user(userId).getString("userName"));
        // No phone was bound, so the account's phone number is stored as an empty string.
        assertEquals("", server.user(userId).getString("telnumber"));
    }

    @Test
    public void wrongBindCodeIsRefusedAndNoAccountIsMade() throws Exception {
        // The WeChat user is built directly and passed under "cloudconstant_data", so this test
        // skips the OAuth flow and starts at the bind screen.
        PlatformUser weChatUser = new PlatformUser();
        weChatUser.setOpenId("Wei");
        weChatUser.setRefreshToken("openid-1");
        weChatUser.setAccessToken("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterBindActivity.class)
                .putExtra("cloudconstant_data", weChatUser);
        RegisterBindActivity bind = Robolectric.buildActivity(RegisterBindActivity.class, intent).setup().get();
        String code = requestCode(bind, "13900000002");
        // Same choice as in RegisterActivityTest: "1001" if the real code is "1000", else "1000",
        // so the submitted code is always wrong.
        submitCode(bind, code.equals("1000") ? "1001" : "1000");
        assertEquals("wrong verification code", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Neither an account for the number nor a session may exist after a refused bind.
        assertNull(server.userIdByPhone("86", "13900000002"));
        assertNull(Session.getUserId(Navigator.getSession(bind)));
    }
}
