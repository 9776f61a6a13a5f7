package com.zebra.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.data.session.AccountFlow;
import app.data.session.Navigator;

import cc.velroro.im.core.ConnectorService;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.MessageRequestUtils;

import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.api.ApiServer;
import standin.api.ImHttpServer;
import standin.im.XmppServer;

/**
 * I2/I5: A sends B a text through the IM stand-ins; B's app, logged in as B with its IM connection
 * open, gets it through XMPP, stores it, notifies while the chat is closed, and shows it in the
 * chat; B's reply typed in the chat screen reaches the server, an empty one is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {
    private Application app;
    private String imUrl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApiServer.start();
        XmppServer.start();
        imUrl = ImHttpServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestAccounts.settle();
        ImHttpServer.stop();
        XmppServer.stop();
        ApiServer.stop();
    }

    @Test
    public void textFromAIsNotifiedShownInBsChatAndBsReplyIsSent() throws Exception {
        UserLoginInfo a = TestAccounts.login(app, "13900000001", "Alice");
        final String idA = a.getUserInfo().getUserId();
        String tokenA = a.getToken();
        UserLoginInfo b = TestAccounts.login(app, "13900000002", "Bob");
        final String idB = b.getUserInfo().getUserId();
        // As the app's login does after onLogin: start the IM connector and the core service; run them.
        AccountFlow.connectIm(app, Navigator.getSession(app), b.getUserInfo(), "1234");
        runStartedServices();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return XmppServer.isOnline(idB);
            }
        });

        // B's phone is in the pocket, screen off: the app posts a notification (with the screen on it only alerts).
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        IXMPPMessage text = new IXMPPMessage(IXMPPMessage.Direction.OUT, new Date());
        text.setSender(idA);
        text.setSenderName("Alice");
        text.setReceiver(idB);
        text.setContent("hello Bob");
        text.setTitle("");
        text.setFileType(IXMPPMessage.ContentType.MESSAGE);
        text.setType(IXMPPMessage.MessageType.NORMAL);
        text.setMessageType("text");
        Map<String, String> headers = Collections.singletonMap("authtoken", tokenA);
        assertEquals(200, MessageRequestUtils.sendMessage(app, imUrl, headers, true, text).getReturnCode());

        // The push reaches ZebraCoreService (through ZebraReceiver); B's chat is closed: a notification.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedServices();
                return chatNotification(nm) != null;
            }
        });

        // B taps the notification: it opens the chat with A.
        Intent intent = chatNotification(nm);
        assertEquals(idA, intent.getStringExtra("cloudconstant_userid"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        final ListView list = (ListView) chat.get().findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        XMPPMessageWapper shown = (XMPPMessageWapper) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("hello Bob", shown.getMessage().getContent());

        EditText edit = (EditText) chat.get().findViewById(R.id.et_messagecontent);
        Button send = (Button) chat.get().findViewById(R.id.btn_send);
        edit.setText("   ");
        send.performClick();
        edit.setText("hi Alice");
        send.performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> all = ImHttpServer.messages();
                return "hi Alice".equals(all.get(all.size() - 1).get("message"));
            }
        });
        assertEquals(2, ImHttpServer.messages().size());
        assertEquals(idA, ImHttpServer.messages().get(1).get("receiver"));
    }

    /** The opening intent of a posted notification that opens a screen (not the services' own). */
    private static Intent chatNotification(NotificationManager nm) {
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentIntent != null) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        return null;
    }

    /** Runs the services the app asked to start (Robolectric only records the requests). */
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("cc.velroro.im.core.IConnector".equals(started.getAction())) {
                ConnectorService connector = Robolectric.buildService(ConnectorService.class, started).create().startCommand(0, 1).get();
                // What the system does on bindService: hand the bound clients this service's binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("cc.velroro.im.core.IConnector").setPackage(app.getPackageName()),
                        new ComponentName(app, ConnectorService.class), connector.onBind(started));
            } else if (started.getComponent() != null
                    && ZebraCoreService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ZebraCoreService.class, started).create().startCommand(0, 1);
            }
        }
    }
}
