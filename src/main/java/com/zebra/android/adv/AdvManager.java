/*
 * Keeps one advertisement image file in the app's "adv" directory, plus an update time stored in
 * AppPrefs. fetchAdv asks StartPicApi for the latest info. Its cacheable callback downloads the
 * image when the time changed or the file is unusable, and deletes the file when the URL is empty.
 * The stored time is INVALID_TIME while a download runs, so getAdvFile and isAdvAvailable report
 * nothing until it completes.
 */
package com.zebra.android.adv;

import android.content.Context;
import android.text.TextUtils;

import app.api.StartPicApi;
import app.settings.AppPrefs;

import com.zebra.android.util.FileProviderHelper;

import app.util.StorageUtil;

import app.http.ApiResult;
import app.http.CacheableCallback;
import app.http.HttpHelper;

import java.io.File;
import java.io.IOException;

public class AdvManager {
    private static final String ADV_FILE_NAME = "adv.jpg";
    /**
     * Sentinel stored time meaning "no complete image"; both lookups treat it as no advertisement.
     */
    private static final int INVALID_TIME = -1;

    /**
     * True only if the path resolves, the stored time is valid, and the file exists with non-zero
     * length.
     */
    public static boolean isAdvAvailable(final Context context) {
        String path = getAdvFilePath(context);
        return path != null && AppPrefs.getAdvTime(context) != INVALID_TIME
                && FileProviderHelper.exists(path) && FileProviderHelper.length(path) > 0;
    }

    public static File getAdvFile(final Context context) {
        File file = null;
        if (AppPrefs.getAdvTime(context) == INVALID_TIME) {
            return null;
        }
        String path = getAdvFilePath(context);
        File file1 = new File(path);
        if (file1.exists() && file1.length() > 0) {
            file = file1;
        }
        return file;
    }

    public static void fetchAdv(final Context context) {
        StartPicApi.fetchStartPic(context, null, new CacheableCallback() {
            @Override
            public void onCacheable(ApiResult result) {
                AdvInfo info = (AdvInfo) result.getData();
                if (info == null) {
                    return;
                }
                // Skips work when nothing changed, e.g. stored time 1500, server time 1500, file
                // present. A missing or empty file forces a re-download even when the times match.
                if (AppPrefs.getAdvTime(context) == info.getUpdateTime() && isAdvAvailable(context)) {
                    return;
                }
                if (TextUtils.isEmpty(info.getPicUrl())) {
                    // The stored time is left as is; getAdvFile still returns null because the
                    // file is gone.
                    FileProviderHelper.delete(getAdvFilePath(context));
                } else {
                    try {
                        // Mark the stored image invalid until the download has finished
                        AppPrefs.setAdvTime(context.getApplicationContext(), INVALID_TIME);
                        // If the download throws, the catch deletes the partial file and the
                        // stored time stays INVALID_TIME, so nothing half-written is ever shown.
                        saveAdvImage(context.getApplicationContext(), info.getPicUrl());
                        AppPrefs.setAdvTime(context.getApplicationContext(), info.getUpdateTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileProviderHelper.delete(getAdvFilePath(context));
                    }
                }
            }

            @Override
            public void onResult(ApiResult result) {
                if (result == null || !result.isSuccess()) {
                    return;
                }
                AdvInfo info = (AdvInfo) result.getData();
            }
        });
    }

    static String getAdvFilePath(final Context context) {
        // Yields "<adv dir>/adv.jpg". Every fetch overwrites this one path.
        return StorageUtil.getDirPath(context, "adv") + File.separator + ADV_FILE_NAME;
    }

    private static void saveAdvImage(final Context context, final String url) throws IOException {
        String path = getAdvFilePath(context);
        if (path != null) {
            HttpHelper.downloadFile(url, path);
        }
    }
}
