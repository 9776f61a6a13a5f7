package com.zebra.android.ui.crop;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the crop screen for an image file; the result comes back to the activity under request
 * code {@link #REQUEST_CROP}.
 */
public class ImageCropper {

    public static final int REQUEST_CROP = 6709;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_OUTPUT = "crop_output";

    /** Opens the crop screen on the image at source; the crop is saved as a JPEG at output. */
    public static void start(Activity activity, String source, String output) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /** The path of the saved crop, from the screen's result. */
    public static String getOutput(Intent result) {
        return result.getStringExtra(EXTRA_OUTPUT);
    }
}
