/*
 * Robolectric tests of session upkeep. One test checks the daily sign-in reward that opening a
 * screen triggers. The other checks that a token made stale by a second login of the same number
 * makes an API call return -407, which sends a command to ZebraCoreService. The service then
 * clears the session and shows the re-login dialog. The test fakes the core service as running and
 * drives the service by hand with the intent the app started.
 */
package com.zebra.android.user;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.ui.DialogActivity;
import com.zebra.android.ui.InternationalCodeActivity;
import com.zebra.paoyou.R;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.api.AccountApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.util.DateFormatUtil;

/** The daily sign-in reward and the forced re-login on -407. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {
    private Application app;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        // The application is the Context for logins, sessions and API calls in both tests.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstScreenOfTheDaySignsInOnce() throws Exception {
        TestAccounts.login(app, "13700000001", "Carl");
        // Opening any screen while logged in is what starts the sign-in; InternationalCodeActivity
        // is simply a screen that needs no extras.
        Robolectric.buildActivity(InternationalCodeActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // first day in a row, the experience of a sign-in, and what the first level still needs
        assertEquals(android.text.Html.fromHtml(app.getString(R.string.signin_notification, 1, 5, 95)).toString(),
                ShadowToast.getTextOfLatestToast().toString());
        // A count of one shows that building the screen signed in only once and raised no second
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // the day is kept, so later screens today ask no more; the server refuses a second one
        String userId = Session.getUserId(Navigator.getSession(app));
        // Both sides are formatted to a date, so only the day of the stored last sign-in time is
        // compared, not its time of day.
        assertEquals(DateFormatUtil.formatDate(new Date()),
                DateFormatUtil.formatDate(new Date(Navigator.getSession(app).getLastSignInTime(userId))));
        ApiResult again = AccountApi.signIn(app, userId);
        assertEquals(-412, again.getCode());
    }

    @Test
    public void loginOnAnotherDeviceForcesRelogin() throws Exception {
        UserLoginInfo info = TestAccounts.login(app, "13700000002", "Dana");
        // ActivityManager is made to report ZebraCoreService as running, so the app addresses its
        // command for the refused call to that service.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ZebraCoreService.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        // the number logs in elsewhere: this device's token stops working
        TestAccounts.login(RuntimeEnvironment.getApplication(), "13700000002", "Dana");
        // Puts the first login's info back into the session, so the next call carries the token
        // the second login replaced.
        Session.setSession(Navigator.getSession(app), info);
        // Clearing the recorded services and activities ensures the service and activity read next
        // come from the refused call, not from the logins.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();

        ApiResult refused = AccountApi.getUserInfo(app, info.getUserId(), info.getUserId());
        assertEquals(-407, refused.getCode());
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        // The recorded intent is only a record, so it is delivered to a service built here to make
        // the command run.
        ServiceController<ZebraCoreService> core = Robolectric.buildService(ZebraCoreService.class, command);
        try {
            // Flags 0 and start id 1 deliver the command once, as a first start would.
            core.create().startCommand(0, 1);
            waitFor(() -> Session.getUserId(Navigator.getSession(app)) == null);

            Intent dialog = shadowOf(app).getNextStartedActivity();
            assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
            DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
            assertEquals(app.getString(R.string.logout_top), ((TextView) shown.findViewById(R.id.tv_text)).getText().toString());
            shown.findViewById(R.id.ok).performClick();
            assertEquals(RegisterActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Destroying the service in finally runs even when an assertion fails, so its work
            // does not carry into later tests.
            core.destroy();
        }
    }
}
