/*
 * Pages through image URLs, one inflated view per page, with each image sized to the screen width
 * by two thirds of it. setUrls replaces the content and clearUrls empties it, and both notify the
 * pager so it rebuilds its pages. createView tags each page view with its URL and index and may
 * swap the URL for a medium-size variant before loading.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

import app.util.ToastUtil;
import app.pager.PagerAdapterBase;

class MovementImagePagerAdapter extends PagerAdapterBase {

    private final List<String> imageUrls = new ArrayList<String>();

    private final FrameLayout.LayoutParams imageParams;
    private final View parentView;
    private Activity activity;

    public MovementImagePagerAdapter(Activity activity, View parentView) {
        this.activity = activity;
        this.parentView = parentView;
        int screenWidth = ToastUtil.getScreenWidth(activity);
        // Integer math multiplies before dividing, so a 1080 px wide screen gives 1080 by 720 and
        // a 1081 px one gives 1081 by 720.
        imageParams = new FrameLayout.LayoutParams(screenWidth, screenWidth * 2
                / 3);
    }

    /**
     * A null or empty list leaves the adapter empty rather than keeping the old URLs.
     */
    public void setUrls(List<String> urls) {
        imageUrls.clear();
        if (urls != null && !urls.isEmpty()) {
            this.imageUrls.addAll(urls);
        }
        notifyDataSetChanged();
    }

    public void clearUrls() {
        this.imageUrls.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip
     * notifyDataSetChanged.
     */
    public List<String> getUrls() {
        return imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    public int getUrlSize() {
        return imageUrls.size();
    }

    public String getUrl(int index) {
        return imageUrls.get(index);
    }

    @Override
    public View createView(ViewGroup container, int index) {
        View v = View.inflate(activity, R.layout.item_movement_image, null);
        String url = imageUrls.get(index);
        v.setTag(url);
        // The page index is stored under R.id.selected_view, next to the URL in the default tag.
        v.setTag(R.id.selected_view, index);
        ImageView iv = (ImageView) v.findViewById(R.id.iv);
        iv.setLayoutParams(imageParams);
        // Remote images that are not thumbnails are loaded in their medium size
        if(!TextUtils.isEmpty(url) && !url.endsWith("_small") && url.startsWith("http://")) url += "_middle";
        ImageDisplayHelper.displayActivityLoadingWithListener(activity, iv, url, null);
        return v;
    }

}
