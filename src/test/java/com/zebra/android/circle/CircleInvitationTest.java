/*
 * Uses a ChatRig, whose app and IM connection are started before the test and stopped after it.
 * Ann and Ben first become friends through the API, and Ann creates a circle. Ann then invites Ben
 * through the UI, and the server's member list stays Ann alone until Ben agrees on his
 * notification screen. Lambdas stand in for the Callable that waitFor polls.
 */
package com.zebra.android.circle;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.zebra.android.bo.CircleInfo;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.user.MyFriendChooseActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.paoyou.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.CircleApi;
import app.api.FriendApi;
import standin.api.CircleEndpoints;

/**
 * The founder invites a friend from the member list's friend chooser; the invitation
 * reaches the friend's app through the IM stand-ins as a circle notice, the notification screen
 * lists it, and the friend's "agree" makes him a member.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleInvitationTest {
    private final ChatRig rig = new ChatRig();
    /**
     * The rig's application serves as the Context for every API call and screen.
     */
    private final Application app = rig.app;

    @Before
    public void setUp() throws Exception {
        rig.start();
        TestAccounts.loggedOut(app);
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void invitedFriendAgreesOnTheNoticeAndJoins() throws Exception {
        // Ben is registered first. The logins then switch before each call, so the request goes
        // out as Ann and the acceptance as Ben.
        final String ben = TestAccounts.login(app, "13800000077", "Ben").getUserId();
        final String ann = TestAccounts.login(app, "13800000076", "Ann").getUserId();
        assertTrue(FriendApi.sendBuddyRequest(app, ann, ben, "Ann", "hi").isSuccess());
        TestAccounts.login(app, "13800000077", "Ben");
        assertTrue(FriendApi.acceptBuddyRequest(app, ben, ann).isSuccess());
        TestAccounts.login(app, "13800000076", "Ann");
        CircleInfo created = new CircleInfo();
        created.setName("Rowers");
        created.setCircleType(2);
        final String circleId = ((CircleInfo) CircleApi.createCircle(app, ann, created).getData()).getCircleId();

        // Ann ticks Ben in the chooser opened by the member list's "+" and invites him.
        CircleInfo circle = (CircleInfo) CircleApi.getCircleInfo(app, ann, circleId, null).getData();
        CircleMemberListActivity members = Robolectric.buildActivity(CircleMemberListActivity.class,
                new Intent(app, CircleMemberListActivity.class).putExtra("cloudconstant_circleInfo", circle)).setup().get();
        members.findViewById(R.id.iv_titlebar_right).performClick();
        final MyFriendChooseActivity chooser = Robolectric.buildActivity(MyFriendChooseActivity.class,
                shadowOf(members).getNextStartedActivityForResult().intent).setup().get();
        final ListView friends = (ListView) chooser.findViewById(R.id.listview);
        // The chooser should list exactly one friend, Ben.
        waitFor(() -> friends.getAdapter().getCount() == 1);
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.con_linkman_item).performClick();
        chooser.findViewById(R.id.tv_ok).performClick();
        // The chooser finishes on its own after OK, so the test waits for that before reading the
        // result code.
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // An invitation alone does not add anyone.
        assertEquals(Arrays.asList(ann), CircleEndpoints.members(circleId));

        // Ben's app logs in with its IM connection and keeps the invitation as a circle notice.
        TestAccounts.login(app, "13800000077", "Ben");
        rig.connectIm(ben);
        // Waits until Ben's notice store holds exactly one entry.
        rig.waitWithServices(() -> {
            List<?> notices = CircleNotifyDao.queryCircleNotifies(app, ben);
            return notices != null && notices.size() == 1;
        });

        final CircleNotificationActivity screen = Robolectric.buildActivity(CircleNotificationActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Rowers", ((TextView) row.findViewById(R.id.tv_circle)).getText().toString());
        // Agrees on the row. The wait builds the row afresh on each poll, so it shows the
        // adapter's current state rather than the stale view.
        row.findViewById(R.id.ll_operation).performClick();
        waitFor(() -> app.getString(R.string.already_agree).equals(((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.tv_operation)).getText().toString()));
        // The founder stays first and Ben is added after her.
        assertEquals(Arrays.asList(ann, ben), CircleEndpoints.members(circleId));
        List<?> mine = (List<?>) CircleApi.getCircleListByUser(app, ben, ben, null).getData();
        // Ben's own circle list now starts with this circle.
        assertEquals(circleId, ((CircleInfo) mine.get(0)).getCircleId());
    }
}
