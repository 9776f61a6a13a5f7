/*
 * Shows a movement's photo album grid and either lets the user view and edit the album or lets a
 * caller pick one picture from it, depending on how it was started. The launch methods pack ids
 * and flags into the intent. onCreate reads them back, works out canEdit, and hands grid loading,
 * previews and edit mode to an AlbumHelper, which calls back through the AlbumCallback methods. In
 * article mode a tapped photo is returned directly; when cropping was requested, the photo is
 * first downloaded and passed to ImageCropper, and onActivityResult forwards the cropped path to
 * the caller. The title bar reflects edit mode and upload progress.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import app.data.session.Navigator;
import app.data.session.Session;
import app.http.HttpHelper;
import app.settings.SettingsApi;
import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.crop.ImageCropper;
import com.zebra.android.ui.lightui.AlbumHelper;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;
import app.util.DateFormatUtil;
import app.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MovementAlbumActivity extends ActivityBase implements AlbumHelper.AlbumCallback, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Request code for the single-picture chooser started from the right title button in article
     * mode.
     */
    private static final int REQUEST_ARTICLE_PICTURE = 100;
    /**
     * Intent key for the crop flag; only launchForCrop sets it.
     */
    private static String CROP_EXTRA_KEY = "IS_CROP";

    private String movementId;
    private String albumId;
    private String userId;
    private boolean editable;
    /**
     * Effective edit permission: the intent's editable flag, granted only to a logged-in user and
     * never in article mode.
     */
    private boolean canEdit;
    /**
     * Read from the "contant_type" extra, which only launchForCrop puts in the intent; it switches
     * from the album editor to the picker flow.
     */
    private boolean articleMode;
    private boolean cropImage = false;

    private AlbumHelper albumHelper;
    private SettingsApi session;
    private TopTitleView titleBar;
    private String extraKey;

    /**
     * Opens the album for viewing or editing; the result comes back to the given activity under
     * requestCode.
     */
    public static void launch(Activity activity, String movementId, String userId,
                              String albumId, boolean editable, int requestCode) {
        Intent intent = new Intent(activity, MovementAlbumActivity.class);
        intent.putExtra("constant_id", movementId);
        intent.putExtra("cloudconstant_id", albumId);
        intent.putExtra("cloudconstant_userid", userId);
        intent.putExtra("contant_flag", editable);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchFromFragment(Fragment fragment, String movementId, String userId,
                                          String albumId, boolean editable, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MovementAlbumActivity.class);
        intent.putExtra("constant_id", movementId);
        intent.putExtra("cloudconstant_id", albumId);
        intent.putExtra("cloudconstant_userid", userId);
        intent.putExtra("contant_flag", editable);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the album as a picker. Article mode is always on, and "contant_flag" is never set, so
     * editable reads as false. extraKey, when not null, is echoed back in the result so the caller
     * can tell which request it was.
     */
    public static void launchForCrop(Activity activity, String movementId, String userId, String albumId, String extraKey,
                                     boolean isCrop, int requestCode) {
        Intent intent = new Intent(activity, MovementAlbumActivity.class);
        intent.putExtra("constant_id", movementId);
        intent.putExtra("cloudconstant_id", albumId);
        intent.putExtra("cloudconstant_userid", userId);
        intent.putExtra("contant_type", true);
        intent.putExtra(CROP_EXTRA_KEY, isCrop);
        if (extraKey != null) {
            intent.putExtra("constant_key", extraKey);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        session = Navigator.getSession(this);
        movementId = getIntent().getStringExtra("constant_id");
        userId = getIntent().getStringExtra("cloudconstant_userid");
        editable = getIntent().getBooleanExtra("contant_flag", false);
        albumId = getIntent().getStringExtra("cloudconstant_id");
        articleMode = getIntent().getBooleanExtra("contant_type", false);
        extraKey = getIntent().getStringExtra("constant_key");
        cropImage = getIntent().getBooleanExtra(CROP_EXTRA_KEY, false);

        // A null user id from the session means no logged-in user, so editing is refused whatever
        // the caller asked for.
        canEdit = Session.getUserId(session) == null ? false : editable;

        if (articleMode) {
            canEdit = false;
        }

        initViews();

        // The helper is created before restore and refresh because both act on it. bindViews
        // returns the starting mode, which is applied to the title bar right away.
        albumHelper = new AlbumHelper(this, this.session, savedInstanceState,
                movementId, null, userId, albumId, this, 2);
        View albumView = findViewById(R.id.album_photo_grid);
        onModeChanged(albumHelper.bindViews(albumView));

        // Previews are offered only outside article mode, because in article mode tapping a photo
        // selects it instead.
        albumHelper.restoreStateWithPreview(savedInstanceState, canEdit, !articleMode);

        // Only a fresh start calls refresh; a recreated activity relies on the state restored from
        // savedInstanceState.
        if (savedInstanceState == null)
            albumHelper.refresh();

        // The title and right button set in initViews() are overwritten here once canEdit is known.
        if (articleMode) {
            titleBar.setTitle(getString(R.string.article_movement_album));
            titleBar.hideRightButtons();
        } else {
            if (!canEdit) {
                titleBar.setTitle(getString(R.string.movement_album));
                titleBar.hideRightButtons();
            } else {
                titleBar.setTitle(getString(R.string.movement_album));
                titleBar.setRightButtonText(R.string.edit);
            }
        }
    }

    private void initViews() {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitle(getString(R.string.movement_album));
        // Provisional right button; onCreate replaces it once canEdit is computed.
        if (editable && Session.isLoggedIn(session)) {
            titleBar.setRightButtonText(R.string.edit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        albumHelper.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            if (articleMode && requestCode == REQUEST_ARTICLE_PICTURE) {
                // The chooser may return the path as a single string or as a list under the same
                // key, and only the first entry of a list is used. If neither yields a path, the
                // activity stays open.
                String atpicpath = data.getStringExtra("constant_picture");
                if (atpicpath == null) {
                    ArrayList<String> list = data.getStringArrayListExtra("constant_picture");
                    if (list != null && !list.isEmpty()) {
                        atpicpath = list.get(0);
                    }
                }
                if (atpicpath != null) {
                    Intent intent = new Intent();
                    if (!TextUtils.isEmpty(extraKey)) {
                        intent.putExtra("constant_key", extraKey);
                    }
                    intent.putExtra("constant_picture", atpicpath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } else {
                // Crop result: the cropped file path is added to the returned intent along with
                // extraKey. If reading the output throws, no result is set, so the caller sees
                // RESULT_CANCELED; the activity finishes either way.
                if (requestCode == ImageCropper.REQUEST_CROP) {
                    try {
                        data.putExtra("constant_picture", ImageCropper.getOutput(data));
                        if (!TextUtils.isEmpty(extraKey)) {
                            data.putExtra("constant_key", extraKey);
                        }
                        setResult(Activity.RESULT_OK, data);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    finish();
                }

                // Every non-article result, the crop result included, is also passed to the helper
                // along with its request code.
                albumHelper.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    @Override
    public void onAddPhoto() {
        // Picking is offered only with edit rights. Up to 10 pictures with descriptions are
        // requested under the helper's pick code, so the helper's onActivityResult receives them.
        if (canEdit) {
            SelectPictureActivity.startSelectPictureWithDesc(this,
                    10, true, AlbumHelper.REQUEST_CODE_PICK);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Normal mode shows Edit and the back button. The other mode shows Cancel and hides back,
        // so leaving edit mode goes through the right button.
        if (mode == AlbumHelper.MODE_NORMAL) {
            titleBar.setRightButtonText(R.string.edit);
            titleBar.setLeftButtonVisible(View.VISIBLE);
        } else {
            titleBar.setRightButtonText(R.string.cancel);
            titleBar.setLeftButtonVisible(View.GONE);
        }
    }

    @Override
    public void openPhoto(AlbumPhoto photo) {
        // Outside article mode, tapping a photo does nothing here; previews go through openPreview
        // instead.
        if (articleMode) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(extraKey)) {
                intent.putExtra("constant_key", extraKey);
            }
            // With cropping on, the photo is first downloaded to a new file in the app's image
            // directory and the crop starts from there. The result is sent later from
            // onActivityResult.
            if (cropImage) {
                String filename = DateFormatUtil.newFileName();
                String targetPath = StorageUtil.getDirPath(this, "image") + File.separator + filename;
                new DownloadPhotoTask(self, photo.getPhotoUrl(), targetPath).execute();
            } else {
                intent.putExtra("constant_data", photo);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void openPreview(List<AlbumPhoto> photos, int position, String albumId, boolean canDelete) {
        if (!articleMode)
            PhotoBrowseActivity.startAlbum(this, photos, position, albumId, userId, canDelete,
                    AlbumHelper.REQUEST_CODE_PREVIEW);
    }

    /**
     * While any photo is still UPLOADING, the title shows the uploading text and the spinner.
     * Otherwise it shows the plain album title, and an empty list counts as otherwise.
     */
    @Override
    public void onPhotosChanged(List<AlbumPhoto> photos) {
        ProgressBar pb = (ProgressBar) findView(R.id.pb_titlebar_title);
        if (!photos.isEmpty()) {
            boolean isUploading = false;
            for (AlbumPhoto photo : photos) {
                if (photo.getState() == AlbumPhoto.UploadState.UPLOADING) {
                    isUploading = true;
                    break;
                }
            }

            if (isUploading) {
                pb.setVisibility(View.VISIBLE);
                titleBar.setTitle(getString(R.string.empty_photo_uploading));
            } else {
                pb.setVisibility(View.GONE);
                titleBar.setTitle(getString(R.string.movement_album));
            }
        } else {
            pb.setVisibility(View.GONE);
            titleBar.setTitle(getString(R.string.movement_album));
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            if (articleMode) {
                finish();
            } else {
                // The caller receives the current photo list only when the helper reports a
                // change; otherwise the result stays RESULT_CANCELED.
                if (albumHelper.isChanged()) {
                    List<AlbumPhoto> list = albumHelper.getAlbumPhotos();
                    Intent inte = new Intent();
                    if (list != null) {
                        inte.putParcelableArrayListExtra("constant_data", (ArrayList<AlbumPhoto>) list);
                    }
                    setResult(Activity.RESULT_OK, inte);
                }
                finish();
            }
        } else if (index == TopTitleView.ACTION_RIGHT) {
            if (articleMode) {
                PhotoAlbumActivity.startSingleSelect(self, extraKey, REQUEST_ARTICLE_PICTURE);
            } else {
                // toggleMode returns the new mode, and the title bar is updated the same way as in
                // onModeChanged.
                if (albumHelper.toggleMode() == AlbumHelper.MODE_NORMAL) {
                    titleBar.setRightButtonText(R.string.edit);
                    titleBar.setLeftButtonVisible(View.VISIBLE);
                } else {
                    titleBar.setRightButtonText(R.string.cancel);
                    titleBar.setLeftButtonVisible(View.GONE);
                }
            }
        }
    }

    /**
     * Downloads one remote photo to localPath off the UI thread, then starts cropping it on the UI
     * thread.
     */
    private class DownloadPhotoTask extends AsyncTask<Void, Void, String> {
        private final Activity activity;
        private final String photoUrl;
        private final String localPath;

        public DownloadPhotoTask(Activity activity, String photoUrl, String localPath) {
            super();
            this.activity = activity;
            this.photoUrl = photoUrl;
            this.localPath = localPath;
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = new File(localPath);
            int completeSize = 0;
            try {
                // If a file already exists at localPath, createNewFile leaves it in place and the
                // download writes to the same path. An IOException leaves completeSize at 0.
                file.createNewFile();
                completeSize = HttpHelper.downloadFile(photoUrl, localPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 执行成功且没有被取消
            if (!isCancelled() && completeSize > 0) {
                publishProgress();
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            cropPhoto(localPath);
        }

        /**
         * The crop output goes to a new file in the "cropped" directory, and the activity's
         * onActivityResult handles ImageCropper.REQUEST_CROP.
         */
        private void cropPhoto(String source) {
            if (!TextUtils.isEmpty(source)) {
                String filename = DateFormatUtil.newFileName();
                String targetPath = StorageUtil.getDirPath(activity, "cropped") + File.separator + filename;
                ImageCropper.start(activity, source, targetPath);
            }
        }
    }
}
