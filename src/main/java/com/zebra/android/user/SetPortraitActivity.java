/*
 * Shows an image file chosen by the caller in a crop layout, lets the user pick a region and
 * returns that region saved to a new image file. The caller passes the source path in EXTRA_PATH.
 * onCreate decodes a downsampled, EXIF-rotated bitmap, then sets up the views and hands the bitmap
 * to the ClipImageLayout, so the views must exist before showImage() runs. The right title action
 * saves the crop and returns its absolute path under the same EXTRA_PATH key with RESULT_OK; the
 * left action returns RESULT_CANCELED. onDestroy detaches and recycles the bitmap.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.ui.crop.ImageCropUtils;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.android.util.StreamUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;
import com.zhy.view.ClipImageLayout;

import app.util.BitmapLoader;
import app.util.ToastUtil;

import java.io.File;
import java.io.InputStream;

public class SetPortraitActivity extends DialogActivityBase implements TopTitleView.OnTopTitleViewClickListener {
    /**
     * Key used both for the input path and for the result path in the returned Intent.
     */
    public static final String EXTRA_PATH = "PATH";
    private static final String TAG = SetPortraitActivity.class.getSimpleName();
    private ClipImageLayout clipLayout;
    private TopTitleView titleBar;
    private String path;
    /**
     * Stays null when there is no path or decoding fails, in which case showImage() leaves the
     * layout empty.
     */
    private Bitmap portraitBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portrait);
        Intent intent = getIntent();
        path = intent.getStringExtra(EXTRA_PATH);
        loadBitmap();
        initViews();
        showImage();
    }


    private void initViews() {
        clipLayout = (ClipImageLayout) findViewById(R.id.crop_image);
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setLeftButton2Visible(View.VISIBLE);
        titleBar.setLeftButtonVisible(View.GONE);
        titleBar.setRightButtonText(R.string.done);
    }

    private void loadBitmap() {
        if (path == null) {
            return;
        }
        InputStream is = null;
        try {
            // The EXIF data is read from the file path directly, while the pixels are read through
            // a content URI for the same file.
            ExifInterface ei = new ExifInterface(path);
            Uri uri = FileProviderHelper.getUriForFile(this, new File(path));
            String orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

            // The sample size from ImageCropUtils goes to the decoder; for example, a value of 2
            // halves width and height, so the bitmap takes about a quarter of the memory.
            int sampleSize = ImageCropUtils.getSampleSize(this, uri);
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;

            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            // Images without an EXIF orientation are treated as not rotated
            int o = orientation == null ? 0 : Integer.parseInt(orientation);
            // Only 90, 180 and 270 degree EXIF values rotate; any other value, including flips,
            // goes through with 0.
            if (o == ExifInterface.ORIENTATION_ROTATE_90 || o == ExifInterface.ORIENTATION_ROTATE_180 || o == ExifInterface.ORIENTATION_ROTATE_270) {
                // Example: an EXIF orientation of ORIENTATION_ROTATE_180 rotates the bitmap by 180
                // degrees.
                bmp = BitmapLoader.rotateBitmap(bmp, o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : (o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : 270));
            } else {
                bmp = BitmapLoader.rotateBitmap(bmp, 0);
            }
            portraitBitmap = bmp;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the input stream is closed even when decoding throws.
            StreamUtils.closeQuietly(is);
        }
    }

    private void showImage() {
        if (portraitBitmap != null) {
            clipLayout.setImage(portraitBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBitmap();
        System.gc();
    }

    @Override
    public void onTopTitleClick(TopTitleView view, View child, int pos) {
        if (pos == TopTitleView.ACTION_LEFT) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (pos == TopTitleView.ACTION_RIGHT) {
            clipAndSave();
        }
    }


    /**
     * Each save creates a fresh file through BitmapUtils. A null file, a null bitmap from the
     * layout or any exception all show the same failure toast and keep the screen open.
     */
    private void clipAndSave() {
        File tempFile;
        try {
            tempFile = BitmapUtils.createImageFile(this);
            if (tempFile == null) {
                ToastUtil.show(self, R.string.portrait_clip_fail);
                return;
            }

            Bitmap b = clipLayout.a();
            if (b == null) {
                ToastUtil.show(self, R.string.portrait_clip_fail);
                return;
            }
            System.gc();
            BitmapUtils.saveBitmap(this, b, tempFile);
            // The cropped bitmap is recycled right after saving, since only the file path is
            // returned.
            b.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
            ToastUtil.show(self, R.string.portrait_clip_fail);
            return;
        }
        // Reached only when the save succeeded, so tempFile is assigned here.
        Intent data = new Intent();
        data.putExtra(EXTRA_PATH, tempFile.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * The layout's image is cleared before recycling, so the view no longer refers to the recycled
     * bitmap. When no bitmap was loaded, the null dereference is caught and only printed.
     */
    private void releaseBitmap() {
        try {
            clipLayout.setImage(null);
            portraitBitmap.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
