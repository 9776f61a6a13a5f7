package com.zebra.android.ui.crop;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zebra.android.util.StreamUtils;

import java.io.InputStream;

/**
 * Decoding helpers for the crop screens.
 */
public class ImageCropUtils {

    /** Longest side, in pixels, that a decoded image may keep. */
    private static final int MAX_SIDE = 2048;

    /**
     * The power-of-two inSampleSize that brings the image's longer side down to at most 2048
     * pixels, e.g. 2 for a 4000x3000 photo; 1 when the image can't be read.
     */
    public static int getSampleSize(Context context, Uri uri) {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            StreamUtils.closeQuietly(is);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }
}
