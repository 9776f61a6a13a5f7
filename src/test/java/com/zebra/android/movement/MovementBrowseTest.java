/*
 * Checks how movements are browsed. Movements are posted through the app's own addActivity to the
 * ApiServer that runs for each test. The home tab lists a city's movements, the class page filters
 * and sorts, and the empty view shows for a city without movements. The detail page shows fields,
 * collecting, and the map point. Each test logs in through the app's account calls, sets the city
 * on the session settings and builds the screen. It then polls with a local waitFor that idles the
 * main looper until the asynchronous loads have filled the views.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.view.wheel.WheelView;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import standin.api.ApiServer;

/**
 * Movements posted to the stand-in (through the app's own addActivity) are listed by city
 * on the home tab (the default city's for a new user who picked none), by class with the filter and sort on the class page, and shown on the detail
 * page, where collecting them shows the collected state and the place opens on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementBrowseTest {
    /**
     * One day in milliseconds (86,400,000); post() places start, end and close times in whole days
     * from now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Activity host;
    /**
     * The session settings from Navigator, where the tests choose the city and clear the location.
     */
    private SettingsApi settings;
    /**
     * The poster logged in by setUp, and the owner of every movement post() creates.
     */
    private String userId;

    @Before
    public void setUp() {
        // The server starts before anything else, because logIn below already calls it.
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        settings = Navigator.getSession(host);
        userId = logIn("13800000001", "Poster");
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void homeTabListsTheMovementsOfTheChosenCityOnly() throws Exception {
        post("Run by the river", "Shanghai", 2, 10, 0);
        post("Jazz night", "Shanghai", 4, 3, 80);
        post("Hike the wall", "Beijing", 3, 5, 0);
        // The city is set after posting, so the home tab built next loads only Shanghai's
        // movements.
        settings.setCity(city(2, "Shanghai"));

        ZebraActivity main = Robolectric.buildActivity(ZebraActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return themes(list).size() == 2;
            }
        });
        // Beijing's hike is left out, and Jazz night (3 days away) comes before Run by the river
        // (10 days away).
        assertEquals(Arrays.asList("Jazz night", "Run by the river"), themes(list));
    }

    @Test
    public void aNewUserWithNoCityNorPlaceSeesTheDefaultCitysMovements() throws Exception {
        post("Dragon boat race", "Guangzhou", 2, 4, 0);
        post("Hike the wall", "Beijing", 3, 5, 0);
        // A second account logs in, replacing the poster's session before the screen is built.
        logIn("13800000002", "Newcomer");
        settings.setCity(null);
        // With no city and no location set, the home tab must fall back to Guangzhou, the default
        // city.
        settings.setLocation(null);

        ZebraActivity main = Robolectric.buildActivity(ZebraActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.listview);
        waitFor(() -> themes(list).size() > 0);
        // Exact equality also shows that the Beijing movement is not included.
        assertEquals(Arrays.asList("Dragon boat race"), themes(list));
    }

    @Test
    public void classPageFiltersByClassAndSortsByTheChosenOrder() throws Exception {
        post("Football", "Shanghai", 2, 9, 50);
        post("Swim", "Shanghai", 2, 2, 20);
        post("Tennis", "Shanghai", 2, 5, 0);
        post("Concert", "Shanghai", 4, 1, 10);
        post("Beijing ball", "Beijing", 2, 1, 10);
        settings.setCity(city(2, "Shanghai"));
        // The class list for id 2 comes from ActivityApi, and the test expects its third entry to
        // be Sports.
        List<MovementClass> classes = ((MovementClassListEntry) ActivityApi.getActivityClasses(host, 2).getData()).getClassList();
        // The class at index 2 is asserted to be Sports, so a change in the class order fails here
        // and not in the list checks below.
        MovementClass sports = classes.get(2);
        assertEquals("Sports", sports.getClassName());

        // The page gets the chosen class and the full list, and it starts through host, so the
        // next started intent is read from host.
        RecommendMovementListActivity.start(host, sports, classes);
        Intent intent = shadowOf(host).getNextStartedActivity();
        RecommendMovementListActivity page = Robolectric.buildActivity(RecommendMovementListActivity.class, intent).setup().get();
        // The list of the Sports page, which should hold the three Shanghai posts of class 2 only.
        final ListView list = classList(page, sports);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return themes(list).size() == 3;
            }
        });
        // Newest first until an order is chosen; the concert and Beijing are not in this list.
        assertEquals(Arrays.asList("Tennis", "Swim", "Football"), themes(list));

        // Sort: "Starting soonest".
        page.findViewById(R.id.tv_titlebar_right_2).performClick();
        // The sort button opens a wheel dialog; setting the wheel to item 1 picks "Starting
        // soonest".
        Dialog sort = ShadowDialog.getLatestDialog();
        ((WheelView) sort.findViewById(R.id.list_wheel)).setCurrentItem(1);
        sort.findViewById(R.id.bt_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Soonest first: Swim in 2 days, Tennis in 5 and Football in 9.
                return themes(list).equals(Arrays.asList("Swim", "Tennis", "Football"));
            }
        });

        // Filter: a price range the reversed way is refused; 10 to 60 keeps the two paid ones.
        page.findViewById(R.id.tv_titlebar_right).performClick();
        // The same Dialog object is used again after the second click below, so its fields are
        // edited again in place.
        Dialog filter = ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.mini)).setText("60");
        ((EditText) filter.findViewById(R.id.max)).setText("10");
        filter.findViewById(R.id.ok).performClick();
        // A minimum of 60 above a maximum of 10 is refused with lowest_price_error, and the list
        // does not change.
        assertEquals(page.getString(R.string.lowest_price_error), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.tv_titlebar_right).performClick();
        ((EditText) filter.findViewById(R.id.mini)).setText("10");
        ((EditText) filter.findViewById(R.id.max)).setText("60");
        filter.findViewById(R.id.ok).performClick();
        // With 10 to 60, Swim (20) and Football (50) stay and Tennis (0) drops out, while the sort
        // stays soonest first.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return themes(list).equals(Arrays.asList("Swim", "Football"));
            }
        });
    }

    @Test
    public void detailPageShowsTheMovementAndCollectingItShowsCollected() throws Exception {
        // Class 5, starting in 2 days, with a single ticket priced at 35.
        String id = post("Board games", "Shanghai", 5, 2, 35);
        Movement movement = new Movement();
        movement.setActivityId(id);

        MovementActivity.start(host, movement);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Built from the intent that MovementActivity.start sent through host.
        final MovementActivity page = Robolectric.buildActivity(MovementActivity.class, intent).setup().get();
        final TextView subject = page.findViewById(R.id.tv_subject);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The subject label matching the theme is the sign that the detail has loaded.
                return "Board games".equals(subject.getText().toString());
            }
        });
        // The location shows the area, and the detailed line shows the fixed address post() sets.
        assertEquals("Shanghai", ((TextView) page.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("People's Square 1", ((TextView) page.findViewById(R.id.tv_location_detailed)).getText().toString());
        assertFalse(((TextView) page.findViewById(R.id.tv_date)).getText().toString().isEmpty());
        assertEquals("\uffe535", ((TextView) page.findViewById(R.id.tv_fee)).getText().toString());

        final ImageView collect = page.findViewById(R.id.iv_collect);
        // Collecting is shown by the icon changing to icon_collect_down, which is polled through
        // its drawable's resource id.
        collect.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.icon_collect_down;
            }
        });
        // The server has to agree: the movement is marked collected, with a collection count of 1.
        MovementInfo info = (MovementInfo) ActivityApi.getActivityDetail(page, userId, id).getData();
        assertTrue(info.getMovement().isCollected());
        assertEquals(1, info.getMovement().getCollectionTimes());

        // The place opens on the map, centred on the movement's point.
        page.findViewById(R.id.tv_location).performClick();
        com.zebra.android.ui.ShowLocationActivity map = Robolectric.buildActivity(
                com.zebra.android.ui.ShowLocationActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // MapStatus is read from the map's private field "status" by reflection, to get the point
        // the map is centred on.
        java.lang.reflect.Field status = com.baidu.mapapi.map.BaiduMap.class.getDeclaredField("status");
        status.setAccessible(true);
        com.baidu.mapapi.map.MapStatus shown = (com.baidu.mapapi.map.MapStatus) status.get(
                ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.mapview)).getMap());
        // The point post() set, 31.23 and 121.47, is compared with a tolerance of 1e-9.
        assertEquals(31.23, shown.target.latitude, 1e-9);
        assertEquals(121.47, shown.target.longitude, 1e-9);
    }

    @Test
    public void aCityWithoutMovementsShowsTheEmptyView() throws Exception {
        post("Hike the wall", "Beijing", 3, 5, 0);
        // City id 66 named Guangzhou, where no movement has been posted, since the only post is in
        // Beijing.
        settings.setCity(city(66, "Guangzhou"));

        // The list is started for type 3; the only movement of that class is in Beijing, not in
        // the chosen city.
        MovementListActivity.startWithType(host, 3);
        Intent intent = shadowOf(host).getNextStartedActivity();
        final MovementListActivity page = Robolectric.buildActivity(MovementListActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.pulltorefresh_layout_empty).getVisibility() == View.VISIBLE;
            }
        });
        // Once the empty view shows, the pull-to-refresh list itself must be gone.
        assertEquals(View.GONE, page.findViewById(R.id.pulltorefresh_layout).getVisibility());
    }

    /** Registers and logs in through the app's own account calls. */
    private String logIn(String phone, String name) {
        // The first code and login run before addUserInfo sets the name, and lastSmsCode reads the
        // code the server recorded for this phone.
        AccountApi.sendSmsLoginCode(host, "86", phone);
        AccountApi.loginByPhone(host, "86", phone, ApiServer.state().lastSmsCode(phone));
        AccountApi.addUserInfo(host, "86", phone, name, "1");
        // A second code and login run after addUserInfo, and only this second response's info goes
        // into the session.
        AccountApi.sendSmsLoginCode(host, "86", phone);
        UserLoginInfo info = (UserLoginInfo) AccountApi.loginByPhone(host, "86", phone, ApiServer.state().lastSmsCode(phone)).getData();
        Session.login(host, settings, info);
        return info.getUserId();
    }

    /** Posts a movement through ActivityApi.addActivity, starting in the given days, at one price. */
    private String post(String theme, String area, int classId, int inDays, int price) {
        // Every movement shares the same address and point (31.23, 121.47), so only theme, area,
        // class, days and price tell them apart.
        Movement m = new Movement();
        m.setTheme(theme);
        m.setArea(area);
        m.setAddress("People's Square 1");
        m.setLatitude(31.23);
        m.setLongitude(121.47);
        m.setActivityClassId(classId);
        // Starts inDays days from now and ends one hour later; for inDays 2 that is 172,800,000 ms
        // and 176,400,000 ms ahead.
        m.setStartingTime(System.currentTimeMillis() + inDays * DAY);
        m.setEndTime(System.currentTimeMillis() + inDays * DAY + 3600 * 1000);
        // Closes one day before the start plus one second, so for inDays 1 the close time is only
        // one second from now.
        m.setCloseTime(System.currentTimeMillis() + (inDays - 1) * DAY + 1000);
        m.setCurrencyType(2);
        List<MovementTicket> tickets = new ArrayList<MovementTicket>();
        // One ticket at the given price, which the class page's price filter reads.
        tickets.add(new MovementTicket("Ticket", price, 0, 1, ""));
        m.setTickets(tickets);
        return (String) ActivityApi.addActivity(host, userId, m).getData();
    }

    /**
     * A City with only its id and name set, enough for the session's city choice.
     */
    private static City city(int id, String name) {
        City city = new City();
        city.setId(id);
        city.setCityName(name);
        return city;
    }

    /** The list of the class's page (the pager tags each page with its class id). */
    private static ListView classList(RecommendMovementListActivity page, MovementClass c) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id plus
        // the item id, which here is the class id.
        return page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + c.getClassId())
                .getView().findViewById(R.id.listview);
    }

    /**
     * Themes of the Movement rows in adapter order; headers and other rows are skipped, and a
     * missing adapter yields an empty list.
     */
    private static List<String> themes(ListView list) {
        List<String> themes = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Movement) {
                themes.add(((Movement) item).getTheme());
            }
        }
        return themes;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds from the first call, and each failed check fails with "timed
        // out" once it has passed.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Sleeps 50 ms, then idles the main looper, so that callbacks from background loads
            // posted to the main thread run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
