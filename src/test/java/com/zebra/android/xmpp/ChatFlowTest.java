/*
 * Robolectric tests of chat over IM between two accounts logged in on one app, driven through
 * ChatRig. The rig owns the application, the IM URL and connect intent, the services the app
 * starts and the screens it opens. The first test covers a text that moves from the IM server
 * through XMPP into storage, a notification, the messages tab, search and the chat screen,
 * followed by a reply sent back. The second shares a movement to a recent chat and checks it goes
 * out as an "activityShare" message. The third starts a second connector with the same connect
 * intent and checks this app logs out and asks the user to log in again.
 */
package com.zebra.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.session.Navigator;
import app.data.session.Session;

import cc.velroro.im.core.ConnectorService;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.MessageRequestUtils;

import com.zebra.android.movement.TestMovements;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.ui.ContactSearchActivity;
import com.zebra.android.ui.DialogActivity;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.api.ImHttpServer;

/**
 * I1-I5: A sends B a text through the IM stand-ins; B's app, logged in as B with its IM connection
 * open, gets it through XMPP, stores it, notifies while the chat is closed, lists it in the
 * messages tab, finds it by search and shows it in the chat; B's reply typed in the chat screen
 * reaches the server, an empty one is not sent. A movement forwarded to a recent chat goes as a
 * movement card; a login of the same user on another phone logs this one out with the re-login
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {
    /**
     * The rig is created per test instance, so each test gets its own, and start and stop bracket
     * every test.
     */
    private final ChatRig rig = new ChatRig();
    /**
     * The application comes from the rig when the field is set, so it is available before setUp
     * runs.
     */
    private final Application app = rig.app;
    /**
     * Set only by the re-login test; tearDown destroys it when present, before the rig stops.
     */
    private ServiceController<ConnectorService> otherPhone;

    @Before
    public void setUp() throws Exception {
        rig.start();
    }

    @After
    public void tearDown() throws Exception {
        if (otherPhone != null) {
            otherPhone.destroy();
        }
        rig.stop();
    }

    @Test
    public void textFromAIsNotifiedListedFoundAndShownInBsChatAndBsReplyIsSent() throws Exception {
        UserLoginInfo a = TestAccounts.login(app, "13900000001", "Alice");
        final String idA = a.getUserInfo().getUserId();
        String tokenA = a.getToken();
        UserLoginInfo b = TestAccounts.login(app, "13900000002", "Bob");
        final String idB = b.getUserInfo().getUserId();
        // Only B's IM connection is opened, so B's app is the one that receives the push.
        rig.connectIm(idB);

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
        // The request carries A's token, so the server takes the text as sent by A; a return code
        // of 200 means it was accepted.
        assertEquals(200, MessageRequestUtils.sendMessage(app, rig.imUrl, headers, true, text).getReturnCode());

        // The push reaches ZebraCoreService from the connector; B's chat is closed: a notification.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Started services are only recorded in Robolectric, so the rig runs them on each
                // poll to pass the push along until the notification appears.
                rig.runStartedServices();
                return ChatRig.chatNotification(nm) != null;
            }
        });

        // The app stores arrivals in a batch; B's messages tab then lists the chat with A and the text.
        ChatRig.letBatchSave();
        // The main screen is opened with a null intent, so it starts on its default tab and the
        // messages tab is tapped next.
        ZebraActivity main = rig.open(ZebraActivity.class, null);
        main.findViewById(R.id.tab_msg).performClick();
        // Idling the main looper lets the tab's fragment attach, so it can be found by tag on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView sessions = (ListView) main.getSupportFragmentManager()
                .findFragmentByTag(ZebraActivity.TAG_TAB_MSG).getView().findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Header views count toward getCount, so only a count above the header count means
                // a real chat row has loaded.
                return sessions.getCount() > sessions.getHeaderViewsCount();
            }
        });
        // Position getHeaderViewsCount is the first real row, the chat with A.
        View row = sessions.getAdapter().getView(sessions.getHeaderViewsCount(), null, sessions);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("hello Bob", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

        // The tab's search box: "hello" finds the chat with A, and a tap opens it.
        sessions.getAdapter().getView(0, null, sessions).performClick();
        ContactSearchActivity search = rig.open(ContactSearchActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView found = (ListView) search.findViewById(R.id.listview);
        EditText keyword = (EditText) search.findViewById(R.id.et_search);
        keyword.setText("hello");
        // The editor action stands in for the keyboard's search key, which is what starts the
        // search.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found.getCount() > 0;
            }
        });
        row = found.getAdapter().getView(0, null, found);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        found.performItemClick(row, 0, 0);
        // The started chat is addressed to A by the "cloudconstant_userid" extra, the same extra
        // the notification's intent carries.
        assertEquals(idA, shadowOf(search).getNextStartedActivity().getStringExtra("cloudconstant_userid"));

        // B taps the notification: it opens the chat with A.
        Intent intent = ChatRig.chatNotification(nm);
        assertEquals(idA, intent.getStringExtra("cloudconstant_userid"));
        ChatActivity chat = rig.open(ChatActivity.class, intent);
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The newest message is the last adapter item, so the text from A is read there.
        XMPPMessageWapper shown = (XMPPMessageWapper) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("hello Bob", shown.getMessage().getContent());

        EditText edit = (EditText) chat.findViewById(R.id.et_messagecontent);
        Button send = (Button) chat.findViewById(R.id.btn_send);
        edit.setText("   ");
        send.performClick();
        edit.setText("hi Alice");
        send.performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> all = ImHttpServer.messages();
                // The newest server message is the last in the list, and the poll ends when it is
                // the reply.
                return "hi Alice".equals(all.get(all.size() - 1).get("message"));
            }
        });
        assertEquals(2, ImHttpServer.messages().size());
        assertEquals(idA, ImHttpServer.messages().get(1).get("receiver"));
        // The sent reply is stored as sent, so the reopened chat does not show it still sending.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Asks storage for the single most recent message between B and A and waits until
                // it is the reply with status SENDED.
                XMPPMessageWapper stored = ChatMessageStore.getRecentMessages(app, idB, idA, null, 1).get(0);
                return "hi Alice".equals(stored.getMessage().getContent())
                        && stored.getSendStatus() == XmppMessageHelper.SendStatus.SENDED;
            }
        });
    }

    @Test
    public void movementForwardedToARecentChatIsSentAsAMovementCard() throws Exception {
        final String idA = TestAccounts.login(app, "13900000003", "Carol").getUserInfo().getUserId();
        String idB = TestAccounts.login(app, "13900000004", "Dan").getUserInfo().getUserId();
        // B wrote to A before, so A is among B's recent chats.
        ChatActivity chat = rig.open(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("cloudconstant_userid", idA).putExtra("cloudconstant_name", "Carol"));
        ((EditText) chat.findViewById(R.id.et_messagecontent)).setText("see you");
        chat.findViewById(R.id.btn_send).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One server message means "see you" went out, so A is now among B's recent chats.
                return ImHttpServer.messages().size() == 1;
            }
        });

        // B shares a movement "to friends in the app" and picks the chat with A.
        Movement movement = new Movement();
        // The movement carries only the id returned when it is posted; the movement screen loads
        // the rest, and the poll waits for its subject.
        movement.setActivityId(TestMovements.post(app, idB, "Board games"));
        MovementActivity.start(chat, movement);
        final MovementActivity page = rig.open(MovementActivity.class, shadowOf(chat).getNextStartedActivity());
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Board games".equals(((TextView) page.findViewById(R.id.tv_subject)).getText().toString());
            }
        });
        page.findViewById(R.id.iv_share).performClick();
        Intent sheetIntent = shadowOf(page).getNextStartedActivity();
        SharePlatformActivity sheet = rig.open(SharePlatformActivity.class, sheetIntent);
        GridView platforms = (GridView) ((ViewPager) sheet.findViewById(R.id.viewpager)).getChildAt(0);
        platforms.getAdapter().getView(0, null, platforms).performClick(); // the app itself comes first
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        // The share sheet's OK result is handed back with no data, and the movement screen
        // responds by starting the forward screen.
        shadowOf(page).receiveResult(sheetIntent, Activity.RESULT_OK, null);
        Intent forwardIntent = shadowOf(page).getNextStartedActivity();
        ForwardActivity forward = rig.open(ForwardActivity.class, forwardIntent);
        final ListView chats = (ListView) forward.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chats.getCount() > chats.getHeaderViewsCount();
            }
        });
        // Picks the first real row after the headers, the recent chat with A, which raises a
        // confirm dialog.
        chats.performItemClick(null, chats.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        // The forward screen's result code and data go back to the movement screen, which sends
        // the card and opens the chat.
        shadowOf(page).receiveResult(forwardIntent, shadowOf(forward).getResultCode(), shadowOf(forward).getResultIntent());

        // The movement goes to A as a movement card; the chat with A opens and shows it.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The poll waits for both effects: a second server message and a started chat
                // screen.
                return ImHttpServer.messages().size() == 2 && shadowOf(page).peekNextStartedActivity() != null;
            }
        });
        Map<String, String> sent = ImHttpServer.messages().get(1);
        assertEquals(idA, sent.get("receiver"));
        assertEquals("activityShare", sent.get("messageType"));
        // The card's message is JSON whose "id" is the movement's id.
        assertEquals(movement.getActivityId(), new JSONObject(sent.get("message")).getString("id"));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(idA, opened.getStringExtra("cloudconstant_userid"));
        final ListView list = (ListView) rig.open(ChatActivity.class, opened).findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two items are expected: "see you" from before and the movement card.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // Position 1 is the card, whose text is formatted from chat_movement_card with the
        // movement's subject.
        View card = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.chat_movement_card, "Board games"),
                ((TextView) card.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void loginOnAnotherPhoneLogsOutWithTheReloginDialog() throws Exception {
        final String idB = TestAccounts.login(app, "13900000005", "Eve").getUserInfo().getUserId();
        rig.connectIm(idB);
        // B logs in on another phone: the XMPP stand-in tells this phone's session "exclusivelogin".
        otherPhone = Robolectric.buildService(ConnectorService.class, rig.connectIntent).create().startCommand(0, 1);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rig.runStartedServices();
                // The rig runs recorded services on each poll until the session holds no user,
                // meaning this app has logged out.
                return Session.getUser(Navigator.getSession(app)) == null;
            }
        });
        // The logout also started DialogActivity, whose text is the logout_top message and whose
        // OK button opens the login screen.
        Intent relogin = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), relogin.getComponent().getClassName());
        DialogActivity dialog = rig.open(DialogActivity.class, relogin);
        assertEquals(app.getString(R.string.logout_top), ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }
}
