/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android;

import android.content.Context;

import com.google.zxing.client.android.camera.CameraManager;

/** Would switch the torch by the light sensor; there is no sensor or torch here. */
public final class AmbientLightManager {
    private CameraManager cameraManager;

    public AmbientLightManager(Context context) {
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void stop() {
        cameraManager = null;
    }
}
