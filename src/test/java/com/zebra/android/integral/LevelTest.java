/*
 * Drives the level, ranking and coupon screens end to end under Robolectric, with a fresh ChatRig
 * for each test and users logged in through TestAccounts. Each screen is opened by reading the
 * intent the previous screen recorded and building that activity from it. Server state such as
 * sign-in grants, share experience and vouchers is set up through the app.api calls and
 * LevelEndpoints. Each test then polls with TestAccounts.waitFor until a list adapter reaches the
 * expected count, and only then asserts on the row views.
 */
package com.zebra.android.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.ui.DialogActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.api.LevelApi;
import app.data.session.Navigator;
import standin.api.LevelEndpoints;

/**
 * P1 and P2: the daily sign-in shows on my level page and in the level ranking; experience past a
 * level brings the upgrade dialog over IM, and its voucher; the coupon screen lists the vouchers
 * the server holds for me, and a voucher opens the movements it pays for.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    /**
     * One rig per test instance, started in setUp and stopped in tearDown, so no server or IM
     * state carries from one test into the next.
     */
    private final ChatRig rig = new ChatRig();
    /**
     * A plain activity used only as a context and launcher; screens started from it are read back
     * from its shadow.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        rig.start();
        // loggedOut is handed rig.app, so the rig is started first; every test then begins with no
        // user signed in.
        TestAccounts.loggedOut(rig.app);
        // setup() runs create, start and resume, so host can start activities that its shadow
        // records.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void dailySignInShowsOnMyLevelPageOnceADay() throws Exception {
        String me = TestAccounts.login(host, "13900000011", "Ann").getUserId();
        // Opening a screen signs in for the day.
        ObjectLevelActivity.startPersonalLevel(host, me);
        // The page is built from the intent startPersonalLevel recorded on host; creating it runs
        // the day's sign-in, whose outcome appears as a toast.
        final ObjectLevelActivity first = Robolectric.buildActivity(ObjectLevelActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait; its text is not checked, only that the sign-in has
                // answered.
                return ShadowToast.getLatestToast() != null;
            }
        });
        // A second sign-in the same day is refused with -412 and grants nothing.
        assertEquals(-412, AccountApi.signIn(host, me).getCode());

        // The second page is started from the first one, so its intent is read from that
        // activity's shadow, not from host.
        ObjectLevelActivity.startPersonalLevel(first, me);
        ObjectLevelActivity page = Robolectric.buildActivity(ObjectLevelActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row: the single sign-in entry, since the refused second sign-in adds
                // nothing.
                return list.getAdapter().getCount() == 1;
            }
        });
        // One sign-in gives 5 points and 95 are still needed, so a level here takes 5 + 95 = 100.
        assertEquals(page.getString(R.string.level_point_unit, 5), text(page, R.id.tv_score));
        assertEquals(page.getString(R.string.need_exp, 95), text(page, R.id.tv_need_score));
        // getView with a null convertView inflates a fresh row whose text views can be read
        // directly.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Daily sign-in", text(row, R.id.tv_content));
        assertEquals("+5", text(row, R.id.tv_score));
    }

    @Test
    public void experiencePastALevelShowsTheUpgradeDialogWhoseVoucherIsListed() throws Exception {
        String me = TestAccounts.login(host, "13900000016", "Ann").getUserId();
        // Each share gives 5, so 19 shares make 95; the sign-in's 5 then brings the total to
        // exactly 100, one level.
        for (int i = 0; i < 19; i++) { // 95 of the 100 a level takes
            assertTrue(LevelApi.reportShareSuccess(host, me, "WeChat").isSuccess());
        }
        // IM is connected before the page opens, because the level message arrives over it.
        rig.connectIm(me);

        // Opening her level page signs in for the day (5 more): the API stand-in sends the "level"
        // message over IM, and the app shows its upgrade dialog over the page on top.
        ObjectLevelActivity.startPersonalLevel(host, me);
        Intent level = shadowOf(host).getNextStartedActivity();
        // The device's running tasks, which Robolectric does not keep: the level page is on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = level.getComponent();
        // Robolectric's ActivityManager returns only the tasks given here, so the app sees the
        // level page's component as the top activity.
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Robolectric.buildActivity(ObjectLevelActivity.class, level).setup();
        // A one-element array lets the anonymous Callable hand the found intent back out.
        final Intent[] dialog = new Intent[1];
        // Polls with the rig's services running, since the dialog follows an IM message rather
        // than the page's own request.
        rig.waitWithServices(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Takes started activities off the app's queue until a DialogActivity appears;
                // earlier intents are dropped, and the loop stops at the match so later ones stay
                // queued.
                for (Intent next; dialog[0] == null && (next = shadowOf(rig.app).getNextStartedActivity()) != null;) {
                    dialog[0] = DialogActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
                }
                return dialog[0] != null;
            }
        });
        DialogActivity upgrade = Robolectric.buildActivity(DialogActivity.class, dialog[0]).setup().get();
        // The string resource holds markup and the TextView shows rendered text, so the expected
        // value goes through Html.fromHtml too.
        assertEquals(Html.fromHtml(upgrade.getString(R.string.congratulation_to_upgrade, 1)).toString(), text(upgrade, R.id.tv_text));
        assertEquals("X1", text(upgrade, R.id.tv_text1));

        // Its button opens the coupons, which list the voucher the level gave.
        upgrade.findViewById(R.id.ok).performClick();
        Intent next = shadowOf(upgrade).getNextStartedActivity();
        // The OK button must start UserCouponActivity; its list is then awaited until it shows the
        // voucher from the level.
        assertEquals(UserCouponActivity.class.getName(), next.getComponent().getClassName());
        final ListView list = Robolectric.buildActivity(UserCouponActivity.class, next).setup().get().findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void levelRankingListsUsersByExperience() throws Exception {
        // The first login leaves this user at 0 experience; the second login makes the other
        // account current, and its sign-in gives it 5.
        TestAccounts.login(host, "13900000013", "Bob");
        String ann = TestAccounts.login(host, "13900000012", "Ann").getUserId();
        assertTrue(AccountApi.signIn(host, ann).isSuccess());
        // Ann signed in for today: her screens don't sign in again.
        Navigator.getSession(host).setLastSignInTime(ann, System.currentTimeMillis());

        @SuppressWarnings("unchecked")
        LevelRank ranking = ((List<LevelRank>) LevelApi.fetchLevelRankList(host).getData()).get(0);
        UserRankListActivity.start(host, ranking);
        UserRankListActivity page = Robolectric.buildActivity(UserRankListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows, one for each logged-in user.
                return list.getAdapter().getCount() == 2;
            }
        });
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // Rows are ordered by experience: the user with 5 comes ahead of the one with 0.
        assertEquals("Ann", text(first, R.id.tv_rank_name));
        assertEquals("5", text(first, R.id.tv_exp));
        assertEquals("Bob", text(second, R.id.tv_rank_name));
        assertEquals("0", text(second, R.id.tv_exp));
    }

    @Test
    public void couponScreenShowsMyVoucherAndTheEmptyViewWithout() throws Exception {
        String ann = TestAccounts.login(host, "13900000014", "Ann").getUserId();
        // giveVoucher puts a voucher on the server for this user directly, without any level-up.
        LevelEndpoints.giveVoucher(ann);
        UserCouponActivity.start(host);
        UserCouponActivity page = Robolectric.buildActivity(UserCouponActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        View voucher = list.getAdapter().getView(0, null, list);
        assertEquals(page.getString(R.string.coupon_content1), text(voucher, R.id.tv_coupon_content1));
        assertEquals(page.getString(R.string.coupon_free), text(voucher, R.id.tv_free_text));
        // An unused voucher opens the movements it applies to: those with a ticket that takes vouchers.
        LevelEndpoints.acceptVouchers(post(ann, "Voucher yoga"));
        post(ann, "Full price yoga");
        // performItemClick at position 0 runs the list's item listener as a tap on the voucher
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MovementListActivity.class.getName(), next.getComponent().getClassName());
        MovementListActivity movements = Robolectric.buildActivity(MovementListActivity.class, next).setup().get();
        final ListView shown = movements.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may still be null before the movements load, so it is checked before
                // its count.
                return shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
            }
        });
        // Exactly one row: the full-price movement is filtered out.
        assertEquals(1, shown.getAdapter().getCount());
        assertEquals("Voucher yoga", ((Movement) shown.getAdapter().getItem(0)).getTheme());

        // Logging in a second account switches the session to a user that holds no voucher.
        TestAccounts.login(host, "13900000015", "Bob");
        UserCouponActivity.start(host);
        final UserCouponActivity empty = Robolectric.buildActivity(UserCouponActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both visibility and tip text are polled, so a visible empty layout that shows
                // some other tip does not end the wait.
                return empty.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                        && empty.getString(R.string.no_voucher).equals(text(empty.findViewById(R.id.empty_layout),
                        R.id.comm_tv_loading_tips));
            }
        });
    }

    /**
     * Creates a movement owned by the user through ActivityApi, with one ticket, and returns the
     * id from the response data.
     */
    private String post(String userId, String theme) {
        Movement m = new Movement();
        m.setTheme(theme);
        m.setArea("Shanghai");
        m.setActivityClassId(2);
        // 3 * 24 * 3600 * 1000L is 259,200,000 ms, three days; the L makes the product long.
        // Sign-up closes at two days, before the start at three and the end at four.
        m.setStartingTime(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        m.setEndTime(System.currentTimeMillis() + 4 * 24 * 3600 * 1000L);
        m.setCloseTime(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        m.setTickets(Collections.singletonList(new MovementTicket("Entry", 30, 20, 1, "")));
        return (String) ActivityApi.addActivity(host, userId, m).getData();
    }

    /**
     * There are two overloads because Activity and View each declare findViewById without a shared
     * type; the id must name a TextView, or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
