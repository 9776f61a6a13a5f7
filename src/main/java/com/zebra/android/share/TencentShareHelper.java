/*
 * Builds the parameter Bundle for the Tencent SDK and passes it to shareToQQ or shareToQzone. Each
 * call creates a Tencent instance from the tencent_share_key resource and passes a null listener,
 * so the caller gets no result back. Both send req_type 1 with title, summary and target url; they
 * differ in how the image is passed.
 */
package com.zebra.android.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.Tencent;
import com.zebra.paoyou.R;

import java.util.ArrayList;

/**
 * 封装分享到腾讯 QQ 和 QQ 空间的代码.
 */
class TencentShareHelper
{
    public static void shareToQQ(Activity activity, String title, String message, String imageUrl, String webpageUrl)
    {
        final Tencent tencent = Tencent.createInstance(activity.getString(R.string.tencent_share_key), activity.getApplicationContext());
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", message);
        params.putString("targetUrl", webpageUrl);
        // QQ takes a single image url string and also receives the app name.
        params.putString("imageUrl", imageUrl);
        params.putString("appName", activity.getString(R.string.app_name));

        tencent.shareToQQ(activity, params, null);
    }

    public static void shareToQzone(Activity activity, String title, String message, String imageUrl, String webpageUrl)
    {
        final Tencent tencent = Tencent.createInstance(activity.getString(R.string.tencent_share_key), activity.getApplicationContext());
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", message);
        params.putString("targetUrl", webpageUrl);
        final ArrayList<String> urls = new ArrayList<String>();
        urls.add(imageUrl);
        // Qzone takes the image url wrapped in a one-element list under the same key.
        params.putStringArrayList("imageUrl", urls);

        tencent.shareToQzone(activity, params, null);
    }
}
