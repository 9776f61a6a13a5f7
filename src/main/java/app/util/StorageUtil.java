package app.util;

import android.content.Context;

import java.io.File;

/**
 * The app's storage folders: one sub-folder per kind ("image", "cropped", "voice", "adv",
 * "download") under the app's external files folder, or its internal one when none is mounted.
 * Each folder is created on first use.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /** The absolute path of the named sub-folder. */
    public static String getDirPath(Context context, String name) {
        // This is null when external storage is not mounted.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            // mkdirs creates missing parents as well. The path is returned either way.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The folder downloads are written to. */
    public static File getDir(Context context) {
        // Returns the same folder as getDirPath(context, "download").
        return new File(getDirPath(context, "download"));
    }

    public static String getImageDirPath(Context context) {
        return getDirPath(context, "image");
    }

    public static String getVoiceDir(Context context) {
        return getDirPath(context, "voice");
    }
}
