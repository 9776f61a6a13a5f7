/*
 * Shows one image, given by a path passed to start(), full screen in a PhotoView, with a
 * placeholder view for when there is nothing to show. onCreate reads the path, finds the views,
 * and then calls loadImage, which asks ImageDisplayHelper to load the image and sets the
 * placeholder's visibility from the outcome. A loading listener hides the placeholder again once a
 * bitmap arrives. The back button finishes the activity.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zebra.android.ui.FullScreenBaseActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

public class PhotoPreviewActivity extends FullScreenBaseActivity implements View.OnClickListener
{
    private String imagePath;
    private View emptyView;

    private PhotoView photoView;

    public static void start(Activity activity, String imagePath)
    {
        Intent intent = new Intent(activity, PhotoPreviewActivity.class);
        intent.putExtra("constant_data", imagePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        // Read under the same "constant_data" key that start() writes.
        imagePath = getIntent().getStringExtra("constant_data");

        // Views must be found before loadImage runs, since it uses photoView and emptyView.
        initViews();

        loadImage();
    }

    private void loadImage()
    {
        // A null or empty path skips loading entirely and just shows the placeholder.
        if (!TextUtils.isEmpty(imagePath))
        {
            // The helper's boolean decides the placeholder's first state: true hides it, false
            // shows it.
            if (ImageDisplayHelper.displayActivityLoadingWithListener(self, photoView, imagePath, imageLoadListener))
            {
                emptyView.setVisibility(View.GONE);
            }
            else
            {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews()
    {
        findViewOnClick(R.id.bt_left, this);

        photoView = (PhotoView) findView(R.id.photo_view);

        emptyView = findViewById(R.id.iv_none);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.bt_left) // 返回
        {
            finish();
        }
    }

    private final ImageLoadingListener imageLoadListener = new ImageLoadingListener()
    {
        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
        }

        // Only a completed load changes the view here; failed and cancelled loads keep whatever
        // visibility loadImage set.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            try
            {
                emptyView.setVisibility(View.GONE);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
        }
    };
}
