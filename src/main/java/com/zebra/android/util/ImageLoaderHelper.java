package com.zebra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.zebra.paoyou.R;

public class ImageLoaderHelper {

    /**
     * Shows default_loading both while loading and when the load fails; the listener, fallback and
     * resource methods use these options.
     */
    private static final DisplayImageOptions loadingOptions = createDisplayOptions()
            .showImageOnFail(R.drawable.default_loading)
            .showImageOnLoading(R.drawable.default_loading)
            .build();

    private static final DisplayImageOptions defaultOptions = createDisplayOptions()
            .build();

    /**
     * Shows chat_thumbnail_default for loading, empty-URI and failed loads; only displayImageSized
     * uses these options.
     */
    private static final DisplayImageOptions thumbnailOptions = createDisplayOptions()
            .showImageOnLoading(R.drawable.chat_thumbnail_default)
            .showImageForEmptyUri(R.drawable.chat_thumbnail_default)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.chat_thumbnail_default)
            .build();

    /**
     * Target size passed along with thumbnailOptions, so thumbnails are decoded for about 512 by
     * 512 pixels rather than for the view's own size.
     */
    private static ImageSize imageSize = new ImageSize(512, 512);

    private static DisplayImageOptions.Builder createDisplayOptions(){
        // Base settings shared by all three option sets: images are cached in memory and on disk,
        // and EXIF orientation is applied. The later imageScaleType call replaces EXACTLY, so
        // decoding uses IN_SAMPLE_INT.
        return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT);
    }

    private static void initImageLoader(Context context) {
        // Four loader threads, with LIFO order so the most recently requested images are loaded
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(4)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    // The shared ImageLoader must be initialized before use, so it is
    // initialized here on first access.
    private static ImageLoader getImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader(context);
        }
        return ImageLoader.getInstance();
    }

    public static void clearMemoryCache(Context context) {
        getImageLoader(context).clearMemoryCache();
    }

    public static void displayImage(Context context, ImageView imageView, String url) {
        // An empty or null URL leaves the view unchanged and starts no request.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "file://" + url;
        }
        getImageLoader(context).displayImage(url, imageView, defaultOptions);
    }

    public static void displayImageWithListener(Context context, String url, ImageView imageView,
                                                ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "file://" + url;
        }
        getImageLoader(context).displayImage(url, imageView, loadingOptions, listener);
    }

    public static void displayImageWithFallback(Context context, String url, ImageView imageView,
                                                int defaultResId) {

        // With no URL, the given drawable resource is shown instead, through the same loader and
        // options.
        if (TextUtils.isEmpty(url)) {
            getImageLoader(context).displayImage(("drawable://" + defaultResId), imageView, loadingOptions);
            return;
        }
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "file://" + url;
        }
        getImageLoader(context).displayImage(url, imageView, loadingOptions);
    }

    public static void displayResource(Context context, ImageView imageView, int resid) {
        // Resource ids of zero or below are ignored, and the view is left as it is.
        if (resid > 0) {
            String imageUri = "drawable://" + resid;
            getImageLoader(context).displayImage(imageUri, imageView, loadingOptions);
        }
    }

    public static void displayImageSized(Context context, ImageView imageView, String url,ImageLoadingListener listener){
        getImageLoader(context).displayImage(url, new ImageViewAware(imageView), thumbnailOptions, imageSize, listener, null);
    }
}
