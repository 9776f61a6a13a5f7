/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.zebra.paoyou.R;

import java.util.Collection;
import java.util.Map;

/**
 * Takes the capture messages on the main thread: a decoded result goes to the screen when the
 * screen accepts it; a restart redraws the viewfinder. With no camera frames here, no decode runs
 * in the background.
 */
public final class CaptureActivityHandler extends Handler {
    private final IQRCodeCapturer capturer;
    private final CameraManager cameraManager;
    private boolean running = true;

    public CaptureActivityHandler(Activity activity, IQRCodeCapturer capturer, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.capturer = capturer;
        this.cameraManager = cameraManager;
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.decode_succeeded) {
            Result result = (Result) message.obj;
            if (capturer.isCheckEnabled(result)) {
                capturer.handleDecode(result, null, 1.0f);
            }
        } else if (message.what == R.id.restart_preview) {
            capturer.drawViewfinder();
        }
    }

    /**
     * This only stops message handling. ZXing's version also stops the preview and waits for its
     * decode thread to quit.
     */
    public void quitSynchronously() {
        running = false;
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.restart_preview);
    }
}
