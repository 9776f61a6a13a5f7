/* Stand-in for the ZXing Android barcode-capture classes (com.google.zxing.client.android), which are not served as a library. The camera is a device: a plain stand-in that opens and never sends a frame; results handed to the capture handler are delivered for real. */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/** The camera: opens and closes, and keeps the torch state; no preview frame is ever produced. */
public final class CameraManager {
    private final boolean portrait;
    private boolean open;
    private boolean torch;

    public CameraManager(Context context, boolean portrait) {
        this.portrait = portrait;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * This only sets the flag. ZXing's version opens the camera and throws IOException when it
     * cannot.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
        torch = false;
    }

    public synchronized void setTorch(boolean on) {
        torch = on && open;
    }
}
