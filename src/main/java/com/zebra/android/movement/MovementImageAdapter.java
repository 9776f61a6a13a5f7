/*
 * Lists a movement's introduction images, one per row, each sized to the full screen width.
 * setImages replaces the contents and refreshes the list. getView starts an asynchronous load for
 * each row, and the shared loading listener resizes the row once the bitmap arrives.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public final class MovementImageAdapter extends BaseAdapter {

    private int imageWidth;

    private int maxHeight;

    /**
     * setImages copies entries into this list, so later changes to the caller's list do not show
     * here.
     */
    private final List<ActivityObjectIntroduceImage> images = new ArrayList<>();

    private ListView listView;

    private Activity activity;

    public void setImages(List<ActivityObjectIntroduceImage> images) {
        this.images.clear();
        // A null or empty list just clears the adapter.
        if (images != null && !images.isEmpty()) {
            this.images.addAll(images);
        }
        notifyDataSetChanged();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public MovementImageAdapter(Activity activity) {
        this.activity = activity;
        // Screen size is read once here. resizeImage uses the width as the row width and the
        // height as the cap.
        imageWidth = ToastUtil.getScreenWidth(activity);
        maxHeight = ToastUtil.getScreenHeight(activity);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_movement_image, null);
        }

        ActivityObjectIntroduceImage aoii = images.get(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv);
        // Cleared to transparent so a recycled row does not show the previous image while the new
        // one loads.
        imageView.setImageResource(com.zebra.paoyou.R.color.transparent);

        String url = aoii.getImgUrl();
        if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
            url = url.startsWith("http://") ? url.concat("_middle") : url;
        }

        ImageDisplayHelper.displayActivityLoadingWithListener(activity, imageView, url, webImageCallback);
        return convertView;
    }

    // Scales the view to the screen width, keeping the bitmap's aspect ratio, capped at the screen height.
    private void resizeImage(View convertView, Bitmap bitmap) {
        final int displayWidth = imageWidth;
        final int width = bitmap.getWidth();
        // Integer math, multiplying before dividing. With a 1080 px screen and a 600 x 400 bitmap,
        // 400 * 1080 / 600 = 720 px, which is kept unless it exceeds the screen height.
        int height = bitmap.getHeight() * displayWidth / width;
        if (height > maxHeight) {
            height = maxHeight;
        }

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(displayWidth, height);

        convertView.setLayoutParams(flp);
    }

    private final ImageLoadingListener webImageCallback = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The view here is the one handed to the loader, the row's ImageView, so only its
            // layout params change.
            resizeImage(view, loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
}
