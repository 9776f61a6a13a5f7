/*
 * Shows one movement's details in a list with a header and a footer, and lets the user sign up,
 * cancel, request a refund, share, open the album, the circle or people's profiles. The movement
 * comes from the intent. It is bound at once, then reloaded by LoadMovementTask, which passes each
 * Movement, MovementInfo or CircleInfo it obtains to the matching bind method on the UI thread.
 * bindActionButton chooses one action for the main button and stores it in actionType, and onClick
 * carries that action out. A successful cancel sets hasChanged and reloads from the server.
 * Leaving the screen then reports RESULT_OK when it was opened for a result.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.bo.User;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.MovementDao;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.share.ShareTextProvider;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.ui.photo.PhotoPreviewActivity;
import com.zebra.android.util.FeeCalculator;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.util.XCircleIndicator;
import com.zebra.android.view.BannerGallery;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.dialog.ConfirmDialog;
import app.api.ActivityApi;
import app.api.ApiClient;
import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import hk.taldazo.common.log.LogUtil;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.data.session.AccountFlow;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.AppPrefs;
import app.settings.SettingsApi;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles view clicks, list item clicks and title bar clicks, so onClick and
 * onTopTitleClick branch on the view id or the button index.
 */
public class MovementDetailActivity extends DialogActivityBase implements
        View.OnClickListener, AdapterView.OnItemClickListener, TopTitleView.OnTopTitleViewClickListener {

    private static final String TAG = MovementDetailActivity.class.getName();

    /**
     * Intent extra set only by the preview starters. When true, it switches the screen to
     * local-only loading, hides sharing and blocks the main action.
     */
    private static final String KEY_IS_PREVIEW = "EXTRA_IS_PREVIEW";

    /**
     * Intent extra set by startFromTicket. Together with isSignupCancelled, it makes leaving the
     * screen also close the ticket screen.
     */
    private static final String KEY_IS_FROMTICK = "EXTRA_IS_FROMTICK";

    /**
     * Request code for the album screen. onActivityResult only handles results that carry this
     * code together with RESULT_OK.
     */
    private final int REQUEST_CODE = 11;

    private TopTitleView titleBar;

    private TextView yuanTextView;

    private TextView subjectTextView;

    private TextView dateTextView;

    private TextView endDateTextView;

    private TextView locationTextView;

    private TextView signText;

    private TextView signNumberTextView;

    private TextView movementDesText;

    private TextView publisherDesText;

    private TextView albumTipText;

    private TextView publisherNameText;

    /**
     * Filled in initViews from the children of photoLayout, so the number of album thumbnails
     * shown is capped by the layout, not by code.
     */
    private ImageView[] albumImages;

    private LinearLayout photoLayout;

    private LinearLayout signPortraitLayout;

    private View photoLineView;

    private View signLineView;

    /**
     * Six fixed portrait slots, so at most six sign-up users are drawn whatever the size of the
     * sign-up list.
     */
    private final int[] portraitIds = {R.id.iv_portrait1, R.id.iv_portrait2, R.id.iv_portrait3,
            R.id.iv_portrait4, R.id.iv_portrait5, R.id.iv_portrait6};

    private View publisherView;

    private ImageView publisherArrow;

    /**
     * Replaced on every bindMovement call; click handlers and the cancel dialogs read the latest
     * bound value.
     */
    private Movement movement;

    /**
     * Server detail, set by bindExtraInfo or refreshMovementInfo and kept across recreation. It is
     * the only source of the share URL and one source of the circle.
     */
    private MovementInfo movementInfo;

    private Button actionButton;

    private RelativeLayout joinedLayout;

    private RelativeLayout albumLayout;

    private ListView listView;

    private ImageButton shareButton;

    private ShareTextProvider shareHelper;

    /**
     * Set only after a successful sign-up cancel. With isFromTicket it makes back or the left
     * title button close the ticket screen and post a status event.
     */
    private boolean isSignupCancelled;

    private boolean isFromTicket;

    private MovementImagePagerAdapter bannerAdapter;

    private MovementImageAdapter adapter;

    private AlertDialogBuilder blockDialog;

    private XCircleIndicator indicator;

    private BannerGallery banner;

    private View circleTopView;

    private View circleLineView;

    private View circleView;

    private ImageView circleImage;

    private TextView circleNameText;

    private TextView circleNumberText;

    private SettingsApi currentUser;

    /**
     * Read from the intent only in preview mode. When present it wins over the movement's own
     * circle name and image, and over movementInfo when the circle row is clicked.
     */
    private CircleInfo previewCircle;

    private boolean isPreview = false;

    private Handler resultHandler = new Handler();

    /**
     * -1 means no action; bindActionButton leaves it at -1 for the disabled states, and onClick
     * then does nothing but the login or preview checks.
     */
    private int actionType = -1;

    /**
     * True only for the two startForResult variants, which put the "contant_flag" extra.
     */
    private boolean isForResult = false;

    /**
     * Set after a successful cancel and saved in the instance state, so a recreated screen still
     * reports RESULT_OK on leave.
     */
    private boolean hasChanged = false;

    /**
     * Puts the flag that makes onBackPressed and the left title button return RESULT_OK when
     * something changed here.
     */
    public static void startForResult(Activity activity, Movement movement, int requestCode) {
        Intent intent = new Intent(activity, MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResultFromFragment(Fragment fragment, Movement movement,
            int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, Movement movement) {
        Intent intent = new Intent(activity, MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        activity.startActivity(intent);
    }

    /**
     * The ticket flag is put only when isFromTick is true; otherwise onCreate reads its default of
     * false.
     */
    public static void startFromTicket(Activity activity, Movement movement, boolean isFromTick) {
        Intent intent = new Intent(activity, MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        if (isFromTick) {
            intent.putExtra(KEY_IS_FROMTICK, true);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens preview mode, in which the movement may lack an activity id. circleInfo is optional
     * and, when given, is shown instead of the movement's own circle data.
     */
    public static void startPreview(Context context, Movement movement, CircleInfo circleInfo) {
        Intent intent = new Intent(context, MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        if (circleInfo != null) {
            intent.putExtra("cloudconstant_circleInfo", circleInfo);
        }
        intent.putExtra(KEY_IS_PREVIEW, true);
        context.startActivity(intent);
    }

    public static void startPreviewFromFragment(Fragment fragment, Movement movement,
            CircleInfo circleInfo) {
        Intent intent = new Intent(fragment.getActivity(), MovementDetailActivity.class);
        intent.putExtra("constant_data", movement);
        if (circleInfo != null) {
            intent.putExtra("cloudconstant_circleInfo", circleInfo);
        }
        intent.putExtra(KEY_IS_PREVIEW, true);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is cleared in onDestroy; server calls use resultHandler, which is never cleared.
        handler = new Handler();
        // May be null. isValid below then finishes the screen before any view is created.
        movement = getIntent().getParcelableExtra("constant_data");
        isPreview = getIntent().getBooleanExtra(KEY_IS_PREVIEW, isPreview);
        if (isPreview) {
            previewCircle = getIntent().getParcelableExtra("cloudconstant_circleInfo");
        }
        isFromTicket = getIntent().getBooleanExtra(KEY_IS_FROMTICK, false);
        isForResult = getIntent().getBooleanExtra("contant_flag", false);
        // Runs before setContentView, so an invalid start ends here with no views. The lifecycle
        // methods check banner for this reason.
        if (!isValid()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_movement_detail);
        currentUser = Navigator.getSession(this);
        shareHelper = ShareTextProvider.newInstance(self);
        // A restored MovementInfo is bound instead of the intent movement, so a recreated screen
        // shows the last server data before reloading.
        if (savedInstanceState != null) {
            movementInfo = savedInstanceState.getParcelable("state_data");
            hasChanged = savedInstanceState.getBoolean("state_state");
        }
        adapter = new MovementImageAdapter(this);
        initViews();
        if (movementInfo != null) {
            bindExtraInfo(movementInfo);
        } else {
            bindMovement(movement);
        }
        // Preview reads only the local store. Otherwise reloadDetail(false) starts a task that
        // binds the cached server detail, then the fresh one. requestDetail then removes the
        // stored local copy of this movement on a pool thread.
        if (isPreview) {
            startLoadTask(movement, true, false);
        } else {
            reloadDetail(false);
            requestDetail();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no server detail has arrived yet, so a restore then falls back
        // to the intent movement.
        if (movementInfo != null) {
            outState.putParcelable("state_data", movementInfo);
        }
        outState.putBoolean("state_state", hasChanged);
    }

    /**
     * A null movement enters the branch and makes the result false; a
     * preview with a non-null movement skips the check entirely, so a preview may have no id.
     */
    private boolean isValid() {
        boolean result = true;
        //预览模式可以无movement id
        if (!isPreview || movement == null) {
            if (movement != null && !TextUtils.isEmpty(movement.getActivityId())) {
                LogUtil.e(TAG, " Movement id can not be null");
            } else {
                // Reached when the movement is null or its id is empty. For example, a non-preview
                // start with id "" returns false, and onCreate finishes.
                result = false;
            }
        }
        return result;
    }

    private void requestDetail() {
        // Runs on a pool thread because it deletes from the local store. It removes the row for
        // the current user id and this activity id, and leaves the bound views unchanged.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                String userId = Session.getUserId(currentUser);
                MovementDao.deleteMovementById(MovementDetailActivity.this, userId,
                        movement.getActivityId());
            }
        });
    }

    /**
     * forced=true skips the cached read and asks the server directly; false makes the task publish
     * the cached detail first. The cancel callbacks pass true, and onCreate passes false.
     */
    private void reloadDetail(boolean forced) {

        startLoadTask(movement, false, !forced);
    }

    /**
     * Must run after the adapter is created in onCreate and before any bind method, because every
     * bind writes to the fields looked up here.
     */
    void initViews() {

        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        yuanTextView = (TextView) findView(R.id.tv_fee);
        actionButton = (Button) findView(R.id.bt_action);
        actionButton.setOnClickListener(this);
        shareButton = (ImageButton) findView(R.id.bt_share);
        if (isPreview) {
            shareButton.setVisibility(View.GONE);
            titleBar.setTitle(getString(R.string.preview));
        } else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
        }
        View headView = View.inflate(this, R.layout.movement_detail_header, null);
        View footerView = View.inflate(this, R.layout.movement_detail_footer, null);
        subjectTextView = (TextView) headView.findViewById(R.id.tv_subject);
        dateTextView = (TextView) headView.findViewById(R.id.tv_date);
        endDateTextView = (TextView) headView.findViewById(R.id.tv_end_date);
        locationTextView = (TextView) headView.findViewById(R.id.tv_location);
        publisherView = headView.findViewById(R.id.iv_publisher);
        publisherView.setOnClickListener(this);
        publisherArrow = (ImageView) footerView.findViewById(R.id.iv_right);
        publisherDesText = (TextView) headView.findViewById(R.id.tv_publisher_des);
        movementDesText = (TextView) headView.findViewById(R.id.tv_movement_des);
        listView = (ListView) findView(R.id.listview);
        // Header and footer are added before setAdapter, which older Android versions require.
        // They are passed as not selectable, so tapping them does not reach onItemClick.
        listView.addHeaderView(headView, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setOnItemClickListener(this);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        publisherNameText = (TextView) headView.findViewById(R.id.tv_publisher_name);
        signText = (TextView) footerView.findViewById(R.id.tv_sign);
        signNumberTextView = (TextView) footerView.findViewById(R.id.tv_sign_number);
        signPortraitLayout = (LinearLayout) footerView.findViewById(R.id.ll_sign_portrait);
        joinedLayout = (RelativeLayout) footerView.findViewById(R.id.rl_joined);
        joinedLayout.setOnClickListener(this);
        albumLayout = (RelativeLayout) footerView.findViewById(R.id.rl_album);
        albumLayout.setOnClickListener(this);
        photoLayout = (LinearLayout) footerView.findViewById(R.id.ll_photo);
        photoLayout.setOnClickListener(this);
        albumTipText = (TextView) footerView.findViewById(R.id.tv_album_tip);
        photoLineView = footerView.findViewById(R.id.iv_line_photo);
        signLineView = footerView.findViewById(R.id.iv_line_portrait);
        indicator = (XCircleIndicator) headView.findViewById(R.id.indicator);
        // The number of album thumbnails equals the child count of photoLayout. bindAlbumPhotos
        // loops only up to this length.
        int count = photoLayout.getChildCount();
        albumImages = new ImageView[photoLayout.getChildCount()];
        for (int i = 0; i < count; i++) {
            albumImages[i] = (ImageView) photoLayout.getChildAt(i);
        }
        banner = (BannerGallery) headView.findViewById(R.id.banner);

        bannerAdapter = new MovementImagePagerAdapter(this, banner);
        locationTextView.setOnClickListener(this);
        if (isPreview) {
            titleBar.setLeftButtonVisible(View.GONE);
            titleBar.setLeftButton2Visible(View.VISIBLE);
        }
        // 所属圈子
        circleTopView = footerView.findViewById(R.id.rl_circle_top);
        circleLineView = footerView.findViewById(R.id.rl_circle_line);
        circleView = footerView.findViewById(R.id.rl_circle);
        circleView.setOnClickListener(this);
        circleImage = (ImageView) findViewById(R.id.iv_circle_portrait).findViewById(R.id.iv_icon);
        circleNameText = (TextView) footerView.findViewById(R.id.tv_circle_name);
        circleNumberText = (TextView) footerView.findViewById(R.id.tv_circle_number);
    }

    /**
     * Stores the detail first, so share and circle clicks can use it, then binds its movement. The
     * circle row gets member counts only when the detail carries a CircleInfo.
     */
    private void bindExtraInfo(MovementInfo info) {
        movementInfo = info;
        bindMovement(info.getMovement());
        if (info.getCircleInfo() != null) {
            bindCircle(info.getCircleInfo());
        }
    }

    /**
     * Shows the circle row with a member count such as "12/50", built from getMemberCount and
     * getMaxCount. This overrides the hidden count set by bindMovement.
     */
    private void bindCircle(CircleInfo circleInfo) {
        circleTopView.setVisibility(View.VISIBLE);
        circleLineView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);
        circleNumberText.setVisibility(View.VISIBLE);
        circleNameText.setText(circleInfo.getName());
        ImageDisplayHelper.displayIcon(this, circleImage, circleInfo.getPortraitThumbnailUrl());
        circleNumberText.setText(circleInfo.getMemberCount() + "/" + circleInfo.getMaxCount());
    }

    /**
     * The field is replaced before the helpers run, because each helper reads this.movement rather
     * than the parameter. With a circle id the row shows the preview circle or the movement's own
     * name and image, and the count stays hidden until bindCircle. The block dialog is checked on
     * every bind.
     */
    private void bindMovement(Movement movement) {
        //Set Activity Data
        this.movement = movement;
        bindMovementDetails();
        bindBanner();
        bindActionButton();
        bindSignUpPortraits();
        bindAlbumPhotos(movement.getActivityPhotoGalleryList());
        if (TextUtils.isEmpty(this.movement.getCircleId())) {
            circleTopView.setVisibility(View.GONE);
            circleLineView.setVisibility(View.GONE);
            circleView.setVisibility(View.GONE);
        } else {
            circleTopView.setVisibility(View.VISIBLE);
            circleLineView.setVisibility(View.VISIBLE);
            circleView.setVisibility(View.VISIBLE);
            if (previewCircle != null) {
                circleNameText.setText(previewCircle.getName());
                ImageDisplayHelper.displayIcon(this, circleImage, previewCircle
                        .getPortraitThumbnailUrl());
            } else {
                circleNameText.setText(this.movement.getCircleName());
                ImageDisplayHelper.displayIcon(this, circleImage, this.movement.getCircleImageUrl());
            }
            circleNumberText.setVisibility(View.GONE);
        }
        showBlockedDialog(this.movement);
    }

    /**
     * Null and empty lists are treated the same. With no photos the tip depends on who is viewing.
     * The publisher and signed-up users get the participant tip, and a movement with no sign-ups
     * gets the tourist tip. When others have signed up but the viewer is not among them, the tip
     * text is left as it was.
     */
    private void bindAlbumPhotos(List<AlbumPhoto> albumPhotos) {
        if (albumPhotos == null || albumPhotos.isEmpty()) {
            photoLayout.setVisibility(View.GONE);
            photoLineView.setVisibility(View.GONE);
            if (movement.getPublisherUserId() != null
                    && movement.getPublisherUserId().equals(Session.getUserId(currentUser))) {
                albumTipText.setText(getString(R.string.empty_photo_participant));
            } else {
                if (movement.getSignUpUserList() != null && movement.getSignUpUserList().size() > 0) {
                    if (Session.isLoggedIn(currentUser)) {
                        for (int i = 0; i < movement.getSignUpUserList().size(); i++) {
                            if (Session.getUserId(currentUser).equals(
                                    movement.getSignUpUserList().get(i)
                                            .getUserId())) {
                                albumTipText.setText(getString(R.string.empty_photo_participant));
                                return;
                            }
                        }
                    }
                } else {
                    albumTipText.setText(getString(R.string.empty_photo_tourist));
                }
            }
        } else {
            // With photos the tip becomes "more". For example, two photos and four slots show
            // slots 0 and 1 and make slots 2 and 3 INVISIBLE, so the row keeps its width.
            albumTipText.setText(getString(R.string.more));
            int count = albumPhotos.size();
            photoLayout.setVisibility(View.VISIBLE);
            photoLineView.setVisibility(View.VISIBLE);
            for (int i = 0; i < count && i < albumImages.length; i++) {
                albumImages[i].setVisibility(View.VISIBLE);
                ImageDisplayHelper.displayLoadingIfEmpty(self, albumImages[i], albumPhotos.get(i)
                        .getPhotoUrlSmall(), R.drawable.default_loading_small);
            }
            if (count < albumImages.length) {
                for (int i = count, length = albumImages.length; i < length; i++) {
                    albumImages[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Driven by two values that may differ. getSignUpNumber sets the label, the count and whether
     * the joined row is clickable. getSignUpUserList supplies the portraits, up to the six slots.
     */
    private void bindSignUpPortraits() {
        final Movement movement = this.movement;
        if (movement.getSignUpNumber() > 0) {
            signText.setText(R.string.joined);
            joinedLayout.setEnabled(true);
            signNumberTextView.setText(String.valueOf(movement.getSignUpNumber()));
            publisherArrow.setVisibility(View.VISIBLE);
        } else {
            joinedLayout.setEnabled(false);
            signText.setText(R.string.none_join);
            signNumberTextView.setText("");
            publisherArrow.setVisibility(View.GONE);
        }
        if (movement.getSignUpUserList() != null && movement.getSignUpUserList().size() > 0) {
            int count = movement.getSignUpUserList().size();
            signPortraitLayout.setVisibility(View.VISIBLE);
            signLineView.setVisibility(View.VISIBLE);
            for (int i = 0; i < count && i < portraitIds.length; i++) {
                MovementSignUpUser signUpUser = movement.getSignUpUserList().get(i);
                View view = signPortraitLayout.findViewById(portraitIds[i]);
                view.setVisibility(View.VISIBLE);
                // The sign-up user is kept in the view's tag, so portraitClickListener can open
                // that user's profile without an index lookup.
                view.setTag(R.id.iv_portrait, signUpUser);
                view.setOnClickListener(portraitClickListener);
                ImageView portrait = (ImageView) view.findViewById(R.id.iv_icon);
                ImageDisplayHelper.displayBorderedPortrait(self, portrait, signUpUser.getIconUrl());
            }
            if (count < portraitIds.length) {
                for (int i = count; i < portraitIds.length; i++) {
                    findViewById(portraitIds[i]).setVisibility(View.INVISIBLE);
                }
            }
        } else {
            signPortraitLayout.setVisibility(View.GONE);
            signLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all six portrait slots. Without a login it asks the user to log in instead of
     * opening the profile stored in the tag.
     */
    private final View.OnClickListener portraitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
            } else {
                MovementSignUpUser user = (MovementSignUpUser) v.getTag(R.id.iv_portrait);
                Navigator.openUserProfile(MovementDetailActivity.this, currentUser, user
                        .getUserId(), user.getName());
            }
        }
    };

    /**
     * The location is the area, plus a space and the address when an address exists. The fee
     * prefix is "HK$" for currency type 3 and "￥" for any other type.
     */
    private void bindMovementDetails() {
        Movement movement = this.movement;
        subjectTextView.setText(movement.getTheme());
        String date = MatchTextFormatter.formatActivityTime(this, movement);
        dateTextView.setText(date);
        if (!TextUtils.isEmpty(movement.getAddress())) {
            locationTextView.setText(movement.getArea() + " " + movement.getAddress());
        } else {
            locationTextView.setText(movement.getArea());
        }

        ImageView portrait = (ImageView) publisherView.findViewById(R.id.iv_icon);
        ImageDisplayHelper.displayBorderedPortrait(self, portrait, movement.getPublisherIconUrl());
        publisherNameText.setText(movement.getPublisherName());
        int fee = movement.getBudget();
        String HKType = "";
        if (movement.getCurrencyType() == 3) {
            HKType = "HK$";
        } else {

            HKType = "￥";
        }

        // hasQi wins over a zero fee and uses the price_least format. Otherwise 0 shows the free
        // text, and for example 50 shows "￥50". bindActionButton may later overwrite this text
        // with the payment price.
        if (movement.hasQi()) {
            yuanTextView.setText(HKType
                    + getString(R.string.price_least, Integer.valueOf(fee)));
        } else if (fee == 0) {
            yuanTextView.setText(getString(R.string.free_of_charge));
        } else {
            yuanTextView.setText(HKType + String.valueOf(fee));
        }

        String endDate;
        endDate = MatchTextFormatter.formatActivityEndTime(movement);
        // The end-date view is only ever made visible here. An empty end date leaves it as the
        // layout or an earlier bind left it.
        if (!TextUtils.isEmpty(endDate)) {
            endDateTextView.setVisibility(View.VISIBLE);
            endDateTextView.setText(getString(R.string.join_end, endDate));
        }

        //show publisher me data

        if (movement.isShowingMeData()) {
            // In preview the publisher is the current user, so the description comes from the
            // session user rather than from the movement.
            if (isPreview) {
                User user = Session.getUser(currentUser);
                publisherDesText.setVisibility(View.VISIBLE);
                publisherDesText.setText(user.getMeData());
            } else {
                if (!TextUtils.isEmpty(movement.getMeData())) {
                    publisherDesText.setVisibility(View.VISIBLE);
                    publisherDesText.setText(movement.getMeData());
                } else {
                    publisherDesText.setVisibility(View.GONE);
                }
            }
        } else {
            publisherDesText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(movement.getIntroduction())) {
            movementDesText.setVisibility(View.VISIBLE);
            movementDesText.setText(movement.getIntroduction());
        } else {

            movementDesText.setVisibility(View.GONE);
        }

    }

    /**
     * The home image always comes first, followed by at most four introduction images, for up to
     * five pages. For example, three introduction images give four URLs, so the banner scrolls
     * automatically and can be swiped. A single URL stops both.
     */
    private void bindBanner() {
        Movement movement = this.movement;
        List<String> showUrls = new ArrayList<String>();
        showUrls.add(movement.getHomeImgUrl());
        if (movement.getIntroductionImgList() != null
                && movement.getIntroductionImgList().size() > 0) {
            int count = movement.getIntroductionImgList().size();
            for (int i = 0; i < count && i < 4; i++) {
                showUrls.add(movement.getIntroductionImgList().get(i)
                        .getImgUrl());
            }
        }
        bannerAdapter.clearUrls();
        bannerAdapter.setUrls(showUrls);
        indicator.setPageCount(bannerAdapter.getUrlSize(), 0);
        indicator.setVisibility(View.VISIBLE);
        if (bannerAdapter.getUrlSize() > 1) {
            banner.startAutoScroll();
            banner.setFling(true);
            //自动滑动banner 还可以向左右滑动
        } else {
            banner.stopAutoScroll();
            banner.setFling(false);
        }
        // The list below the header gets the full introduction list, not the four-image subset
        // used by the banner.
        adapter.setImages(movement.getIntroductionImgList());


    }

    /**
     * The branches are tested in order and the first match wins. Preview always offers sign-up.
     * Then come expired, the paid case with getOnlineOrTheLine 0 (refund), status 2, the publisher
     * (cancel movement), a signed-up user (cancel join), an expired or full movement, and
     * otherwise sign-up. Disabled states keep actionCode -1.
     */
    private void bindActionButton() {
        Movement movement = this.movement;
        String actionName = null;
        int actionCode = -1;
        boolean isEnable = true;
        if (isPreview) {
            isEnable = true;
            actionName = getString(R.string.sign_up_title);
            actionCode = ActionCode.ACTION_SIGN_UP;
        } else if (movement.isExpired()) {
            isEnable = false;
            actionName = getString(R.string.i_is_expired);
        } else if (movement.getOnlineOrTheLine() == 0 && movement.hasPayment()) {
            isEnable = true;
            // The paid branches replace the fee text chosen in bindMovementDetails with the
            // payment price, so the order bindMovementDetails then bindActionButton in
            // bindMovement matters.
            int cents = FeeCalculator.toInt(movement.getPaymentPrice());
            yuanTextView.setText(getString(R.string.price, cents));
            actionName = getString(R.string.i_apply_refund);
            actionCode = ActionCode.ACTION_REFUND;
        } else if (movement.getActivityStatus() == 2) {
            isEnable = false;
            actionName = getString(R.string.i_activity_status_2);
        } else if (movement.getPublisherUserId() != null
                && movement.getPublisherUserId().equals(Session.getUserId(currentUser))) {
            isEnable = true;
            actionName = getString(R.string.cancel_movement);
            actionCode = ActionCode.ACTION_CANCEL_MOVEMENT;
        } else {
            boolean isSignedUp = false;
            if (Session.isLoggedIn(currentUser) && movement.getSignUpUserList() != null
                    && movement.getSignUpUserList().size() > 0) {
                int count = movement.getSignUpUserList().size();
                String userId = Session.getUserId(currentUser);
                for (int i = 0; i < count; i++) {
                    if (userId.equals(movement.getSignUpUserList().get(i)
                            .getUserId())) {
                        isSignedUp = true;
                        break;
                    }
                }
            }
            if (isSignedUp) {
                isEnable = true;
                if (movement.hasPayment()) {
                    int cents = FeeCalculator.toInt(movement.getPaymentPrice());
                    yuanTextView.setText(getString(R.string.price, cents));
                }
                actionName = getString(R.string.cancel_join);
                actionCode = ActionCode.ACTION_CANCEL_JOIN;
            } else {
                if (movement.isExpired() || movement.isFullSignUpNumber()) {
                    isEnable = false;
                    actionName = getString(R.string.end_movement);
                } else {
                    isEnable = true;
                    actionName = getString(R.string.sign_up_title);
                    actionCode = ActionCode.ACTION_SIGN_UP;
                }
            }
        }
        // onClick dispatches on actionType, not on the button tag. Both hold the same code after
        // this method runs.
        actionType = actionCode;
        actionButton.setEnabled(isEnable);
        actionButton.setText(actionName);
        actionButton.setTag(actionCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is created before the validity check in onCreate, so it exists here even when
        // the screen finished early.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // banner is checked first, so the adapter is not touched when onCreate ended before
        // initViews. Scrolling resumes only for more than one URL, matching bindBanner.
        if (banner != null && bannerAdapter.getUrlSize() > 1) {
            banner.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            banner.stopAutoScroll();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Preview ignores album results. A missing data intent binds a null list, which shows the
        // empty album state.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (isPreview && movement != null) {
                return;
            }
            List<AlbumPhoto> list = null;
            if (data != null) {
                list = data.getParcelableArrayListExtra("constant_data");
            }
            bindAlbumPhotos(list);
            // refreshMovementInfo makes a blocking server call, so it runs on a pool thread. It
            // only updates movementInfo and does not rebind the views.
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    refreshMovementInfo();
                }
            });
        }
    }

    /**
     * 显示屏蔽动作提示框
     */
    private void showBlockedDialog(Movement movement) {
        // Status 3 opens a dialog that cannot be cancelled and whose confirm button closes the
        // screen. A new dialog is built on every bind that sees this status.
        if (movement == null) {
            return;
        }
        if (movement.getActivityStatus() == 3) {
            // 被屏蔽
            blockDialog = new AlertDialogBuilder(this);
            blockDialog.setMessage(getString(R.string.is_block_movement));
            if (!blockDialog.isShowing()) {
                blockDialog.show();
            }
            blockDialog.setCancelable(false);
            blockDialog.setNegativeText("");
            blockDialog.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Each clickable view registered in initViews, plus bt_share, is told apart by its id.
        int id = view.getId();
        if (id == R.id.iv_publisher) {
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
            } else {
                Navigator.openUserProfile(this, currentUser, movement.getPublisherUserId(),
                        movement.getPublisherName());
            }
        } else if (id == R.id.bt_action) {
            // Login is checked before preview mode, so a logged-out user in preview is asked to
            // log in rather than shown the preview toast.
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
                //预览模式不可以报名
            } else if (isPreview) {
                ToastUtil.show(self, R.string.is_preview_mode);
            } else {
                switch (actionType) {
                    case ActionCode.ACTION_SIGN_UP:
                        MovementSignUpActivity.start(self, movement);
                        break;
                    case ActionCode.ACTION_CANCEL_JOIN:
                        showCancelSignupDialog();
                        break;
                    case ActionCode.ACTION_REFUND:
                        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(self);
                        // The publisher's number is appended to the dialog text and coloured blue
                        // from the end of the base string to the end. For example, a 20-character
                        // base and an 11-digit number colour characters 20 to 31. Confirming
                        // starts a call intent to that number.
                        String msg = getString(R.string.apply_refund_dialog_content)
                                + movement.getPublisherUserNumber();
                        Spannable s = new SpannableString(msg);
                        s.setSpan(new ForegroundColorSpan(getResources().getColor(
                                R.color.button_text_color_blue)), getString(
                                R.string.apply_refund_dialog_content).length(), s.length(),
                                0);
                        dialogBuilder.setSpannableMessage(s);
                        dialogBuilder.setNegativeText("");
                        dialogBuilder.setPositiveText(getString(R.string.apply_refund_dialog_bt));
                        dialogBuilder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                Intent intents = new Intent();
                                intents.setAction(Intent.ACTION_CALL);
                                intents.setData(Uri.parse("tel:" + movement.getPublisherUserNumber()));
                                startActivity(intents);
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.show();
                        break;
                    case ActionCode.ACTION_CANCEL_MOVEMENT:
                        showCancelMovementDialog();
                        break;
                }
                // These are all four action codes, so only actionType -1 skips this. The refresh
                // flag for the joined list is set as soon as the action starts, before any dialog
                // is confirmed.
                if (actionType == ActionCode.ACTION_CANCEL_MOVEMENT
                        || actionType == ActionCode.ACTION_REFUND
                        || actionType == ActionCode.ACTION_CANCEL_JOIN
                        || actionType == ActionCode.ACTION_SIGN_UP) {
                    String myUserId = Session.getUserId(currentUser);
                    AppPrefs.setRefreshJoined(self, myUserId, true);
                }
            }
        } else if (id == R.id.tv_location) {
            ShowLocationActivity.start(self, movement.getLatitude(), movement.getLongitude());
        } else if (id == R.id.rl_joined) {
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
            } else {
                SignedUpActivity.start(self, movement);
            }
        } else if (id == R.id.bt_share) {
            String title = movement.getTheme();
            // Share needs the server detail. Before movementInfo arrives, or when its URL is empty
            // or sharing is disabled, the tap does nothing.
            String webUrl = movementInfo != null ? movementInfo.getActivityShareUrl() : null;

            if (!ServerConfig.isSharingDisabled() && !TextUtils.isEmpty(webUrl)) {
                SharePlatformActivity.shareText(self, title, shareHelper.randomText(),
                        webUrl, movement.getHomeImgUrl());
            }
        } else if (id == R.id.rl_album || id == R.id.ll_photo) {
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
            } else if (!TextUtils.isEmpty(movement.getAlbumId())) {
                boolean canEdit = true;
                String userId = Session.getUserId(currentUser);
                String publicUserId = movement.getPublisherUserId();
                if (userId == null) {
                    canEdit = false;
                } else if (!userId.equals(publicUserId)) {
                    canEdit = false;
                    List<MovementSignUpUser> userList = movement
                            .getSignUpUserList();
                    if (userList != null && !userList.isEmpty()) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userId.equals(userList.get(i).getUserId())) {
                                canEdit = true;
                                break;
                            }
                        }
                    }
                }

                MovementAlbumActivity.launch(self, movement.getActivityId(),
                        movement.getPublisherUserId(), movement.getAlbumId(),
                        canEdit, REQUEST_CODE);
            }
        } else if (id == R.id.rl_circle) {
            // The circle is taken from the first available source: the preview circle, then the
            // circle in the server detail, then just the movement's circle id.
            if (!Session.isLoggedIn(currentUser)) {
                AccountFlow.promptLogin(self);
            } else if (previewCircle != null) {
                CircleActivity.start(this, previewCircle);
            } else if (movementInfo != null && movementInfo.getCircleInfo() != null) {
                CircleActivity.start(this, movementInfo.getCircleInfo());
            } else if (movement != null && movement.getCircleId() != null) {
                CircleActivity.start(this, movement.getCircleId());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header offset. Only introduction images open the
        // photo preview.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ActivityObjectIntroduceImage) {
            ActivityObjectIntroduceImage image = (ActivityObjectIntroduceImage) item;
            PhotoPreviewActivity.start(self, image.getImgUrl());
        }
    }

    @Override
    public void onBackPressed() {
        // A cancel that started from a ticket closes the ticket screen too, if that instance
        // exists, and posts a status event. Otherwise a changed result-started screen returns
        // RESULT_OK.
        if (isFromTicket && isSignupCancelled) {
            try {
                Activity close = MovementTicketActivity.getInstance();
                if (close != null) {
                    close.finish();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            EventPoster.getInstance().postStatus();
            finish();
        } else if (isForResult && hasChanged) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int buttonIndex) {
        // Only the left button is handled. It follows the same rules as onBackPressed, but
        // finishes the screen in every case.
        if (buttonIndex == TopTitleView.ACTION_LEFT) {
            if (isFromTicket && isSignupCancelled) {
                try {
                    Activity close = MovementTicketActivity.getInstance();
                    if (close != null) {
                        close.finish();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                EventPoster.getInstance().postStatus();
                finish();
            } else if (isForResult && hasChanged) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * Action codes stored in actionType by bindActionButton; -1 stands for no action.
     */
    private static class ActionCode {

        static final int ACTION_CANCEL_JOIN = 1;

        static final int ACTION_SIGN_UP = 2;

        static final int ACTION_REFUND = 3;

        static final int ACTION_CANCEL_MOVEMENT = 4;
    }

    /**
     * Asks for confirmation, then cancels the whole movement on the server. Success sets
     * hasChanged and reloads without the cache, so the button is rebuilt from the new server
     * state.
     */
    private void showCancelMovementDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setMessage(getString(R.string.movement_cancel_confirm));
        builder.show();
        builder.setNegativeText("");
        builder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                // resultHandler delivers the result; on success the detail is reloaded from the server
                // so the button reflects the cancelled state.
                showLoading("");
                ActivityApi.cancelActivity(self,
                        Session.getUserId(currentUser),
                        movement.getActivityId(), resultHandler, new ResultCallback() {
                            @Override
                            public void onResult(ApiResult result) {
                                hideLoading();
                                if (result != null && result.isSuccess()) {
                                    hasChanged = true;
                                    reloadDetail(true);

                                } else {
                                    ApiClient.showResultError(self, result);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Like showCancelMovementDialog, but on success it also sets isSignupCancelled, which makes
     * leaving the screen close the ticket screen when opened from a ticket.
     */
    private void showCancelSignupDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setMessage(getString(R.string.movement_cancelsignup_confirm));
        builder.show();
        builder.setNegativeText("");
        builder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                showLoading("");
                ActivityApi.cancelActivitySignUp(self,
                        Session.getUserId(currentUser),
                        movement.getActivityId(), resultHandler, new ResultCallback() {
                            @Override
                            public void onResult(ApiResult result) {
                                hideLoading();
                                if (result != null && result.isSuccess()) {
                                    hasChanged = true;
                                    isSignupCancelled = true;
                                    reloadDetail(true);

                                } else {
                                    ApiClient.showResultError(self, result);
                                }
                            }
                        });
            }
        });
    }

    /**
     * From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the shared pool is passed
     * to let tasks run in parallel. Older versions use plain execute.
     */
    private void startLoadTask(Movement movement, boolean localOnly, boolean fetchInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadMovementTask(this, currentUser, movement, localOnly, fetchInfo).executeOnExecutor(
                    ThreadPools.getExecutor(), new Void[0]);
        } else {
            new LoadMovementTask(this, currentUser, movement, localOnly, fetchInfo).execute(
                    new Void[0]);
        }
    }

    /**
     * Loads in the background and hands each result to publishProgress, so binding always runs on
     * the UI thread. It keeps a direct reference to the activity and the flags fixed when it was
     * created.
     */
    private class LoadMovementTask extends AsyncTask<Void, Object, ApiResult> {

        private final Movement movement;

        private final SettingsApi user;

        private final boolean localOnly;

        private final boolean fetchInfo;

        private final MovementDetailActivity activity;

        public LoadMovementTask(MovementDetailActivity activity, SettingsApi user, Movement movement,
                boolean localOnly, boolean fetchInfo) {
            this.activity = activity;
            this.movement = movement;
            this.user = user;
            this.fetchInfo = fetchInfo;
            this.localOnly = localOnly;

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes exactly one object, so only the first value is
            // read. Its type selects the bind method.
            Object data = values[0];
            if (data instanceof Movement) {
                activity.bindMovement((Movement) data);
            } else if (data instanceof CircleInfo) {
                activity.bindCircle((CircleInfo) data);
            } else if (data instanceof MovementInfo) {
                activity.bindExtraInfo((MovementInfo) data);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // Local loads return a null result, so errors are shown only for loads that called the
            // server.
            if (!localOnly) {
                ApiClient.showResultError(activity, result);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = null;
            String userId = Session.getUserId(user);
            // The stored movement is read only when an id exists and is bound only when a user id
            // exists. A null id falls through to the network branch, even for a local-only task.
            // Errors from that path are still not shown, because onPostExecute checks localOnly.
            if (localOnly && movement.getActivityId() != null) {
                Movement data = MovementDao.getMovement(activity, userId, movement
                        .getActivityId());
                if (userId != null) {
                    publishProgress(data);
                }
                if (movement.getCircleId() != null) {

                }
            } else {
                // With fetchInfo the cached detail is bound first and the fresh one second, so the
                // screen can be bound twice in one run.
                if (fetchInfo) {
                    ApiResult cachedResult = ActivityApi.getActivityDetailCached(activity, userId,
                            movement.getActivityId());
                    if (cachedResult != null && cachedResult.isSuccess()) {
                        publishProgress((MovementInfo) cachedResult.getData());
                    }
                }
                result = ActivityApi.getActivityDetail(activity, Session.getUserId(user),
                        movement.getActivityId());
                if (result != null && result.isSuccess()) {
                    publishProgress((MovementInfo) result.getData());
                }
            }
            return result;
        }
    }

    /**
     * Blocking call that must run off the UI thread. It replaces movementInfo only on success with
     * non-null data, and otherwise keeps the previous detail.
     */
    private void refreshMovementInfo() {
        ApiResult result = ActivityApi.getActivityDetail(this, Session.getUserId(currentUser),
                movement.getActivityId());
        if (result != null && result.isSuccess()) {
            if (result.getData() != null) {
                movementInfo = (MovementInfo) result.getData();
            }
        }
    }
}
