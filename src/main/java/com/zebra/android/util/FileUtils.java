package com.zebra.android.util;

import android.text.TextUtils;

/**
 * File path helpers.
 */
public class FileUtils {

    /** True for a path on this device ("/..." or "file://..."), false for a URL or nothing. */
    public static boolean isLocalPath(String path) {
        return !TextUtils.isEmpty(path) && (path.startsWith("/") || path.startsWith("file://"));
    }
}
