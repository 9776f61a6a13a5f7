/*
 * Each test gets a new ApiServer and clears a process-wide cache by reflection, so no circle ids
 * carry over from an earlier test. Screens are driven by clicks, and any screen they start for a
 * result is answered through answer(). waitFor drains the main looper between polls so posted
 * callbacks can run. The server's own records, read through CircleEndpoints and ApiServer.state(),
 * are compared with what the screens show. createByApi and server reads use the user id from
 * settings, so which account was signed in last decides whose circle is created.
 */
package com.zebra.android.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import standin.api.ApiServer;
import standin.api.CircleEndpoints;

/**
 * A circle created on the create screen with a type, place and picture is found in my
 * circles and by search and opens on its page; its name is edited on the edit screen; a second user
 * asks to join from the circle page and the founder's acceptance makes him a member; a member who
 * quits from the circle page no longer finds it in his circles.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    /**
     * Bare activity used only as the Context for API calls, logins, intents and the cache
     * directory.
     */
    private Activity host;
    /**
     * Session settings read through Session.getUserId to learn which user is signed in.
     */
    private SettingsApi settings;

    @Before
    public void setUp() throws Exception {
        // The cache is static and outlives a single test, so it is cleared before every test, not
        // once.
        forgetGroupTables();
        // Started here and stopped in tearDown, so every test begins with an empty server.
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        settings = Navigator.getSession(host);
    }

    @After
    public void tearDown() throws Exception {
        // Pending work is settled before the server stops.
        TestAccounts.settle();
        ApiServer.stop();
    }

    @Test
    public void createdCircleIsInMyCirclesFoundBySearchAndOpens() throws Exception {
        logIn("13800000011", "Founder");
        // My circles, open while the circle is created, lists it once the creation is announced.
        final UserCircleActivity mine = Robolectric.buildActivity(UserCircleActivity.class).setup().get();
        TestAccounts.settle();
        shadowOf(Looper.getMainLooper()).idle();
        final CircleCreateActivity create = Robolectric.buildActivity(CircleCreateActivity.class).setup().get();
        MovementClass type = new MovementClass();
        type.setClassId(2);
        type.setClassName("Sports");
        // The class is set on the screen directly, without going through the class picker.
        create.onClassClick(type);
        create.findViewById(R.id.tv_titlebar_right).performClick();
        // Submitting with no name only shows this toast, so no circle is created yet.
        assertEquals(create.getString(R.string.circle_name_empty), ShadowToast.getTextOfLatestToast());

        // The extra key is spelled as the name editor's reply uses it, and must stay that way for
        // the reply to be read.
        answer(create, R.id.it_iv_name, new Intent().putExtra("contant_value", "River Runners"));
        answer(create, R.id.iv_it_des, new Intent().putExtra(CircleCreateIntroActivity.EXTRA_TEXT_KEY, "We run"));
        // A description longer than the editor takes opens cut to its 50 characters.
        CircleCreateIntroActivity intro = Robolectric.buildActivity(CircleCreateIntroActivity.class, new Intent(host, CircleCreateIntroActivity.class)
                .putExtra(CircleCreateIntroActivity.EXTRA_TEXT_KEY, "We run along the river every Sunday morning, then breakfast")).setup().get();
        assertEquals(50, ((EditText) intro.findViewById(R.id.et_text)).getText().length());
        PoiInfo poi = new PoiInfo();
        poi.name = "Riverside";
        poi.location = new LatLng(31.2, 121.5);
        // The place comes back as a map PoiInfo carrying a name and a LatLng.
        answer(create, R.id.it_iv_location, new Intent().putExtra("constant_data", poi));
        // A small PNG is written to the cache directory so the uploaded cover can later be
        // compared byte for byte with what the server stored.
        File picture = new File(host.getCacheDir(), "cover.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        answer(create, R.id.setphoto, new Intent().putExtra("constant_picture", picture.getAbsolutePath()));
        create.findViewById(R.id.tv_titlebar_right).performClick();
        // The create screen finishes itself after a successful submit, so waiting on isFinishing
        // waits for the creation request.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // The server is new for this test, so the only circle id it holds is the one just created.
        final String circleId = CircleEndpoints.circleIds().get(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) mine.findViewById(R.id.listview)).contains("River Runners");
            }
        });

        // The search row atop my circles opens the search within them.
        ListView mineList = (ListView) mine.findViewById(R.id.listview);
        // Row 0 of my circles is the search row; clicking it starts the search screen, which is
        // built from the recorded intent.
        mineList.getAdapter().getView(0, null, mineList).performClick();
        final MyCircleSearchActivity own = Robolectric.buildActivity(MyCircleSearchActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        EditText keyword = (EditText) own.findViewById(R.id.et_search);
        keyword.setText("River");
        // Sending IME_ACTION_SEARCH acts like pressing the keyboard's search key, which runs the
        // query.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) own.findViewById(R.id.listview)).equals(Arrays.asList("River Runners"));
            }
        });

        // The keyword is lower case, yet the test still expects "River Runners" to be found.
        final CircleSearchActivity search = Robolectric.buildActivity(CircleSearchActivity.class,
                new Intent(host, CircleSearchActivity.class).putExtra("constant_data", "runners")).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) search.findViewById(R.id.listview)).contains("River Runners");
            }
        });

        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circleId)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "River Runners".equals(((TextView) page.findViewById(R.id.tv_titlebar_title)).getText().toString());
            }
        });
        assertEquals("Founder", ((TextView) page.findViewById(R.id.tv_founder)).getText().toString());
        String icon = ((CircleInfo) CircleApi.getCircleInfo(host, null, circleId, null).getData()).getPortraitUrl();
        // The server stores uploads under the last path segment of the portrait URL. For
        // ".../img/a1.png" the name is "a1.png", and its bytes must equal the written PNG.
        assertTrue(Arrays.equals(readAll(picture), ApiServer.state().file(icon.substring(icon.lastIndexOf('/') + 1))));
    }

    @Test
    public void quittingFromTheCirclePageRemovesItFromMyCircles() throws Exception {
        String memberId = logIn("13800000016", "Quitter");
        // The founder signs in last, because createByApi creates circles under whoever is signed
        // in.
        String founderId = logIn("13800000015", "Founder");
        final CircleInfo left = createByApi("Quiz night");
        CircleInfo kept = createByApi("Film club");
        // The member joins both circles, so after quitting one the other must still be listed.
        for (CircleInfo circle : new CircleInfo[] {left, kept}) {
            com.zebra.android.bo.CircleMember member = new com.zebra.android.bo.CircleMember();
            member.setMemberId(memberId);
            member.setMemberName("Quitter");
            assertTrue(CircleApi.addGroupMembers(host, founderId, "Founder", circle.getCircleId(), null, Arrays.asList(member), true).isSuccess());
        }
        // Signing back in as the member lets my circles show his memberships.
        logIn("13800000016", "Quitter");
        final UserCircleActivity before = Robolectric.buildActivity(UserCircleActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) before.findViewById(R.id.listview)).containsAll(Arrays.asList("Quiz night", "Film club"));
            }
        });

        // The member leaves from the page's menu ("exit circle", the last item) and confirms.
        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", left.getCircleId())).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.getCircleInfo() != null && page.getCircleInfo().getName() != null;
            }
        });
        page.findViewById(R.id.iv_titlebar_right).performClick();
        // The exit entry sits at bt_six; checking its text makes a changed menu order fail here,
        // not later.
        TextView exit = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bt_six);
        assertEquals(page.getString(R.string.exit_circle), exit.getText().toString());
        exit.performClick();
        // Exiting asks for confirmation in a second dialog, now the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        // The server's member list must now hold only the founder.
        assertEquals(Arrays.asList(founderId), CircleEndpoints.members(left.getCircleId()));

        // A new screen is built because the earlier one was loaded before the exit.
        final UserCircleActivity after = Robolectric.buildActivity(UserCircleActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) after.findViewById(R.id.listview)).equals(Arrays.asList("Film club"));
            }
        });
    }

    /**
     * The app remembers, per process, which circles' message tables it has made; each test starts
     * with a new database, so an earlier test's circle ids must not count as made.
     */
    private static void forgetGroupTables() throws Exception {
        // The cache is a map inside the static groupMessageTable of ImDatabaseSchema; both are
        // private, so reflection reaches them.
        java.lang.reflect.Field field = Class.forName("com.zebra.android.data.user.ImDatabaseSchema").getDeclaredField("groupMessageTable");
        field.setAccessible(true);
        Object table = field.get(null);
        java.lang.reflect.Field cache = table.getClass().getDeclaredField("tableNameCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(table)).clear();
    }

    private static byte[] readAll(File file) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        // The buffer is sized from the file length, and the loop repeats because read may fill it
        // in several parts.
        byte[] data = new byte[(int) file.length()];
        int n = 0;
        while (n < data.length) {
            n += in.read(data, n, data.length - n);
        }
        in.close();
        return data;
    }

    @Test
    public void editedNameReachesTheServerAndTheCirclePage() throws Exception {
        logIn("13800000012", "Founder");
        CircleInfo circle = createByApi("Old name");
        final CircleEditActivity edit = Robolectric.buildActivity(CircleEditActivity.class,
                new Intent(host, CircleEditActivity.class).putExtra("cloudconstant_circleInfo", circle)).setup().get();
        // Only the name is changed; the other fields come from the circle passed in the intent.
        answer(edit, R.id.it_iv_name, new Intent().putExtra("contant_value", "New name"));
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Reading the server's copy shows the edit was saved, not just shown on screen.
        CircleInfo stored = (CircleInfo) CircleApi.getCircleInfo(host, Session.getUserId(settings), circle.getCircleId(), null).getData();
        assertEquals("New name", stored.getName());

        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circle.getCircleId())).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "New name".equals(((TextView) page.findViewById(R.id.tv_titlebar_title)).getText().toString());
            }
        });
    }

    @Test
    public void joinRequestFromTheCirclePageIsAcceptedByTheFounder() throws Exception {
        String founderId = logIn("13800000013", "Founder");
        final CircleInfo circle = createByApi("Chess club");
        final String joinerId = logIn("13800000014", "Joiner");

        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circle.getCircleId())).setup().get();
        // For someone outside the circle the button reads circle_request. The test waits for that
        // text and for the loaded circle, since clicking earlier could send nothing.
        final TextView add = (TextView) page.findViewById(R.id.btnAdd);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.getString(R.string.circle_request).equals(add.getText().toString()) && page.getCircleInfo() != null
                        && page.getCircleInfo().getName() != null;
            }
        });
        add.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server records the join request, naming the joiner as sender and the founder
                // as receiver.
                return CircleEndpoints.requests(circle.getCircleId()).size() == 1;
            }
        });
        assertEquals(joinerId, CircleEndpoints.requests(circle.getCircleId()).get(0).optString("sender"));
        assertEquals(founderId, CircleEndpoints.requests(circle.getCircleId()).get(0).optString("receiver"));

        // The founder accepts by adding the joiner through the API, the same call used elsewhere
        // to add members.
        logIn("13800000013", "Founder");
        com.zebra.android.bo.CircleMember joiner = new com.zebra.android.bo.CircleMember();
        joiner.setMemberId(joinerId);
        joiner.setMemberName("Joiner");
        List<com.zebra.android.bo.CircleMember> members = new ArrayList<com.zebra.android.bo.CircleMember>();
        members.add(joiner);
        assertTrue(CircleApi.addGroupMembers(host, founderId, "Founder", circle.getCircleId(), null, members, true).isSuccess());
        assertTrue(CircleEndpoints.members(circle.getCircleId()).contains(joinerId));
        // Adding the joiner also removes his pending request on the server.
        assertEquals(0, CircleEndpoints.requests(circle.getCircleId()).size());
    }

    private CircleInfo createByApi(String name) {
        CircleInfo circle = new CircleInfo();
        circle.setName(name);
        circle.setDescription("about " + name);
        circle.setCircleType(2);
        circle.setLocationName("Park");
        // Created under whoever is signed in, so callers must logIn as the intended founder first.
        return (CircleInfo) CircleApi.createCircle(host, Session.getUserId(settings), circle).getData();
    }

    /** Clicks a form row and answers the screen it started with RESULT_OK and the given data. */
    private static void answer(Activity activity, int rowId, Intent data) {
        activity.findViewById(rowId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // This takes the oldest recorded start for a result; receiveResult then passes the data to
        // onActivityResult, and idling runs any work it posted.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Items that are not CircleInfo, such as the search row, are skipped; a null adapter gives
        // an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CircleInfo) {
                names.add(((CircleInfo) item).getName());
            }
        }
        return names;
    }

    private String logIn(String phone, String name) {
        // Signing out first leaves only this account signed in; its user id is returned.
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name).getUserId();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15000 ms, about 300 polls, and fails with "timed out" once
        // the deadline passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Draining the main looper between polls lets posted callbacks run, since they do not
            // run on their own while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
