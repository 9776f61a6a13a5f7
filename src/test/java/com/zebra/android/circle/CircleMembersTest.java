/*
 * Runs two Robolectric tests on one circle, sharing a ChatRig that is started and stopped around
 * each test, plus a bare host activity. In the first test, two users apply to join with a circle
 * notice built by XmppMessageHelper. The founder's IM connection stores the notices, the founder
 * agrees on the notification screen, the server's member list is checked after each step, and a
 * member is then removed from the member list. In the second test, two photos are uploaded to the
 * circle's album, and picking one in the album screen must return it with the caller's key.
 * Helpers find rows by name, read agree state and member names, and switch users.
 */
package com.zebra.android.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.User;
import com.zebra.android.data.user.CircleNotifyDao;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.AlbumApi;
import app.api.CircleApi;
import standin.api.CircleEndpoints;

/**
 * Join requests that reach the founder as circle notifications are agreed to on the
 * notification screen, one on its row and the rest with "accept all", and the notices are then
 * cleared; the member list shows the founder and the new members; the founder removes a member
 * with a long press. Photos
 * uploaded to the circle's album are listed in the album screen, and one is picked from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleMembersTest {
    private final ChatRig rig = new ChatRig();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        rig.start();
        TestAccounts.loggedOut(rig.app);
        // A bare activity used as the Context for API calls and for the cache directory.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void agreedJoinRequestsAddTheMembersAndOneIsRemoved() throws Exception {
        // The founder logs in last, so the circle is created as the founder.
        String askerId = logIn("13800000075", "Asker");
        String joinerId = logIn("13800000072", "Joiner");
        final String founderId = logIn("13800000071", "Founder");
        final String circleId = create(founderId, "Rowers");

        // Two users ask to join; the API stand-in sends each request to the founder over IM, and
        // the founder's app, once its IM connection is open, stores them as circle notices.
        ask("13800000072", "Joiner", circleId, founderId);
        ask("13800000075", "Asker", circleId, founderId);
        logIn("13800000071", "Founder");
        rig.connectIm(founderId);
        // Waits until both requests are stored as notices for the founder.
        rig.waitWithServices(new Callable<Boolean>() {
            public Boolean call() {
                List<?> stored = CircleNotifyDao.queryCircleNotifies(host, founderId);
                return stored != null && stored.size() == 2;
            }
        });

        // The founder agrees to the joiner's request on its row ...
        final CircleNotificationActivity notices = Robolectric.buildActivity(CircleNotificationActivity.class).setup().get();
        final ListView list = (ListView) notices.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // Rows are looked up by the name they show, not by position.
        View row = row(list, "Joiner");
        assertEquals("Rowers", ((TextView) row.findViewById(R.id.tv_circle)).getText().toString());
        row.findViewById(R.id.ll_operation).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return agreed(notices, row(list, "Joiner"));
            }
        });
        assertEquals(Arrays.asList(founderId, joinerId), CircleEndpoints.members(circleId));
        // Agreeing to one request leaves the other open.
        assertFalse(agreed(notices, row(list, "Asker")));

        // ... and to the rest with "accept all" from the title menu.
        notices.findViewById(R.id.iv_titlebar_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_one).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return agreed(notices, row(list, "Asker"));
            }
        });
        assertEquals(Arrays.asList(founderId, joinerId, askerId), CircleEndpoints.members(circleId));
        // The server holds no pending requests for the circle afterwards.
        assertEquals(0, CircleEndpoints.requests(circleId).size());

        // "Delete all" empties the list.
        notices.findViewById(R.id.iv_titlebar_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_two).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });

        // The member list shows the founder first and the accepted members.
        CircleInfo circle = (CircleInfo) CircleApi.getCircleInfo(host, founderId, circleId, null).getData();
        final CircleMemberListActivity members = Robolectric.buildActivity(CircleMemberListActivity.class,
                new Intent(host, CircleMemberListActivity.class).putExtra("cloudconstant_circleInfo", circle)).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> names = names(members);
                // The founder must come first; the others may come in any order.
                return names.size() == 3 && names.get(0).equals("Founder") && names.containsAll(Arrays.asList("Joiner", "Asker"));
            }
        });

        TestAccounts.settle(); // the list's network load lands before the removal, not after it
        TestAccounts.waitFor(() -> true);
        // A long press on a member lets the founder remove him.
        final ListView memberList = (ListView) members.findViewById(R.id.listview);
        // Searches by name over member items only. If Asker is missing, the loop runs past the
        // end.
        int position = 0;
        while (!(memberList.getItemAtPosition(position) instanceof CircleMember)
                || !"Asker".equals(((CircleMember) memberList.getItemAtPosition(position)).getMemberName())) {
            position++;
        }
        // Calls the long-click listener directly, with no row view.
        memberList.getOnItemLongClickListener().onItemLongClick(memberList, null, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(members).size() == 2 && !names(members).contains("Asker");
            }
        });
        // The removal reaches the server too.
        assertEquals(Arrays.asList(founderId, joinerId), CircleEndpoints.members(circleId));
    }

    @Test
    public void uploadedPhotosAreListedInTheCircleAlbumAndOneIsPicked() throws Exception {
        String founderId = logIn("13800000074", "Founder");
        String circleId = create(founderId, "Snappers");
        CircleInfo circle = (CircleInfo) CircleApi.getCircleInfo(host, founderId, circleId, null).getData();
        // Two uploads of the same small PNG under different file names; each must succeed.
        for (int i = 0; i < 2; i++) {
            File file = new File(host.getCacheDir(), "circle" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            assertTrue(AlbumApi.uploadAlbumPhoto(host, founderId, circle.getAlbumId(), circleId, 1, "", "", file).isSuccess());
        }

        CircleAlbumActivity.start(host, circle, "cover", false, 1);
        // start launches from host for a result, and the test builds the album screen from that
        // intent.
        final CircleAlbumActivity album = Robolectric.buildActivity(CircleAlbumActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        final List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
        final GridView grid = (GridView) album.findViewById(R.id.gridview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Clears the list first so repeated polls do not pile up duplicates.
                photos.clear();
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    if (grid.getAdapter().getItem(i) instanceof AlbumPhoto) {
                        photos.add((AlbumPhoto) grid.getAdapter().getItem(i));
                    }
                }
                return photos.size() == 2;
            }
        });
        int position = 0;
        // Finds the grid position of the first photo by identity.
        while (grid.getAdapter().getItem(position) != photos.get(0)) {
            position++;
        }
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.album_iv).performClick();
        // Picking finishes the screen at once, with no wait.
        assertTrue(album.isFinishing());
        Intent picked = shadowOf(album).getResultIntent();
        // The result carries back the key given to start and the picked photo.
        assertEquals("cover", picked.getStringExtra("constant_key"));
        assertEquals(photos.get(0).getPhotoUrl(), ((AlbumPhoto) picked.getParcelableExtra("constant_data")).getPhotoUrl());
    }

    private void ask(String phone, String name, String circleId, String founderId) {
        User user = TestAccounts.login(host, phone, name).getUserInfo();
        String notice = XmppMessageHelper.buildCircleNotify("#CircleRequest#", circleId, "Rowers", "", name, "");
        assertTrue(CircleApi.applyAddCircle(host, circleId, user, founderId, notice).isSuccess());
    }

    /**
     * Builds each row in turn and returns the first whose name matches, or fails the test when
     * none does.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no notice from " + name);
    }

    /**
     * A row counts as agreed when its operation text equals the already-agree string.
     */
    private static boolean agreed(Activity screen, View row) {
        return screen.getString(R.string.already_agree).equals(((TextView) row.findViewById(R.id.tv_operation)).getText().toString());
    }

    private String create(String founderId, String name) {
        CircleInfo circle = new CircleInfo();
        circle.setName(name);
        circle.setCircleType(2);
        return ((CircleInfo) CircleApi.createCircle(host, founderId, circle).getData()).getCircleId();
    }

    /**
     * Names of the member items in list order; other items are skipped, and the list is empty
     * while there is no adapter.
     */
    private static List<String> names(CircleMemberListActivity screen) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CircleMember) {
                names.add(((CircleMember) adapter.getItem(i)).getMemberName());
            }
        }
        return names;
    }

    /**
     * Logs out first, so every call is a fresh login, and returns the user id.
     */
    private String logIn(String phone, String name) {
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name).getUserId();
    }
}
