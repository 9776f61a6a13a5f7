/*
 * Drives the chat's extra-actions panel. It inflates a ViewStub, wires three action buttons to
 * this listener, routes the blank area's clicks to a listener the caller supplies, and shows,
 * hides or toggles the panel through its visibility. The album and camera actions each check a
 * runtime permission first; if it is missing, they show an explanation dialog or the system
 * prompt, and the host must pass the permission result to handlePermissionResult so the action can
 * resume. The camera action creates an empty JPEG file, remembers its path and asks the camera app
 * to write there, so the host can read the path back after the camera result.
 */
package com.zebra.android.xmpp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewStub;

import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.photo.LocalPhotoSelectorActiviy;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.util.DateFormatUtil;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.io.File;

class ChatMorePanel implements View.OnClickListener {

    /**
     * Request codes for the screens this panel starts through the activity; the two permission
     * codes below stay private because handlePermissionResult consumes them here.
     */
    static final int REQUEST_ALBUM = 6000;

    static final int REQUEST_CAMERA = 6001;

    static final int REQUEST_LOCATION = 6002;

    private static final int REQUEST_PERMISSION_ALBUM = 6003;

    private static final int REQUEST_PERMISSION_CAMERA = 6004;

    private final View panelView;

    private View imageButton;

    private View locationButton;

    private View takePhotoButton;

    private View blankView;

    /**
     * Absolute path of the file that the last camera launch targets; it stays null until the first
     * launch.
     */
    private String currentPhotoPath = null;

    private ChatActivity activity;

    public ChatMorePanel(ChatActivity activity, ViewStub panel, final View.OnClickListener blankClickListener,
            boolean typeGroup) {
        this.activity = activity;
        // Bind views.
        this.panelView = panel.inflate();
        bindViews(blankClickListener, typeGroup);
    }

    private void bindViews(View.OnClickListener blankClickListener, boolean typeGroup) {
        imageButton = panelView.findViewById(R.id.tv_image);
        imageButton.setOnClickListener(this);

        locationButton = panelView.findViewById(R.id.tv_send_location);
        locationButton.setOnClickListener(this);

        takePhotoButton = panelView.findViewById(R.id.tv_takephoto);
        takePhotoButton.setOnClickListener(this);

        blankView = panelView.findViewById(R.id.tv_blank);
        // The blank area goes to the caller's listener, not to onClick, so onClick sees only the
        // three buttons.
        blankView.setOnClickListener(blankClickListener);
    }

    public void hidePanel() {
        panelView.setVisibility(View.GONE);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
     */
    public void togglePanel() {
        if (panelView.getVisibility() == View.VISIBLE) {
            panelView.setVisibility(View.GONE);
        } else {
            panelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_image) {
            openAlbumWithPermission();
        } else if (id == R.id.tv_takephoto) {
            openCameraWithPermission();

        } else if (id == R.id.tv_send_location) {
            // The location screen needs no permission step here.
            Intent it = new Intent(activity, LocationActivity.class);
            activity.startActivityForResult(it, ChatMorePanel.REQUEST_LOCATION);
        }
    }

    public void showPanel() {
        panelView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true for either of this panel's permission codes, even when grantResults is empty.
     * It returns false for other codes, and when the photo file cannot be created after the camera
     * is granted. Only the first result is read, since each request asks for one permission.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_ALBUM) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    ToastUtil.show(activity, R.string.allow_to_accessalbum);
                }
            }
            return true;
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the granted branch of openCameraWithPermission.
                    File photo = createImageFile();
                    if (photo == null) {
                        return false;
                    }

                    currentPhotoPath = photo.getAbsolutePath();
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderHelper.getUriForFile(
                            activity, photo));
                    activity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } else {
                    ToastUtil.show(activity, R.string.allow_to_accesscamra);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Opens the album at once if storage read is already granted, or later through
     * handlePermissionResult with REQUEST_PERMISSION_ALBUM.
     */
    void openAlbumWithPermission() {
        if (ActivityCompat.checkSelfPermission(activity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog appears first; confirming it brings
            // up the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.allow_to_accessalbum));
                builder.getDialog().setCancelVisible(false);
                builder.setTitle("");
                builder.setSingleButton();
                builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_ALBUM);
                    }
                });

                builder.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_ALBUM);
            }
        } else { // The permission has been granted.
            openAlbum();
        }
    }

    private void openAlbum() {
        // Opens the multi-select album with the selector's default maximum; its result comes back
        // to the activity under REQUEST_ALBUM.
        PhotoAlbumActivity.startMultiSelect(activity, LocalPhotoSelectorActiviy.defaultMaxCount, REQUEST_ALBUM);
    }

    /**
     * Follows the same flow as the album with CAMERA and REQUEST_PERMISSION_CAMERA; here the early
     * returns take the place of the else branches.
     */
    void openCameraWithPermission() {
        if (ActivityCompat.checkSelfPermission(activity,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.CAMERA)) {

                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.allow_to_accesscamra));
                builder.getDialog().setCancelVisible(false);
                builder.setTitle("");
                builder.setSingleButton();
                builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, new String[]{
                                android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
                    }
                });

                builder.show();
                return;
            }

            ActivityCompat.requestPermissions(activity, new String[]{
                    android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            return;
        }

        // Permission has already been granted
        File photo = createImageFile();
        // No file means no launch, and currentPhotoPath keeps its old value.
        if (photo == null) {
            return;
        }

        currentPhotoPath = photo.getAbsolutePath();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is passed as a URI from FileProviderHelper so the camera app can write into it;
        // the recorded path is where the photo ends up.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderHelper.getUriForFile(activity, photo));
        activity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    /**
     * Creates an empty file in the app image directory, named IMG_, a timestamp, an underscore,
     * digits added by File.createTempFile, and .jpg. Any failure, such as a missing directory,
     * gives null.
     */
    private File createImageFile() {
        File image = null;
        try {
            String imageFileName = "IMG_" + DateFormatUtil.getTimestamp() + "_";
            File storageDir = new File(app.util.StorageUtil.getImageDirPath(activity));

            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        return image;
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    /**
     * Replaces the remembered path, so getCurrentPhotoPath returns whatever value the host sets
     * here.
     */
    public void setCurrentPhotoPath(String currentPhotoPath) {
        this.currentPhotoPath = currentPhotoPath;
    }
}
