package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads bitmaps from a file or an http(s) address and rotates them.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * Decodes the image at a local path or an http(s) address (fetched on the calling thread);
     * null when it cannot be read.
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            return BitmapFactory.decodeFile(path);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            // Ten seconds each for connecting and for reading.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Blocks while downloading, so on Android this must not run on the main thread.
            InputStream in = conn.getInputStream();
            try {
                // Null when the stream is not a decodable image.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Returns a copy turned clockwise by the given degrees, or the bitmap itself for 0 or null. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, e.g. 720 or -360, returns the same bitmap. Negative degrees turn it
        // counter-clockwise.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // true filters the pixels for smoother edges.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
