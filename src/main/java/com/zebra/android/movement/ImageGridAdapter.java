/*
 * Feeds a grid of square thumbnails sized so five fit per row, followed by one extra "add" cell
 * after the last image. The cell size is computed once in the constructor and shared by every
 * cell. getView switches which of the cell's two image views is visible and tags each image cell
 * with its index, so an image cell can be told apart from the add cell.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.List;

import app.util.ToastUtil;

class ImageGridAdapter extends BaseAdapter {
    public static final int COLUMN_COUNT = 5;
    private final int imageSpacingDp = 3;
    private final FrameLayout.LayoutParams itemLayoutParams;
    private final List<ActivityObjectIntroduceImage> images;
    private Activity context;


    /**
     * The cell side is (screen width − list padding) / 5 − spacing in pixels, using integer
     * division. For example, width 1080, padding 40 and a spacing of 9 px give 1040 / 5 = 208,
     * then 199. One LayoutParams instance is reused for every cell.
     */
    public ImageGridAdapter(Activity context, List<ActivityObjectIntroduceImage> images,
                            int listViewPadding) {
        this.context = context;
        this.images = images;
        int screenWidth = ToastUtil.getScreenWidth(context);
        int imageWidth = (screenWidth - listViewPadding) / COLUMN_COUNT -
                ToastUtil.dpToPx(context, imageSpacingDp);
        itemLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageWidth);
    }

    @Override
    public int getCount() {
        // This is one more than the image count because of the trailing add cell, so an empty list
        // still shows the add cell.
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add position returns the adapter itself rather than an image.
        return position < images.size() ? images.get(position) : this;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_intro_img, null);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
        ImageView ivAdd = (ImageView) convertView.findViewById(R.id.iv_add);
        iv.setLayoutParams(itemLayoutParams);
        ivAdd.setLayoutParams(itemLayoutParams);
        // Both branches reset visibility and the tag because a recycled view may come from the
        // other kind of cell.
        if (position == images.size()) {
            convertView.setTag(R.id.iv,null);
            iv.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
            ivAdd.setVisibility(View.GONE);
            ActivityObjectIntroduceImage image = images.get(position);
            // The position is stored as a String under R.id.iv, while the add cell gets null
            // instead.
            convertView.setTag(R.id.iv,String.valueOf(position));
            ImageDisplayHelper.displayLoadingStatus(context, iv,image.getImgUrl());
        }
        return convertView;
    }
}
