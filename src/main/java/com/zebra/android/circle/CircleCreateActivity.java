/*
 * Runs the two-step flow for creating a circle: choose a category from a grid, then fill in a
 * cover photo, name, intro and location and submit. Each step is a ViewStub that is inflated the
 * first time it is shown, and switching steps toggles their visibility. The current step and
 * chosen type survive recreation through the saved state bundle. The nested form class launches
 * editor screens through the host activity, and onActivityResult sends their results back to it.
 * The right title button validates the form and passes a CircleInfo to CircleActions, whose
 * callback opens the new circle's group chat and finishes.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.util.ToastUtil;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.movement.MovementClassListHelper;
import com.zebra.android.movement.PostMovementEditActivity;
import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.io.File;

public class CircleCreateActivity extends ActivityBase implements View.OnClickListener, MovementClassListHelper.OnClassClickListener,
        TopTitleView.OnTopTitleViewClickListener, CircleActions.CircleCreateCallback
{
    private final String tag = CircleCreateActivity.class.getName();
    private static final int STEP_CHOOSE_TYPE = 0;
    /**
     * Equals 1; the two step values pick which ViewStub showStepWithState shows.
     */
    private static final int STEP_FILL_INFO = STEP_CHOOSE_TYPE + 1;
    private TopTitleView titleView;
    private SettingsApi session;

    private View chooseTypeView;
    private MovementClassListHelper typeChooser;

    private View fillInfoView;
    private CircleInfoFormView infoForm;

    /**
     * Saved in onSaveInstanceState. The left title button moves it from STEP_FILL_INFO back to
     * STEP_CHOOSE_TYPE.
     */
    private int step = STEP_CHOOSE_TYPE;
    /**
     * Set by a grid tap and cleared when going back. Submitting needs it to be non-null.
     */
    private MovementClass selectedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_create);
        session = Navigator.getSession(CircleCreateActivity.this);
        if(savedInstanceState != null){
            // Restored before initViews so the first step shown matches the one left before
            // recreation. selectedType comes back null if it was not saved.
            step = savedInstanceState.getInt("state_state1");
            selectedType = savedInstanceState.getParcelable("state_data1");
        }
        initViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("state_state1",step);
        // Saved only when a type is chosen, so on restore getParcelable returns null for an
        // unchosen type.
        if(selectedType != null)
        outstate.putParcelable("state_data1",selectedType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the form. While the form has never been shown, infoForm is
        // null and results are dropped.
        if (resultCode == RESULT_OK && infoForm != null) {
            infoForm.handleResult(requestCode, data);
        }
    }

    private void initViews(Bundle savedInstanceState) {
        titleView = (TopTitleView) findViewById(R.id.title_bar);
        titleView.setTopTitleViewClickListener(this);

        // The saved state is passed only on this first display so the type grid can restore
        // itself. Later calls through showStep pass null.
        showStepWithState(step, savedInstanceState);
    }

    private void showStep(int index) {
        showStepWithState(index, null);
    }

    private void showStepWithState(int index, Bundle savedInstanceState) {
        if (index == STEP_CHOOSE_TYPE) {
            // A ViewStub can be inflated only once and leaves the hierarchy afterwards, so the
            // inflated view is kept and reused on later visits.
            if (chooseTypeView == null) {
                chooseTypeView = ((ViewStub) findView(R.id.vs_choose_type)).inflate();
                GridView gridView = (GridView) chooseTypeView.findViewById(R.id.gridview);
                // This activity is the grid's listener, so a tapped category lands in
                // onClassClick.
                typeChooser = new MovementClassListHelper(this, session, gridView, MovementClassListHelper.MODE_VIEW, true);
                typeChooser.setListener(this);
                typeChooser.load(savedInstanceState);
            }
            chooseTypeView.setVisibility(View.VISIBLE);

            if (fillInfoView != null) {
                fillInfoView.setVisibility(View.GONE);
            }
            // The first step has no right button, so submitting can only start from the form.
            titleView.hideRightButtons();
            titleView.setTitle(getString(R.string.circle_create_choose_type));
        } else if (index == STEP_FILL_INFO) {
            if (fillInfoView == null) {
                fillInfoView = ((ViewStub) findView(R.id.vs_fill_information)).inflate();
                // The form and its view are created once and kept. Values already entered survive
                // going back to the grid and returning.
                infoForm = new CircleInfoFormView(this, session, fillInfoView);
            }
            fillInfoView.setVisibility(View.VISIBLE);

            if (chooseTypeView != null) {
                chooseTypeView.setVisibility(View.GONE);
            }
            // The type label is refreshed on each visit because the chosen type may have changed
            // since the last one.
            infoForm.showType(selectedType);
            titleView.setRightButtonText(R.string.done);
            titleView.setTitle(getString(R.string.circle_create_fill_information));
        }
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
    }

    @Override
    public void onClassClick(MovementClass movementClass) {
        selectedType = movementClass;
        step = STEP_FILL_INFO;
        // step is updated before the switch so a rotation on the form restores the form.
        showStep(step);
    }

    /**
     * Checks name, then intro, then location name; the first empty one shows its toast and the
     * method returns false. For example, name "Run" with no intro shows the intro toast. A cover
     * photo is not required.
     */
    private boolean validateForm() {
        boolean isSucc = false;
        if (TextUtils.isEmpty(infoForm.getName())) {
            ToastUtil.show(self, R.string.circle_name_empty);
        } else if (TextUtils.isEmpty(infoForm.getIntro())) {
            ToastUtil.show(self, R.string.circle_intro_empty);
        } else if (TextUtils.isEmpty(infoForm.getLocationName())) {
            ToastUtil.show(self, R.string.circle_position_empty);
        } else {
            isSucc = true;
        }
        return isSucc;
    }

    @Override
    public void onCircleCreated(CircleInfo circleInfo, boolean success) {
        // Opens the new circle's group chat, then reports RESULT_OK to the caller and closes.
        Navigator.startGroupChatWithFlag(this,circleInfo,true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int index) {
        // Index 1 is the right "done" button. On the first step selectedType or infoForm is null,
        // so the press does nothing.
        if (index == 1) {
            if (selectedType == null || infoForm == null || !validateForm()) {
                return;
            }
            CircleInfo circle = new CircleInfo();
            circle.setCircleType(selectedType.getClassId());
            circle.setCircleTypeName(selectedType.getClassName());
            circle.setName(infoForm.getName());
            circle.setDescription(infoForm.getIntro());
            // Coordinates come from the chosen location; validation has already required a
            // location name, so a place was picked.
            circle.setLatitude(infoForm.getLatitude());
            circle.setLongitude(infoForm.getLongitude());
            circle.setLocationName(infoForm.getLocationName());

            CircleActions action = new CircleActions(this, session);
            // The cover path is passed separately and is null when no cover was chosen.
            action.createCircle(this, session, circle, infoForm.getPhotoPath(), this);
        } else if (index == 0) {
            // Back on the form returns to the type grid and clears the choice; back on the grid
            // closes the screen.
            if (step == STEP_FILL_INFO) {
                step = STEP_CHOOSE_TYPE;
                selectedType = null;
                showStep(step);
            } else {
                finish();
            }
        }
    }

    /**
     * Holds the values entered on the form. The nested class is static, so it keeps an explicit
     * reference to the activity, which launches the editors and forwards their results to
     * handleResult.
     */
    private static class CircleInfoFormView implements View.OnClickListener {

        /**
         * These request codes are shared by onClick and handleResult. The activity forwards every
         * successful result here, so each code must stay distinct.
         */
        private static final int REQUEST_PHOTO = 1;
        private static final int REQUEST_LOCATION = 2;
        private static final int REQUEST_NAME = 3;
        private static final int REQUEST_INTRO = 4;
        private final View rootView;
        private final CircleCreateActivity activity;
        private ImageTextItemView nameItem, introItem, locationItem;
        private ImageView backgroundView;
        private double latitude, longitude;
        private String name, intro;
        private String photoPath, locationName;

        public CircleInfoFormView(CircleCreateActivity activity, SettingsApi session, View rootView) {
            this.activity = activity;
            this.rootView = rootView;
            Button select = (Button) rootView.findViewById(R.id.setphoto);
            select.setOnClickListener(this);

            nameItem = (ImageTextItemView) rootView.findViewById(R.id.it_iv_name);
            nameItem.setOnClickListener(this);

            backgroundView = (ImageView) rootView.findViewById(R.id.iv_background);
            final ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
            // The cover area is two thirds as tall as the screen is wide, so a 1080-pixel-wide
            // screen gives a height of 720.
            layoutParams.height = ToastUtil.getScreenWidth(this.activity) * 2 / 3;
            backgroundView.setLayoutParams(layoutParams);
            backgroundView.setOnClickListener(this);

            introItem = (ImageTextItemView) rootView.findViewById(R.id.iv_it_des);
            introItem.setOnClickListener(this);

            locationItem = (ImageTextItemView) rootView.findViewById(R.id.it_iv_location);
            locationItem.setOnClickListener(this);
        }

        public void showType(MovementClass type) {
            TextView typeNameTxv = (TextView) rootView.findViewById(R.id.tv_typename);
            typeNameTxv.setText(type.getClassName());
        }

        @Override
        public void onClick(View v) {
            final int vid = v.getId();
            // The button and the cover image both open the cover picker under the same request
            // code.
            if (vid == R.id.setphoto) {
                SelectPictureActivity.startSetCoverForResult(activity, REQUEST_PHOTO);
            } else if (vid == R.id.iv_background) {
                SelectPictureActivity.startSetCoverForResult(activity, REQUEST_PHOTO);
            } else if (vid == R.id.it_iv_name) {
                final Intent intent = new Intent(activity, PostMovementEditActivity.class);
                // The current name is sent for prefilling only when one has already been set.
                intent.putExtra("contant_type", 5);
                if (!TextUtils.isEmpty(name)) {
                    intent.putExtra("contant_value", name);
                }
                activity.startActivityForResult(intent, REQUEST_NAME);
            } else if (vid == R.id.iv_it_des) {
                final Intent intent = new Intent(activity, CircleCreateIntroActivity.class);
                if (!TextUtils.isEmpty(intro)) {
                    intent.putExtra(CircleCreateIntroActivity.EXTRA_TEXT_KEY, intro);
                }
                activity.startActivityForResult(intent, REQUEST_INTRO);
            } else if (vid == R.id.it_iv_location) {
                final Intent intent = new Intent(activity, LocationActivity.class);
                // The current coordinates are sent, which are 0.0 before any location is picked.
                intent.putExtra("EXTRA_LAT", latitude);
                intent.putExtra("EXTRA_LNG", longitude);
                activity.startActivityForResult(intent, REQUEST_LOCATION);
            }
        }

        public void handleResult(int requestCode, Intent data) {
            if (requestCode == REQUEST_PHOTO) {
                String path = data.getStringExtra("constant_picture");
                // A missing path keeps the previous cover. The image is shown through a
                // FileProvider URI, and display is skipped when no URI is returned.
                if (path != null) {
                    photoPath = path;
                    File file = new File(photoPath);
                    Uri uri= FileProviderHelper.getUriForFile(activity,file);
                    if(uri!=null){
                        ImageDisplayHelper.displayAlbumImage(activity, backgroundView, uri.toString(), null);
                    }
                }
            } else if (requestCode == REQUEST_NAME) {
                name = data.getStringExtra("contant_value");
                nameItem.setRightText(name);
            } else if (requestCode == REQUEST_LOCATION) {
                // The name and coordinates are copied from the returned PoiInfo; locationName is
                // what validateForm later checks.
                PoiInfo circle = data.getParcelableExtra("constant_data");
                locationName = circle.name;
                latitude = circle.location.latitude;
                longitude = circle.location.longitude;
                locationItem.setRightText(locationName);
            } else if (requestCode == REQUEST_INTRO) {
                // The intro screen only returns text that has been trimmed and is non-empty.
                intro = data.getStringExtra(CircleCreateIntroActivity.EXTRA_TEXT_KEY);
                introItem.setText(intro);
            }
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getName() {
            return name;
        }

        public String getPhotoPath() {
            return photoPath;
        }

        public String getIntro() {
            return intro;
        }

    }
}
