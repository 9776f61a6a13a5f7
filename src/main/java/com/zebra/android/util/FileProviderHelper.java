package com.zebra.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Uris for local files (content:// through the app's FileProvider from Android N on, file://
 * before) and small file helpers by path.
 */
public final class FileProviderHelper {

    private FileProviderHelper() {
    }

    /** The FileProvider authority declared in the manifest. */
    private static String getAuthority(Context context) {
        // Must match the authorities attribute the manifest gives the provider, or
        // FileProvider.getUriForFile fails.
        return context.getPackageName() + ".fileprovider";
    }

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getAuthority(context), file);
        }
        return Uri.fromFile(file);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static long length(String path) {
        // A missing file also gives 0.
        return path == null ? 0 : new File(path).length();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /** The folder part of a path, e.g. "/a/b/c.jpg" gives "/a/b". */
    public static String getParentPath(String path) {
        // Null for a bare name such as "c.jpg"; a null path throws.
        return new File(path).getParent();
    }
}
