package com.zebra.android.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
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
 * P1 and P2: the daily sign-in shows on my level page and in the level ranking; the coupon screen
 * lists the vouchers the server holds for me, and a voucher opens the movements it pays for.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private Activity host;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void dailySignInShowsOnMyLevelPageOnceADay() throws Exception {
        String me = TestAccounts.login(host, "13900000011", "Ann").getUserId();
        // Opening a screen signs in for the day.
        ObjectLevelActivity.startPersonalLevel(host, me);
        final ObjectLevelActivity first = Robolectric.buildActivity(ObjectLevelActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // A second sign-in the same day is refused with -412 and grants nothing.
        assertEquals(-412, AccountApi.signIn(host, me).getCode());

        ObjectLevelActivity.startPersonalLevel(first, me);
        ObjectLevelActivity page = Robolectric.buildActivity(ObjectLevelActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(page.getString(R.string.level_point_unit, 5), text(page, R.id.tv_score));
        assertEquals(page.getString(R.string.need_exp, 95), text(page, R.id.tv_need_score));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Daily sign-in", text(row, R.id.tv_content));
        assertEquals("+5", text(row, R.id.tv_score));
    }

    @Test
    public void levelRankingListsUsersByExperience() throws Exception {
        TestAccounts.login(host, "13900000013", "Bob");
        String ann = TestAccounts.login(host, "13900000012", "Ann").getUserId();
        assertTrue(AccountApi.signIn(host, ann).isSuccess());
        // Ann signed in for today: her screens don't sign in again.
        Navigator.getSession(host).setLastSignInTime(ann, System.currentTimeMillis());

        @SuppressWarnings("unchecked")
        LevelRank ranking = ((List<LevelRank>) LevelApi.getLevelRankListCached(host).getData()).get(0);
        UserRankListActivity.start(host, ranking);
        UserRankListActivity page = Robolectric.buildActivity(UserRankListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Ann", text(first, R.id.tv_rank_name));
        assertEquals("5", text(first, R.id.tv_exp));
        assertEquals("Bob", text(second, R.id.tv_rank_name));
        assertEquals("0", text(second, R.id.tv_exp));
    }

    @Test
    public void couponScreenShowsMyVoucherAndTheEmptyViewWithout() throws Exception {
        String ann = TestAccounts.login(host, "13900000014", "Ann").getUserId();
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
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MovementListActivity.class.getName(), next.getComponent().getClassName());
        MovementListActivity movements = Robolectric.buildActivity(MovementListActivity.class, next).setup().get();
        final ListView shown = movements.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, shown.getAdapter().getCount());
        assertEquals("Voucher yoga", ((Movement) shown.getAdapter().getItem(0)).getTheme());

        TestAccounts.login(host, "13900000015", "Bob");
        UserCouponActivity.start(host);
        final UserCouponActivity empty = Robolectric.buildActivity(UserCouponActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                        && empty.getString(R.string.no_voucher).equals(text(empty.findViewById(R.id.empty_layout),
                        R.id.comm_tv_loading_tips));
            }
        });
    }

    private String post(String userId, String theme) {
        Movement m = new Movement();
        m.setTheme(theme);
        m.setArea("Shanghai");
        m.setActivityClassId(2);
        m.setStartingTime(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        m.setEndTime(System.currentTimeMillis() + 4 * 24 * 3600 * 1000L);
        m.setCloseTime(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        m.setTickets(Collections.singletonList(new MovementTicket("Entry", 30, 20, 1, "")));
        return (String) ActivityApi.addActivity(host, userId, m).getData();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
