package com.zebra.android.movement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.Movement;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import app.api.ActivityApi;
import app.api.AlbumApi;
import standin.api.ApiServer;

/** D8: the photos uploaded to a movement's album show in its album screen. */
@RunWith(RobolectricTestRunner.class)
public class MovementAlbumTest {
    private Activity host;
    private String userId;

    @Before
    public void setUp() {
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TestAccounts.loggedOut(host);
        userId = TestAccounts.login(host, "13900000041", "Shooter").getUserId();
    }

    @After
    public void tearDown() throws Exception {
        TestAccounts.settle();
        ApiServer.stop();
    }

    @Test
    public void twoUploadedPhotosShowInTheMovementAlbum() throws Exception {
        Movement draft = new Movement();
        draft.setTheme("Photo walk");
        draft.setAddress("Old town");
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        String id = (String) ActivityApi.addActivity(host, userId, draft).getData();
        for (int i = 0; i < 2; i++) {
            File file = new File(host.getCacheDir(), "photo" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            assertTrue(AlbumApi.uploadAlbumPhoto(host, userId, id, null, 2, "", "", file).isSuccess());
        }

        MovementAlbumActivity.launch(host, id, userId, id, false, 1);
        final MovementAlbumActivity album = Robolectric.buildActivity(MovementAlbumActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = album.findViewById(R.id.gridview);
                int photos = 0;
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    if (grid.getAdapter().getItem(i) instanceof AlbumPhoto) {
                        photos++;
                    }
                }
                return photos == 2;
            }
        });
    }
}
