/*
 * Opens a three-button chooser (take photo, pick from album, cancel) and returns one or more
 * picture paths to the caller. The static start methods choose a mode through extras: portrait or
 * cover, pick one picture, or multi-select with an optional count limit, an initial selection and
 * an optional description step. Button clicks first check runtime permissions on Android M and
 * later, and onRequestPermissionsResult carries on once they are granted. Each outcome arrives in
 * onActivityResult under its request code. It is either forwarded to the caller with EXTRA_FROM
 * and the optional "constant_key", or passed on to PhotoDescActivity, the cropper or
 * SetPortraitActivity, whose own results come back through the same method. photoPath is kept in
 * saved instance state so that a camera result can still be found after the activity is recreated.
 */
package com.zebra.android.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.crop.ImageCropper;
import com.zebra.android.user.SetPortraitActivity;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;

import app.util.DateFormatUtil;
import app.util.StorageUtil;
import app.util.ToastUtil;

import app.dialog.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择照片
 */
public class SelectPictureActivity extends ActivityBase implements View.OnClickListener
{
    /**
     * Result extra naming the source: set to 1 for camera results and to 2 for album results.
     */
    public static final String EXTRA_FROM = "EXTRA_FROM"; // 来自何处

    public static final int MODE_PICK_ONE = 1;

    public static final int MODE_PICK_MULTI = 2;

    /**
     * Request codes for the permission dialogs, matched in onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_ALBUM = 123;
    private final static int REQUEST_PERMISSION_CAMERA = 124;

    /**
     * Activity request codes; each must be distinct so that onActivityResult can route results,
     * including ImageCropper.REQUEST_CROP.
     */
    private final static int REQUEST_CAMERA = 113;
    private final static int REQUEST_ALBUM = 114;
    private final static int REQUEST_CAMERA_PORTRAIT = 115;

    private final static int REQUEST_PICK_ALBUM = 116;
    private final static int REQUEST_SET_PORTRAIT = 119;

    private final static int REQUEST_DESC = 120;

    private final static String KEY_SET_PORTRAIT = "SET_PORTRAIT";
    private final static String KEY_SET_COVER = "SET_COVER";
    private final static String KEY_SELECTED_PHOTO = "EXTRA_SELECTED_PHOTO";
    private final static String KEY_IS_NEED_DESC = "EXTRA_IS_NEEDDESC";
    private final static String KEY_IS_PICK_ONE = "EXTRA_IS_PICKONEPIC";

    private TextView takePhotoButton, albumButton, cancelButton;

    /**
     * isSetPortrait is true for both the portrait and the cover starts; isSetCover then decides
     * between cropping and SetPortraitActivity in processPhoto.
     */
    private boolean isSetPortrait = false;
    private boolean isSetCover = false;

    /**
     * Path of the file the camera writes into; it is null when no capture is pending or the file
     * could not be created.
     */
    private String photoPath;

    private boolean needDesc;

    private boolean pickOnePic;

    /**
     * Upper limit on multi-select, read from "contant_count"; 0 means the album's default maximum
     * is used.
     */
    private int photoCount;

    /**
     * Caller-supplied key, echoed back as "constant_key" in every result when it is not empty.
     */
    private String selectKey;

