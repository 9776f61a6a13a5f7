package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.velroro.im.xmpp.IXMPPMessage;
import com.zebra.android.bo.Movement;
import com.zebra.android.data.user.MessageDao;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.paoyou.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.Callable;

/** D10: a movement notification kept in the message store is listed and opens its movement. */
@RunWith(RobolectricTestRunner.class)
public class MovementNotificationTest {
    private Activity host;
    private String userId;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        userId = TestAccounts.login(host, "13900000051", "Notified").getUserId();
    }

    @Test
    public void storedMovementNotificationIsListedAndOpensItsMovement() throws Exception {
        // stored the way the IM layer keeps an "activity" message it receives
        XMPPMessageWapper notice = new XMPPMessageWapper(IXMPPMessage.Direction.IN, new Date());
        IXMPPMessage m = notice.getMessage();
        m.setSender("10000");
        m.setReceiver(userId);
        m.setContent(new JSONObject().put("activityId", "5077").put("theme", "Lake cleanup").toString());
        m.setType(IXMPPMessage.MessageType.NORMAL);
        m.setFileType(IXMPPMessage.ContentType.MESSAGE);
        m.setMessageType("activity");
        m.setServerMessageId("notice-1");
        assertTrue(MessageDao.saveMessage(host, userId, null, notice));

        final MovementNotificationActivity page = Robolectric.buildActivity(MovementNotificationActivity.class).setup().get();
        final ListView list = page.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lake cleanup", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MovementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("5077", ((Movement) opened.getParcelableExtra("constant_data")).getActivityId());
    }
}
