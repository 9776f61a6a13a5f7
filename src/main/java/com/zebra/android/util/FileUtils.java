package com.zebra.android.util;

import android.text.TextUtils;

/**
 * File path helpers.
 */
public class FileUtils {

    /**
     * True for a file the IM server already keeps (a URL into its "/ImFile/" store), which a chat
     * message names by its path from "/ImFile" on; false for a file on this device, which is
     * uploaded, or nothing.
     */
    public static boolean isLocalPath(String path) {
        // Matches http and https alike. A device path never starts with "http", so it gives false.
        return !TextUtils.isEmpty(path) && path.startsWith("http") && path.contains("/ImFile/");
    }
}
