/*
 * Checks that a refused movement cover upload ends with a failure report and a failed local
 * record. The test saves a movement locally, writes a small PNG, listens for the upload service's
 * local broadcast, and then starts UploadMovementService directly with the movement and the
 * picture path. It waits for the broadcast and then reads the outcome twice: once from the
 * broadcast's flag and once from MovementDao's stored post status.
 */
package com.zebra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Movement;
import com.zebra.android.data.MovementDao;
import com.zebra.android.user.TestAccounts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** R2: a movement picture upload that the server refuses marks the movement failed and reports it. */
@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {
    private Application app;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aRefusedCoverUploadMarksTheMovementFailed() throws Exception {
        String userId = TestAccounts.login(app, "13700000029", "Ugo").getUserId();
        Movement movement = new Movement();
        movement.setActivityId("9999"); // not a movement the server knows
        movement.setTheme("Lost walk");
        // The movement must be stored locally before the upload starts, so the service has a
        // record to mark. The later reads look it up by the same user and the id "9999".
        MovementDao.addMovement(app, userId, movement);
        File cover = new File(app.getCacheDir(), "cover.png");
        FileOutputStream out = new FileOutputStream(cover);
        // Writes a real 8x8 PNG to the cache directory, so that the upload has a readable image
        // file to send.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // A one-element array lets the anonymous receiver hand back its result. The value stays
        // null until the broadcast arrives.
        final Boolean[] reported = new Boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default is true, so a broadcast without the extra counts as success and the
                // assertFalse below fails.
                reported[0] = intent.getBooleanExtra("cloudconstant_type", true);
            }
        }, new IntentFilter(UploadMovementService.UPLOAD_MOVEMENT_ACTION));
        Intent upload = new Intent(app, UploadMovementService.class);
        upload.putExtra("cloudconstant_data", movement);
        upload.putExtra(UploadMovementService.HOME_EXTRA_KEY, cover.getPath());
        // The service is built and started by Robolectric: create, then onStartCommand with start
        // id 1.
        Robolectric.buildService(UploadMovementService.class, upload).create().startCommand(0, 1);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported[0] != null;
            }
        });
        assertFalse(reported[0]);
        assertEquals(ActivityObject.PostStatus.FAILED, MovementDao.getMovement(app, userId, "9999").getPostStatus());
        // Besides being marked failed, no movement of this user may remain in the posting state.
        assertFalse(MovementDao.hasPostingMovement(app, userId));
    }
}
