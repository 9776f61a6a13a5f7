/*
 * Robolectric test that a movement collected through ActivityApi shows up in MyCollectActivity's
 * list and drops out of the collected list once uncollected. setUp builds a plain host activity
 * and logs in one account, and the test then uses them as the context and user for every API call.
 * The movement is created and collected through the API before the screen is built, so the
 * screen's own load should find it. The removal is then checked against the API rather than the
 * screen.
 */
package com.zebra.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import app.api.ActivityApi;

/** A collected movement shows in the collected list; uncollected, it leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectTest {
    /**
     * Plain activity used only as the Context for ActivityApi calls, so the collect and uncollect
     * requests never depend on the screen under test.
     */
    private Activity host;
    private String userId;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Keeps only the user id of the login; every later API call in the test acts as this user.
        userId = TestAccounts.login(host, "13900000031", "Collector").getUserId();
    }

    @Test
    public void collectedMovementIsListedUntilUncollected() throws Exception {
        Movement draft = new Movement();
        draft.setTheme("Kite day");
        draft.setAddress("Beach");
        // Starts one day ahead and ends 25 hours ahead, so the movement lies in the future and
        // lasts one hour.
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        // The new movement's id comes back as the result's data and is cast to String, because
        // collecting needs it.
        String id = (String) ActivityApi.addActivity(host, userId, draft).getData();
        assertTrue(ActivityApi.collectActivity(host, userId, id, 1).isSuccess());

        final MyCollectActivity page = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView rows = page.findViewById(R.id.listview);
                // The adapter is checked on every pass because the screen may attach it only after
                // its load finishes, and until then the poll must return false rather than throw.
                for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                    Object row = rows.getAdapter().getItem(i);
                    // Rows are tested with instanceof because the adapter may hold items that are
                    // not Movement.
                    if (row instanceof Movement && "Kite day".equals(((Movement) row).getTheme())) {
                        return true;
                    }
                }
                return false;
            }
        });

        assertTrue(ActivityApi.collectActivity(host, userId, id, 2).isSuccess());
        // Reads page 0 with size 10; one collected movement would fit, so an empty page means it
        // was removed.
        MovementPageListEntry left = (MovementPageListEntry) ActivityApi.getCollectedActivities(host, userId, 0, 10).getData();
        // A null activity list counts as zero entries, so an empty result passes whether the
        // server returns null or an empty list.
        assertEquals(0, left.getActivityList() == null ? 0 : left.getActivityList().size());
    }
}
