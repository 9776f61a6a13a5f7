/*
 * Runs Robolectric activities end to end for one circle: Ann posts photos, and Bob likes the post,
 * replies to it and then replies after it is deleted. Each change of user goes through logIn,
 * which logs out and back in, so the API calls and screens that follow run as that user. Screens
 * load their data asynchronously, so every check on list contents polls through
 * TestAccounts.waitFor. The helpers open the dynamics tab of a circle, collect the CircleDynamic
 * items from a page's list and write small PNG files to post.
 */
package com.zebra.android.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.bo.CircleDynamicReply;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.service.MovementAlbumService;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.CircleApi;
import app.api.DynamicApi;
import standin.api.DynamicEndpoints;

/**
 * A member posts two photos with a text in the circle's dynamics tab; another member sees
 * them, likes one in the feed, opens it and replies (an empty reply is not sent); the detail
 * screen shows the like and the reply, and a reply to a removed dynamic is told it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleDynamicTest {
    private Activity host;

    /**
     * JUnit runs this rule's before and after steps around each test.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        // A bare activity that serves as the Context for API calls and as the cache directory for
        // photo files.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void postedDynamicIsLikedAndRepliedToByAnotherMember() throws Exception {
        // Bob is registered first so Ann can add him. Ann logs in last, so the circle is created
        // as her.
        String bobId = logIn("13800000032", "Bob");
        String annId = logIn("13800000031", "Ann");
        CircleInfo draft = new CircleInfo();
        draft.setName("Hikers");
        draft.setCircleType(2);
        String circleId = ((CircleInfo) CircleApi.createCircle(host, annId, draft).getData()).getCircleId();
        CircleMember bob = new CircleMember();
        bob.setMemberId(bobId);
        bob.setMemberName("Bob");
        assertTrue(CircleApi.addGroupMembers(host, annId, "Ann", circleId, null, Arrays.asList(bob), true).isSuccess());

        // Ann posts two photos with a text from the camera button of the dynamics tab.
        final CircleActivity annPage = openDynamics(circleId);
        annPage.findViewById(R.id.iv_titlebar_right).performClick();
        ShadowActivity shadow = shadowOf(annPage);
        // The camera button starts an activity for a result. The test answers it with two file
        // paths and a text under the extra keys the page reads.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("cloudconstant_data", new ArrayList<String>(Arrays.asList(photo("a"), photo("b"))))
                .putExtra("cloudconstant_CONTENT", "Summit at noon"));
        final Intent[] upload = new Intent[1];
        // Each poll takes the next started service from the queue. Services of other classes are
        // skipped until the album upload service appears.
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(annPage).getNextStartedService();
                if (started != null && started.getComponent() != null && MovementAlbumService.class.getName().equals(started.getComponent().getClassName())) {
                    upload[0] = started;
                }
                return upload[0] != null;
            }
        });
        // Robolectric does not run a started service by itself, so the test creates one from the
        // captured intent and delivers a start command.
        Robolectric.buildService(MovementAlbumService.class, upload[0]).create().startCommand(0, 1);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dynamics(annPage).size() == 2;
            }
        });
        assertEquals("Summit at noon", dynamics(annPage).get(0).getDescription());

        // Bob sees both in the circle's dynamics, likes the newest and opens it.
        logIn("13800000032", "Bob");
        final CircleActivity bobPage = openDynamics(circleId);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dynamics(bobPage).size() == 2;
            }
        });
        final ListView feed = (ListView) bobPage.findViewById(R.id.listview);
        // The check on the like count below reads the same object that the adapter holds.
        final CircleDynamic liked = dynamics(bobPage).get(0);
        // Searches backwards by identity, because the list positions need not match the indexes of
        // dynamics(), which skips other items.
        int position = feed.getAdapter().getCount() - 1;
        while (feed.getItemAtPosition(position) != liked) {
            position--;
        }
        // Builds a fresh row for that position and clicks its like box, which runs the row's click
        // listener.
        feed.getAdapter().getView(position, null, feed).findViewById(R.id.cb_hot).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return liked.getPraiseCount() == 1;
            }
        });
        feed.performItemClick(feed, position, position);
        Intent open = shadowOf(bobPage).getNextStartedActivityForResult().intent;
        // The detail screen is built from the intent that the feed click started for a result.
        final DynamicDetailActivity detail = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        final ListView replies = (ListView) detail.findViewById(R.id.listview);
        // Position 0 of the reply list is the header that shows the dynamic itself.
        final View header = replies.getAdapter().getView(0, null, replies);
        final TextView hot = (TextView) header.findViewById(R.id.tv_hot_count);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.getString(R.string.cirlce_hot, 1).equals(hot.getText().toString());
            }
        });

        // An empty reply is not sent; a real one reaches the server and shows under the dynamic.
        TextView input = (TextView) detail.findViewById(R.id.et_sendmessage);
        // Text of spaces only. After settling, the server must hold no reply for this dynamic.
        input.setText("   ");
        detail.findViewById(R.id.tv_send).performClick();
        TestAccounts.settle();
        assertEquals(0, DynamicEndpoints.replies(liked.getPhotoId()).size());
        input.setText("Great view");
        detail.findViewById(R.id.tv_send).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = replies.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof CircleDynamicReply && "Great view".equals(((CircleDynamicReply) item).getReplyInfo())) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(Arrays.asList("Great view"), DynamicEndpoints.replies(liked.getPhotoId()));
        // The header's reply count shows the single reply, and the like count is unchanged.
        assertEquals("1", ((TextView) header.findViewById(R.id.tv_reply)).getText().toString());
        assertEquals(detail.getString(R.string.cirlce_hot, 1), hot.getText().toString());

        // Once its author has removed the dynamic, a reply to it is told that it no longer exists.
        logIn("13800000031", "Ann");
        // Deleting needs Ann as the author. Bob then logs back in and sends from the detail
        // screen, which is still open.
        assertTrue(DynamicApi.deleteDynamic(host, annId, null, circleId, liked.getPhotoId()).isSuccess());
        logIn("13800000032", "Bob");
        input.setText("Still there?");
        detail.findViewById(R.id.tv_send).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.getString(R.string.dynamic_no_exists).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Opens the circle page of the logged-in user on its dynamics tab once the circle is loaded. */
    private CircleActivity openDynamics(String circleId) throws Exception {
        final CircleActivity page = Robolectric.buildActivity(CircleActivity.class,
                new Intent(host, CircleActivity.class).putExtra("cloudconstant_circleId", circleId)).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.getCircleInfo() != null && page.getCircleInfo().getName() != null;
            }
        });
        page.findViewById(R.id.ll_dynamic).performClick();
        return page;
    }

    /**
     * Returns an empty list when the page has no ListView or no adapter, and skips items that are
     * not dynamics.
     */
    private static List<CircleDynamic> dynamics(Activity page) {
        List<CircleDynamic> found = new ArrayList<CircleDynamic>();
        View list = page.findViewById(R.id.listview);
        ListAdapter adapter = list instanceof ListView ? ((ListView) list).getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CircleDynamic) {
                found.add((CircleDynamic) adapter.getItem(i));
            }
        }
        return found;
    }

    /**
     * Writes an 8 by 8 PNG to the cache directory and returns its absolute path; the same name
     * overwrites the earlier file.
     */
    private String photo(String name) throws Exception {
        File file = new File(host.getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * Logs out first, so every call starts from a fresh login, and returns the user id.
     */
    private String logIn(String phone, String name) {
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name).getUserId();
    }
}
