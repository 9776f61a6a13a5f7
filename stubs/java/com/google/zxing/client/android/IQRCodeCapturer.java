/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

/** The screen that scans: the capture classes call it back. */
public interface IQRCodeCapturer {
    ViewfinderView getViewfinderView();
    Handler getHandler();
    CameraManager getCameraManager();
    boolean isCheckEnabled(Result result);
    boolean isPortraitScreen();
    void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    void drawViewfinder();
}
