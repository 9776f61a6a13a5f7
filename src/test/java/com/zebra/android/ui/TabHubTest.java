/*
 * Tests the main screen, ZebraActivity, through its tab buttons. The tab helper taps a button,
 * runs the main looper and returns the view of the fragment found under the given tag. Each test
 * that builds the screen keeps its controller so that @After can pause, stop and destroy it.
 * Screens opened from a tab are checked by the class named in the intent ZebraActivity started, or
 * are built from that intent.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.data.MovementDao;
import com.zebra.android.integral.UserRankListActivity;
import com.zebra.android.movement.TestMovements;
import com.zebra.android.circle.UserCircleActivity;
import com.zebra.android.movement.MyMovementActivity;
import com.zebra.android.movement.PostMovementActivity;
import com.zebra.android.ui.tab.TabAddActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import app.api.CircleApi;
import standin.api.ApiServer;
import standin.api.DiscoverEndpoints;

/** The "+" overlay, the more tab and the discover tab (feed, advertisement, good circles) of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TabHubTest {
    /**
     * Application context taken from Robolectric, used for logins and API calls.
     */
    private Application app;
    /**
     * Left null by a test that never builds the main screen; the teardown only runs when it is
     * set.
     */
    private ActivityController<ZebraActivity> controller;
    private ZebraActivity main;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        // The screens go, so no tab of this test still listens to the session in the next one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void plusOverlayOpensThePostMovementScreen() {
        // The account is logged in before the main screen is built, so the screen starts logged
        // in.
        TestAccounts.login(app, "13700000031", "Hana");
        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.tab_add).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TabAddActivity.class.getName(), intent.getComponent().getClassName());
        TabAddActivity add = Robolectric.buildActivity(TabAddActivity.class, intent).setup().get();
        add.findViewById(R.id.add_movement).performClick();
        // Runs main-looper tasks due within the next three seconds, so a start posted with a delay
        // happens before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PostMovementActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreTabShowsMyNameAndOpensMyScreens() {
        TestAccounts.login(app, "13700000032", "Ivan");
        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        main = controller.get();
        // The more tab shows the logged-in user's name.
        View more = tab(R.id.tab_more, ZebraActivity.TAG_TAB_MORE);
        assertEquals("Ivan", ((TextView) more.findViewById(R.id.tv_username)).getText().toString());
        more.findViewById(R.id.it_iv_mycircle).performClick();
        assertEquals(UserCircleActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.it_iv_myactivity).performClick();
        assertEquals(MyMovementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutMoreTabAsksForALogin() {
        // No account is logged in here.
        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        main = controller.get();
        View more = tab(R.id.tab_more, ZebraActivity.TAG_TAB_MORE);
        assertEquals(main.getString(R.string.un_login), ((TextView) more.findViewById(R.id.tv_username)).getText().toString());
        // The first start asks for the location permission.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(shadowOf(main)
                .getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // Logged out, the my-circle entry starts nothing and shows a dialog instead.
        more.findViewById(R.id.it_iv_mycircle).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "zh") // the level ranking is not shown in English
    public void discoverTabShowsTheFeedTheAdvertisementAndTheLevelRanking() throws Exception {
        // Three accounts are logged in, the last one being the author of the feed post and the
        // circle; the ranking is compared as a set, so its order is not checked.
        TestAccounts.login(app, "13700000034", "Kim");
        TestAccounts.login(app, "13700000035", "Lee");
        String userId = TestAccounts.login(app, "13700000033", "Jo").getUserId();
        TestMovements.post(app, userId, "Jazz night");
        CircleInfo circle = new CircleInfo();
        circle.setName("Jazz Lovers");
        assertTrue(CircleApi.createCircle(app, userId, circle).isSuccess());
        // The advertisement is a stored one-byte image whose link points at the server's /ad path;
        // clicking the banner must pass that link to WebActivity under "contant_url".
        String link = ApiServer.baseUrl() + "/ad";
        DiscoverEndpoints.setAdvertisement(ApiServer.state().storeFile(new byte[] {1}, "ad.png"), link);
        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        main = controller.get();
        View discover = tab(R.id.tab_discover, ZebraActivity.TAG_TAB_DISCOVER);
        final ListView list = discover.findViewById(R.id.listview);
        final View banner = discover.findViewById(R.id.iv_topic);
        final ViewGroup ranking = discover.findViewById(R.id.ll_coverflow);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs a feed row below the headers, a visible banner and a visible
                // ranking before any of them is read.
                return list.getCount() > list.getHeaderViewsCount() && banner.getVisibility() == View.VISIBLE
                        && ranking.getVisibility() == View.VISIBLE;
            }
        });
        Set<String> ranked = new HashSet<String>();
        for (int i = 0; i < ranking.getChildCount(); i++) {
            ranked.add(((TextView) ranking.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Kim", "Lee", "Jo")), ranked);
        // Index equal to the header count is the first feed row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Jazz night", ((TextView) row.findViewById(R.id.tv_theme)).getText().toString());
        assertEquals("Jo", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        banner.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("contant_url"));

        // "Good circles" opens the circle ranking, which lists the circle.
        discover.findViewById(R.id.iv_circle).performClick();
        // The circle ranking is built from the intent the discover tab started.
        UserRankListActivity circleRanking = Robolectric.buildActivity(UserRankListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView circles = circleRanking.findViewById(R.id.listview);
        // The adapter is polled until it exists and holds a row below the headers, which must be
        // the circle created above.
        TestAccounts.waitFor(() -> circles.getAdapter() != null && circles.getAdapter().getCount() > circles.getHeaderViewsCount());
        assertEquals("Jazz Lovers", ((LevelRank) circles.getAdapter().getItem(circles.getHeaderViewsCount())).getRankName());
    }

    /** Taps the tab button and returns the view of the tab's fragment. */
    @Test
    public void movementTabShowsTheServersClassesInPlaceOfOtherKeptOnes() throws Exception {
        // Built logged out and settled first, so the screen's own start-up work ends before the
        // local class list is overwritten.
        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        main = controller.get();
        TestAccounts.settle();
        // The kept list holds one class with id 9. The wait below ends only when the movement
        // tab's adapter holds exactly 6 items.
        MovementDao.saveMovementClasses(app, Arrays.asList(new MovementClass(9, "Old class", "", "")));
        final RecyclerView classes = tab(R.id.tab_movement, ZebraActivity.TAG_TAB_MOVEMENT).findViewById(R.id.recyclerview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return classes.getAdapter().getItemCount() == 6;
            }
        });
    }

    /**
     * Idles the main looper after the tap so the fragment is attached and has a view.
     */
    private View tab(int button, String tag) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // Fails at once if the fragment has no view, instead of in a later lookup.
        assertNotNull(view);
        return view;
    }
}
