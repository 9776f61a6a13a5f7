/*
 * Shows a full-screen overlay drawn over a blurred snapshot of the screen beneath it. The overlay
 * has a city and date header, three add buttons, an invite entry and a two-view carousel of
 * movements. onCreate fills the movement list and share info from saved state, or from the intent
 * and settings, then binds views, builds animations and requests data; loadInBackground fetches
 * movements that onProgress and updateEntries push into the carousel. Most button clicks only set
 * a pending flag and start an animation, and onAnimationEnd later launches the chosen screen and
 * finishes. SwitchHandler advances the carousel on a timer, and closeAnimated decides whether
 * finish plays the closing transition.
 */
package com.zebra.android.ui.tab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.User;
import com.zebra.android.circle.CircleCreateActivity;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.data.MovementDao;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementCollectTask;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.movement.PostMovementActivity;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ListActivityBase;
import com.zebra.android.util.BlurUtil;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.ViewCapture;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.api.LevelApi;
import app.util.ToastUtil;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TabAddActivity extends ListActivityBase implements
        View.OnClickListener, Animation.AnimationListener {
    /**
     * Result code set when a tapped action needs a login the user lacks, or when the invite entry
     * is tapped while logged out; the overlay then closes without doing the action.
     */
    public static final int RESULT_TAB_CHANGED = 123;
    /**
     * Prefix of the settings key for the cached invite URL; the user id is appended, so each
     * account keeps its own value.
     */
    private static final String SHARE_URL_KEY = "share_url";
    private static final String SHARE_CONTENT_KEY = "share_content";
    /**
     * Number of movements asked for in each carousel request.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Set by an add click and read in onAnimationEnd once matchClickAnim ends to choose which
     * screen to open; all four flags are cleared there together.
     */
    private boolean pendingPostMovement = false;
    private boolean pendingMatch = false;
    private boolean pendingCircle = false;
    private boolean pendingBarCode = false;
    /**
     * When true, finish plays the tabadd_close transition; every closing path in onClick sets it
     * before finishing or before starting the exit animations.
     */
    private boolean closeAnimated = false;
    private TextView addMovementView;
    private TextView addMatchView;
    private TextView addCircleView;
    private ImageView cancelView;
    private TextView locationView;
    private TextView weekView;
    private TextView yearMonthView;
    private TextView dayView;
    private TextView inviteFriendView;
    private SettingsApi preferences;
    private User user;
    private String shareUrl;
    private String shareContent;
    private RotateAnimation cancelRotate;
    private RotateAnimation cancelRotateBack;
    private Animation matchClickAnim;
    private Animation matchDismissAnim;
    private Animation movementInAnim;
    private Animation circleInAnim;
    private Animation matchInAnim;
    private Animation buttonOutAnim;
    private View movementIcon1;
    private View movementIcon2;
    private ViewSwitcher movementSwitcher;
    private View mainLayout;
    /**
     * Blurred snapshot used as the page background; held softly and recycled in releaseBackground.
     */
    private SoftReference<Bitmap> blurredBackground;
    /**
     * Main-thread handler passed to LevelApi for the invite-info callback.
     */
    private Handler mainHandler;
    private SwitchHandler switchHandler;
    /**
     * Index in movements of the entry shown by the visible carousel view; reset to 0 on each data
     * update and wrapped to 0 past the end.
     */
    private int currentIndex = 0;
    private final List<Movement> movements = new ArrayList<Movement>();

    @Override()
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_add);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mainHandler = new Handler();
        preferences = Navigator.getSession(this);
        user = Session.getUser(preferences);
        if (savedInstanceState != null) {
            // Restore path: reuse the saved list and share strings instead of reading the intent
            // and settings, and skip the network request further down.
            List<Movement> values = savedInstanceState.getParcelableArrayList("state_listdata");
            if (values != null && !values.isEmpty()) {
                movements.addAll(values);
            }
            shareUrl = savedInstanceState.getString("state_data1");
            shareContent = savedInstanceState.getString("state_data2");
        } else {
            List<Movement> values = getIntent().getParcelableArrayListExtra("constant_data");
            if (values != null && !values.isEmpty()) {
                movements.addAll(values);
            }
            // Share info is cached per user id, so it is only read and refreshed when a user is
            // logged in; the cached values show at once while loadShareInfo fetches fresh ones.
            if (Session.isLoggedIn(preferences)) {
                shareUrl = preferences.getCustomSetting(SHARE_URL_KEY + user.getUserId());
                shareContent = preferences.getCustomSetting(SHARE_CONTENT_KEY + user.getUserId());
                loadShareInfo();
            }
        }
        // Order matters: initAnimations sets the switcher's in and out animations, so views must
        // be bound first; refreshHeader starts the animations, so they must be built first;
        // showMovementsAt calls start or stop on switchHandler, so the handler must exist first.
        bindViews();
        initAnimations();
        refreshHeader();
        switchHandler = new SwitchHandler(this);
        showMovementsAt(movements, currentIndex);
        // Only a fresh start fetches page 1; a restored instance shows the saved list as is.
        if (savedInstanceState == null) {
            requestPage(1, false);
        }
    }

    @Override
    protected boolean isListEmpty() {
        return movements.isEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (!movements.isEmpty()) {
            // The field always holds an ArrayList, so the cast to the type putParcelableArrayList
            // needs always succeeds; an empty list is not saved, and onCreate then starts with an
            // empty carousel.
            state.putParcelableArrayList("state_listdata", (ArrayList) movements);
        }
        if (shareUrl != null) {
            state.putString("state_data1", shareUrl);
        }
        if (shareContent != null) {
            state.putString("state_data2", shareContent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseBackground();
    }

    /**
     * Detaches the background drawable before recycling its bitmap, so the view is never left
     * holding a recycled bitmap; each step sits in its own try so a failure in one does not skip
     * the other.
     */
    private void releaseBackground() {
        try {
            // setBackground exists only above ICE_CREAM_SANDWICH_MR1; older releases need the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                mainLayout.setBackground(null);
            } else {
                mainLayout.setBackgroundDrawable(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (blurredBackground != null) {
            // The soft reference may already have been cleared by the garbage collector, in which
            // case get returns null and nothing is recycled.
            try {
                final Bitmap bitmap = blurredBackground.get();
                if (bitmap != null) {
                    blurredBackground.clear();
                    bitmap.recycle();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds and wires every view; each clickable one shares this activity as its listener, and
     * onClick tells them apart by id.
     */
    private void bindViews() {
        addMovementView = (TextView) findViewById(R.id.add_movement);
        addMovementView.setOnClickListener(this);
        addMatchView = (TextView) findViewById(R.id.add_match);
        addMatchView.setOnClickListener(this);
        addCircleView = (TextView) findViewById(R.id.add_circle);
        addCircleView.setOnClickListener(this);
        cancelView = (ImageView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
        cancelView.setImageResource(R.drawable.btn_more_function_up);
        locationView = (TextView) findViewById(R.id.tv_location);
        weekView = (TextView) findViewById(R.id.tv_week);
        yearMonthView = (TextView) findViewById(R.id.tv_year_month);
        dayView = (TextView) findViewById(R.id.tv_day);
        inviteFriendView = (TextView) findViewById(R.id.tv_invite_friend);
        inviteFriendView.setOnClickListener(this);

        // The switcher stays invisible until there is at least one movement to show.
        movementSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        movementSwitcher.setVisibility(movements.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Both carousel pages come from the same layout and are given their own ids, so onClick
        // can recognise them as movement taps.
        movementIcon1 = View.inflate(this, R.layout.item_tab_add_movement, null);
        movementIcon1.setId(R.id.movement_icon1);
        movementIcon1.setOnClickListener(this);
        movementIcon2 = View.inflate(this, R.layout.item_tab_add_movement, null);
        movementIcon2.setId(R.id.movement_icon2);
        movementIcon2.setOnClickListener(this);
        movementSwitcher.addView(movementIcon1);
        movementSwitcher.addView(movementIcon2);

        mainLayout = findViewById(R.id.ll_main);
        // Taps on the main layout outside any button fall through to the closing branch of
        // onClick.
        mainLayout.setOnClickListener(this);
        loadBlurredBackground();
    }

    /**
     * Does nothing unless ZebraActivity.instance is set; any failure while capturing or blurring
     * is caught, leaving the default background.
     */
    private void loadBlurredBackground() {
        if (ZebraActivity.instance != null) {
            try {
                final View decorView = ZebraActivity.instance.getWindow().getDecorView();
                final ViewGroup root = (ViewGroup) decorView;
                final Rect viewFrame = new Rect();
                root.getWindowVisibleDisplayFrame(viewFrame);
                //将activity的视图转为图片作为本页面的背景
                final int inSampleSize = ToastUtil.getScreenWidth(this) / 320;
                Bitmap bmp = ViewCapture.captureView(root, viewFrame.right,
                        viewFrame.bottom, viewFrame.left, viewFrame.top, inSampleSize);
                //对背景进行模糊处理
                Bitmap bmpOut = BlurUtil.blur(bmp, 80);
                // The unblurred capture is no longer needed once blur has produced bmpOut, so it
                // is recycled straight away.
                bmp.recycle();
                blurredBackground = new SoftReference<Bitmap>(bmpOut);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    mainLayout.setBackground(new BitmapDrawable(bmpOut));
                } else {
                    mainLayout.setBackgroundDrawable(new BitmapDrawable(bmpOut));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the city and date header, then starts the entry animations of the cancel icon and the
     * three add buttons.
     */
    private void refreshHeader() {
        // A city chosen in settings wins; otherwise the IP-based location is used, and if neither
        // exists the location text is left as it was.
        City city = preferences.getCity();
        if (city != null) {
            if (Language.fromContext(this) == Language.TW) {
                locationView.setText(city.getCityNameTr());
            } else if (Language.fromContext(this) == Language.EN) {
                locationView.setText(city.getCityNameEn());
            } else {
                locationView.setText(city.getCityName());
            }
        } else {
            DelimitedRecord locationByIp = preferences.getLocation();
            if (locationByIp != null && locationByIp.getCity() != null) {
                // Every 市 and 省 character is removed before the name is shown or looked up.
                String locationName = locationByIp.getCity().replace("市", "").replace("省", "");
                if (Language.fromContext(this) == Language.TW) {
                    // For TW and EN the stripped name is looked up in the local city table; if no
                    // match or no translated name is found, the text is left unchanged.
                    City cityEntity = LocationRepository.queryCityByName(this, locationName);
                    if (cityEntity != null && cityEntity.getCityNameTr() != null) {
                        locationView.setText(cityEntity.getCityNameTr());
                    }
                } else if (Language.fromContext(this) == Language.EN) {
                    City cityEntity = LocationRepository.queryCityByName(this, locationName);
                    if (cityEntity != null && cityEntity.getCityNameEn() != null) {
                        locationView.setText(cityEntity.getCityNameEn());
                    }
                } else {
                    locationView.setText(locationName);
                }
            }
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index week - 1 is 0 to 6 and
        // Sunday maps to the date_7 string at index 0.
        String[] weekDays = {
                getString(R.string.date_7), getString(R.string.date_1),
                getString(R.string.date_2), getString(R.string.date_3),
                getString(R.string.date_4), getString(R.string.date_5),
                getString(R.string.date_6)};
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        weekView.setText(weekDays[week - 1]);
        yearMonthView.setText(year + "/" + month);
        String text = String.valueOf(day);
        // Pads single-digit days to two characters, for example day 5 shows as "05" while day 12
        // stays "12".
        if (text.length() > 1) {
            dayView.setText(String.valueOf(text));
        } else {
            dayView.setText("0" + text);
        }
        cancelView.startAnimation(cancelRotate);
        addMovementView.startAnimation(movementInAnim);
        addCircleView.startAnimation(circleInAnim);
        addMatchView.startAnimation(matchInAnim);
    }

    /**
     * Fills one carousel page from a movement and stores the movement as the view's tag, which
     * onClick reads when the page is tapped.
     */
    private void bindMovementView(View view, Movement movement) {
        final TextView typeView = (TextView) view.findViewById(R.id.tv_type);
        final TextView themeView = (TextView) view
                .findViewById(R.id.tv_theme);
        final TextView roleView = (TextView) view
                .findViewById(R.id.tv_movement_msg);
        final TextView numberView = (TextView) view
                .findViewById(R.id.tv_sign_number);
        final TextView collectView = (TextView) view
                .findViewById(R.id.tv_collect);
        final View collectPanel = view
                .findViewById(R.id.ll_collect);
        final ImageView collectState = (ImageView) view
                .findViewById(R.id.iv_collect);
        final ImageView imageView = (ImageView) view
                .findViewById(R.id.iv);
        view.setTag(movement);
        typeView.setText(movement.getActivityClassName());
        themeView.setText(movement.getTheme());
        roleView.setText(MatchTextFormatter.formatTimeRange(this, movement.getStartingTime(), movement.getEndTime()));
        if (movement.getSignUpNumber() > 0) {
            numberView.setText(getString(R.string.movement_number_signup,
                    movement.getSignUpNumber()));
            numberView.setVisibility(View.VISIBLE);
        } else {
            numberView.setVisibility(View.GONE);
        }
        collectView.setText(String.valueOf(movement.getCollectionTimes()));
        // Logged-out users see the not-collected icon and get no click listener on the collect
        // panel; logged-in users get the panel tagged with the movement for the ll_collect branch
        // of onClick.
        if (Session.isLoggedIn(preferences)) {
            if (movement.isCollected()) {
                collectState
                        .setImageResource(R.drawable.icon_collect_down);
            } else {
                collectState.setImageResource(R.drawable.icon_collect_up);
            }
            collectPanel.setTag(movement);
            collectPanel.setOnClickListener(this);
        } else {
            collectState.setImageResource(R.drawable.icon_collect_up);
            collectPanel.setOnClickListener(null);
        }
        ImageDisplayHelper.displayActivityLoadingWithListener(this, imageView,
                movement.getHomeImgUrl(), null);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Tapping a carousel page opens the movement stored in its tag and closes the overlay
        // without the closing transition.
        if (id == R.id.movement_icon1 || id == R.id.movement_icon2) {
            MovementActivity.start(this, (Movement) v.getTag());
            finish();
        } else if (id == R.id.add_movement || id == R.id.add_circle) {
            if (!Session.isLoggedIn(preferences)) {
                setResult(RESULT_TAB_CHANGED);
                closeAnimated = true;
                finish();
                return;
            }
            if (id == R.id.add_movement) {
                // A new movement can be started only when MovementDao reports no post in progress
                // for this user; otherwise a toast is shown and the overlay stays open.
                if (!MovementDao.hasPostingMovement(this, Session.getUserId(preferences))) {
                    pendingPostMovement = true;
                    // The tapped button plays the click animation while the other two fade out;
                    // matchClickAnim carries this activity as listener, so its end opens the
                    // screen chosen by the pending flag.
                    v.startAnimation(matchClickAnim);
                    addMatchView.startAnimation(matchDismissAnim);
                    addCircleView.startAnimation(matchDismissAnim);
                } else {
                    ToastUtil.show(this, R.string.is_posting);
                }
            } else if (id == R.id.add_circle) {
                pendingCircle = true;
                v.startAnimation(matchClickAnim);
                addMovementView.startAnimation(matchDismissAnim);
                addMatchView.startAnimation(matchDismissAnim);
            }
        } else if (id == R.id.add_match) {
            // Unlike the movement and circle buttons, the match button needs no login.
            pendingMatch = true;
            v.startAnimation(matchClickAnim);
            addMovementView.startAnimation(matchDismissAnim);
            addCircleView.startAnimation(matchDismissAnim);
        } else if (id == R.id.ll_collect) {
            if (Session.isLoggedIn(preferences)) {
                final Movement movement = (Movement) v.getTag();
                if (movement != null) {
                    // CollectCountUpdater is given the tapped panel so the collect toggle can
                    // update that view.
                    MovementCollectTask.toggleCollect(this, movement,
                            new MovementCollectTask.CollectCountUpdater(v));
                }
            } else {
                setResult(RESULT_TAB_CHANGED);
                closeAnimated = true;
                finish();
            }
        } else if (id == R.id.tv_invite_friend) {
            if (Session.isLoggedIn(preferences)) {
                // When logged in but the share URL or text is still empty, the tap is ignored and
                // the overlay stays open.
                if (TextUtils.isEmpty(shareUrl)
                        || TextUtils.isEmpty(shareContent)) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("SHARE_CONTENT", shareContent);
                data.putExtra("SHARE_URL", shareUrl);
                // The share text and URL go back to the caller as RESULT_OK extras instead of
                // being shared here.
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_TAB_CHANGED);
            }
            closeAnimated = true;
            finish();
        } else {
            cancelView.setImageResource(R.drawable.btn_add_cancel);
            cancelView.startAnimation(cancelRotateBack);
            addMovementView.startAnimation(buttonOutAnim);
            addCircleView.startAnimation(buttonOutAnim);
            addMatchView.startAnimation(buttonOutAnim);
            // Removing the cancel listener keeps a second tap from restarting the exit animations
            // while they run.
            cancelView.setOnClickListener(null);
            closeAnimated = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is overridden right after super.finish, and only for the closing paths
        // that set closeAnimated.
        if (closeAnimated) {
            overridePendingTransition(R.anim.tabadd_close, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the main layout's click, so it plays the same exit animations as
        // tapping outside the buttons.
        mainLayout.performClick();
    }

    /**
     * Only matchClickAnim and cancelRotateBack get this activity as listener, so only those two
     * animations reach onAnimationEnd.
     */
    private void initAnimations() {
        matchClickAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_button_onclick);
        matchClickAnim.setFillAfter(true);
        matchClickAnim.setAnimationListener(this);
        matchDismissAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_button_dismiss);
        matchDismissAnim.setFillAfter(true);
        // Rotates the cancel icon 45 degrees around its centre on entry; cancelRotateBack turns it
        // -45 degrees on exit, each in 250 ms and held at the end by fillAfter.
        cancelRotate = new RotateAnimation(0f, 45f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        cancelRotate.setFillAfter(true);
        cancelRotate.setDuration(250);
        cancelRotateBack = new RotateAnimation(0f, -45f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        cancelRotateBack.setAnimationListener(this);
        cancelRotateBack.setFillAfter(true);
        cancelRotateBack.setDuration(250);
        movementInAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_tabadd_movement_in);
        circleInAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_tabadd_circle_in);
        matchInAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_tabadd_match_in);
        buttonOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.match_button_out);
        // The carousel cross-fades over one second between its two pages.
        Animation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(1000);
        Animation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(1000);
        movementSwitcher.setInAnimation(inAnimation);
        movementSwitcher.setOutAnimation(outAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs when either the click animation or the exit rotation ends; both paths stop the carousel
     * timer and finish, and only the click animation opens another screen.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(matchClickAnim)) {
            if (pendingPostMovement) {
                startActivity(new Intent(TabAddActivity.this, PostMovementActivity.class));
            } else if (pendingMatch) {
                // TYPE_RECOMMEND is passed as the list type unchanged.
                MovementListActivity.startWithType(this, MovementListActivity.TYPE_RECOMMEND);
            } else if (pendingCircle) {
                startActivity(new Intent(TabAddActivity.this, CircleCreateActivity.class));
            } else if (pendingBarCode) {
                BarCodeCheckActivity.startGeneralCheck(this);
            }
            // All pending flags are cleared together, so one click animation opens at most one
            // screen.
            pendingBarCode = false;
            pendingCircle = false;
            pendingMatch = false;
            pendingPostMovement = false;
        }
        // Dropping queued switch messages keeps the handler from rebinding carousel views after
        // the activity has finished.
        switchHandler.removeCallbacksAndMessages(null);
        movementIcon1.setVisibility(View.GONE);
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    protected void onProgress(int page, Object... data) {
        // Expects the first data item to be a MovementPageListEntry; any other type fails the
        // cast.
        updateEntries((MovementPageListEntry) data[0]);
    }

    private void updateEntries(MovementPageListEntry dataset) {
        // A null activity list keeps the current carousel; a non-null list, even an empty one,
        // replaces it and restarts from index 0.
        if (dataset.getActivityList() != null) {
            movements.clear();
            movements.addAll(dataset.getActivityList());
            currentIndex = 0;
            showMovementsAt(movements, currentIndex);
        }
    }

    /**
     * Binds the entry at currentIndex to movementIcon1 and the following one to movementIcon2,
     * wrapping to the first entry at the end; with one movement both pages show the same item. An
     * empty list stops the timer and hides the switcher.
     */
    private void showMovementsAt(List<Movement> movements, int currentIndex) {
        if (!movements.isEmpty()) {
            Movement movement = movements.get(currentIndex);
            bindMovementView(movementIcon1, movement);
            Movement next = movements.size() > (currentIndex + 1) ?
                    movements.get(currentIndex + 1) : movements.get(0);
            bindMovementView(movementIcon2, next);
            switchHandler.start();
            movementSwitcher.setVisibility(View.VISIBLE);
        } else {
            switchHandler.stop();
            movementSwitcher.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flips the switcher, advances currentIndex with wrap-around, and binds the incoming page, the
     * one that was not current before showNext. With three movements the index goes 0, 1, 2, 0,
     * and the incoming page is always bound to the new index.
     */
    private boolean showNextMovement() {
        View view = movementSwitcher.getCurrentView();
        movementSwitcher.showNext();
        // For example, with two movements and index 1, the increment gives 2, which is not below
        // the size, so the index wraps to 0.
        ++currentIndex;
        if (currentIndex >= movements.size()) {
            currentIndex = 0;
        }
        Movement movement = movements.get(currentIndex);
        if (view == movementIcon2) {
            bindMovementView(movementIcon1, movement);
        } else {
            bindMovementView(movementIcon2, movement);
        }
        return true;
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner taskRunner
            , int page, boolean refresh) {
        // Runs on a background task; a city from settings gives its id, otherwise the IP location
        // is sent with city id 0, and with no location at all a fixed fallback city id is used.
        String userId = Session.getUserId(preferences);
        DelimitedRecord locationByIp = null;
        int cityId = 0;
        City city = preferences.getCity();
        if (city != null) {
            cityId = city.getId();
        } else {
            locationByIp = preferences.getLocation();
            if (locationByIp == null) {
                cityId = 66;
            }
        }
        // The page argument plays no part in the request, which always passes 0L and PAGE_SIZE.
        ApiResult result = ActivityApi.getFavouriteActivities(this, userId
                , locationByIp, cityId, 0L, PAGE_SIZE);
        // Only a successful result hands its data to taskRunner.run; the result is returned either
        // way.
        if (result != null && result.isSuccess()) {
            Object dataset = result.getData();
            taskRunner.run(dataset);
        }
        return result;
    }

    @Override
    protected void onDataLoaded(ApiResult result) {
        if (result != null) {
            if (!result.isSuccess()) {
            }
        }
    }

    /**
     * Fetches the invite URL and text for the logged-in user; the callback runs through
     * mainHandler and expects a list whose first item is the URL and second the text.
     */
    public void loadShareInfo() {
        String userid = Session.getUserId(preferences);
        LevelApi.requestInvitedUrl(this, mainHandler, new ResultCallback() {
            @Override
            public void onResult(ApiResult result) {
                if (result != null && result.isSuccess()) {
                    ArrayList<String> datas = (ArrayList<String>) result.getData();
                    shareUrl = datas.get(0);
                    shareContent = datas.get(1);
                    // Each value is cached under its per-user key only when non-empty, so a blank
                    // reply does not overwrite a cached value, though the fields still take the
                    // new values.
                    if (!TextUtils.isEmpty(shareUrl)) {
                        preferences.setCustomSetting(
                                SHARE_URL_KEY + user.getUserId()
                                , shareUrl);
                    }

                    if (!TextUtils.isEmpty(shareContent)) {
                        preferences.setCustomSetting(
                                SHARE_CONTENT_KEY + user.getUserId()
                                , shareContent);
                    }
                }
            }
        }, userid);
    }

    /**
     * Drives the carousel timer; the activity is held weakly so queued messages do not keep it
     * alive, and messages that arrive after it is gone are dropped.
     */
    private static class SwitchHandler extends Handler {
        private static final int SWITCH_WHAT = 1;
        private final WeakReference<TabAddActivity> activityRef;

        public SwitchHandler(TabAddActivity activity) {
            this.activityRef = new WeakReference<TabAddActivity>(activity);
        }

        /**
         * Removes any queued switch first, so at most one switch message is pending; the first
         * flip comes 3 seconds after start.
         */
        public void start() {
            if (hasMessages(SWITCH_WHAT)) {
                removeMessages(SWITCH_WHAT);
            }
            sendMessageDelayed(obtainMessage(SWITCH_WHAT), 3000);
        }

        public void stop() {
            if (hasMessages(SWITCH_WHAT)) {
                removeMessages(SWITCH_WHAT);
            }
        }

        /**
         * Each switch schedules the next one 4 seconds later, which keeps the carousel cycling
         * until stop or removeCallbacksAndMessages clears the queue.
         */
        @Override
        public void handleMessage(Message msg) {
            TabAddActivity activity = activityRef.get();
            if (activity != null && msg.what == SWITCH_WHAT) {
                if (activity.showNextMovement()) {
                    sendMessageDelayed(obtainMessage(SWITCH_WHAT), 4000);
                }
            }
        }
    }
}
