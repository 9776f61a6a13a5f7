package com.zebra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.util.PushUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import app.settings.AppPrefs;
import standin.api.ApiServer;
import standin.api.PushEndpoints;

/**
 * R1: the app registers for push and reports its id at login; a notification push queued for the
 * user is shown and tapping it opens the main screen with KEY_MESSAGE; a pass-through push is
 * handed to the core service only when it is for the logged-in user, who is shown the chat text.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void queuedPushesReachTheReceiver() throws Exception {
        PushUtils.registerPush(app);
        // Registration finishes asynchronously, so this waits until a reg id has been stored in
        // AppPrefs before checking that it matches.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !android.text.TextUtils.isEmpty(AppPrefs.getRegId(app));
            }
        });
        assertEquals(PushUtils.getRegId(app), AppPrefs.getRegId(app));
        String userId = TestAccounts.login(app, "13700000028", "Pia").getUserId();
        // Lets the login work finish before any push is queued for this user.
        TestAccounts.settle();

        JSONObject notice = new JSONObject().put("kind", "notification").put("title", "New movement")
                .put("description", "A lake walk was posted").put("content", "movement 7");
        assertTrue(PushEndpoints.queue(ApiServer.state(), userId, notice));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getAllNotifications().isEmpty();
            }
        });
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals("New movement", shadowOf(shown.get(0)).getContentTitle().toString());
        // Fires the notification's PendingIntent. The main looper must then be idled so the
        // activity start is recorded.
        shown.get(0).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ZebraActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("movement 7", ((MiPushMessage) opened.getSerializableExtra("KEY_MESSAGE")).getContent());

        // Drains the services started so far, so that later getNextStartedService calls see only
        // starts caused by the pass-through pushes.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the services started so far
        }
        // Clears the first notification so the later scan can only find the chat notification.
        manager.cancelAll();
        // m1 is addressed to another receiver and m2 to the logged-in user. Only m2 may start the
        // core service.
        PushEndpoints.queue(ApiServer.state(), userId, passThrough("m1", "someone-else", "not yours"));
        PushEndpoints.queue(ApiServer.state(), userId, passThrough("m2", userId, "hello Pia"));
        final Intent[] started = new Intent[1];
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedService();
                return started[0] != null;
            }
        });
        // Gives a late start for m1 time to show up, so the null check below means m1 was really
        // dropped.
        Thread.sleep(1200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("only the push for the logged-in user reaches the core service", shadowOf(app).getNextStartedService());

        // The core service takes it as the system starts it: Sam's chat text reaches Pia, whose screen is off, as a notification.
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Flags 0 and start id 1, as the system would pass for a first start of the service with
        // the captured intent.
        Robolectric.buildService(ZebraCoreService.class, started[0]).create().startCommand(0, 1);
        final Notification[] chat = new Notification[1];
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification n : shadowOf(manager).getAllNotifications()) {
                    chat[0] = n.contentIntent != null ? n : chat[0]; // not the service's own blank one
                }
                return chat[0] != null;
            }
        });
        assertTrue(String.valueOf(shadowOf(chat[0]).getContentText()), String.valueOf(shadowOf(chat[0]).getContentText()).contains("hello Pia"));
        // 2001 is the sender set in passThrough. The chat notification's intent carries the
        // sender, not the receiver.
        assertEquals("2001", shadowOf(chat[0].contentIntent).getSavedIntent().getStringExtra("cloudconstant_userid"));
    }

    /** A chat text from Sam as the IM server pushes it through the push service when the app is offline. */
    private static JSONObject passThrough(String id, String receiver, String text) throws Exception {
        JSONObject content = new JSONObject().put("messageid", id).put("sender", "2001").put("senderName", "Sam")
                .put("receiver", receiver).put("type", "0").put("fileType", "0").put("messageType", "text").put("message", text);
        // The message JSON goes in as a string nested inside the push, not as an object.
        return new JSONObject().put("kind", "passthrough").put("content", content.toString());
    }
}
