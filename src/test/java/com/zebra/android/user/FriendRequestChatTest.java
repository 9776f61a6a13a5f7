/*
 * Plays both sides of a friend request in one app with ChatRig, switching the logged-in account
 * between them. The requester sends the request from the other user's profile and waits for the
 * request screen to finish. Then the requested user logs in, the IM connection opens, and the test
 * waits until the pending request is stored. The chat with the requester must show the request
 * text and an accept button. Accepting must hide the stranger bar, send "#Accept#" to the
 * requester over IM and put the requester in the friend list.
 */
package com.zebra.android.user;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.paoyou.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.FriendApi;
import standin.api.ImHttpServer;

/**
 * H2: a friend request sent from a profile reaches the requested user's app through the API and IM
 * stand-ins; the chat with the requester shows it, and its accept button makes the two friends and
 * answers the requester.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestChatTest {
    /**
     * Rig holding the application and the servers; started and stopped around each test.
     */
    private final ChatRig rig = new ChatRig();
    private final Application app = rig.app;

    @Before
    public void setUp() throws Exception {
        rig.start();
        // Each test begins with no account logged in.
        TestAccounts.loggedOut(app);
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void requestShownInTheChatIsAcceptedThere() throws Exception {
        final String bob = TestAccounts.login(app, "13800000022", "Bob").getUserInfo().getUserId();
        // The later login is the session in use, so the profile and request screens act as this
        // account.
        final String alice = TestAccounts.login(app, "13800000021", "Alice").getUserInfo().getUserId();

        // Alice asks from Bob's profile; the API stand-in sends Bob the request over IM.
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("cloudconstant_userid", bob)).setup().get();
        profile.findViewById(R.id.ll_user_info_add_friends).performClick();
        final FriendRequestActivity ask = Robolectric.buildActivity(FriendRequestActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) ask.findViewById(R.id.et_text)).setText("Hi, it's Alice");
        ask.findViewById(R.id.tv_titlebar_right).performClick();
        // Sending completes asynchronously, and the request screen finishes once it has.
        waitFor(ask::isFinishing);

        // Bob's app, logged in with its IM connection open, keeps the request.
        TestAccounts.login(app, "13800000022", "Bob");
        rig.connectIm(bob);
        // The request arrives over IM, so the test polls until the message store holds a pending
        // request from the requester to this user.
        rig.waitWithServices(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the app stores arrivals in batches
            return ChatMessageStore.getPendingRequest(app, bob, alice) != null;
        });

        Intent open = new Intent(app, ChatActivity.class).putExtra("cloudconstant_userid", alice).putExtra("cloudconstant_name", "Alice");
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final TextView accept = (TextView) chat.findViewById(R.id.tv_right);
        // Waits for both the tip and the button label, which the chat fills in after loading the
        // stored request.
        waitFor(() -> chat.findViewById(R.id.tv_friend_tip).getVisibility() == View.VISIBLE
                && app.getString(R.string.accept).equals(accept.getText().toString()));
        assertTrue(((TextView) chat.findViewById(R.id.tv_friend_tip)).getText().toString().contains("Hi, it's Alice"));
        accept.performClick();
        waitFor(() -> chat.findViewById(R.id.ll_stranger_sel).getVisibility() == View.GONE
                && "#Accept#".equals(last(ImHttpServer.messages()).get("message")));
        assertEquals(alice, last(ImHttpServer.messages()).get("receiver"));
        // The requested user's friend list is fetched from the API, and its first entry must be
        // the requester.
        assertEquals(alice, ((ContactUser) ((List<?>) FriendApi.getFriendList(app, bob).getData()).get(0)).getUser().getUserId());
    }

    /**
     * Returns the newest recorded message; the list must not be empty.
     */
    private static Map<String, String> last(List<Map<String, String>> messages) {
        return messages.get(messages.size() - 1);
    }
}
