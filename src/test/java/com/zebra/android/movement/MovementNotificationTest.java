/*
 * Drives a full sign-up and cancel flow under Robolectric and checks the notices that reach
 * annId's account over its IM connection. The ChatRig is started before each test and stopped
 * after it. Every step logs an account in through TestAccounts on the same host activity, so the
 * order of logins decides whom each API call and each sign-up acts for. The test waits in the
 * message content provider until two notices are stored, then reads them through
 * MovementNotificationActivity's list, finds rows by title with position, and follows their clicks
 * into MovementActivity.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.data.user.MessageDao;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import app.api.ActivityApi;
import app.http.ApiResult;
import app.http.ResultCallback;

/**
 * The movement notices the API stand-in sends over IM, a sign-up to the publisher and a
 * cancelled movement to those signed up, are listed; each opens its movement, the cancelled one
 * shown cancelled, with no sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementNotificationTest {
    /**
     * One rig per test instance. setUp starts it and tearDown stops it, and its app, connectIm and
     * waitWithServices are used only between those two calls.
     */
    private final ChatRig rig = new ChatRig();
    /**
     * A plain activity used as the Context for logins and API calls and as the starter of the
     * sign-up screen, which is why signUp reads its started-intent queue.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        rig.start();
        TestAccounts.loggedOut(rig.app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void signUpAndCancelNoticesAreListedAndOpenTheirMovements() throws Exception {
        // Ann posts a movement, which Bob signs up for, and signs up for the organiser's, which he cancels.
        String organiserId = TestAccounts.login(host, "13900000052", "Organiser").getUserId();
        String trip = TestMovements.post(host, organiserId, "Boat trip");
        final String annId = TestAccounts.login(host, "13900000051", "Ann").getUserId();
        String cleanup = TestMovements.post(host, annId, "Lake cleanup");
        signUp(trip);
        TestAccounts.login(host, "13900000053", "Bob");
        signUp(cleanup);
        TestAccounts.login(host, "13900000052", "Organiser");
        // A one-slot array lets the anonymous callback hand its result out. It stays null until
        // the callback runs, and the wait below polls for that.
        final ApiResult[] cancelled = new ApiResult[1];
        ActivityApi.cancelActivity(host, organiserId, trip, new Handler(Looper.getMainLooper()), new ResultCallback() {
            @Override
            public void onResult(ApiResult result) {
                cancelled[0] = result;
            }
        });
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cancelled[0] != null;
            }
        });
        // Checking here makes a failed cancel show up as this assertion rather than as the notice
        // count below never reaching two.
        assertTrue(cancelled[0].isSuccess());

        // Ann's app, once its IM connection is open, keeps both notices.
        TestAccounts.login(host, "13900000051", "Ann");
        // annId's IM connection opens only after both the sign-up and the cancel, so both notices
        // are expected on this one connection.
        rig.connectIm(annId);
        rig.waitWithServices(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Queries every stored message row for annId. The cursor is closed in finally on
                // each poll, including polls where the count is not yet two.
                Cursor stored = host.getContentResolver().query(MessageDao.getMessageUri(host, annId), null, null, null, null);
                try {
                    return stored.getCount() == 2;
                } finally {
                    stored.close();
                }
            }
        });

        // Built after both notices are stored. Its adapter can still be unset or short, so the
        // wait checks for a non-null adapter with exactly two rows.
        final MovementNotificationActivity page = Robolectric.buildActivity(MovementNotificationActivity.class).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // Rows are built with a null convertView, so each call inflates a fresh row. The trip's
        // row must show the cancelled-status string.
        View cancelledRow = list.getAdapter().getView(position(list, "Boat trip"), null, list);
        assertEquals(page.getString(R.string.i_activity_status_2),
                ((TextView) cancelledRow.findViewById(R.id.tv_activity_status)).getText().toString());

        int position = position(list, "Lake cleanup");
        // Clicking the cleanup row must start MovementActivity with a Movement parcelable under
        // constant_data that carries the cleanup id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MovementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(cleanup, ((Movement) opened.getParcelableExtra("constant_data")).getActivityId());

        // The cancelled notice opens its movement too, which the loaded detail shows cancelled.
        int cancelledAt = position(list, "Boat trip");
        // The previously built cancelledRow is reused as the clicked view, with its position
        // looked up again by title.
        list.performItemClick(cancelledRow, cancelledAt, list.getAdapter().getItemId(cancelledAt));
        MovementActivity cancelledPage = Robolectric.buildActivity(MovementActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // The detail is loaded from the server. Settling and then idling the main looper lets that
        // result reach the views before the button is read.
        TestAccounts.settle(); // its detail, loaded from the server
        shadowOf(Looper.getMainLooper()).idle();
        Button action = cancelledPage.findViewById(R.id.bt_action);
        assertEquals(page.getString(R.string.i_activity_status_2), action.getText().toString());
        // A cancelled movement's action button shows the cancelled status and is disabled, so no
        // sign-up can start from the detail page.
        assertFalse(action.isEnabled());
    }

    /** Signs the logged-in user up on the movement's sign-up screen (its one ticket is free). */
    private void signUp(String id) throws Exception {
        // Loads the detail with a null user id, then starts the sign-up screen from host so its
        // intent can be popped from host's queue and used to build the real activity.
        MovementInfo info = (MovementInfo) ActivityApi.getActivityDetail(host, null, id).getData();
        MovementSignUpActivity.start(host, info.getMovement());
        final MovementSignUpActivity page = Robolectric.buildActivity(MovementSignUpActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final TextView price = page.findViewById(R.id.tv_price);
        // The price text stays empty until the screen has loaded its ticket, so the payment button
        // is pressed only after it shows.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return price.getText().length() > 0;
            }
        });
        page.findViewById(R.id.bt_payment).performClick();
        // A free ticket completes on this single press, and the screen finishing is the only
        // signal the helper waits for.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        });
    }

    /**
     * Locates a notice row by its title by building every row fresh. A missing title fails with an
     * AssertionError naming the theme rather than returning a sentinel.
     */
    private static int position(ListView list, String theme) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (theme.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no notice of " + theme);
    }
}
