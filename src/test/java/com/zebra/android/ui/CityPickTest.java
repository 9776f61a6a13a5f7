/*
 * Tests city and store picking against the local ApiServer, which is started and stopped around
 * each test. The first test follows the home tab's city button into CityActivity, picks a city
 * through the letter bar and feeds the result back to the main screen. The second test filters the
 * same list by typed text, and the third lists a city's stores in CityStoreActivity. Each list
 * loads asynchronously, so every test first uses waitFor to poll the adapter count with a 15 s
 * limit, idling the main looper between polls.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.MatchStore;
import com.zebra.android.view.LetterBarView;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import app.data.session.Navigator;
import standin.api.ApiServer;

/**
 * L1: from the home tab's city button, the city list (from the server) opens; a letter on the
 * letter bar brings that letter's first city forward, and tapping it makes it the home city.
 */
@RunWith(RobolectricTestRunner.class)
public class CityPickTest {

    @Before
    public void setUp() {
        ApiServer.start();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void cityPickedByItsLetterBecomesTheHomeCity() throws Exception {
        ZebraActivity main = Robolectric.buildActivity(ZebraActivity.class).setup().get();
        main.findViewById(R.id.bt_city).performClick();
        // Clicking the city button only records the start intent. That same intent is later the
        // request that the result is matched to.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), pick.getComponent().getClassName());

        CityActivity cities = Robolectric.buildActivity(CityActivity.class, pick).setup().get();
        final ListView list = cities.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than nine rows is taken as the sign that the server's city list has
                // arrived.
                return list.getAdapter().getCount() > 9;
            }
        });

        // The bar holds "#" then A-Z: touch the middle of the "N" cell.
        LetterBarView bar = cities.findViewById(R.id.letter_bar);
        // The bar has 27 equal cells with "#" at index 0, so "N" is cell 'N' - 'A' + 1 = 14. Its
        // middle is at 14.5 / 27 of the bar's height, which is 145 px on a 270 px bar.
        float y = bar.getHeight() * ('N' - 'A' + 1.5f) / 27f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up event at the same point and time make a single tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The letter bar moves the list's selection to that letter's first city, and this reads
        // that selection.
        int position = list.getSelectedItemPosition();
        City city = (City) list.getItemAtPosition(position);
        assertEquals("Ningbo", city.getCityName());
        // Clicking the row must close the picker with RESULT_OK and the chosen city in the result
        // intent.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        assertTrue(cities.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());

        // The result is delivered to the main screen as the system would deliver it, paired with
        // the original request intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ningbo", ((TextView) main.findViewById(R.id.bt_city)).getText().toString());
        assertEquals(7, Navigator.getSession(main).getCity().getId());
    }

    @Test
    public void typedPinyinFiltersTheListAndUnknownTextLeavesNoCity() throws Exception {
        CityActivity cities = Robolectric.buildActivity(CityActivity.class).setup().get();
        final ListView list = cities.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 9;
            }
        });
        TextView search = cities.findViewById(R.id.et_search);
        // A two-letter search matches one city. The count of 2 includes the header row, so the
        // match sits at position 1.
        search.setText("hz");
        // The header row and the one match.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hangzhou", ((City) list.getItemAtPosition(1)).getCityName());
        search.setText("xyz");
        // When nothing matches, only the header row remains.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void storePickerListsTheCitysStoresOfTheSportAndAnyReturnsNoStore() throws Exception {
        City beijing = new City();
        beijing.setId(1);
        beijing.setCityName("Beijing");
        // The picker receives the city as the constant_data extra along with a constant_id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityStoreActivity.class)
                .putExtra("constant_id", 1).putExtra("constant_data", beijing);

        CityStoreActivity stores = Robolectric.buildActivity(CityStoreActivity.class, intent).setup().get();
        final ListView list = stores.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row means the stores have loaded after the fixed first row.
                return list.getAdapter().getCount() > 1;
            }
        });
        // "Any", then the one football store of Beijing.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the first and only store, which comes back as a parcelable in the result
        // intent.
        list.performItemClick(null, 1, 1);
        MatchStore store = shadowOf(stores).getResultIntent().getParcelableExtra("constant_data");
        assertEquals("Workers' Stadium Pitch", store.getStoreName());

        CityStoreActivity again = Robolectric.buildActivity(CityStoreActivity.class, intent).setup().get();
        ((ListView) again.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Choosing "Any" finishes with RESULT_OK but no result intent, and the caller reads that
        // as no store.
        assertNull(shadowOf(again).getResultIntent());
    }

    /**
     * Package-private so other tests in this package can share it. A condition still false after
     * 15 s fails with "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
