package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L2: the map picker centres on the device's fix and lists the places near it; a keyword search
 * in that city returns a place with its coordinates, and an unknown keyword shows the empty result.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickTest {

    /**
     * LocationClient reports the fix read from this property. It is cleared after each test so it
     * does not carry over to other tests in the same JVM.
     */
    @Before
    public void setUp() {
        // The device stands near Tiananmen Square in Beijing.
        System.setProperty(LocationClient.FIX_PROPERTY, "39.9060,116.3970");
    }

    @After
    public void tearDown() {
        System.clearProperty(LocationClient.FIX_PROPERTY);
    }

    @Test
    public void placeSearchedByKeywordIsReturnedWithItsCoordinates() {
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Lets the fix and the search for nearby places post their results before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView near = map.findViewById(R.id.listview);
        // The place at the fix comes first.
        assertEquals("Tiananmen Square", ((PoiInfo) near.getItemAtPosition(0)).name);

        map.findViewById(R.id.tv_search).performClick();
        Intent searchIntent = shadowOf(map).getNextStartedActivity();
        // The keyword search is limited to the city of the fix.
        assertEquals("Beijing", searchIntent.getStringExtra("city"));
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, searchIntent).setup().get();
        ((TextView) search.findViewById(R.id.et_search)).setText("stadium");
        // The search runs as the text changes, so only an idle is needed before reading the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the Beijing stadium: Shanghai Stadium is in another city.
        ListView found = search.findViewById(R.id.listview);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Back on the map, which moves there and lists that place first; tapping it returns it.
        shadowOf(map).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // After the search's result, the map lists the returned place at row 0. Tapping it returns
        // that place and closes the map.
        near.performItemClick(null, 0, 0);
        PoiInfo picked = shadowOf(map).getResultIntent().getParcelableExtra("constant_data");
        assertEquals("Workers' Stadium", picked.name);
        // Coordinates are compared to within 1e-6 degrees.
        assertEquals(39.9298, picked.location.latitude, 1e-6);
        assertEquals(116.4474, picked.location.longitude, 1e-6);
        assertTrue(map.isFinishing());
    }

    @Test
    public void unknownKeywordShowsTheEmptyResult() {
        // The search screen needs only the city extra.
        Intent intent = new Intent().putExtra("city", "Beijing");
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        ((TextView) search.findViewById(R.id.et_search)).setText("qwertyuiop");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, search.<ListView>findViewById(R.id.listview).getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_layout).getVisibility());
        // The empty view shows the common "nothing loaded" text.
        assertEquals(search.getString(R.string.common_loading_empty),
                ((TextView) search.findViewById(R.id.comm_tv_loading_tips)).getText().toString());
    }
}
