/*
 * Checks that photos uploaded to a movement's album appear in the album screen, reached through
 * the movement page's album row, and that the owner can delete one. The test posts a movement,
 * reads its album id from the movement's detail and uploads two small PNGs. It then clicks through
 * MovementActivity into MovementAlbumActivity and deletes one photo in edit mode. Finally it
 * checks both the grid and the server's photo list.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementAlbumList;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.ActivityApi;
import app.api.AlbumApi;

/**
 * The photos uploaded to a movement's album show in the album screen that its page's album row
 * opens, where the owner deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementAlbumTest {
    /**
     * Bare activity that serves as the Context for the API calls and as the starter of the
     * movement page.
     */
    private Activity host;
    /**
     * The account logged in for every test, which owns the movement and its album.
     */
    private String userId;

    /**
     * The rule from TestAccounts runs around each test, so the server state is set up and taken
     * down per test.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The photographer logs in before each test, so the movement and its photos belong to that
        // account.
        userId = TestAccounts.login(host, "13900000041", "Shooter").getUserId();
    }

    @Test
    public void twoUploadedPhotosShowInTheMovementAlbumAndTheOwnerDeletesOne() throws Exception {
        Movement draft = new Movement();
        draft.setTheme("Photo walk");
        draft.setAddress("Old town");
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        String id = (String) ActivityApi.addActivity(host, userId, draft).getData();
        // The album id is not returned by addActivity, so it is read from the movement's detail.
        String albumId = ((MovementInfo) ActivityApi.getActivityDetail(host, userId, id).getData()).getMovement().getAlbumId();
        for (int i = 0; i < 2; i++) {
            // Each upload gets its own file, photo0.png and photo1.png, in the cache directory.
            File file = new File(host.getCacheDir(), "photo" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // An 8x8 ARGB bitmap written as PNG gives each upload a valid image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Uploaded straight through AlbumApi with the movement's id; the 2 and the two empty
            // strings are passed as they are.
            assertTrue(AlbumApi.uploadAlbumPhoto(host, userId, albumId, id, 2, "", "", file).isSuccess());
        }

        // The album row of the movement's page opens its album.
        Movement movement = new Movement();
        movement.setActivityId(id);
        // Only the id is set, so the page has to load the theme and the album from the server.
        MovementActivity.start(host, movement);
        final MovementActivity detail = Robolectric.buildActivity(MovementActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final TextView subject = detail.findViewById(R.id.tv_subject);
        // The album row is clicked only after the subject has loaded, meaning the detail has
        // arrived.
        TestAccounts.waitFor(() -> "Photo walk".equals(subject.getText().toString()));
        detail.findViewById(R.id.rl_album).performClick();
        final MovementAlbumActivity album = Robolectric.buildActivity(MovementAlbumActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        final GridView grid = album.findViewById(R.id.gridview);
        // Counts only real photos, so the grid's "add" cell does not count toward the two.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos(grid).size() == 2;
            }
        });

        // the owner deletes one: edit, tick the first photo, delete, confirm
        album.findViewById(R.id.tv_titlebar_right).performClick();
        // Grid position of the first real photo, which may follow the "add" cell.
        int first = photos(grid).get(0);
        // The item is kept before deletion, so the survivor can be checked to be the other photo.
        final AlbumPhoto deleted = (AlbumPhoto) grid.getAdapter().getItem(first);
        // In edit mode, clicking a photo's image ticks it for deletion.
        grid.getAdapter().getView(first, null, grid).findViewById(R.id.album_iv).performClick();
        // The bottom-right action deletes the ticked photos, after the confirm dialog's confirm is
        // clicked.
        album.findViewById(R.id.tv_bottom_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos(grid).size() == 1;
            }
        });
        AlbumPhoto kept = (AlbumPhoto) grid.getAdapter().getItem(photos(grid).get(0));
        // The photo left in the grid must be the one that was not ticked.
        assertNotEquals(deleted.getPhotoId(), kept.getPhotoId());
        // The server is asked for page 1 with 20 per page, which is enough to see every photo
        // left.
        MovementAlbumList held = (MovementAlbumList) ActivityApi.getAlbumPhotos(host, albumId, 1, 20).getData();
        assertEquals(1, held.getPhotoList().size());
        assertEquals(kept.getPhotoId(), held.getPhotoList().get(0).getPhotoId());
    }

    /** The grid positions that hold photos (not the "add" cell). */
    private static List<Integer> photos(GridView grid) {
        List<Integer> at = new ArrayList<Integer>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // A positive photo id is what tells a real photo apart, so the "add" cell is skipped
            // even when it is itself an AlbumPhoto.
            if (item instanceof AlbumPhoto && ((AlbumPhoto) item).getPhotoId() > 0) {
                at.add(i);
            }
        }
        return at;
    }
}
