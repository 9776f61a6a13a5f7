/*
 * Each test signs accounts in through TestAccounts and creates circles directly through CircleApi,
 * using the bare host activity as context. It then drives the real screens with clicks and answers
 * the screens they start for a result. Because loads finish asynchronously, every check polls with
 * TestAccounts.waitFor until the view or the server copy read by stored() matches. The account
 * signed in last is the one whose session the screens are built with, so the order of logIn calls
 * matters.
 */
package com.zebra.android.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.CircleApi;

/**
 * The circles tab of the main screen shows recommended circles in its banner and nearby ones
 * in its list, a chosen class narrows the list, and a row opens the circle; the recommended circles
 * screen lists a class's circles on its page. Switches changed on
 * a circle's settings screen (opened from the circle page's menu), and a member's nickname there,
 * reach the server and are shown again when the screen is reopened; with invites turned off a member may no longer invite.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTabSettingsTest {
    /**
     * Plain activity rebuilt for each test; it serves only as the Context for API calls, logins
     * and intents, never as a screen under test.
     */
    private Activity host;
    /**
     * Only the first test builds the main screen, so this stays null in the other test.
     */
    private ActivityController<ZebraActivity> controller;

    /**
     * JUnit runs this rule's before step ahead of setUp and its after step following tearDown.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The guard keeps tearDown from failing in tests that never built the main screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void circleTabShowsRecommendedAndNearbyCirclesAndFiltersByClass() throws Exception {
        String founderId = logIn("13800000061", "Founder");
        // The types differ on purpose: only type 2 matches the class chosen later, so the filtered
        // list must drop the type 5 circle.
        create(founderId, "Hill Walkers", 2);
        create(founderId, "Chess Corner", 5);
        // Signing in a second account makes the main screen show the circles as seen by someone
        // other than their founder.
        logIn("13800000062", "Visitor");

        controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        ZebraActivity main = controller.get();
        main.findViewById(R.id.tab_circle).performClick();
        // The tab switch commits its fragment through posted work, and findFragmentByTag would
        // return null until the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentByTag(ZebraActivity.TAG_TAB_CIRCLE).getView();
        final ListView list = (ListView) tab.findViewById(R.id.listview);
        final AdapterView<?> banner = (AdapterView<?>) tab.findViewById(R.id.banner);
        // Both loads are asynchronous, so the test polls until the list holds both names and the
        // banner holds exactly two entries.
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).containsAll(Arrays.asList("Hill Walkers", "Chess Corner")) && names(banner).size() == 2;
            }
        });
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Choosing the class "Sports" (2) leaves only that class's circle and hides the banner.
        tab.findViewById(R.id.bt_recommand).performClick();
        // The class button starts the picker for a result; receiveResult then hands the chosen
        // class back as if a user had picked it.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MovementClassActivity.class.getName(), pick.getComponent().getClassName());
        MovementClass sports = new MovementClass();
        sports.setClassId(2);
        sports.setClassName("Sports");
        // The class id 2 equals Hill Walkers's type and not Chess Corner's 5, so only one name
        // should remain.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("movement_class", sports));
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).equals(Arrays.asList("Hill Walkers"));
            }
        });
        assertEquals(View.GONE, tab.findViewById(R.id.ll_gallery_view).getVisibility());

        // Header rows come before the data, so the first circle sits at the header count. With one
        // header it is at position 1, which is passed as both position and id.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CircleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Hill Walkers", ((CircleInfo) open.getParcelableExtra("cloudconstant_circleInfo")).getName());

        // The recommended circles screen has a page of circles for each class.
        RecommendCircleActivity recommended = Robolectric.buildActivity(RecommendCircleActivity.class).setup().get();
        // The class tabs are bound only after layout, so the test waits until position 2, the
        // Sports tab per the title check below, has a view holder.
        final RecyclerView classTabs = (RecyclerView) recommended.findViewById(R.id.recyclerview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return classTabs.findViewHolderForAdapterPosition(2) != null;
            }
        });
        classTabs.findViewHolderForAdapterPosition(2).itemView.performClick();
        ViewPager pages = (ViewPager) recommended.findViewById(R.id.viewpager);
        assertEquals("Sports", pages.getAdapter().getPageTitle(pages.getCurrentItem()).toString());
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>", so
        // rebuilding that tag with getItemId(2) finds the Sports page's fragment.
        final ListView sportsCircles = (ListView) recommended.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + ((FragmentPagerAdapter) pages.getAdapter()).getItemId(2))
                .getView().findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(sportsCircles).equals(Arrays.asList("Hill Walkers"));
            }
        });
    }

    @Test
    public void changedSettingsReachTheServerAndAreShownWhenReopened() throws Exception {
        // Member and outsider are signed in first only so that their accounts exist. The founder
        // signs in last, so the following screens start out as the founder's.
        String memberId = logIn("13800000064", "Member");
        String outsiderId = logIn("13800000065", "Outsider");
        String founderId = logIn("13800000063", "Founder");
        final String circleId = create(founderId, "Book Club", 3);
        // The member is added straight through the API, so the settings tests start from an
        // existing membership.
        assertTrue(CircleApi.addGroupMembers(host, founderId, "Founder", circleId, null, members(memberId, "Member"), true).isSuccess());

        // The founder turns member invites off; the server holds it and the reopened screen shows it.
        CircleSettingActivity settings = openSettings(circleId, R.id.bt_five);
        // Invites start out allowed, so one click turns them off.
        assertTrue(((Checkable) settings.findViewById(R.id.cb_allow_invite_member)).isChecked());
        settings.findViewById(R.id.cb_allow_invite_member).performClick();
        // The server copy is read directly, so this passes only once the switch's change has been
        // saved, not merely shown.
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !stored(circleId).isAllowAddMember();
            }
        });
        // A freshly built screen has no leftover view state, so its switch can reflect only the
        // loaded settings.
        settings = openSettings(circleId, R.id.bt_five);
        assertFalse(((Checkable) settings.findViewById(R.id.cb_allow_invite_member)).isChecked());

        // A member turns his message notifications off and names himself in the circle; both
        // are kept for him.
        logIn("13800000064", "Member");
        settings = openSettings(circleId, R.id.bt_four);
        assertTrue(((Checkable) settings.findViewById(R.id.cb_notify_msg)).isChecked());
        // The switch starts checked, as asserted above, so this click turns message notifications
        // off.
        settings.findViewById(R.id.cb_notify_msg).performClick();
        settings.findViewById(R.id.iv_tv_circle_nickname).performClick();
        // The nickname row starts an editor for a result; the reply carries the new name under
        // "constant_name".
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("constant_name", "Captain"));
        // The wait covers only the notification flag, which reads 0 once the switch is off; it
        // does not cover the nickname.
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored(circleId).getNotificationFlag() == 0;
            }
        });
        // Pending work is settled before reopening, because the wait above did not check that the
        // nickname was saved.
        TestAccounts.settle();
        settings = openSettings(circleId, R.id.bt_four);
        assertFalse(((Checkable) settings.findViewById(R.id.cb_notify_msg)).isChecked());
        assertEquals("Captain", ((ImageTextItemView) settings.findViewById(R.id.iv_tv_circle_nickname)).getRightTextView().getText().toString());

        // With invites off, the member's invitation is refused.
        assertFalse(CircleApi.addGroupMembers(host, memberId, "Member", circleId, null, members(outsiderId, "Outsider"), false).isSuccess());
    }

    /** Opens the circle page, its title menu, and the settings entry (its place differs by role). */
    private CircleSettingActivity openSettings(String circleId, int settingsItem) throws Exception {
        // The menu is opened only after the page has loaded the circle, since the page then holds
        // the loaded circle info.
        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circleId)).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.getCircleInfo() != null && page.getCircleInfo().getName() != null;
            }
        });
        page.findViewById(R.id.iv_titlebar_right).performClick();
        // The menu is a dialog, and ShadowDialog returns the one shown most recently.
        View item = ShadowDialog.getLatestDialog().findViewById(settingsItem);
        assertEquals(page.getString(R.string.setting), ((android.widget.TextView) item).getText().toString());
        item.performClick();
        // Robolectric records the started settings screen instead of launching it, so it is built
        // here from the captured intent.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertNotNull(intent);
        CircleSettingActivity settings = Robolectric.buildActivity(CircleSettingActivity.class, intent).setup().get();
        // Settling and then draining the looper lets the settings load and bind before callers
        // read the switches.
        TestAccounts.settle();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private CircleInfo stored(String circleId) {
        // Reads the circle as the server holds it, with no user id, independent of any screen.
        return (CircleInfo) CircleApi.getCircleInfo(host, null, circleId, null).getData();
    }

    private String create(String founderId, String name, int type) {
        CircleInfo circle = new CircleInfo();
        circle.setName(name);
        circle.setCircleType(type);
        circle.setLocationName("Tianhe Park, Guangzhou"); // the default city, whose circles a user with no city is shown
        // Returns the server-assigned id from the created circle, the id the screens and stored()
        // look circles up by.
        return ((CircleInfo) CircleApi.createCircle(host, founderId, circle).getData()).getCircleId();
    }

    private static List<CircleMember> members(String id, String name) {
        CircleMember member = new CircleMember();
        member.setMemberId(id);
        member.setMemberName(name);
        return Arrays.asList(member);
    }

    /**
     * Shared by ListView, banner and page lists; rows that are not CircleInfo, such as headers,
     * are skipped.
     */
    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        // A null adapter yields an empty list, so waitFor conditions stay false instead of
        // throwing before loading ends.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof CircleInfo) {
                names.add(((CircleInfo) item).getName());
            }
        }
        return names;
    }

    private String logIn(String phone, String name) {
        // Signing out first means the session afterward belongs to this account alone; the new
        // user id is returned.
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name).getUserId();
    }
}
