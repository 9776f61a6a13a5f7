/*
 * Lets the user edit an existing circle's cover picture, name, description and location, and save
 * them. Each edit sits in a pending field, where null means unchanged, until it is saved. onCreate
 * either restores pending edits from saved state or fetches a fresh circle through CircleLoadTask;
 * refreshViews shows a pending value ahead of the circle's own. Sub-screens opened from onClick
 * return values through onActivityResult into the pending fields. SaveCircleTask sends picture,
 * then location, then name and description; on success it posts through EventPoster and returns
 * the updated circle as this activity's result.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.android.bo.AppIcon;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.movement.PostMovementEditActivity;
import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.io.File;

/**
 * 编辑圈子
 */
public class CircleEditActivity extends ActivityBase implements View.OnClickListener, CircleLoadTask.CircleLoadListener,
        TopTitleView.OnTopTitleViewClickListener {

    /**
     * Request codes handed to startActivityForResult in onClick and dispatched on in
     * onActivityResult.
     */
    private static final int REQUEST_PICK_PICTURE = 1;
    private static final int REQUEST_LOCATION = 2;
    private static final int REQUEST_NAME = 3;
    private static final int REQUEST_DESCRIPTION = 4;

    private SettingsApi session;

    private TopTitleView titleBar;
    private TextView typeNameView;

    private CircleInfo circleInfo;

    /**
     * Pending cover path: non-null means a new picture awaits upload, and doInBackground sets it
     * back to null once the upload succeeds.
     */
    private String photoPath;
    /**
     * Keeps the picked path after photoPath is cleared by a successful upload, so it can still be
     * returned to the caller under LocalPicturePath; it stays null if no picture was picked.
     */
    private String localPicturePath;

    /**
     * Pending text edits; null means unchanged, and each is set back to null after a successful
     * update.
     */
    private String circleName;
    private String circleDescription;

    /**
     * A non-null locationName marks the location as edited; latitude and longitude are sent only
     * together with it.
     */
    private String locationName;
    private double latitude;
    private double longitude;

    private ImageTextItemView descriptionText;
    private ImageTextItemView locationText;
    private ImageTextItemView nameView;
    private ImageView backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_edit);
        session = Navigator.getSession(this);
        // The launching intent must carry the circle, because the load below and refreshViews both
        // dereference it.
        circleInfo = getIntent().getParcelableExtra("cloudconstant_circleInfo");

        initViews();

        // On recreation the last known circle and the pending edits are restored and no reload is
        // made, so unsaved edits survive.
        if (savedInstanceState != null) {
            CircleInfo circle = savedInstanceState.getParcelable("state_data");
            if (circle != null) {
                circleInfo = circle;
            }

            photoPath = savedInstanceState.getString("state_state1");
            circleName = savedInstanceState.getString("state_state2");
            circleDescription = savedInstanceState.getString("state_state3");
            locationName = savedInstanceState.getString("state_state4");
            // Both coordinates are always written by onSaveInstanceState, so they come back even
            // when no location was picked (0.0 in that case).
            latitude = savedInstanceState.getDouble("state_data1");
            longitude = savedInstanceState.getDouble("state_data2");
        } else {
            // 加载一个最新的版本
            CircleLoadTask.load(this, session, circleInfo.getCircleId(), this);
        }

        // Shows the circle from the intent or saved state at once; a freshly loaded copy arrives
        // later through onCircleLoaded.
        refreshViews(circleInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_data", circleInfo);

        // Null pending strings are not written, so on restore getString gives null and the field
        // again means unchanged.
        if (photoPath != null) {
            outState.putString("state_state1", photoPath);
        }

        if (circleName != null) {
            outState.putString("state_state2", circleName);
        }

        if (circleDescription != null) {
            outState.putString("state_state3", circleDescription);
        }

        if (locationName != null) {
            outState.putString("state_state4", locationName);
        }

        outState.putDouble("state_data1", latitude);
        outState.putDouble("state_data2", longitude);
    }

    @Override
    public void onCircleLoaded(CircleInfo circle) {
        // The fetched copy replaces circleInfo, but refreshViews still prefers pending edits, so
        // values picked before the load finished stay on screen.
        circleInfo = circle;
        refreshViews(circleInfo);
    }

    /**
     * A failed load is ignored; the screen keeps the circle it already shows.
     */
    @Override
    public void onLoadResult(ApiResult result) {

    }

    private void initViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setRightButtonText(R.string.save);

        Button editPhotoButton = (Button) findViewById(R.id.setphoto);
        editPhotoButton.setOnClickListener(this);

        descriptionText = (ImageTextItemView) findViewById(R.id.it_iv_des);
        descriptionText.setOnClickListener(this);

        locationText = (ImageTextItemView) findViewById(R.id.it_iv_location);
        locationText.setOnClickListener(this);

        typeNameView = (TextView) findViewById(R.id.tv_typename);

        nameView = (ImageTextItemView) findViewById(R.id.it_iv_name);
        nameView.setOnClickListener(this);

        backgroundView = (ImageView) findViewById(R.id.iv_background);
        backgroundView.setOnClickListener(this);

        // The background is made two thirds as tall as the screen width returned by
        // ToastUtil.getScreenWidth; for example, a width of 1080 pixels gives a height of 720.
        int portraitSize = ToastUtil.getScreenWidth(this) * 2 / 3;
        // 计算图片大小
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        layoutParams.height = portraitSize;
        backgroundView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sub-screen leaves every pending edit as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_PICTURE) {
                // The picker returns a file path; it becomes both the pending upload and the path
                // handed back to the caller.
                String photoPath = data.getStringExtra("constant_picture");
                if (photoPath != null) {
                    // 保存图片路径
                    this.photoPath = photoPath;
                    localPicturePath = photoPath;
                    ImageView backgroundImage = (ImageView) findViewById(R.id.iv_background);
                    ImageDisplayHelper.displayDecodeImage(this, backgroundImage, this.photoPath, null);
                }
            } else if (requestCode == REQUEST_NAME) {
                // 编辑圈子名称
                circleName = data.getStringExtra("contant_value");
                nameView.setRightText(circleName);
            } else if (requestCode == REQUEST_LOCATION) {
                // On RESULT_OK the location screen must return a PoiInfo under constant_data,
                // since its name and coordinates are read directly.
                PoiInfo poiInfo = data.getParcelableExtra("constant_data");
                locationName = poiInfo.name;
                latitude = poiInfo.location.latitude;
                longitude = poiInfo.location.longitude;
                locationText.setRightText(locationName);
            } else if (requestCode == REQUEST_DESCRIPTION) {
                circleDescription = data.getStringExtra("EXTRA_TEXT");
                descriptionText.setText(circleDescription);
            }
        }
    }

    /**
     * Each field shows the pending edit when one exists and otherwise the circle's stored value,
     * so calling this again after a reload keeps the edits visible.
     */
    private void refreshViews(CircleInfo circle) {
        // 背景图片
        if (photoPath != null) {
            // A pending picture is shown through a FileProvider URI for its file; if no URI can be
            // made, the image view is left unchanged.
            Uri imageUri = FileProviderHelper.getUriForFile(this, new File(photoPath));
            ImageView backgroundImage = (ImageView) findViewById(R.id.iv_background);
            if (imageUri != null) {
                ImageDisplayHelper.displayDecodeImage(this, backgroundImage, imageUri.toString(), null);
            }
        } else {
            ImageView backgroundImage = (ImageView) findViewById(R.id.iv_background);
            ImageDisplayHelper.displayDecodeImage(this, backgroundImage, circle.getPortraitUrl(), null);
        }

        // 名称
        if (circleName != null) {
            nameView.setRightText(circleName);
        } else {
            nameView.setRightText(circle.getName());
        }

        // 简介
        if (circleDescription != null) {
            descriptionText.setText(circleDescription);
        } else {
            descriptionText.setText(circle.getDescription());
        }
        // Location text follows the same rule: a pending place name wins over the circle's stored
        // one.
        if (locationName != null) {
            locationText.setRightText(locationName);
        } else {
            locationText.setRightText(circle.getLocationName());
        }

        // 类型
        String typeName = circle.getCircleTypeName();

        // An empty or null type name leaves the text view's earlier content.
        if (!TextUtils.isEmpty(typeName)) {
            typeNameView.setText(typeName);
        }

    }

    /**
     * 保存圈子
     */
    class SaveCircleTask extends BaseTask<Void, CircleInfo, ApiResult> {

        public SaveCircleTask() {
            super(CircleEditActivity.this);
        }

        @Override
        protected void onProgressUpdate(CircleInfo... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                CircleInfo circle = circleInfo;
                if (result.getData() != null && result.getData() instanceof CircleInfo) {
                    // 已经刷新数据
                    circle = (CircleInfo) result.getData();
                }
                EventPoster.getInstance().postCircleLeave(circle.getCircleId(), circle);

                Intent data = new Intent();
                data.putExtra("cloudconstant_circleInfo", circle);
                // Null when no picture was picked in this session.
                data.putExtra("LocalPicturePath", localPicturePath);
                setResult(RESULT_OK, data);
                finish();
            } else if (result != null && result.getMessage() != null) {
                ToastUtil.show(CircleEditActivity.this, result.getMessage());
            } else {
                ToastUtil.show(CircleEditActivity.this, R.string.operation_fail);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            ApiResult photoResult = null, result = null;
            if (photoPath != null) {
                // 保存图片
                result = CircleActions.refreshCircleSettings(CircleEditActivity.this,
                        session, circleInfo.getCircleId(), photoPath);
                if (result != null && result.isSuccess()) {
                    // A successful upload's data is an AppIcon whose full and small URLs become
                    // the circle's portrait and thumbnail.
                    AppIcon icon = (AppIcon) result.getData();
                    circleInfo.setPortraitUrl(icon.getIconUrl());
                    circleInfo.setPortraitThumbnailUrl(icon.getSmallIconUrl());
                    photoPath = null;
                } else {
                    // A failed upload ends the save before location or text are sent.
                    return result;
                }
            }
            // 保存位置信息
            if (locationName != null) {
                // Coordinates go to the server as decimal strings, with longitude before latitude.
                ApiResult localResult = CircleApi.updateCircleLocation(CircleEditActivity.this, userId,
                        circleInfo.getCircleId(), String.valueOf(longitude),
                        String.valueOf(latitude), locationName);
                if (localResult != null && localResult.isSuccess()) {
                    circleInfo.setLocationName(locationName);
                    circleInfo.setLongitude(longitude);
                    circleInfo.setLatitude(latitude);
                    locationName = null;
                    result = localResult;
                } else {
                    // A failed location update ends the save with that result, leaving name and
                    // description unsent.
                    if (photoResult == null)
                        return localResult;
                }
            }
            if (circleName != null || circleDescription != null) {
                // Name and description go in one call; whichever is not being changed is passed as
                // null.
                ApiResult nameResult = CircleApi.updateCircleInfo(CircleEditActivity.this, userId,
                        circleInfo.getCircleId(), circleName, circleDescription, null);
                if (nameResult != null && nameResult.isSuccess()) {
                    // The locally stored circle is read once so that its name and description can
                    // be set on that object as well as written through CircleDao.
                    CircleInfo dbCircle = ContactRepository.getCircle(
                            CircleEditActivity.this, session, circleInfo.getCircleId());
                    if (circleName != null) {
                        circleInfo.setName(circleName);
                        CircleDao.setCircleName(CircleEditActivity.this, userId, circleInfo.getCircleId(), circleName);
                        if (dbCircle != null) {
                            dbCircle.setName(circleName);
                        }
                        circleName = null;
                    }
                    if (circleDescription != null) {
                        circleInfo.setDescription(circleDescription);
                        CircleDao.setCircleDescription(CircleEditActivity.this, userId, circleInfo.getCircleId(), circleDescription);
                        if (dbCircle != null) {
                            dbCircle.setDescription(circleDescription);
                        }
                        circleDescription = null;
                    }
                    result = nameResult;
                } else {
                    // A failed text update ends the save with that result.
                    if (photoResult == null)
                        return nameResult;
                }
            }

            if (photoResult == null) {
                // Fetches the circle again after the updates. A successful fetch becomes the
                // returned result, so onPostExecute can take its data as the new circle; a failed
                // fetch keeps the last update's result.
                ApiResult exitResult = CircleActions.refreshCircleInfo(CircleEditActivity.this, userId, circleInfo.getCircleId());
                if (exitResult != null && exitResult.isSuccess()) {
                    result = exitResult;
                }
            }

            return result;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cover button and the background image both open the same picker.
        if (id == R.id.setphoto) {
            SelectPictureActivity.startSetCover(this, REQUEST_PICK_PICTURE);
        } else if (id == R.id.iv_background) {
            SelectPictureActivity.startSetCover(this, REQUEST_PICK_PICTURE);
        } else if (id == R.id.it_iv_name) {
            Intent intent = new Intent(this, PostMovementEditActivity.class);
            intent.putExtra("contant_type", 5);
            // The name and description editors are seeded with the pending value when it is
            // non-empty, and otherwise with the circle's stored value.
            if (!TextUtils.isEmpty(circleName)) {
                intent.putExtra("contant_value", circleName);
            } else {
                intent.putExtra("contant_value", circleInfo.getName());
            }
            startActivityForResult(intent, REQUEST_NAME);
        } else if (id == R.id.it_iv_des) {
            Intent intent = new Intent(this, CircleCreateIntroActivity.class);
            if (!TextUtils.isEmpty(circleDescription)) {
                intent.putExtra("EXTRA_TEXT", circleDescription);
            } else {
                intent.putExtra("EXTRA_TEXT", circleInfo.getDescription());
            }
            startActivityForResult(intent,REQUEST_DESCRIPTION);
        } else if (id == R.id.it_iv_location) {
            Intent intent = new Intent(this, LocationActivity.class);
            // The location screen is given only the circle's stored coordinates, even when a new
            // location is pending.
            intent.putExtra("EXTRA_LAT", circleInfo.getLatitude());
            intent.putExtra("EXTRA_LNG", circleInfo.getLongitude());
            startActivityForResult(intent, REQUEST_LOCATION);
        }
    }

    private void startSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SaveCircleTask().executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new SaveCircleTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // With any pending edit, leaving needs confirmation; confirming calls finish() without
        // setting a result, so the pending edits are dropped and the caller receives none.
        if (circleName != null || circleDescription != null
                || locationName != null || photoPath != null) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage(getString(R.string.sure_toexit));
            builder.showButtons();
            builder.setTitle("");
            builder.disableCancel();
            ConfirmDialog dialog2 = builder.show();
            dialog2.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    dialog.dismiss();
                    // 放弃修改，退出此页面
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView view, View target, int index) {
        // Index 0 goes through onBackPressed, so pending edits still ask for confirmation; index 1
        // is the save action and does nothing when no edit is pending.
        if (index == 0) {
            onBackPressed();
        } else if (index == 1) {
            if (circleName != null || circleDescription != null
                    || locationName != null || photoPath != null) {
                startSave();
            }
        }

    }
}
