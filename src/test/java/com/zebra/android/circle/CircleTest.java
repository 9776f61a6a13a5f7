package com.zebra.android.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import standin.api.ApiServer;
import standin.api.CircleEndpoints;

/**
 * F3-F6: a circle created on the create screen is found in my circles and by search and opens on
 * its page; its name is edited on the edit screen; a second user asks to join from the circle page
 * and the founder's acceptance makes him a member.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    private Activity host;
    private SettingsApi settings;

    @Before
    public void setUp() {
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        settings = Navigator.getSession(host);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void createdCircleIsInMyCirclesFoundBySearchAndOpens() throws Exception {
        logIn("13800000011", "Founder");
        final CircleCreateActivity create = Robolectric.buildActivity(CircleCreateActivity.class).setup().get();
        MovementClass type = new MovementClass();
        type.setClassId(2);
        type.setClassName("Sports");
        create.onClassClick(type);
        create.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(create.getString(R.string.circle_name_empty), ShadowToast.getTextOfLatestToast());

        answer(create, R.id.it_iv_name, new Intent().putExtra("contant_value", "River Runners"));
        answer(create, R.id.iv_it_des, new Intent().putExtra(CircleCreateIntroActivity.EXTRA_TEXT_KEY, "We run"));
        PoiInfo poi = new PoiInfo();
        poi.name = "Riverside";
        poi.location = new LatLng(31.2, 121.5);
        answer(create, R.id.it_iv_location, new Intent().putExtra("constant_data", poi));
        create.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        final String circleId = CircleEndpoints.circleIds().get(0);

        final UserCircleActivity mine = Robolectric.buildActivity(UserCircleActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names((ListView) mine.findViewById(R.id.listview)).contains("River Runners");
            }
        });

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
    }

    @Test
    public void editedNameReachesTheServerAndTheCirclePage() throws Exception {
        logIn("13800000012", "Founder");
        CircleInfo circle = createByApi("Old name");
        final CircleEditActivity edit = Robolectric.buildActivity(CircleEditActivity.class,
                new Intent(host, CircleEditActivity.class).putExtra("cloudconstant_circleInfo", circle)).setup().get();
        answer(edit, R.id.it_iv_name, new Intent().putExtra("contant_value", "New name"));
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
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
                return CircleEndpoints.requests(circle.getCircleId()).size() == 1;
            }
        });
        assertEquals(joinerId, CircleEndpoints.requests(circle.getCircleId()).get(0).optString("sender"));
        assertEquals(founderId, CircleEndpoints.requests(circle.getCircleId()).get(0).optString("receiver"));

        logIn("13800000013", "Founder");
        com.zebra.android.bo.CircleMember joiner = new com.zebra.android.bo.CircleMember();
        joiner.setMemberId(joinerId);
        joiner.setMemberName("Joiner");
        List<com.zebra.android.bo.CircleMember> members = new ArrayList<com.zebra.android.bo.CircleMember>();
        members.add(joiner);
        assertTrue(CircleApi.addGroupMembers(host, founderId, "Founder", circle.getCircleId(), null, members, true).isSuccess());
        assertTrue(CircleEndpoints.members(circle.getCircleId()).contains(joinerId));
        assertEquals(0, CircleEndpoints.requests(circle.getCircleId()).size());
    }

    private CircleInfo createByApi(String name) {
        CircleInfo circle = new CircleInfo();
        circle.setName(name);
        circle.setDescription("about " + name);
        circle.setCircleType(2);
        circle.setLocationName("Park");
        return (CircleInfo) CircleApi.createCircle(host, Session.getUserId(settings), circle).getData();
    }

    /** Clicks a form row and answers the screen it started with RESULT_OK and the given data. */
    private static void answer(Activity activity, int rowId, Intent data) {
        activity.findViewById(rowId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CircleInfo) {
                names.add(((CircleInfo) item).getName());
            }
        }
        return names;
    }

    private String logIn(String phone, String name) {
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name).getUserId();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
