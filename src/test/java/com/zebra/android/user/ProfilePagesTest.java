/*
 * Checks the profile page of another user and the pages it opens, against the server set up by the
 * standIn rule. The first test logs in as Bob, posts a movement and uploads a photo to his album.
 * It then logs in as Alice, opens Bob's profile and follows its movements and album rows. Each
 * target page is polled until the server's data reaches its list. The second test covers a profile
 * recreated before its first fetch returns, and a contact stored only locally.
 */
package com.zebra.android.user;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.User;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.movement.UserMovementActivity;
import com.zebra.paoyou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.api.ActivityApi;
import app.api.AlbumApi;

/** J2: another user's profile opens his movements and his album. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {
    private Context context;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anotherUsersProfileOpensHisMovementsAndHisAlbum() throws Exception {
        // Bob posts first, so the movement and photo carry his id; Alice logs in later and views
        // his profile.
        String bob = TestAccounts.login(context, "13800000041", "Bob").getUserId();
        Movement draft = new Movement();
        draft.setTheme("Bob's hike");
        draft.setAddress("Hill");
        // The movement starts one day ahead (86,400,000 ms) and ends 25 hours ahead (90,000,000
        // ms), so it has neither begun nor expired.
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        ActivityApi.addActivity(context, bob, draft);
        File picture = new File(context.getCacheDir(), "peak.png");
        FileOutputStream out = new FileOutputStream(picture);
        // An 8×8 bitmap compressed to PNG gives the upload a real file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The album id "user" + Bob's id is the one whose photo the album page is expected to
        // show.
        AlbumApi.uploadAlbumPhoto(context, bob, "user" + bob, null, 0, "Peak", null, picture);

        TestAccounts.login(context, "13800000042", "Alice");
        final UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(context, UserInfoActivity.class).putExtra("cloudconstant_userid", bob)).setup().get();
        // The test waits until both rows are visible before clicking either one.
        waitFor(() -> profile.findViewById(R.id.ll_photo).getVisibility() == View.VISIBLE
                && profile.findViewById(R.id.ll_participate_activity_container).getVisibility() == View.VISIBLE);

        profile.findViewById(R.id.ll_participate_activity_container).performClick();
        final UserMovementActivity movements = Robolectric.buildActivity(UserMovementActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // themes reads the list's adapter, and the test polls until Bob's movement appears among
        // its themes.
        waitFor(() -> themes((ListView) movements.findViewById(R.id.listview)).contains("Bob's hike"));

        profile.findViewById(R.id.ll_photo).performClick();
        final UserAlbumActivity album = Robolectric.buildActivity(UserAlbumActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        final GridView grid = (GridView) album.findViewById(R.id.gridview);
        // Item 0 is checked to be an AlbumPhoto before the cast below, so the wait lasts until
        // real photos fill the grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && grid.getAdapter().getItem(0) instanceof AlbumPhoto);
        assertEquals("Peak", ((AlbumPhoto) grid.getAdapter().getItem(0)).getDescription());
        assertEquals(album.getString(R.string.ta_album), ((TextView) album.findViewById(R.id.tv_titlebar_title)).getText().toString());
    }

    /**
     * A profile recreated before its first fetch returned still loads; a kept contact without a
     * gender opens when the server has no profile for it.
     */
    @Test
    public void profileLoadsAfterAnEarlyRecreationAndFromAKeptContactWithoutGender() throws Exception {
        // Alice logs in last, so she is the user viewing Bob's profile.
        String bob = TestAccounts.login(context, "13800000043", "Bob").getUserId();
        String alice = TestAccounts.login(context, "13800000044", "Alice").getUserId();
        // Only create() runs, with no start or resume, and recreate() then rebuilds the activity
        // before its first fetch can finish.
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(context, UserInfoActivity.class).putExtra("cloudconstant_userid", bob)).create();
        controller.recreate();
        // After recreate, controller.get() returns the rebuilt instance, whose title must still
        // reach "Bob".
        final TextView title = (TextView) controller.get().findViewById(R.id.tv_titlebar_title);
        waitFor(() -> "Bob".equals(title.getText().toString()));

        // The contact stored under Alice's id has only an id and a name, so no gender is set; its
        // profile must still show "Carol".
        User kept = new User();
        kept.setUserId("990001");
        kept.setUserName("Carol");
        UserContactDao.upsertUser(context, alice, new ContactUser(kept));
        final UserInfoActivity carol = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(context, UserInfoActivity.class).putExtra("cloudconstant_userid", "990001")).setup().get();
        final TextView carolTitle = (TextView) carol.findViewById(R.id.tv_titlebar_title);
        waitFor(() -> "Carol".equals(carolTitle.getText().toString()));
    }

    /**
     * Collects the theme of each Movement in the list's adapter and skips other items. A null
     * adapter gives an empty list.
     */
    private static List<String> themes(ListView list) {
        List<String> themes = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Movement) {
                themes.add(((Movement) adapter.getItem(i)).getTheme());
            }
        }
        return themes;
    }
}
