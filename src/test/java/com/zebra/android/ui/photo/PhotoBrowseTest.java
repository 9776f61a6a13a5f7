/*
 * Drives the photo browser, the single-picture preview and the pick preview under Robolectric, and
 * checks the "n/m" counter, the dialogs and the result intents each leaves behind. Each activity
 * is built from an Intent, either filled by hand with extras or taken from a host activity's
 * shadow after one of the static start methods. The two tests that need a server start ApiServer
 * in-process before logging in a test account. In their finally blocks they settle pending work,
 * log out and stop the server, so no later test inherits them. The preview tests need no server
 * and only read views and result codes.
 */
package com.zebra.android.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import android.content.Context;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import app.api.AlbumApi;
import standin.api.ApiServer;

/** Browsing pictures and taking some out, in the full-screen browser and in the pick preview. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowseTest {

    @Test
    public void browserDeletesLocalPicturesAtOnceAndRemoteOnesAfterAskingThenReturnsTheRest() {
        // Two local paths and one http address, so one run covers both delete paths: local
        // pictures go without asking and the remote one asks first.
        ArrayList<ActivityObjectIntroduceImage> photos = new ArrayList<ActivityObjectIntroduceImage>();
        for (String url : new String[]{"/sdcard/a.jpg", "http://127.0.0.1/b.jpg", "/sdcard/c.jpg"}) {
            ActivityObjectIntroduceImage image = new ActivityObjectIntroduceImage(url);
            // The id uses the letter just before ".jpg". For "/sdcard/a.jpg" (length 13), index 13
            // - 5 = 8 is 'a', so the ids are "id-a", "id-b" and "id-c".
            image.setImgId("id-" + url.charAt(url.length() - 5));
            photos.add(image);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBrowseActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_PREVIEW_MOVEMENT_PHOTO_LIST", photos);
        // Index 2 opens the third picture, c.jpg, so the counter starts at "3/3" and the first
        // delete removes a local picture.
        intent.putExtra("EXTRA_INDEX", 2);
        PhotoBrowseActivity browser = Robolectric.buildActivity(PhotoBrowseActivity.class, intent).setup().get();
        TextView counter = (TextView) browser.findViewById(R.id.photos_number);
        assertEquals("3/3", counter.getText().toString());

        // A local picture goes without a question.
        browser.findViewById(R.id.bt_delete).performClick();
        // With c.jpg gone the counter reads "2/2", so the browser now shows the last of the
        // remaining two, b.jpg, and the next click targets the remote picture.
        assertEquals("2/2", counter.getText().toString());

        // A remote one asks first.
        browser.findViewById(R.id.bt_delete).performClick();
        // The counter is unchanged because the remote picture stays until the confirmation dialog
        // is answered.
        assertEquals("2/2", counter.getText().toString());
        // getLatestDialog returns the dialog opened by the click just before; its bt_one confirms
        // the delete.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.bt_one).performClick();
        assertEquals("1/1", counter.getText().toString());

        // Back press ends the browser with RESULT_OK. "constant_data" holds the pictures left,
        // here only a.jpg. "EXTRA_DEL_ID" lists only the remote picture's id, "id-b", not the
        // deleted local c.jpg.
        browser.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        List<ActivityObjectIntroduceImage> left = result.getParcelableArrayListExtra("constant_data");
        assertEquals(1, left.size());
        assertEquals("/sdcard/a.jpg", left.get(0).getImgUrl());
        assertEquals(Arrays.asList("id-b"), result.getStringArrayListExtra("EXTRA_DEL_ID"));
    }

    @Test
    public void albumOwnerDeletesAPhotoOnTheServerFromTheBrowser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server must be running before TestAccounts.login, and the finally block stops it
        // even when an assertion fails.
        ApiServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            TestAccounts.loggedOut(host);
            String userId = TestAccounts.login(host, "13900000031", "Owner").getUserId();
            File picture = new File(context.getFilesDir(), "lake.jpg");
            // A blank 64×48 RGB image written as JPEG gives the upload a real file.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
            for (String desc : new String[]{"Lake", "Hill"}) {
                // The photos are uploaded in order, "Lake" then "Hill", so index 1 below is
                // "Hill".
                photos.add((AlbumPhoto) AlbumApi.uploadAlbumPhoto(context, userId, "album-1", null, 0, desc, null, picture).getData());
            }

            // startAlbum starts the browser for a result, which is why the intent is read with
            // getNextStartedActivityForResult rather than getNextStartedActivity.
            PhotoBrowseActivity.startAlbum(host, photos, 1, "album-1", userId, true, 5);
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            PhotoBrowseActivity browser = Robolectric.buildActivity(PhotoBrowseActivity.class, intent).setup().get();
            final TextView counter = (TextView) browser.findViewById(R.id.photos_number);
            assertEquals("2/2", counter.getText().toString());
            // The description view follows the opening index: index 1 shows "Hill".
            assertEquals("Hill", ((TextView) browser.findViewById(R.id.tv_desc)).getText().toString());
            browser.findViewById(R.id.bt_delete).performClick();
            // Deleting from an album also asks first, and bt_one confirms it.
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_one).performClick();
            // The delete goes to the server, so the counter is polled until it reads "1/1" instead
            // of being checked at once.
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "1/1".equals(counter.getText().toString());
                }
            });
            browser.onBackPressed();
            assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
            String hillId = String.valueOf(photos.get(1).getPhotoId());
            // In this mode "constant_data" carries the deleted photo ids as strings, unlike the
            // first test, where the same key holds the remaining pictures.
            assertEquals(Arrays.asList(hillId), shadowOf(browser).getResultIntent().getStringArrayListExtra("constant_data"));

            // Reading page 1 (up to 20 photos) back from the server shows that the delete took
            // effect there: only "Lake" is left.
            List<?> left = (List<?>) AlbumApi.getAlbumPhotos(context, "album-1", 1, 20).getData();
            assertEquals(1, left.size());
            assertEquals("Lake", ((AlbumPhoto) left.get(0)).getDescription());
        } finally {
            // These steps run in finally, so a failed assertion still leaves no logged-in account
            // or running server for the next test.
            TestAccounts.settle();
            TestAccounts.loggedOut(host);
            ApiServer.stop();
        }
    }

    @Test
    public void savingAPictureToldSavedOnlyWhenItWasDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            TestAccounts.loggedOut(host);
            String userId = TestAccounts.login(host, "13900000032", "Saver").getUserId();
            File picture = new File(context.getFilesDir(), "sea.jpg");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            // The URL the server gave the uploaded photo is the address the browser later
            // downloads.
            String url = ((AlbumPhoto) AlbumApi.uploadAlbumPhoto(context, userId, "album-2", null, 0, "Sea", null, picture).getData()).getPhotoUrl();

            // The second address adds "-gone" to a real URL, so downloading it fails. Index 0
            // opens the real picture first.
            PhotoBrowseActivity.startWithUrlsSaveMode(host, new ArrayList<String>(Arrays.asList(url, url + "-gone")), 0);
            final PhotoBrowseActivity browser = Robolectric.buildActivity(PhotoBrowseActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            // Saving downloads the picture, so the success toast is awaited with waitFor rather
            // than asserted right away.
            browser.findViewById(R.id.save_movement_photo).performClick();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.showedToast(browser.getString(R.string.save_success));
                }
            });
            // Clearing the toasts seen so far makes the final check see only toasts from the
            // second save.
            ShadowToast.reset();
            ((ViewPager) browser.findViewById(R.id.albumGallery)).setCurrentItem(1);
            // After the pager moves to item 1, save targets the "-gone" address.
            browser.findViewById(R.id.save_movement_photo).performClick();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.showedToast(browser.getString(R.string.save_to_album_failed));
                }
            });
            // A failed download must not also report success.
            assertTrue(!ShadowToast.showedToast(browser.getString(R.string.save_success)));
        } finally {
            TestAccounts.settle();
            TestAccounts.loggedOut(host);
            ApiServer.stop();
        }
    }

    @Test
    public void singlePreviewShowsThePictureAndThePlaceholderOnlyWithoutAPath() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With a path, the placeholder iv_none is hidden.
        PhotoPreviewActivity.start(host, "/sdcard/DCIM/a.jpg");
        PhotoPreviewActivity shown = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.iv_none).getVisibility());

        // An empty path shows the placeholder, and bt_left finishes the activity.
        PhotoPreviewActivity.start(host, "");
        PhotoPreviewActivity empty = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.iv_none).getVisibility());
        empty.findViewById(R.id.bt_left).performClick();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void previewReturnsThePicturesUntickedThereAndNothingWhenAllStay() {
        ArrayList<AlbumPathItem> picked = new ArrayList<AlbumPathItem>();
        picked.add(new AlbumPathItem("/sdcard/DCIM", null, "/sdcard/DCIM/a.jpg"));
        picked.add(new AlbumPathItem("/sdcard/DCIM", null, "/sdcard/DCIM/b.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalPhotosSelectPreviewActivity.class);
        intent.putParcelableArrayListExtra("constant_data", picked);
        // Index 1 opens b.jpg, the second picked picture, which bt_select later unticks.
        intent.putExtra("contant_index", 1);

        // Pressing done with every picture still ticked returns RESULT_CANCELED, so nothing is
        // handed back.
        LocalPhotosSelectPreviewActivity kept = Robolectric.buildActivity(LocalPhotosSelectPreviewActivity.class, intent).setup().get();
        kept.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kept).getResultCode());

        // A second activity built from the same intent starts again with both pictures ticked.
        LocalPhotosSelectPreviewActivity preview = Robolectric.buildActivity(LocalPhotosSelectPreviewActivity.class, intent).setup().get();
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.photos_number)).getText().toString());
        // Unticking the shown picture leaves one of two ticked, hence "Done (1)".
        preview.findViewById(R.id.bt_select).performClick();
        TextView done = (TextView) preview.findViewById(R.id.btn_done);
        assertEquals("Done (1)", done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // "constant_picture" carries the unticked pictures, here only b.jpg.
        List<AlbumPathItem> dropped = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("constant_picture");
        assertEquals(Arrays.asList(picked.get(1)), dropped);
        assertTrue(preview.isFinishing());
    }
}
