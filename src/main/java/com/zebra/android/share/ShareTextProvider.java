/*
 * Supplies a random share message. It draws from texts loaded through ActivityApi once any have
 * arrived, and from five bundled string resources until then. newInstance starts an asynchronous
 * load. randomText can be called at any time and switches to the loaded texts once the callback
 * fills the list.
 */
package com.zebra.android.share;

import android.content.Context;
import android.os.Handler;

import com.zebra.android.bo.ShareText;
import com.zebra.paoyou.R;

import app.api.ActivityApi;

import app.http.ApiResult;
import app.http.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 用于提供基于 {@link ShareText} 的分享文本查询.
 * <p/>
 * 使用示例：
 * ShareTextProvider textProvider = ShareTextProvider.newInstance(activity);
 * ...
 * String text = textProvider.randomText();
 */
public class ShareTextProvider
{
    private static final int[] SHARE_CONTENT_IDS = new int[]{
            R.string.share_content_1, R.string.share_content_2, R.string.share_content_3,
            R.string.share_content_4, R.string.share_content_5};

    private Context context;
    private final List<ShareText> texts;

    /**
     * Created on the constructing thread, which must have a Looper, such as the main thread; it is
     * passed to the load call.
     */
    private final Handler handler = new Handler();

    public static ShareTextProvider newInstance(Context context)
    {
        final ShareTextProvider provider = new ShareTextProvider(context);
        provider.loadTexts(true);
        return provider;
    }

    public ShareTextProvider(Context context)
    {
        this.context = context;
        texts = new ArrayList<ShareText>();
    }

    public String randomText()
    {
        // A new Random is made on each call, and the index is uniform over whichever source is in
        // use.
        final Random random = new Random();
        if (texts.size() == 0)
        {
            final int index = random.nextInt(SHARE_CONTENT_IDS.length);
            return context.getString(SHARE_CONTENT_IDS[index]);
        }
        else
        {
            final int index = random.nextInt(texts.size());
            return texts.get(index).getShareContent();
        }
    }

    public void loadTexts(boolean refresh)
    {
        ActivityApi.loadRandomShareText(context, refresh, handler, new ResultCallback()
        {
            @Override
            public void onResult(ApiResult result)
            {
                // The list is replaced only by a successful, non-empty result. A failed or empty
                // load keeps the texts already held, or the bundled fallback if none have loaded.
                if (result != null && result.isSuccess())
                {
                    final List<ShareText> list = (List<ShareText>) result.getData();
                    if (list != null && !list.isEmpty())
                    {
                        texts.clear();
                        texts.addAll(list);
                    }
                }
            }
        });
    }
}
