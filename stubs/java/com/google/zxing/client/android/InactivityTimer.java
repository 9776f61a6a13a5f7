/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Finishes the scanning activity after five minutes without a scan while it is resumed. */
public final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /**
     * The countdown runs whatever the power state. ZXing's version pauses it while the device is
     * plugged in.
     */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
