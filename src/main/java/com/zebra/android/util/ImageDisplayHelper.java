package com.zebra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import bg.ImageLoaderConfig;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import bn.ImageLoadListener;
import com.zebra.paoyou.R;
import app.util.ToastUtil;

import java.io.File;

public class ImageDisplayHelper {

    public static final DisplayImageOptions.DisplayImageOptionsBuilder defaultOptionsBuilder() {
        return new DisplayImageOptions.DisplayImageOptionsBuilder().a(ImageScaleType.EXACTLY)
                .b(true).e(true).d(true).a(false).a(Bitmap.Config.RGB_565)
                .a(ImageScaleType.IN_SAMPLE_INT);
    }

    private static final DisplayImageOptions circlePortraitOptions = defaultOptionsBuilder()
            .d(R.drawable.portait_default).b(R.drawable.portait_default)
            .a(new CircleBitmapDisplayer()).d();

    private static final DisplayImageOptions portraitOptions = defaultOptionsBuilder()
            .d(R.drawable.portait_default).b(R.drawable.portait_default)
            .c(R.drawable.portait_default).d();

    private static final DisplayImageOptions borderedRoundPortraitOptions = defaultOptionsBuilder()
            .d(R.drawable.portait_default_with_border).b(R.drawable.portait_default_with_border)
            .c(R.drawable.portait_default_with_border).a(new RoundedBitmapDisplayer(360)).d();

    private static final DisplayImageOptions cornerPortraitOptions = defaultOptionsBuilder()
            .d(R.drawable.portait_default).b(R.drawable.portait_default)
            .c(R.drawable.portait_default).a(new RoundedBitmapDisplayer(10)).d();

    private static final DisplayImageOptions roundPortraitOptions = defaultOptionsBuilder()
            .d(R.drawable.portait_default).b(R.drawable.portait_default)
            .c(R.drawable.portait_default).a(new RoundedBitmapDisplayer(360)).d();

    private static final DisplayImageOptions circleIconOptions = defaultOptionsBuilder()
            .d(R.drawable.icon_circle_default).b(R.drawable.icon_circle_default)
            .c(R.drawable.icon_circle_default).a(new CircleBitmapDisplayer()).d();

    private static final DisplayImageOptions iconOptions = defaultOptionsBuilder()
            .d(R.drawable.icon_circle_default).b(R.drawable.icon_circle_default)
            .c(R.drawable.icon_circle_default).d();

    private static final DisplayImageOptions movementIconOptions = defaultOptionsBuilder()
            .d(R.drawable.icon_movement_default_small).b(R.drawable.icon_movement_default_small)
            .c(R.drawable.icon_movement_default_small).d();

    private static final DisplayImageOptions activityLoadingOptions = defaultOptionsBuilder()
            .d(R.drawable.activity_default_loading).b(R.drawable.activity_default_loading)
            .c(R.drawable.activity_default_loading).d();

    private static final DisplayImageOptions listLoadingOptions = defaultOptionsBuilder()
            .d(R.drawable.activity_default_loading).b(R.drawable.activity_default_loading)
            .c(R.drawable.activity_default_loading).d();

    private static final DisplayImageOptions smallLoadingOptions = defaultOptionsBuilder()
            .d(R.drawable.default_loading_small).b(R.drawable.default_loading_small).d();

    private static final DisplayImageOptions transparentOptions = defaultOptionsBuilder()
            .d(R.color.transparent).b(R.color.transparent).c(R.color.transparent)
            .a(new CircleBitmapDisplayer()).d();

    private static final DisplayImageOptions defaultOptions = defaultOptionsBuilder().d();

    private static final DisplayImageOptions noCacheOptions = baseOptionsBuilder()
            .b(false).d(false).d();

    private static final DisplayImageOptions cacheOptions = baseOptionsBuilder()
            .b(true).d();


    private static volatile ImageSize cardImageSize;

    private static final ImageSize squareThumbnailSize = new ImageSize(100, 100);


    private static final DisplayImageOptions albumImageOptions = defaultOptionsBuilder().b(R.drawable.activity_default_loading)
            .c(R.drawable.activity_default_loading).a(Bitmap.Config.RGB_565).a(ImageScaleType.IN_SAMPLE_INT)
            .d(R.drawable.activity_default_loading)
            .d();


    private static final DisplayImageOptions decodeOnlyOptions = baseOptionsBuilder().a(Bitmap.Config.RGB_565)
            .a(ImageScaleType.IN_SAMPLE_INT).d();

