/*
 * Checks that a circle's movements tab lists only the movements bound to that circle, and that
 * clicking a row opens the movement's page with that movement. The test creates a circle and posts
 * two movements through the app's API calls, one bound to the circle and one not. It then drives
 * CircleActivity and reads the intent its click starts.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ActivityApi;
import app.api.CircleApi;

/**
 * The movements tab of a circle's page lists the movements posted for that circle (and no
 * other), and a row opens the movement's page.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleMovementsTest {
    /**
     * Bare activity that serves as the Context for the API calls and as the starter of the circle
     * page.
     */
    private Activity host;

    /**
     * The rule from TestAccounts runs around each test, so the server state is set up and taken
     * down per test.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void movementPostedForACircleShowsInItsMovementsTabAndOpens() throws Exception {
        String founderId = TestAccounts.login(host, "13900000031", "Founder").getUserId();
        CircleInfo draft = new CircleInfo();
        draft.setName("Runners");
        draft.setCircleType(2);
        // The circle id comes from the created CircleInfo, and the page's intent below is built
        // with it.
        String circleId = ((CircleInfo) CircleApi.createCircle(host, founderId, draft).getData()).getCircleId();
        String id = post(founderId, "Circle run", circleId);
        // Posted with no circle, so it must not appear in the circle's tab.
        post(founderId, "Open run", null);

        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circleId)).setup().get();
        // Waits until the circle's info, name included, has loaded before the tab is switched.
        TestAccounts.waitFor(() -> page.getCircleInfo() != null && page.getCircleInfo().getName() != null);
        page.findViewById(R.id.ll_movement).performClick();
        final ListView list = page.findViewById(R.id.listview);
        // Polled until the themes equal exactly the bound movement's, so the unbound one showing,
        // or the bound one showing twice, keeps the test waiting until it times out.
        TestAccounts.waitFor(() -> themes(list).equals(Arrays.asList("Circle run")));

        // Header rows come first in adapter positions, so the first movement sits at the header
        // count.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent opened = shadowOf(page).getNextStartedActivity();
        // The click starts MovementActivity and passes the Movement as a parcelable under
        // "constant_data".
        assertEquals(MovementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, ((Movement) opened.getParcelableExtra("constant_data")).getActivityId());
    }

    /**
     * Posts a movement that starts one day (86,400,000 ms) from now and ends 25 hours (90,000,000
     * ms) from now. A null circleId leaves it unbound, since bindCircle is set from whether an id
     * was given.
     */
    private String post(String userId, String theme, String circleId) {
        Movement m = new Movement();
        m.setTheme(theme);
        m.setAddress("Park gate");
        m.setStartingTime(System.currentTimeMillis() + 86400000L);
        m.setEndTime(System.currentTimeMillis() + 90000000L);
        m.setCircleId(circleId);
        m.setBindCircle(circleId != null);
        return (String) ActivityApi.addActivity(host, userId, m).getData();
    }

    /**
     * Themes of the Movement rows in adapter order; with no adapter yet the list is empty.
     */
    private static List<String> themes(ListView list) {
        List<String> found = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Movement) {
                found.add(((Movement) list.getAdapter().getItem(i)).getTheme());
            }
        }
        return found;
    }
}
