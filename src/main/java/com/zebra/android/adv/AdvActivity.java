/*
 * Splash screen that shows a locally stored advertisement image for two seconds and then opens
 * ZebraActivity. If AdvManager has no usable image, it opens ZebraActivity at once. Both paths
 * start a background fetch of the next advertisement before finishing.
 */
package com.zebra.android.adv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.zebra.android.ui.FullScreenBaseActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.util.CountdownTimer;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.io.File;

public class AdvActivity extends FullScreenBaseActivity {
    private final int displaySeconds = 2;
    private CountdownTimer countDownTimer;
    /**
     * Set in onDestroy so a countdown that finishes after the activity is gone does not open the
     * main screen a second time.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv);
        ImageView iv = findView(R.id.iv);
        File file = AdvManager.getAdvFile(this);
        // A null file means the stored time is invalid or the image is missing or empty.
        if (file != null) {
            ImageDisplayHelper.displayNoCache(self, iv, file.getAbsolutePath());
            startCountDown();
        } else {
            openMainAndFinish();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        System.gc();
    }

    private void startCountDown() {
        countDownTimer = new CountdownTimer(new Handler()) {
            @Override
            public void onFinish() {
                if (destroyed) {
                    return;
                }
                openMainAndFinish();
            }
        };
        countDownTimer.setDuration(displaySeconds);
        countDownTimer.start();
    }

    private void openMainAndFinish() {
        // Fetching on the way out lets a new image be ready for the next launch without delaying
        // this one.
        AdvManager.fetchAdv(getApplicationContext());
        startActivity(new Intent(this, ZebraActivity.class));
        finish();
    }
}
