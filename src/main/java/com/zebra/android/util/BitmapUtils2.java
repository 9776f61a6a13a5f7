package com.zebra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.taldazo.common.log.LogUtil;

import java.lang.reflect.Field;

public class BitmapUtils2 {

    public static Bitmap decodeSampled(String file, int[] size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bt = BitmapFactory.decodeFile(file, options);
        options.inSampleSize = computeSampleSize(options, size);
        options.inJustDecodeBounds = false;
        bt = BitmapFactory.decodeFile(file, options);

        return bt;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int[] size) {
        int sampleSize = 1;
        LogUtil.log("", options.outWidth + "" + size[0] + "" + options.outHeight + "" + size[1] + "");
        if (size[0] >= options.outWidth && size[1] >= options.outHeight) {
            return sampleSize;
        }
        sampleSize = Math.min((int) Math.round(options.outWidth * 1.0f / size[0]),
                (int) Math.round(options.outHeight * 1.0f / size[1]));

        return sampleSize;
    }

    public static void measureView(ImageView imageView, int[] size) {

        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        size[0] = imageView.getWidth();
        if (size[0] <= 0) size[0] = params.width;
        if (size[0] <= 0) size[0] = getReflectedLimit(imageView, "mMaxWidth");
        if (size[0] <= 0) size[0] = imageView.getContext().getResources().getDisplayMetrics().widthPixels;

        size[1] = imageView.getHeight();
        if (size[1] <= 0) size[1] = params.height;
        if (size[1] <= 0) size[1] = getReflectedLimit(imageView, "mMaxHeight");
        if (size[1] <= 0) size[1] = imageView.getContext().getResources().getDisplayMetrics().heightPixels;


    }

    private static int getReflectedLimit(Object object, String name) {
        int value = 0;

        try{
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            int fildValue = field.getInt(object);
            if (fildValue > 0 && fildValue < Integer.MAX_VALUE) {
                return fildValue;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static void setSampledBitmap(ImageView imageView, String path){
        int[] size = new int[2];
        measureView(imageView, size);
        Bitmap bitmap = decodeSampled(path, size);
        imageView.setImageBitmap(bitmap);
    }


}
