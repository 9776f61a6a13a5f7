/*
 * Shows a circle's photo album and, when launched in pick mode, returns one chosen photo to the
 * caller. start packs the circle, the pick flag, the crop flag and an optional result key into the
 * intent, and onCreate reads them back and hands the photo grid to AlbumHelper. A tapped photo is
 * either returned at once or, with cropping on, downloaded on a background task and passed to the
 * image cropper. The cropper's result then reaches onActivityResult, which returns the cropped
 * file path with the key.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.http.HttpHelper;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.util.DateFormatUtil;
import app.util.StorageUtil;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.crop.ImageCropper;
import com.zebra.android.ui.lightui.AlbumHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CircleAlbumActivity extends ActivityBase implements AlbumHelper.AlbumCallback, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Intent extra that carries the crop flag from start to onCreate.
     */
    private static String CROP_EXTRA_KEY = "IS_CROP";
    /**
     * Request code that onActivityResult checks for a picture returned from another screen in pick
     * mode.
     */
    private static final int REQUEST_CODE_PICK = 100;
    private SettingsApi session;
    private AlbumHelper albumHelper;
    private CircleInfo circleInfo;
    private TopTitleView titleView;
    /**
     * Read from the "contant_type" extra; openPhoto acts only when this is true.
     */
    private boolean pickMode;
    /**
     * Echoed back under "constant_key" in each result so the caller can tell its requests apart;
     * it is added only when non-empty.
     */
    private String resultKey;
    private boolean cropEnabled = false;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private DownloadImageTask downloadTask;

    /**
     * Every launch through here sets pick mode to true. A null resultKey is left out, so onCreate
     * reads it back as null.
     */
    public static void start(Activity activity, CircleInfo circleInfo, String resultKey, boolean cropEnable, int requestCode) {
        Intent intent = new Intent(activity, CircleAlbumActivity.class);
        intent.putExtra("constant_data", circleInfo);
        intent.putExtra("contant_type", true);
        intent.putExtra(CROP_EXTRA_KEY, cropEnable);
        if (resultKey != null) {
            intent.putExtra("constant_key", resultKey);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        session = Navigator.getSession(this);

        // A circle is required: its ids are read for AlbumHelper below, so a launch without
        // "constant_data" fails there.
        circleInfo = getIntent().getParcelableExtra("constant_data");
        pickMode = getIntent().getBooleanExtra("contant_type", false);
        resultKey = getIntent().getStringExtra("constant_key");
        cropEnabled = getIntent().getBooleanExtra(CROP_EXTRA_KEY, false);

        Session.getUserId(session);
        initTitleBar();

        // This activity is passed as the AlbumCallback, so taps on the grid come back through
        // openPhoto and openPreview.
        albumHelper = new AlbumHelper(this, session, savedInstanceState, circleInfo.getCircleId(),
                null, circleInfo.getFounderId(), circleInfo.getAlbumId(), this, 1);
        View albumView = findViewById(R.id.album_photo_grid);
        // bindViews returns the starting mode, which is forwarded to onModeChanged (a no-op here).
        onModeChanged(albumHelper.bindViews(albumView));
        albumHelper.restoreStateWithPreview(savedInstanceState, false, !pickMode);

        // Only a fresh start loads the album; after recreation the state restored above is used
        // instead.
        if (savedInstanceState == null) {
            albumHelper.refresh();
        }
    }

    private void initTitleBar() {
        titleView = (TopTitleView) findViewById(R.id.title_bar);
        titleView.setTopTitleViewClickListener(this);
        titleView.setTitle(getString(R.string.circle_album));
        titleView.hideRightButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the download makes the isCancelled check in doInBackground skip
        // publishProgress, so the cropper is not opened after the screen is gone.
        this.albumHelper.onPause();
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, including one from the cropper, are ignored and the album stays open.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (pickMode && requestCode == REQUEST_CODE_PICK) {
            // The picker may return a single path or a list. For a list such as ["a.jpg",
            // "b.jpg"], only "a.jpg" is used.
            String path = data.getStringExtra("constant_picture");
            if (path == null) {
                ArrayList<String> paths = data.getStringArrayListExtra("constant_picture");
                if (paths != null && !paths.isEmpty()) {
                    path = paths.get(0);
                }
            }

            // When neither form holds a path, no result is set and the activity stays open.
            if (path != null) {
                Intent it = new Intent();
                if (!android.text.TextUtils.isEmpty(resultKey)) {
                    it.putExtra("constant_key", resultKey);
                }
                it.putExtra("constant_picture", path);
                setResult(RESULT_OK, it);
                finish();
            }
        } else {
            // result of the image cropper
            if (requestCode == ImageCropper.REQUEST_CROP) {
                try {
                    // The cropper's output path replaces "constant_picture" in its own result
                    // intent, which is then returned. If getOutput throws, no result is set but
                    // finish still runs, so the caller receives RESULT_CANCELED.
                    data.putExtra("constant_picture", ImageCropper.getOutput(data));
                    if (!android.text.TextUtils.isEmpty(resultKey)) {
                        data.putExtra("constant_key", resultKey);
                    }
                    setResult(RESULT_OK, data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                finish();
            }
            // Every result outside the pick branch, including the crop result, is also forwarded
            // to the helper.
            this.albumHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAddPhoto() {

    }

    @Override
    public void onModeChanged(int newMode) {

    }

    @Override
    public void openPhoto(AlbumPhoto photo) {
        if (pickMode) {
            Intent it = new Intent();
            if (!android.text.TextUtils.isEmpty(resultKey)) {
                it.putExtra("constant_key", resultKey);
            }
            // With cropping on, the photo is first downloaded to a file named by a timestamp in
            // the app's "image" directory. The result is sent later, from onActivityResult, once
            // the cropper finishes.
            if (cropEnabled) {
                String fileName = DateFormatUtil.getTimestamp();
                String filePath = StorageUtil.getDirPath(CircleAlbumActivity.this, "image") + File.separator + fileName;

                downloadTask = new DownloadImageTask(self, photo.getPhotoUrl(), filePath);
                downloadTask.execute();


            } else {
                // Without cropping, the AlbumPhoto object itself is returned under
                // "constant_data".
                it.putExtra("constant_data", photo);
                setResult(RESULT_OK, it);
                finish();
            }
        }
    }

    @Override
    public void openPreview(List<AlbumPhoto> photos, int index, String profileUrl, boolean isSelf) {
        if (pickMode) {

        }
    }

    @Override
    public void onPhotosChanged(List<AlbumPhoto> photos) {

    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int index) {
        // Index 0 is the left title button; it closes the screen without setting a result.
        if (index == 0) {
            finish();
        }
    }


    /**
     * Downloads one URL to a file off the main thread, then starts the cropper on the UI thread
     * through publishProgress.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, String> {

        private final Activity activity;
        private final String url;
        private final String path;

        public DownloadImageTask(Activity activity, String url, String path) {
            this.activity = activity;
            this.url = url;
            this.path = path;
        }

        @Override
        protected String doInBackground(Void... params) {
            int progress = 0;
            File target = new File(path);
            try {
                // An empty target file is created before the download. An IOException from either
                // step is printed and leaves progress at 0.
                target.createNewFile();
                progress = HttpHelper.downloadFile(url, path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The cropper starts only when the download reported a positive value and the task was
            // not cancelled.
            if (!isCancelled() && progress > 0) {
                publishProgress();
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // onProgressUpdate runs on the UI thread, which is why the cropper is started from
            // here and not from doInBackground.
            cropImage(path);
        }

        private void cropImage(String path) {
            if (!android.text.TextUtils.isEmpty(path)) {
                String cropFile = DateFormatUtil.getTimestamp();
                // The cropped copy gets its own timestamp name under the "cropped" directory, and
                // the cropper's result returns to the activity's onActivityResult.
                String outputFile = StorageUtil.getDirPath(activity, "cropped") + File.separator + cropFile;
                ImageCropper.start(activity, path, outputFile);
            }
        }
    }
}
