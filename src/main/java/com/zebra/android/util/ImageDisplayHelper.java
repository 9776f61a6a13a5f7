package com.zebra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zebra.paoyou.R;
import app.util.ToastUtil;

import java.io.File;

public class ImageDisplayHelper {

    /**
     * Shared starting point for most option sets: memory and disk caching on, EXIF orientation
     * applied, the view not cleared before loading, and RGB_565 bitmaps. The second imageScaleType
     * call replaces the first, so IN_SAMPLE_INT is the scale type that takes effect. Each call
     * returns a fresh builder, so the placeholders chained onto one set never leak into another.
     */
    public static final DisplayImageOptions.Builder defaultOptionsBuilder() {
        return new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).considerExifParams(true).cacheOnDisk(true).resetViewBeforeLoading(false).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT);
    }

    private static final DisplayImageOptions circlePortraitOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.portait_default).showImageOnLoading(R.drawable.portait_default)
            .displayer(new CircleBitmapDisplayer()).build();

    /**
     * Same placeholder as the circular set but with no displayer, so the loaded bitmap keeps its
     * plain rectangular shape.
     */
    private static final DisplayImageOptions portraitOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.portait_default).showImageOnLoading(R.drawable.portait_default)
            .showImageForEmptyUri(R.drawable.portait_default).build();

    /**
     * The corner radius of 360 rounds the corners strongly. This set differs from
     * roundPortraitOptions only in using the bordered placeholder for loading, empty input and
     * failure.
     */
    private static final DisplayImageOptions borderedRoundPortraitOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.portait_default_with_border).showImageOnLoading(R.drawable.portait_default_with_border)
            .showImageForEmptyUri(R.drawable.portait_default_with_border).displayer(new RoundedBitmapDisplayer(360)).build();

    /**
     * A radius of 10 gives gently rounded corners, unlike the 360 used by the two round sets.
     */
    private static final DisplayImageOptions cornerPortraitOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.portait_default).showImageOnLoading(R.drawable.portait_default)
            .showImageForEmptyUri(R.drawable.portait_default).displayer(new RoundedBitmapDisplayer(10)).build();

    private static final DisplayImageOptions roundPortraitOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.portait_default).showImageOnLoading(R.drawable.portait_default)
            .showImageForEmptyUri(R.drawable.portait_default).displayer(new RoundedBitmapDisplayer(360)).build();

    /**
     * Circular crop with the circle icon placeholder for every fallback case, including an empty
     * address.
     */
    private static final DisplayImageOptions circleIconOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.icon_circle_default).showImageOnLoading(R.drawable.icon_circle_default)
            .showImageForEmptyUri(R.drawable.icon_circle_default).displayer(new CircleBitmapDisplayer()).build();

    private static final DisplayImageOptions iconOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.icon_circle_default).showImageOnLoading(R.drawable.icon_circle_default)
            .showImageForEmptyUri(R.drawable.icon_circle_default).build();

    private static final DisplayImageOptions movementIconOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.icon_movement_default_small).showImageOnLoading(R.drawable.icon_movement_default_small)
            .showImageForEmptyUri(R.drawable.icon_movement_default_small).build();

    private static final DisplayImageOptions activityLoadingOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.activity_default_loading).showImageOnLoading(R.drawable.activity_default_loading)
            .showImageForEmptyUri(R.drawable.activity_default_loading).build();

    /**
     * Built exactly like activityLoadingOptions, with the same placeholder and settings; the list
     * methods use this field and the activity methods use the other.
     */
    private static final DisplayImageOptions listLoadingOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.activity_default_loading).showImageOnLoading(R.drawable.activity_default_loading)
            .showImageForEmptyUri(R.drawable.activity_default_loading).build();

    /**
     * Sets no empty-address image, so an empty address gets no placeholder from this set.
     */
    private static final DisplayImageOptions smallLoadingOptions = defaultOptionsBuilder()
            .showImageOnFail(R.drawable.default_loading_small).showImageOnLoading(R.drawable.default_loading_small).build();

    /**
     * Transparent colour placeholders combined with the circular displayer, so a bitmap that does
     * load is still clipped to a circle.
     */
    private static final DisplayImageOptions transparentOptions = defaultOptionsBuilder()
            .showImageOnFail(R.color.transparent).showImageOnLoading(R.color.transparent).showImageForEmptyUri(R.color.transparent)
            .displayer(new CircleBitmapDisplayer()).build();

    /**
     * No placeholders at all. With resetViewBeforeLoading false and no loading image, the view
     * keeps its previous content until the new bitmap arrives.
     */
    private static final DisplayImageOptions defaultOptions = defaultOptionsBuilder().build();

    /**
     * Starts from baseOptionsBuilder, which makes no caching calls, and turns both caches off
     * explicitly, so each display goes back to the source.
     */
    private static final DisplayImageOptions noCacheOptions = baseOptionsBuilder()
            .cacheInMemory(false).cacheOnDisk(false).build();

    /**
     * Memory caching only; disk caching is left at the builder's default because the base builder
     * never sets it.
     */
    private static final DisplayImageOptions cacheOptions = baseOptionsBuilder()
            .cacheInMemory(true).build();


    /**
     * Created lazily by displayCardImage from the first context it receives, then reused for every
     * later call. It is volatile so a size stored by one thread is visible to others.
     */
    private static volatile ImageSize cardImageSize;

    /**
     * Fixed 100 by 100 target passed to the loader in place of the view's own size.
     */
    private static final ImageSize squareThumbnailSize = new ImageSize(100, 100);


    /**
     * The bitmapConfig and imageScaleType calls repeat what defaultOptionsBuilder already set. The
     * only additions are the loading placeholder for loading, empty and failure.
     */
    private static final DisplayImageOptions albumImageOptions = defaultOptionsBuilder().showImageOnLoading(R.drawable.activity_default_loading)
            .showImageForEmptyUri(R.drawable.activity_default_loading).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.activity_default_loading)
            .build();


    /**
     * No placeholders and no caching calls of its own, so only the base decode settings apply.
     */
    private static final DisplayImageOptions decodeOnlyOptions = baseOptionsBuilder().bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    /**
     * The cover background placeholder is used while loading, for an empty address and on failure.
     */
    private static final DisplayImageOptions coverOptions = defaultOptionsBuilder()
            .showImageOnLoading(R.drawable.user_defalut_cover_background).showImageForEmptyUri(R.drawable.user_defalut_cover_background)
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.user_defalut_cover_background).build();


    /**
     * Adds nothing beyond the config and scale type defaultOptionsBuilder already sets, so it
     * behaves the same as defaultOptions.
     */
    private static final DisplayImageOptions plainDecodeOptions = defaultOptionsBuilder()
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    /**
     * Same decode settings as defaultOptionsBuilder, with no caching calls, for option sets that
     * choose their own cache behaviour.
     */
    private static DisplayImageOptions.Builder baseOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT);
    }


    /**
     * Four worker threads. LIFO processing starts the most recently requested image first, ahead
     * of older requests still waiting in the queue.
     */
    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(4)
                .tasksProcessingOrder(
                        QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The first call initialises the singleton with this context. Later calls skip initialisation,
     * so their context argument has no effect.
     */
    public static ImageLoader getImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader(context);
        }
        return ImageLoader.getInstance();
    }

    public static void clearMemoryCache(Context context) {
        getImageLoader(context).clearMemoryCache();
    }

    /**
     * General entry point taking caller-built options. The address is passed as is, without the
     * "/" path rewriting the other methods perform.
     */
    public static void displayImage(Context context, ImageView imageView, String imageUrl,
            DisplayImageOptions options) {
        getImageLoader(context).displayImage(imageUrl, imageView, options);
    }

    /**
     * Turns an absolute file path into the URI string FileProviderHelper gives for it. When the
     * helper returns null this returns null, and the caller hands that null to the loader as the
     * address.
     */
    private static String toDisplayUri(Context context, String path) {
        String uri = null;
        Uri imageUri = FileProviderHelper.getUriForFile(context,new File(path));
        if (imageUri != null)
            uri = imageUri.toString();
        return uri;
    }

    public static void displayCirclePortrait(Context context, ImageView imageView,
            String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838606",
                    imageView, circlePortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView,
                    circlePortraitOptions);
        }
    }

    public static void displayCircleDrawable(Context context, ImageView imageView, int resId) {
        getImageLoader(context).displayImage("drawable://" + resId, imageView,
                circlePortraitOptions);
    }


    /**
     * Same branching as displayCirclePortrait, but with 10-radius rounded corners instead of a
     * circle.
     */
    public static void displayCornerPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838606",
                    imageView, cornerPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView,
                    cornerPortraitOptions);
        }
    }

    /**
     * Delegates with a null listener, so no callbacks are made.
     */
    public static void displayRoundPortrait(Context context, ImageView imageView, String imageUrl) {
        displayRoundPortraitWithListener(context, imageView, imageUrl,null);
    }

    public static void displayRoundPortraitWithListener(Context context, ImageView imageView, String imageUrl, ImageLoadingListener listener) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838606",
                    imageView, roundPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView,
                    roundPortraitOptions,listener);
        }
    }

    public static void displayPortraitDrawable(Context context, ImageView imageView, int resId) {
        getImageLoader(context).displayImage("drawable://" + resId, imageView,
                portraitOptions);
    }

    public static void displayPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838606",
                    imageView, portraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView, portraitOptions);
        }
    }


    public static void displayBorderedPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838607",
                    imageView, borderedRoundPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView, borderedRoundPortraitOptions);
        }

    }


    /**
     * The two branches use different option sets: non-empty input gets defaultOptions, with no
     * placeholders and no crop, while empty input gets the transparent circular set.
     */
    public static void displayDefault(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            // 2131558677 is a colour, which the loader cannot decode as a drawable; the
            // transparent placeholder shows in its place.
            getImageLoader(context).displayImage("drawable://2131558677",
                    imageView, transparentOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView, defaultOptions);
        }
    }


    public static void displayCircleIcon(Context context, ImageView imageView,
            String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).displayImage("drawable://2130838322",
                    imageView, circleIconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView, circleIconOptions);
        }
    }


    /**
     * Passes a fallback of 0, so empty input always goes straight to the loader.
     */
    public static void displayIcon(Context context, ImageView imageView,
            String imageUrl) {
        displayIconWithFallback(context,imageView,imageUrl,0);
    }

    /**
     * The fallback is used only when the address is empty and fallbackId is positive. Empty input
     * with a fallbackId of 0 still reaches the loader, which then shows iconOptions' empty-address
     * image.
     */
    public static void displayIconWithFallback(Context context, ImageView imageView,
            String imageUrl,int fallbackId) {
        if (TextUtils.isEmpty(imageUrl) && fallbackId > 0) {
            getImageLoader(context).displayImage("drawable://" + fallbackId,
                    imageView, iconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).displayImage(imageUrl, imageView, iconOptions);
        }
    }

    public static void displayMovementIcon(Context context, ImageView imageView,
            String imageUrl) {
        displayMovementIconWithFallback(context,imageView,imageUrl,0);
    }

    public static void displayMovementIconWithFallback(Context context, ImageView imageView,
            String imageUrl,int fallbackId) {
        if (TextUtils.isEmpty(imageUrl) && fallbackId > 0) {
            getImageLoader(context).displayImage("drawable://" + fallbackId,
                    imageView, movementIconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = "file://" + imageUrl;
            }
            getImageLoader(context).displayImage(imageUrl, imageView, movementIconOptions);
        }
    }


    /**
     * The fallback rule matches displayIconWithFallback: a positive fallbackResId is used only
     * when the path is empty; in every other case the path goes to the loader with
     * listLoadingOptions.
     */
    public static void displayLoadingWithFallback(Context context, ImageView imageView,
            String path,int fallbackResId) {
        if(TextUtils.isEmpty(path) && fallbackResId > 0){
            getImageLoader(context).displayImage("drawable://" + fallbackResId,
                    imageView, listLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).displayImage(path, imageView, listLoadingOptions);
        }

    }


    /**
     * Same branching as displayLoadingWithFallback, but with activityLoadingOptions.
     */
    public static void displayActivityLoading(Context context, ImageView imageView,
            String path,int fallbackResId) {
        if(TextUtils.isEmpty(path) && fallbackResId > 0){
            getImageLoader(context).displayImage("drawable://" + fallbackResId,
                    imageView, activityLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).displayImage(path, imageView, activityLoadingOptions);
        }
    }

    /**
     * There is no early exit, so the listener is passed on even for empty input. The emptiness
     * test runs after conversion, so a local path that toDisplayUri turns into null also returns
     * false.
     */
    public static boolean displayActivityLoadingWithListener(Context context, ImageView imageView, String imageUrl,
            ImageLoadingListener listener) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        // The load is accepted when there is an address to load; an empty one shows the
        // placeholder only.
        getImageLoader(context).displayImage(imageUrl, imageView, activityLoadingOptions,
                listener);
        return !TextUtils.isEmpty(imageUrl);
    }

    /**
     * Empty input returns before touching the view, so the view keeps its old image and the
     * listener is never called.
     */
    public static void displayLoadingWithListener(Context context, ImageView imageView,
            String path,ImageLoadingListener listener) {
        if(TextUtils.isEmpty(path)){
            return;
        }
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        getImageLoader(context).displayImage(path, imageView, listLoadingOptions,
                listener);
    }

    /**
     * Passing 0 means empty input is never replaced by a fallback; it goes to the loader, which
     * shows listLoadingOptions' empty-address image.
     */
    public static void displayLoading(Context context, ImageView imageView,
            String path) {
        displayLoadingIfEmpty(context,imageView,path,0);
    }

    /**
     * Behaves the same as displayLoadingWithFallback; only the parameter name differs.
     */
    public static void displayLoadingIfEmpty(Context context, ImageView imageView,
            String path,int resId) {
        if(TextUtils.isEmpty(path) && resId > 0){
            getImageLoader(context).displayImage("drawable://" + resId,
                    imageView, listLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).displayImage(path, imageView, listLoadingOptions);
        }
    }

    /**
     * There is no empty check. An empty address goes to the loader with smallLoadingOptions, which
     * defines no empty-address image.
     */
    public static void displaySmallLoading(Context context, ImageView imageView,
            String path) {
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        getImageLoader(context).displayImage(path, imageView, smallLoadingOptions);
    }

    /**
     * Returns false for empty input and leaves the view untouched. It returns true once the
     * address has been handed to the loader, even if the path conversion produced null.
     */
    public static boolean displayLoadingStatus(Context context, ImageView imageView,
            String path) {
        if(TextUtils.isEmpty(path)){
            return false;
        }
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        getImageLoader(context).displayImage(path, imageView,listLoadingOptions);
        return true;
    }

    /**
     * Ids of zero or below are ignored and the view is left unchanged.
     */
    public static void displayDrawableMedia(Context context, ImageView imageView, int resId) {
        if(resId > 0){
            String url = "drawable://" + resId;
            getImageLoader(context).displayImage(url,
                    imageView, defaultOptions);
        }
    }

    /**
     * Uses cacheOptions, which has no placeholders, so the view keeps its content until the new
     * bitmap arrives.
     */
    public static void displayCover(Context context, ImageView imageView,
            String imageUrl) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        getImageLoader(context).displayImage(imageUrl, imageView,
                cacheOptions);
    }

    /*使用透明背景*/
    public static void displayTransparent(Context context, ImageView imageView,
            String imageUrl) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        getImageLoader(context).displayImage(imageUrl, imageView,
                transparentOptions);
    }

    /**
     * Pauses the shared singleton, so every view's loads wait until ImageLoader.resume is called
     * on the same instance.
     */
    public static void pauseLoading(Context context) {
        getImageLoader(context).pause();
    }


    public static void clearDiskCache(Context context) {
        getImageLoader(context).clearDiskCache();
    }


    /**
     * Wrapping the view in ImageViewAware allows squareThumbnailSize to be passed in, so decoding
     * targets 100 by 100 instead of the view's measured size. Both listeners are null.
     */
    public static void displaySquareThumbnail(Context context, ImageView image, String path){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        getImageLoader(context).displayImage(path, new ImageViewAware(image), listLoadingOptions,
               squareThumbnailSize,null,null);
    }


    /**
     * Empty input returns early with no callback, in the same way as displaySquareThumbnail.
     * Otherwise the listener receives the load events for the card-sized decode.
     */
    public static void displayCardImage(Context context, ImageView image, String path, ImageLoadingListener listener){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        // The size is computed with ToastUtil.dip2px from 200 and 133, using only the first
        // caller's context; later calls reuse it even when their context differs.
        if(cardImageSize == null) {
            cardImageSize = new ImageSize(ToastUtil.dip2px(context, 200), ToastUtil.dip2px(context, 133));
        }

        getImageLoader(context).displayImage(path, new ImageViewAware(image), listLoadingOptions,
                cardImageSize,listener,null);
    }

    /**
     * Empty input returns early; otherwise every display bypasses both caches.
     */
    public static void displayNoCache(Context context, ImageView image, String path){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).displayImage(path, image, noCacheOptions);

    }


    /**
     * No empty check, so an empty address shows albumImageOptions' empty-address placeholder. The
     * listener gets load events and the progress listener is null.
     */
    public static void displayAlbumImage(Context context, ImageView image, String path, ImageLoadingListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).displayImage(path, new ImageViewAware(image), albumImageOptions, listener, null);
    }

    public static void displayDecodeDrawable(Context context, ImageView image, int drawableResId){
        String url = "drawable://" + drawableResId;
        getImageLoader(context).displayImage(url,image,decodeOnlyOptions);
    }

    /**
     * Same call shape as displayAlbumImage, but with the cover placeholder options.
     */
    public static void displayCoverWithListener(Context context, ImageView image, String path, ImageLoadingListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).displayImage(path, new ImageViewAware(image), coverOptions, listener, null);
    }

    /**
     * Uses plainDecodeOptions, which has no placeholders, so the view keeps its content while
     * loading.
     */
    public static void displayDecodeImage(Context context, ImageView image, String path, ImageLoadingListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        getImageLoader(context).displayImage(path, new ImageViewAware(image), plainDecodeOptions, listener, null);
    }




}
