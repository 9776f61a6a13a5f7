/*
 * Exercises the app's start sequence with Robolectric against the local ApiServer, which is
 * started and stopped around each test. The tests launch the splash, wait for data loading and
 * timers, and follow each started activity by building it from the recorded intent. They cover the
 * first run, a run with the server down, two runs where the second shows a cached start picture,
 * and tab selection from start intents. waitFor polls a condition with a 15 s limit and idles the
 * main looper on each pass, and waitForStart uses it to collect the next started activity.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zebra.android.adv.AdvActivity;
import com.zebra.android.adv.AdvManager;
import com.zebra.android.data.InternationalCodeDb;
import com.zebra.android.data.LocationRepository;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.api.ApiServer;

/**
 * The start: the launcher opens the splash, which loads the start-up data (the city list from the
 * server, the dialling codes from the assets) and after 2 s opens the main tabs, or first the
 * start picture when one was cached on an earlier run. This is also the start command (README):
 * it runs the app's start against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() {
        ApiServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void launcherOpensSplashThenTabsWithTheCityListLoaded() throws Exception {
        // The launch intent is resolved from the manifest, so this also checks that the splash is
        // the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Both loads must finish before the start is awaited, so that the city list assertion
        // below checks data that is already present.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocationRepository.hasCities(app) && InternationalCodeDb.isDatabaseReady(app);
            }
        });
        Intent next = waitForStart(splash);
        // No start picture was cached yet: the tabs come straight after the splash.
        assertEquals(ZebraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(LocationRepository.queryAllCities(app).isEmpty());
        // The first run asks the launcher for a home-screen icon.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        ZebraActivity main = Robolectric.buildActivity(ZebraActivity.class, next).setup().get();
        // A launch without a tab extra must select the home tab and leave the more tab unselected.
        assertTrue(main.findViewById(R.id.tab_main).isSelected());
        assertFalse(main.findViewById(R.id.tab_more).isSelected());
        assertNotNull(main.findViewById(R.id.tab_add));
    }

    @Test
    public void withTheServerDownTheSplashStillOpensTheTabs() throws Exception {
        // The server is stopped before launch, so the city request fails. The splash must still
        // move on to the tabs after its timer.
        ApiServer.stop();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(ZebraActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
        assertFalse(LocationRepository.hasCities(app));
    }

    @Test
    public void startPictureFetchedOnOneRunIsShownForTwoSecondsOnTheNext() throws Exception {
        // Sets the picture the server hands out at start, under the name "start.jpg".
        ApiServer.state().setStartPicture(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3}, "start.jpg");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(ZebraActivity.class.getName(), waitForStart(first).getComponent().getClassName());
        // The first run goes straight to the tabs. The picture only downloads in the background,
        // so the test waits until AdvManager reports it available before the second launch.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdvManager.isAdvAvailable(app);
            }
        });

        // Uses the same launch intent as the first run. With the picture now cached, this run
        // routes to AdvActivity instead of the tabs.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent adv = waitForStart(second);
        assertEquals(AdvActivity.class.getName(), adv.getComponent().getClassName());
        assertTrue(second.isFinishing());

        AdvActivity advActivity = Robolectric.buildActivity(AdvActivity.class, adv).setup().get();
        // AdvActivity shows the picture and then, after its own timer, opens the tabs and
        // finishes.
        assertEquals(ZebraActivity.class.getName(), waitForStart(advActivity).getComponent().getClassName());
        assertTrue(advActivity.isFinishing());
    }

    @Test
    public void startWithATabSelectsItAndTheHomeTabWithASubTabSelectsTheEventsPage() {
        ZebraActivity main = Robolectric.buildActivity(ZebraActivity.class).setup().get();
        // The one-argument start places the tab tag in EXTRA_SELECT_TAB, and the new ZebraActivity
        // selects that tab when it is built.
        ZebraActivity.start(main, ZebraActivity.TAG_TAB_MORE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ZebraActivity.TAG_TAB_MORE, intent.getStringExtra(ZebraActivity.EXTRA_SELECT_TAB));

        ZebraActivity more = Robolectric.buildActivity(ZebraActivity.class, intent).setup().get();
        assertTrue(more.findViewById(R.id.tab_more).isSelected());
        assertFalse(more.findViewById(R.id.tab_main).isSelected());

        // With a home tab and the "MATCH" sub-tab, the started screen selects the movement tab,
        // not the plain home tab.
        ZebraActivity.start(more, ZebraActivity.TAG_TAB_MAIN, "MATCH");
        ZebraActivity events = Robolectric.buildActivity(ZebraActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        assertTrue(events.findViewById(R.id.tab_movement).isSelected());
        assertFalse(events.findViewById(R.id.tab_more).isSelected());
    }

    /**
     * Runs the main looper until the activity starts another one (the 2 s timers run on their own
     * thread).
     */
    private static Intent waitForStart(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from the queue, so it is kept in the
                // array on the pass that finds it.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass sleeps 50 ms and then idles the main looper. The sleep lets background threads
        // and timers progress, and the idle runs what they posted.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