    public static void startSetPortrait(Activity fromActivity, int requestCode)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, true);
        intent.putExtra(KEY_SET_COVER, false);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    public static void startSetCover(Activity fromActivity, int requestCode)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, true);
        intent.putExtra(KEY_SET_COVER, true);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动选择照片
     */
    public static void startSelectPicture(Activity fromActivity, int requestCode)
    {
        // Plain multi-select: no count limit and no description step.
        startSelectPictureWithDesc(fromActivity, 0, false, requestCode);
    }

    /**
     * 启动选择照片
     *
     * @param isNeedDesc
     *            是否需要填写图片描述
     */
    public static void startSelectPicture(Activity fromActivity, boolean isNeedDesc,
            int requestCode)
    {
        startSelectPictureWithDesc(fromActivity, 0, isNeedDesc, requestCode);
    }

    /**
     * 启动选择照片
     *
     * @param isNeedDesc
     *            是否需要填写图片描述
     */
    public static void startSelectPictureWithDesc(Activity fromActivity, int contantCount,
            boolean isNeedDesc, int requestCode)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, false);
        intent.putExtra(KEY_IS_NEED_DESC, isNeedDesc);
        // A contantCount of 0 leaves pickFromAlbum to use
        // LocalPhotoSelectorActiviy.defaultMaxCount.
        intent.putExtra("contant_count", contantCount);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动选择单张照片
     */
    public static void startPickOne(Activity fromActivity, String key, int requestCode)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, false);
        intent.putExtra(KEY_IS_NEED_DESC, false);
        // Pick-one mode returns a single path string under "constant_picture" instead of a list.
        intent.putExtra(KEY_IS_PICK_ONE, true);
        intent.putExtra("constant_key", key);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    public static void startSelectPictureFromFragment(Fragment fragment, int requestCode)
    {
        Intent intent = new Intent(fragment.getActivity(), SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, false);
        // Started through the fragment, so the final result is delivered to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startSetCoverForResult(Activity fromActivity, int requestCode)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, true);
        intent.putExtra(KEY_SET_COVER, true);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    public static void startSelectPictureWithList(Activity fromActivity, int requestCode,
            ArrayList<String> selectedPhotos)
    {
        Intent intent = new Intent(fromActivity, SelectPictureActivity.class);
        intent.putExtra(KEY_SET_PORTRAIT, false);
        // These paths are passed to the album picker as the initial selection in multi-select
        // mode.
        intent.putStringArrayListExtra(KEY_SELECTED_PHOTO, selectedPhotos);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom);

        photoCount = getIntent().getIntExtra("contant_count", 0);

        // The field's own default, false, is used when the extra is missing.
        isSetPortrait = getIntent().getBooleanExtra(KEY_SET_PORTRAIT, isSetPortrait);

        isSetCover = getIntent().getBooleanExtra(KEY_SET_COVER, isSetCover);

        needDesc = getIntent().getBooleanExtra(KEY_IS_NEED_DESC, false);

        pickOnePic = getIntent().getBooleanExtra(KEY_IS_PICK_ONE, false);

        selectKey = getIntent().getStringExtra("constant_key");

        initViews();
    }

    private void initViews()
    {
        takePhotoButton = findView(R.id.bt_one);
        takePhotoButton.setOnClickListener(this);
        takePhotoButton.setText(getString(R.string.bt_photograph));

        albumButton = findView(R.id.bt_two);
        albumButton.setOnClickListener(this);
        albumButton.setText(getString(R.string.bt_select_from_album));

        cancelButton = findView(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.bt_two) // bt_two 相册
        {
            // Before Android M, permissions are granted at install time, so the album opens
            // straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                pickFromAlbum();
            }
            else
            {
                int readExternalPermission = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readExternalPermission != PackageManager.PERMISSION_GRANTED)
                {
                    // Asks the system directly on the first request, or when the user chose "don't
                    // ask again"; otherwise shows the explanation first and asks once it is
                    // confirmed.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                REQUEST_PERMISSION_ALBUM);
                    }
                    else
                    {
                        AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        builder.setMessage(getString(R.string.allow_to_accessalbum));
                        // The dialog explains the need, then starts the permission request once
                        // confirmed.
                        builder.getDialog().setCancelable(false);
                        builder.setTitle("");
                        builder.create();
                        // On confirm the dialog is dismissed and the same system request is made
                        // as in the branch above.
                        builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener()
                        {

                            @Override
                            public void onConfirm(ConfirmDialog dialog)
                            {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(SelectPictureActivity.this,
                                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                        REQUEST_PERMISSION_ALBUM);
                            }
                        });

                        builder.show();
                    }
                }
                else
                {
                    pickFromAlbum();
                }
            }
        }
        else if (id == R.id.bt_one) // bt_one 照相
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                takePhoto();
            }
            else
            {
                int cameraPermission = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED)
                {
                    // Same flow as the album branch, but with the camera permission, its own
                    // explanation text and REQUEST_PERMISSION_CAMERA.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA))
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.CAMERA },
                                REQUEST_PERMISSION_CAMERA);
                    }
                    else
                    {
                        AlertDialogBuilder builder = new AlertDialogBuilder(this);
                        builder.setMessage(getString(R.string.allow_to_accesscamra));
                        builder.getDialog().setCancelable(false);
                        builder.setTitle("");
                        builder.create();
                        builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener()
                        {

                            @Override
                            public void onConfirm(ConfirmDialog dialog)
                            {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(SelectPictureActivity.this,
                                        new String[] { Manifest.permission.CAMERA },
                                        REQUEST_PERMISSION_CAMERA);
                            }
                        });

                        builder.show();
                    }
                }
                else
                {
                    // Checks for at least one app that can take the capture intent before
                    // launching, and shows a toast instead if there is none.
                    if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
                    {
                        takePhoto();
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.fail_take_photo),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
        else if (id == R.id.bt_cancel) // bt_cancel 取消
        {
            // Closes with no result set, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    // 拍照
    private void takePhoto()
    {
        // The file is created before the camera starts so that the full image can be written to it
        // through EXTRA_OUTPUT; on failure a toast is shown and the chooser stays open.
        File photoFile = createPhotoFile();
        if (photoFile == null)
        {
            Toast.makeText(this, getString(R.string.fail_take_photo), Toast.LENGTH_SHORT).show();
            return;
        }
        else
        {
            photoPath = photoFile.getAbsolutePath();
        }

        // The camera app gets a Uri for the file rather than the raw path; if no Uri is returned,
        // no camera is launched and the chooser stays open.
        Uri photoURI = FileProviderHelper.getUriForFile(this, photoFile);
        if (photoURI != null)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Portrait and cover captures use their own request code so that the result goes
            // through processPhoto instead of straight back to the caller.
            if (isSetPortrait)
            {
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_PORTRAIT);
            }
            else
            {
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    private File createPhotoFile()
    {
        File photoFile = null;
        try
        {
            // Any exception while creating the file, including the IOException from
            // createImageFile, gives a null file and clears photoPath.
            photoFile = createImageFile();
            photoPath = photoFile.getAbsolutePath();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            photoPath = null;
        }
        return photoFile;
    }

    private File createImageFile() throws IOException
    {
        // Name prefix is "IMG_", then a yyyyMMdd_HHmmss timestamp, then an underscore.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        String dir = BitmapUtils.getAppDirectoryPath(this);
        File albumF = new File(dir);
        // createTempFile adds its own unique part after the prefix, so two photos taken in the
        // same second still get different files; it throws IOException if the file cannot be
        // created in dir.
        File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
        return imageF;
    }

    public static boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit launches, so the result is
        // true only when the action can actually be started.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // 从相册中选择
    private void pickFromAlbum()
    {
        // Portrait, cover and pick-one modes all use the single-picture picker, whose result comes
        // back as REQUEST_PICK_ALBUM.
        if (isSetPortrait || pickOnePic)
        {
            PhotoAlbumActivity.startPicker(self, REQUEST_PICK_ALBUM);
        }
        else
        {
            // The initial selection is null when the caller passed none.
            ArrayList<String> selectedPhotos = getIntent().getStringArrayListExtra(
                    KEY_SELECTED_PHOTO);
            // A positive photoCount is used as the limit; 0 falls back to the selector's default
            // maximum.
            if (photoCount > 0)
            {
                PhotoAlbumActivity.startMultiWithSelection(self, selectedPhotos, photoCount,
                        REQUEST_ALBUM);
            }
            else
            {
                PhotoAlbumActivity.startMultiWithSelection(self, selectedPhotos,
                        LocalPhotoSelectorActiviy.defaultMaxCount, REQUEST_ALBUM);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch that no child view consumes, such as a tap outside the buttons, closes the
        // chooser with no result.
        finish();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result codes other than OK and CANCELED fall through both branches and leave the chooser
        // open.
        if (resultCode == Activity.RESULT_OK)
        {
            // Multi-select album result: a null intent or an empty "constant_picture" list shows
            // an error toast and keeps the chooser open.
            if (requestCode == REQUEST_ALBUM)
            {
                if (data == null)
                {
                    ToastUtil.showToast(self, R.string.select_pic_error);
                    return;
                }

                ArrayList<String> photoList = data.getStringArrayListExtra("constant_picture");
                if (null == photoList || photoList.size() == 0)
                {
                    ToastUtil.showToast(self, R.string.select_pic_error);
                    return;
                }
                // With a description required, the list goes to PhotoDescActivity, and its reply
                // returns here as REQUEST_DESC.
                if (needDesc)
                {
                    PhotoDescActivity.start(SelectPictureActivity.this, photoList,
                            REQUEST_DESC);
                    return;
                }

                // The album's own result intent is forwarded, so its "constant_picture" list
                // reaches the caller unchanged.
                data.putExtra(EXTRA_FROM, 2);
                if (!TextUtils.isEmpty(selectKey))
                {
                    data.putExtra("constant_key", selectKey);
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else if (requestCode == REQUEST_DESC)
            {
                // Forwards the description screen's intent as it is, so the caller gets
                // "cloudconstant_CONTENT" and "cloudconstant_data" in place of "constant_picture".
                data.putExtra(EXTRA_FROM, 2);
                if (!TextUtils.isEmpty(selectKey))
                {
                    data.putExtra("constant_key", selectKey);
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else if (requestCode == REQUEST_CAMERA)
            {
                // With no pending path, such as when file creation failed, nothing is returned and
                // the chooser stays open.
                if (photoPath != null)
                {
                    if (pickOnePic)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("constant_picture", photoPath);
                        intent.putExtra(EXTRA_FROM, 1);
                        if (!TextUtils.isEmpty(selectKey))
                        {
                            intent.putExtra("constant_key", selectKey);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        // Outside pick-one mode a single capture is still returned as a
                        // one-element list, in the same form as album results.
                        ArrayList<String> photoList = new ArrayList<String>();
                        photoList.add(photoPath);
                        if (needDesc)
                        {
                            PhotoDescActivity.start(SelectPictureActivity.this, photoList,
                                    REQUEST_DESC);
                            return;
                        }

                        Intent intent = new Intent();
                        intent.putExtra("constant_picture", photoList);
                        intent.putExtra(EXTRA_FROM, 1);
                        if (!TextUtils.isEmpty(selectKey))
                        {
                            intent.putExtra("constant_key", selectKey);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
            else if (requestCode == REQUEST_PICK_ALBUM) // 相册中选择单张照片
            {
                // Single-picture album result; the picker may return either a list or a single
                // path under "constant_picture".
                if (data == null)
                {
                    ToastUtil.showToast(self, R.string.select_pic_error);
                    return;
                }
                ArrayList<String> photoList = data.getStringArrayListExtra("constant_picture");
                if (photoList == null) // 返回的可能是单个路径
                {
                    photoList = new ArrayList<String>();
                    photoList.add(data.getStringExtra("constant_picture"));
                }
                if (null == photoList || photoList.size() == 0)
                {
                    ToastUtil.showToast(self, R.string.select_pic_error);
                    return;
                }

                // Only the first path is used, even if the list holds more.
                String photoPath = photoList.get(0);
                if (TextUtils.isEmpty(photoPath))
                {
                    ToastUtil.showToast(self, R.string.select_pic_error);
                    return;
                }
                // Only these six exact endings are accepted, so for example "a.Png" or "b.Jpg" are
                // rejected with a toast and the chooser stays open.
                if (photoPath != null
                        && (photoPath.endsWith(".png") || photoPath.endsWith(".PNG")
                                || photoPath.endsWith(".jpg") || photoPath.endsWith(".jpeg")
                                || photoPath.endsWith(".JPEG") || photoPath.endsWith(".JPG"))) // 只支持基本的图片对吧、动图呀啥的都不支持
                {
                    // In pick-one mode the chosen path is written over the list extra as a single
                    // string and returned; portrait and cover modes go on to processPhoto.
                    if (pickOnePic)
                    {
                        data.putExtra("constant_picture", photoPath);
                        data.putExtra(EXTRA_FROM, 2);
                        if (!TextUtils.isEmpty(selectKey))
                        {
                            data.putExtra("constant_key", selectKey);
                        }
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                    else
                    {
                        processPhoto(photoPath);
                    }
                }
                else
                {
                    ToastUtil.showToast(self, R.string.select_pic_incorrect);
                }
            }
            else if (requestCode == REQUEST_CAMERA_PORTRAIT) // 拍照设置头像/封面
            {
                if (photoPath != null)
                {
                    // The path is cleared after being handed on, so the saved state no longer
                    // carries it.
                    BitmapUtils.scanFile(SelectPictureActivity.this, photoPath);
                    processPhoto(photoPath);
                    photoPath = null;
                }
            }
            else if (requestCode == ImageCropper.REQUEST_CROP) // 裁剪结果
            {
                try
                {
                    // If getting the output or filling the intent throws, setResult is skipped and
                    // the finish below returns RESULT_CANCELED to the caller.
                    data.putExtra("constant_picture", ImageCropper.getOutput(data));
                    if (!TextUtils.isEmpty(selectKey))
                    {
                        data.putExtra("constant_key", selectKey);
                    }
                    setResult(Activity.RESULT_OK, data);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                finish();
            }
            else if (requestCode == REQUEST_SET_PORTRAIT)
            {
                // The chosen path is read from the "PATH" extra; the result is set only if that
                // file exists, otherwise finishing returns RESULT_CANCELED.
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    String path = bundle.getString("PATH");
                    if (new File(path).exists())
                    {
                        data.putExtra("constant_picture", path);
                        if (!TextUtils.isEmpty(selectKey))
                        {
                            data.putExtra("constant_key", selectKey);
                        }
                        setResult(Activity.RESULT_OK, data);
                    }
                }

                finish();
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) // 用户取消操作
        {
            // Cancelling any step, whether camera, album, description, crop or portrait, closes
            // the chooser as well.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_ALBUM:
                // An empty grantResults array means the request was interrupted, so nothing is
                // done and the user can tap again.
                if (grantResults == null || grantResults.length <= 0)
                {
                    return;
                }

                // Only the first result is checked because a single permission was requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pickFromAlbum();
                }
                else
                {
                    // On denial the explanation text is shown as a toast and the chooser stays
                    // open.
                    ToastUtil.showToast(this, R.string.allow_to_accessalbum);
                }
                break;
            case REQUEST_PERMISSION_CAMERA:
                if (grantResults == null || grantResults.length <= 0)
                {
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // As in onClick, the camera is launched only if an app can handle the capture
                    // intent.
                    if (isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
                    {
                        takePhoto();
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.fail_take_photo),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    ToastUtil.showToast(this, R.string.allow_to_accesscamra);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // 设置封面时裁剪，否则进入设置头像
    private void processPhoto(String photoPath)
    {
        if (TextUtils.isEmpty(photoPath))
        {
            return;
        }
        // A cover is cropped into the "cropped" directory under a timestamp file name, and the
        // crop result returns as ImageCropper.REQUEST_CROP.
        if (isSetCover)
        {
            String fileName = DateFormatUtil.getTimeStamp();
            ImageCropper.start(this, photoPath,
                    StorageUtil.getDirPath(this, "cropped") + File.separator + fileName);
        }
        else
        {
            // A portrait goes to SetPortraitActivity, whose reply returns as REQUEST_SET_PORTRAIT
            // with the final path in "PATH".
            startSetPortraitActivity(photoPath);
        }
    }

    private void startSetPortraitActivity(String imgPath)
    {
        Intent intent = new Intent(self, SetPortraitActivity.class);
        intent.putExtra("PATH", imgPath);
        startActivityForResult(intent, REQUEST_SET_PORTRAIT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The pending camera path is saved so that a recreated activity can still handle
        // REQUEST_CAMERA or REQUEST_CAMERA_PORTRAIT.
        outState.putString("constant_picture", photoPath);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the path saved in onSaveInstanceState; it is null if none was pending.
        photoPath = savedInstanceState.getString("constant_picture");
    }
}
