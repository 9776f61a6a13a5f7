/*
 * Drives the picture chooser through its chain of result screens. Each screen is built by hand
 * from the intent the previous one started, and its result is fed back with receiveResult. Before
 * each test a media provider is registered under MediaStore.AUTHORITY, read permission is granted
 * and four pictures are written to DCIM/Trip with decreasing modification times, so the grid shows
 * a, b, c, d in that order. The tests cover a two-picture limit that returns paths, a portrait
 * crop saved as a square, the refusal of a gif, a camera capture, and a description that comes
 * back trimmed with the picked paths.
 */
package com.zebra.android.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.user.SetPortraitActivity;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.camera.CameraStandInActivity;
import standin.media.MediaIndexProvider;

/**
 * Picking from the gallery: the chooser, the album list, a folder's grid and back, over picture
 * files written to the device storage and listed by the media index stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

    /**
     * Folder holding the four test pictures; the expected paths are built from it.
     */
    private File folder;

    @Before
    public void writePictures() throws Exception {
        // The provider is registered under the MediaStore authority, so the album's queries are
        // answered from the files written below.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        // Without read permission the album has nothing to list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        folder.mkdirs();
        // Three jpgs and one gif; the gif at index 3 is the file portrait mode refuses.
        String[] names = {"a.jpg", "b.jpg", "c.jpg", "d.gif"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            // Widths grow by 40 per file (a 400, b 440, c 480, d 520), all 300 high.
            ImageIO.write(new BufferedImage(400 + 40 * i, 300, BufferedImage.TYPE_INT_RGB), names[i].endsWith(".gif") ? "gif" : "jpg", f);
            // Times run from 10,000,000 ms for a down to 7,000,000 for d, putting the files at
            // grid positions 0 to 3.
            f.setLastModified(1000000L * (10 - i)); // a.jpg is the newest, shown first
        }
    }

    @Test
    public void pickTwoPicturesFromAFolderReturnsTheirPathsAndRefusesAThird() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class);
        // Limit of two pictures, passed under the contant_count key.
        start.putExtra("contant_count", 2);
        SelectPictureActivity chooser = Robolectric.buildActivity(SelectPictureActivity.class, start).setup().get();
        // bt_two opens the album; bt_one is the camera button used in
        // takePhotoReturnsThePictureTheCameraWrote.
        chooser.findViewById(R.id.bt_two).performClick();

        ShadowActivity.IntentForResult toAlbum = shadowOf(chooser).getNextStartedActivityForResult();
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, toAlbum.intent).setup().get();
        ListView folders = (ListView) album.findViewById(R.id.listview);
        assertEquals(1, folders.getAdapter().getCount());
        View row = folders.getAdapter().getView(0, null, folders);
        // The single row shows the folder name with its picture count.
        assertEquals("Trip(4)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        folders.performItemClick(row, 0, 0);

        ShadowActivity.IntentForResult toFolder = shadowOf(album).getNextStartedActivityForResult();
        LocalPhotoSelectorActiviy selector = Robolectric.buildActivity(LocalPhotoSelectorActiviy.class, toFolder.intent).setup().get();
        GridView grid = (GridView) selector.findViewById(R.id.gridview);
        assertEquals(4, grid.getAdapter().getCount());
        // Positions 0 and 2 are a.jpg and c.jpg; the third tap, at position 1, must be refused and
        // leave the count at 2.
        tap(grid, 0);
        tap(grid, 2);
        tap(grid, 1); // a third one is over the limit of 2
        assertEquals("You can choose at most 2 pictures", ShadowToast.getTextOfLatestToast());
        assertEquals("Done (2)", ((TextView) selector.findViewById(R.id.btn_done)).getText().toString());
        selector.findViewById(R.id.btn_done).performClick();

        // The selector's result goes back to the album, whose Done label must then show the same
        // count, and the album's result then goes on to the chooser.
        shadowOf(album).receiveResult(toFolder.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("Done (2)", ((TextView) album.findViewById(R.id.btn_done)).getText().toString());
        album.findViewById(R.id.btn_done).performClick();

        shadowOf(chooser).receiveResult(toAlbum.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Paths come back in tap order, a.jpg then c.jpg.
        assertEquals(Arrays.asList(new File(folder, "a.jpg").getAbsolutePath(), new File(folder, "c.jpg").getAbsolutePath()),
                shadowOf(chooser).getResultIntent().getStringArrayListExtra("constant_picture"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void portraitIsCroppedToTheSquareFrameAndOtherFormatsAreRefused() {
        // A gif is refused with a message and the chooser stays open.
        SelectPictureActivity chooser = pickForPortrait(3);
        // Index 3 is d.gif.
        assertEquals("Only png and jpg pictures can be used", ShadowToast.getTextOfLatestToast());
        assertTrue(!chooser.isFinishing());

        // Index 1 is b.jpg, which portrait mode hands to SetPortraitActivity for cropping.
        chooser = pickForPortrait(1);
        ShadowActivity.IntentForResult toPortrait = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(new File(folder, "b.jpg").getAbsolutePath(), toPortrait.intent.getStringExtra(SetPortraitActivity.EXTRA_PATH));
        SetPortraitActivity portrait = Robolectric.buildActivity(SetPortraitActivity.class, toPortrait.intent).setup().get();
        // Idling lets the layout pass run so the crop frame has a width.
        ShadowLooper.idleMainLooper();
        View frame = portrait.findViewById(R.id.crop_image);
        // The expected side is the frame width minus a 20 dp margin on each side, rounded to
        // pixels. For example, at density 1.5 each margin is 30 px, so a 480 px frame gives 420.
        int side = frame.getWidth() - 2 * Math.round(20 * portrait.getResources().getDisplayMetrics().density);
        // A side of zero or less would mean the frame was never measured.
        assertTrue(side > 0);
        portrait.findViewById(R.id.tv_titlebar_right).performClick();

        shadowOf(chooser).receiveResult(toPortrait.intent, shadowOf(portrait).getResultCode(), shadowOf(portrait).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        String cropped = shadowOf(chooser).getResultIntent().getStringExtra("constant_picture");
        // inJustDecodeBounds reads only the size of the saved file, without loading its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped, bounds);
        assertEquals(side, bounds.outWidth);
        assertEquals(side, bounds.outHeight);
    }

    @Test
    public void takePhotoReturnsThePictureTheCameraWrote() {
        // Camera permission is granted only in this test, the only one that opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SelectPictureActivity chooser = Robolectric.buildActivity(SelectPictureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class)).setup().get();
        chooser.findViewById(R.id.bt_one).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
        // A copy of the capture intent starts the camera activity, which writes the picture and
        // sets its result.
        CameraStandInActivity camera = Robolectric.buildActivity(CameraStandInActivity.class, new Intent(toCamera.intent)).setup().get();

        shadowOf(chooser).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Camera mode returns its one path inside a list, whereas portrait mode returns a single
        // string.
        ArrayList<String> paths = shadowOf(chooser).getResultIntent().getStringArrayListExtra("constant_picture");
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).length() > 0);
    }

    @Test
    public void picturesChosenWithADescriptionComeBackWithTheTrimmedText() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class);
        // Asks the chooser to collect a description after picking.
        start.putExtra("EXTRA_IS_NEEDDESC", true);
        SelectPictureActivity chooser = Robolectric.buildActivity(SelectPictureActivity.class, start).setup().get();
        chooser.findViewById(R.id.bt_two).performClick();
        ShadowActivity.IntentForResult toAlbum = shadowOf(chooser).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(new File(folder, "a.jpg").getAbsolutePath()));
        // The album screens are skipped; their result is fed in directly with one path.
        shadowOf(chooser).receiveResult(toAlbum.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("constant_picture", picked));

        ShadowActivity.IntentForResult toDesc = shadowOf(chooser).getNextStartedActivityForResult();
        PhotoDescActivity desc = Robolectric.buildActivity(PhotoDescActivity.class, new Intent(toDesc.intent)).setup().get();
        ((TextView) desc.findViewById(R.id.et_value)).setText("  Sunday run  ");
        // The counter is read while the text still has its surrounding spaces.
        assertEquals("36", ((TextView) desc.findViewById(R.id.tv_name_length)).getText().toString());
        desc.findViewById(R.id.tv_titlebar_right).performClick();

        shadowOf(chooser).receiveResult(toDesc.intent, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());
        Intent result = shadowOf(chooser).getResultIntent();
        // The returned text has lost its leading and trailing spaces, and the paths come back
        // under cloudconstant_data instead of constant_picture.
        assertEquals("Sunday run", result.getStringExtra("cloudconstant_CONTENT"));
        assertEquals(picked, result.getStringArrayListExtra("cloudconstant_data"));
    }

    /** Portrait mode: chooser, album, the folder, then a tap on one picture. */
    private SelectPictureActivity pickForPortrait(int index) {
        // Each screen's result is passed back in order, selector to album and album to chooser, so
        // the chooser ends in whatever state the tapped file leads to.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class);
        start.putExtra("SET_PORTRAIT", true);
        SelectPictureActivity chooser = Robolectric.buildActivity(SelectPictureActivity.class, start).setup().get();
        chooser.findViewById(R.id.bt_two).performClick();
        ShadowActivity.IntentForResult toAlbum = shadowOf(chooser).getNextStartedActivityForResult();
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, toAlbum.intent).setup().get();
        ListView folders = (ListView) album.findViewById(R.id.listview);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        ShadowActivity.IntentForResult toFolder = shadowOf(album).getNextStartedActivityForResult();
        LocalPhotoSelectorActiviy selector = Robolectric.buildActivity(LocalPhotoSelectorActiviy.class, toFolder.intent).setup().get();
        tap((GridView) selector.findViewById(R.id.gridview), index);
        shadowOf(album).receiveResult(toFolder.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        shadowOf(chooser).receiveResult(toAlbum.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        return chooser;
    }

    private static void tap(GridView grid, int position) {
        // Idling first lets the grid lay out its children.
        ShadowLooper.idleMainLooper();
        // Child indexes count from the first visible position, so that offset is subtracted. When
        // the cell is not a laid-out child, a fresh view from the adapter is clicked instead.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        if (cell == null) {
            cell = grid.getAdapter().getView(position, null, grid);
        }
        cell.performClick();
    }
}
