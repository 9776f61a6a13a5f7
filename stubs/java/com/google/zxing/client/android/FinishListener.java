/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/** Finishes the activity when its dialog is confirmed or cancelled. */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
