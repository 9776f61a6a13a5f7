/*
 * Drives the share flow end to end. A movement is posted as a freshly logged-in user, its page is
 * opened, the share button opens SharePlatformActivity, and entries are picked from the grid on
 * the sheet's first page. setUp starts ApiServer, builds a bare host activity and installs only an
 * SMS text-share target through the shadow package manager. The test later adds a WeChat target
 * and opens a new sheet. postMovement must run before sharesLogged, because it sets userId, which
 * the level-page query reads.
 */
package com.zebra.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zebra.android.movement.TestMovements;
import com.zebra.android.bo.LevelExperience;
import com.zebra.android.bo.LevelRankPageListEntry;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.ShareAppInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.wxapi.WXEntryActivity;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.AccountApi;
import app.api.LevelApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import standin.api.ApiServer;

/**
 * N1: the movement page's share button opens the share sheet with the platforms installed; SMS
 * gets the movement's title and link, and WeChat (listed once installed) gets a web page message.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {
    private Activity host;
    private String userId;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        packages = shadowOf(host.getPackageManager());
        // The static list of sent WeChat requests is emptied, so the size check in the WeChat step
        // counts only this test's message.
        WXAPIFactory.sentMessages.clear();
        // Only SMS is installed at first, which is why the first sheet lists just ZEBRA, SMS and
        // SYSTEM.
        offerTextShare(ShareDialogController.PACKAGE_MMS, "com.android.mms.ComposeMessage", "Messaging");
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void sharingAMovementBySmsAndToWeChat() throws Exception {
        String id = postMovement("Board games");
        MovementActivity page = openMovement(id);

        // No WeChat: the sheet offers the app itself, SMS and the system chooser only.
        SharePlatformActivity sheet = openSheet(page);
        // The order is part of the check: the app's own entry comes first, installed targets come
        // next, and the system chooser comes last.
        assertEquals(Arrays.asList("ZEBRA", ShareDialogController.PACKAGE_MMS, "SYSTEM"), packagesOf(sheet));
        pick(sheet, ShareDialogController.PACKAGE_MMS);
        Intent sms = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(ShareDialogController.PACKAGE_MMS, sms.getComponent().getPackageName());
        // The expected share link is the server base URL plus "/share/activity/" plus the movement
        // id.
        String link = ApiServer.state().getBaseUrl() + "/share/activity/" + id;
        // The title and the link are joined with no separator. For example, "Board games" followed
        // by the base URL and "/share/activity/42" forms one string.
        assertEquals("Board games" + link, sms.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sheet.isFinishing());
        // The share is reported for experience, which the level page's log then shows.
        long end = System.currentTimeMillis() + 15000;
        // The experience report arrives asynchronously. The loop re-queries the level page every
        // 50 ms for up to 15 s until the SMS share line appears.
        while (!sharesLogged().contains("Shared a movement to sms")) {
            assertTrue("share not reported", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        // With WeChat installed, "Send to Chat" hands WeChat a web page card of the movement.
        offerTextShare(ShareDialogController.PACKAGE_WECHAT, "com.tencent.mm.ui.tools.ShareImgUI",
                page.getString(R.string.wechat_send_friend));
        // A new sheet is opened because the first one was built before WeChat was installed.
        sheet = openSheet(page);
        assertTrue(packagesOf(sheet).contains(ShareDialogController.PACKAGE_WECHAT));
        pick(sheet, ShareDialogController.PACKAGE_WECHAT);
        assertEquals(1, WXAPIFactory.sentMessages.size());
        SendMessageToWX.Req req = WXAPIFactory.sentMessages.get(0);
        // WXSceneSession is the chat scene, which matches the "Send to Chat" label given to the
        // WeChat target.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Board games", req.message.title);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(sheet.isFinishing());
        // WeChat answers the app's WXEntryActivity with a completed share, which just closes it.
        Intent answer = shadowOf(sheet).getNextStartedActivity();
        assertTrue(answer.getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
    }

    /** Installs an activity of the package that takes ACTION_SEND of text, under the given label. */
    private void offerTextShare(String pkg, String cls, String label) {
        ComponentName name = new ComponentName(pkg, cls);
        // addActivityIfNotPresent returns the existing ActivityInfo when the component is already
        // registered, so the same target is not added twice.
        ActivityInfo info = packages.addActivityIfNotPresent(name);
        // nonLocalizedLabel is the label the sheet shows for this target.
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A checked exception is not expected for "text/plain", so it is rethrown as an
            // AssertionError to fail the test directly.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(name, filter);
    }

    private String postMovement(String theme) {
        // Login runs twice. The first code login is followed by addUserInfo, which sets up the
        // profile. A second code login then returns the UserLoginInfo that Session.login stores in
        // the session taken from Navigator.
        SettingsApi settings = Navigator.getSession(host);
        String phone = "13800000007";
        AccountApi.sendSmsLoginCode(host, "86", phone);
        AccountApi.loginByPhone(host, "86", phone, ApiServer.state().lastSmsCode(phone));
        AccountApi.addUserInfo(host, "86", phone, "Sharer", "1");
        AccountApi.sendSmsLoginCode(host, "86", phone);
        UserLoginInfo login = (UserLoginInfo) AccountApi.loginByPhone(host, "86", phone, ApiServer.state().lastSmsCode(phone)).getData();
        Session.login(host, settings, login);

        // Kept in a field for sharesLogged, which asks for this user's level page.
        userId = login.getUserId();
        return TestMovements.post(host, userId, theme);
    }

    private MovementActivity openMovement(String id) throws Exception {
        Movement movement = new Movement();
        movement.setActivityId(id);
        MovementActivity.start(host, movement);
        // The page is built from the intent that MovementActivity.start recorded on the host.
        MovementActivity page = Robolectric.buildActivity(MovementActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TextView subject = page.findViewById(R.id.tv_subject);
        long end = System.currentTimeMillis() + 15000;
        // The page loads its details asynchronously. The loop idles the main looper between polls,
        // so posted UI updates run, and it gives up after 15 s. The expected subject is fixed to
        // "Board games".
        while (!"Board games".equals(subject.getText().toString())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    /** Taps the page's share button and opens the sheet it starts. */
    private static SharePlatformActivity openSheet(MovementActivity page) {
        // Clicking the share icon only records a start intent. That intent is checked and then
        // built into a live sheet.
        page.findViewById(R.id.iv_share).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(SharePlatformActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SharePlatformActivity.class, intent).setup().get();
    }

    private List<String> sharesLogged() {
        List<String> lines = new ArrayList<String>();
        // Reads the first page of up to 20 level-page entries and collects the text of each
        // experience line.
        for (LevelExperience line : ((LevelRankPageListEntry) LevelApi.getLevelRankPage(host, 1, userId, 0, 20).getData()).getExpList()) {
            lines.add(line.getText());
        }
        return lines;
    }

    private static GridView firstPage(SharePlatformActivity sheet) {
        // Only the ViewPager's first child is read, so targets placed on a later page are never
        // found by packagesOf or pick.
        return (GridView) ((ViewPager) sheet.findViewById(R.id.viewpager)).getChildAt(0);
    }

    private static List<String> packagesOf(SharePlatformActivity sheet) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = firstPage(sheet).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ShareAppInfo) adapter.getItem(i)).getPackageName());
        }
        return names;
    }

    private static void pick(SharePlatformActivity sheet, String pkg) {
        GridView grid = firstPage(sheet);
        int i = packagesOf(sheet).indexOf(pkg);
        // A new item view is made for the position with no recycled view and then clicked, which
        // runs the adapter's click handling. Idling afterwards runs anything that was posted.
        grid.getAdapter().getView(i, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