    private static final DisplayImageOptions coverOptions = defaultOptionsBuilder()
            .b(R.drawable.user_defalut_cover_background).c(R.drawable.user_defalut_cover_background)
            .a(Bitmap.Config.RGB_565).a(ImageScaleType.IN_SAMPLE_INT)
            .d(R.drawable.user_defalut_cover_background).d();


    private static final DisplayImageOptions plainDecodeOptions = defaultOptionsBuilder()
            .a(Bitmap.Config.RGB_565).a(ImageScaleType.IN_SAMPLE_INT).d();

    private static DisplayImageOptions.DisplayImageOptionsBuilder baseOptionsBuilder() {
        return new DisplayImageOptions.DisplayImageOptionsBuilder()
                .a(ImageScaleType.EXACTLY)
                .e(true)
                .a(false)
                .a(Bitmap.Config.RGB_565)
                .a(ImageScaleType.IN_SAMPLE_INT);
    }


    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.ImageLoaderConfigurationBuilder(
                context).b(4)
                .a(
                        QueueProcessingType.LIFO)
                .c();
        ImageLoaderConfig.a().a(config);
    }

    public static ImageLoaderConfig getImageLoader(Context context) {
        if (!ImageLoaderConfig.a().b()) {
            initImageLoader(context);
        }
        return ImageLoaderConfig.a();
    }

    public static void clearMemoryCache(Context context) {
        getImageLoader(context).d();
    }

    public static void displayImage(Context context, ImageView imageView, String imageUrl,
            DisplayImageOptions options) {
        getImageLoader(context).a(imageUrl, imageView, options);
    }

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
            getImageLoader(context).a("drawable://2130838606",
                    imageView, circlePortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView,
                    circlePortraitOptions);
        }
    }

    public static void displayCircleDrawable(Context context, ImageView imageView, int resId) {
        getImageLoader(context).a("drawable://" + resId, imageView,
                circlePortraitOptions);
    }


    public static void displayCornerPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2130838606",
                    imageView, cornerPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView,
                    cornerPortraitOptions);
        }
    }

    public static void displayRoundPortrait(Context context, ImageView imageView, String imageUrl) {
        displayRoundPortraitWithListener(context, imageView, imageUrl,null);
    }

    public static void displayRoundPortraitWithListener(Context context, ImageView imageView, String imageUrl, ImageLoadListener listener) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2130838606",
                    imageView, roundPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView,
                    roundPortraitOptions,listener);
        }
    }

    public static void displayPortraitDrawable(Context context, ImageView imageView, int resId) {
        getImageLoader(context).a("drawable://" + resId, imageView,
                portraitOptions);
    }

    public static void displayPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2130838606",
                    imageView, portraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView, portraitOptions);
        }
    }


    public static void displayBorderedPortrait(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2130838607",
                    imageView, borderedRoundPortraitOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView, borderedRoundPortraitOptions);
        }

    }


    public static void displayDefault(Context context, ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2131558677",
                    imageView, defaultOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView, defaultOptions);
        }
    }


    public static void displayCircleIcon(Context context, ImageView imageView,
            String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            getImageLoader(context).a("drawable://2130838322",
                    imageView, circleIconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView, circleIconOptions);
        }
    }


    public static void displayIcon(Context context, ImageView imageView,
            String imageUrl) {
        displayIconWithFallback(context,imageView,imageUrl,0);
    }

    public static void displayIconWithFallback(Context context, ImageView imageView,
            String imageUrl,int fallbackId) {
        if (TextUtils.isEmpty(imageUrl) && fallbackId > 0) {
            getImageLoader(context).a("drawable://" + fallbackId,
                    imageView, iconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = toDisplayUri(context, imageUrl);
            }
            getImageLoader(context).a(imageUrl, imageView, iconOptions);
        }
    }

    public static void displayMovementIcon(Context context, ImageView imageView,
            String imageUrl) {
        displayMovementIconWithFallback(context,imageView,imageUrl,0);
    }

    public static void displayMovementIconWithFallback(Context context, ImageView imageView,
            String imageUrl,int fallbackId) {
        if (TextUtils.isEmpty(imageUrl) && fallbackId > 0) {
            getImageLoader(context).a("drawable://" + fallbackId,
                    imageView, movementIconOptions);
        } else {
            if (imageUrl != null && imageUrl.startsWith("/")) {
                imageUrl = "file://" + imageUrl;
            }
            getImageLoader(context).a(imageUrl, imageView, movementIconOptions);
        }
    }


    public static void displayLoadingWithFallback(Context context, ImageView imageView,
            String path,int fallbackResId) {
        if(TextUtils.isEmpty(path) && fallbackResId > 0){
            getImageLoader(context).a("drawable://" + fallbackResId,
                    imageView, listLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).a(path, imageView, listLoadingOptions);
        }

    }


    public static void displayActivityLoading(Context context, ImageView imageView,
            String path,int fallbackResId) {
        if(TextUtils.isEmpty(path) && fallbackResId > 0){
            getImageLoader(context).a("drawable://" + fallbackResId,
                    imageView, activityLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).a(path, imageView, activityLoadingOptions);
        }
    }

    public static boolean displayActivityLoadingWithListener(Context context, ImageView imageView, String imageUrl,
            ImageLoadListener listener) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        return getImageLoader(context).a(imageUrl, imageView, activityLoadingOptions,
                listener);
    }

    public static void displayLoadingWithListener(Context context, ImageView imageView,
            String path,ImageLoadListener listener) {
        if(TextUtils.isEmpty(path)){
            return;
        }
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        getImageLoader(context).a(path, imageView, listLoadingOptions,
                listener);
    }

    public static void displayLoading(Context context, ImageView imageView,
            String path) {
        displayLoadingIfEmpty(context,imageView,path,0);
    }

    public static void displayLoadingIfEmpty(Context context, ImageView imageView,
            String path,int resId) {
        if(TextUtils.isEmpty(path) && resId > 0){
            getImageLoader(context).a("drawable://" + resId,
                    imageView, listLoadingOptions);
        }
        else{
            if (path != null && path.startsWith("/")) {
                path = toDisplayUri(context, path);
            }
            getImageLoader(context).a(path, imageView, listLoadingOptions);
        }
    }

    public static void displaySmallLoading(Context context, ImageView imageView,
            String path) {
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        getImageLoader(context).a(path, imageView, smallLoadingOptions);
    }

    public static boolean displayLoadingStatus(Context context, ImageView imageView,
            String path) {
        if(TextUtils.isEmpty(path)){
            return false;
        }
        if (path != null && path.startsWith("/")) {
            path = toDisplayUri(context, path);
        }
        return getImageLoader(context).a(path, imageView,listLoadingOptions);
    }

    public static void displayDrawableMedia(Context context, ImageView imageView, int resId) {
        if(resId > 0){
            String url = "drawable://" + resId;
            getImageLoader(context).a(url,
                    imageView, defaultOptions);
        }
    }

    public static void displayCover(Context context, ImageView imageView,
            String imageUrl) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        getImageLoader(context).a(imageUrl, imageView,
                cacheOptions);
    }

    /*使用透明背景*/
    public static void displayTransparent(Context context, ImageView imageView,
            String imageUrl) {
        if (imageUrl != null && imageUrl.startsWith("/")) {
            imageUrl = toDisplayUri(context, imageUrl);
        }
        getImageLoader(context).a(imageUrl, imageView,
                transparentOptions);
    }

    public static void pauseLoading(Context context) {
        getImageLoader(context).h();
    }


    public static void clearDiskCache(Context context) {
        getImageLoader(context).d();
    }


    public static void displaySquareThumbnail(Context context, ImageView image, String path){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        getImageLoader(context).a(path, new ImageViewAware(image), listLoadingOptions,
               squareThumbnailSize,null,null);
    }


    public static void displayCardImage(Context context, ImageView image, String path, ImageLoadListener listener){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        if(cardImageSize == null) {
            cardImageSize = new ImageSize(ToastUtil.dip2px(context, 200), ToastUtil.dip2px(context, 133));
        }

        getImageLoader(context).a(path, new ImageViewAware(image), listLoadingOptions,
                cardImageSize,listener,null);
    }

    public static void displayNoCache(Context context, ImageView image, String path){
        if(TextUtils.isEmpty(path)){
            return;
        }

        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).a(path, image, noCacheOptions);

    }


    public static void displayAlbumImage(Context context, ImageView image, String path, ImageLoadListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).a(path, new ImageViewAware(image), albumImageOptions, listener, null);
    }

    public static void displayDecodeDrawable(Context context, ImageView image, int drawableResId){
        String url = "drawable://" + drawableResId;
        getImageLoader(context).a(url,image,decodeOnlyOptions);
    }

    public static void displayCoverWithListener(Context context, ImageView image, String path, ImageLoadListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);

        getImageLoader(context).a(path, new ImageViewAware(image), coverOptions, listener, null);
    }

    public static void displayDecodeImage(Context context, ImageView image, String path, ImageLoadListener listener){
        if (path != null && path.startsWith("/"))
            path = toDisplayUri(context, path);
        getImageLoader(context).a(path, new ImageViewAware(image), plainDecodeOptions, listener, null);
    }




}
