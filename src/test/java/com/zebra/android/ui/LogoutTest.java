/*
 * Logs an account in, opens SettingActivity, taps logout and then the confirm button of the dialog
 * that appears. It then checks that the screen finishes and that the session Navigator returns has
 * no user id and is no longer logged in.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.session.Navigator;
import app.data.session.Session;

/** Settings, Logout, confirm: the screen closes and the session is cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * The application Context, used for the login and for reading the session back after logout.
     */
    private Application app;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void logoutFromSettingsClearsTheSession() throws Exception {
        TestAccounts.login(app, "13700000003", "Erin");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_logout).performClick();
        // getLatestDialog returns the most recently shown dialog, which is the logout confirmation
        // opened by the tap above.
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        assertTrue(settings.isFinishing());
        // The session is looked up again from Navigator, so the checks see its state after logout.
        assertNull(Session.getUserId(Navigator.getSession(app)));
        assertFalse(Session.isLoggedIn(Navigator.getSession(app)));
    }
}
