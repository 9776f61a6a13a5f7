/*
 * Lets the user fill in a movement's fields, each on its own sub-screen or picker, and then post
 * it. onCreate picks the mode from the intent. A movement passed in is copied into the working
 * field, an id alone makes LoadTask fetch one to repost, and an empty intent gives a new movement
 * with default times. Clicks open sub-screens with request codes, and onActivityResult writes each
 * returned value into the working movement and redraws it. PostTask sends the movement as an
 * update compared against the untouched original, or as a new movement. When a cover or
 * introduction pictures are present, it starts UploadMovementService with them.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.data.MovementDao;
import com.zebra.android.service.UploadMovementService;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.paoyou.R;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.api.ActivityApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.dialog.ActionSheet;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.util.ToastUtil;

/**
 * Posts a new movement, edits one (startWithMovement / startFromActivity) or posts a copy of an
 * expired one (startResend). Each field is edited on its sub-screen; the movement goes to the
 * server through ActivityApi.addActivity or updateActivity, and its pictures through
 * UploadMovementService.
 */
public class PostMovementActivity extends ActivityBase implements View.OnClickListener {

    /**
     * When true in the launching intent, a successful post just finishes. Otherwise, unless an
     * existing movement was edited, the user is sent on to MyMovementManagerActivity.
     */
    public static final String EXTRA_IS_MOVEMENTNEWPOST = "EXTRA_IS_MOVEMENTNEWPOST";
    /**
     * Each code is handled by one branch of onActivityResult, which copies that sub-screen's
     * returned value into movement.
     */
    private static final int REQUEST_THEME = 1, REQUEST_ADDRESS = 2, REQUEST_INTRO = 3,
            REQUEST_PAY = 4, REQUEST_CIRCLE = 5, REQUEST_COVER = 6;
    /**
     * One hour in milliseconds, the unit of the default start time and of the fixed two-hour
     * duration.
     */
    private static final long HOUR = 3600 * 1000L;

    private SettingsApi session;
    /**
     * The movement as it was received, never edited here. It stays null for a new movement and for
     * a resend, and the update path needs it to compare against movement.
     */
    private Movement oldMovement;
    /**
     * Working copy that showMovement displays and PostTask sends. LoadTask replaces it entirely on
     * a resend.
     */
    private Movement movement;
    /**
     * Read from the launch intent. Together with resend and oldMovement it decides between
     * updateActivity and addActivity.
     */
    private boolean onServer;
    /**
     * Set when only an id is given. It forces the post to create a new movement even though the
     * source exists on the server.
     */
    private boolean resend;
    /**
     * Ids of tickets removed on the pay screen. The list is handed back to that screen on each
     * visit and sent with updateActivity.
     */
    private List<String> deletedTicketIds = new ArrayList<>();
    private TextView themeView, timeView, addressView, classView, ticketView, introView, circleView, coverView;

    /**
     * Passes only the id. onCreate then fetches the movement in the background, and it is posted
     * as a new one.
     */
    public static void startResend(Fragment fragment, String activityId, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PostMovementActivity.class);
        intent.putExtra("constant_id", activityId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The movement travels as a Parcelable and is copied in onCreate. isNewPost controls where a
     * successful post leads.
     */
    public static void startWithMovement(Fragment fragment, Movement movement, boolean onServer, boolean isNewPost, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PostMovementActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", onServer);
        intent.putExtra(EXTRA_IS_MOVEMENTNEWPOST, isNewPost);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Like startWithMovement, but launched from an Activity and with a custom screen title instead
     * of the default.
     */
    public static void startFromActivity(Activity activity, Movement movement, boolean onServer, String title, int requestCode) {
        Intent intent = new Intent(activity, PostMovementActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", onServer);
        intent.putExtra("constant_title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_movement);
        session = Navigator.getSession(this);
        oldMovement = getIntent().getParcelableExtra("constant_data");
        onServer = getIntent().getBooleanExtra("contant_flag", false);
        // Editing happens on a copy so that oldMovement keeps the original values for
        // updateActivity.
        movement = oldMovement != null ? copy(oldMovement) : new Movement();
        if (oldMovement == null) {
            // Truncates now to a whole hour of epoch time and adds 24 hours. For example, 10:37
            // becomes 10:00 the next day wherever the time zone's offset is a whole number of
            // hours.
            long start = (System.currentTimeMillis() / HOUR + 24) * HOUR;
            movement.setStartingTime(start);
            movement.setEndTime(start + 2 * HOUR);
            // Sign-up closes when the movement starts, which the time picker also keeps.
            movement.setCloseTime(start);
            // A new movement is held in the city the user browses.
            if (session.getCity() != null) movement.setArea(session.getCity().getCityName());
        }
        String title = getIntent().getStringExtra("constant_title");
        ((TextView) findViewById(R.id.title)).setText(title != null ? title : getString(R.string.post_movement));
        themeView = bind(R.id.tv_theme);
        timeView = bind(R.id.tv_time);
        addressView = bind(R.id.tv_address);
        classView = bind(R.id.tv_class);
        ticketView = bind(R.id.tv_ticket);
        introView = bind(R.id.tv_intro);
        circleView = bind(R.id.tv_circle);
        coverView = bind(R.id.tv_cover);
        findViewById(R.id.bt_post).setOnClickListener(this);
        String resendId = getIntent().getStringExtra("constant_id");
        // Views are already bound, and showMovement runs first with the defaults. The loaded
        // movement overwrites them once LoadTask returns.
        if (resendId != null) {
            resend = true;
            new LoadTask().execute(resendId);
        }
        showMovement();
    }

    /** A separate copy to edit, so that updateActivity can compare it with the movement as it was. */
    private static Movement copy(Movement m) {
        // Writing and then reading the same Parcel yields a distinct object. The position must be
        // reset to 0 before reading, and recycle returns the Parcel to the pool.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeParcelable(m, 0);
        p.setDataPosition(0);
        Movement c = p.readParcelable(Movement.class.getClassLoader());
        p.recycle();
        return c;
    }

    /**
     * Every field row both shows a value and opens its editor, so binding also installs this
     * activity as the click listener.
     */
    private TextView bind(int id) {
        TextView v = (TextView) findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Redraws every row from movement and is called after each change, since no field updates
     * itself. The ticket row shows how many tickets there are, and is blank when the list is null.
     */
    private void showMovement() {
        themeView.setText(movement.getTheme());
        // Only the start is shown; the end and close times are derived from it.
        timeView.setText(android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", movement.getStartingTime()));
        addressView.setText(movement.getAddress());
        classView.setText(movement.getActivityClassName());
        ticketView.setText(movement.getTickets() == null ? "" : String.valueOf(movement.getTickets().size()));
        introView.setText(movement.getIntroduction());
        circleView.setText(movement.getCircleName());
        coverView.setText(movement.getHomeImgUrl());
    }

    /**
     * The edit screen receives the field type and its current value. A null value is left out, so
     * the screen opens empty.
     */
    private void edit(int type, String value, int requestCode) {
        Intent intent = new Intent(this, PostMovementEditActivity.class);
        intent.putExtra("contant_type", type);
        if (value != null) intent.putExtra("contant_value", value);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_theme) {
            edit(PostMovementEditActivity.TYPE_THEME, movement.getTheme(), REQUEST_THEME);
        } else if (id == R.id.tv_address) {
            edit(PostMovementEditActivity.TYPE_ADDRESS, movement.getAddress(), REQUEST_ADDRESS);
        } else if (id == R.id.tv_time) {
            // The movement lasts two hours from the picked start; the sign-up closes at the start.
            new SlideDateTimePicker.Builder(getSupportFragmentManager()).a(new SlideDateTimeListener() {
                @Override
                public void a(Date date) {
                    movement.setStartingTime(date.getTime());
                    movement.setEndTime(date.getTime() + 2 * HOUR);
                    movement.setCloseTime(date.getTime());
                    showMovement();
                }
            }).a(new Date(movement.getStartingTime())).b(new Date()).a().a();
        } else if (id == R.id.tv_class) {
            // Names are built in the same order as classes, so the sheet's position indexes
            // classes directly.
            final List<MovementClass> classes = MovementDao.listMovementClasses(this);
            String[] names = new String[classes.size()];
            for (int i = 0; i < names.length; i++) names[i] = classes.get(i).getClassName();
            ActionSheet sheet = new ActionSheet(this);
            sheet.setOnItemSelectListener(new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect(View parent, int position, String item, Object data) {
                    movement.setActivityClassId(classes.get(position).getClassId());
                    movement.setActivityClassName(item);
                    showMovement();
                }
            });
            sheet.show(names, null);
        } else if (id == R.id.tv_ticket) {
            // The pay screen receives the ids deleted so far and returns the full updated list in
            // its result.
            PostMovementPayActivity.start(this, movement, deletedTicketIds, REQUEST_PAY);
        } else if (id == R.id.tv_intro) {
            Intent intent = new Intent(this, PostMovementIntroActivity.class);
            // A null introduction is sent as an empty string. The image list is copied into an
            // ArrayList because the extra requires one.
            intent.putExtra("cloudconstant_CONTENT", movement.getIntroduction() != null ? movement.getIntroduction() : "");
            if (movement.getIntroductionImgList() != null)
                intent.putParcelableArrayListExtra("cloudconstant_data", new ArrayList<>(movement.getIntroductionImgList()));
            startActivityForResult(intent, REQUEST_INTRO);
        } else if (id == R.id.tv_circle) {
            // The current circle id and bind flag preselect the circle screen.
            PostMovementCircleActivity.launchForResult(this, movement.getCircleId(), movement.isBindCircle(), REQUEST_CIRCLE);
        } else if (id == R.id.tv_cover) {
            SelectPictureActivity.startSetCoverForResult(this, REQUEST_COVER);
        } else if (id == R.id.bt_post) {
            // Theme and address are the only checks before posting. Every other field may still
            // hold its default or be empty.
            if (TextUtils.isEmpty(movement.getTheme())) {
                ToastUtil.show(this, R.string.theme_hint);
            } else if (TextUtils.isEmpty(movement.getAddress())) {
                ToastUtil.show(this, R.string.address_hint);
            } else {
                // The button stays disabled until PostTask's onPostExecute enables it again, so a
                // second tap cannot post twice.
                v.setEnabled(false);
                new PostTask().execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sub-screen, or one that returns no data, leaves movement unchanged and skips
        // the redraw.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_THEME) {
            movement.setTheme(data.getStringExtra("contant_value"));
        } else if (requestCode == REQUEST_ADDRESS) {
            movement.setAddress(data.getStringExtra("contant_value"));
        } else if (requestCode == REQUEST_PAY) {
            List<MovementTicket> tickets = data.getParcelableArrayListExtra("constant_data");
            movement.setTickets(tickets);
            // If the pay screen sends no currency, the current one is kept.
            movement.setCurrencyType(data.getIntExtra("contant_type", movement.getCurrencyType()));
            List<String> deleted = data.getStringArrayListExtra("cloudconstant_data");
            // The returned list replaces the old one rather than adding to it, because the pay
            // screen was given the earlier ids.
            if (deleted != null) deletedTicketIds = deleted;
        } else if (requestCode == REQUEST_INTRO) {
            movement.setIntroduction(data.getStringExtra("cloudconstant_CONTENT"));
            List<ActivityObjectIntroduceImage> images = data.getParcelableArrayListExtra("cloudconstant_data");
            if (images != null) movement.setIntroductionImgList(images);
        } else if (requestCode == REQUEST_CIRCLE) {
            movement.setCircleId(data.getStringExtra("constant_id"));
            movement.setBindCircle(data.getBooleanExtra("contant_flag", false));
            // The picked circle comes with its info; a changed toggle alone keeps the name, "none" clears it.
            CircleInfo circle = data.getParcelableExtra("cloudconstant_circleInfo");
            // Three cases apply. A returned circle sets its name. No circle with a null id clears
            // the name. No circle with an id still set keeps the current name.
            if (circle != null || movement.getCircleId() == null) movement.setCircleName(circle != null ? circle.getName() : null);
        } else if (requestCode == REQUEST_COVER) {
            ArrayList<String> photos = data.getStringArrayListExtra("constant_picture");
            // Only the first selected picture becomes the cover; an empty list leaves the cover as
            // it was.
            if (photos != null && !photos.isEmpty()) movement.setHomeImgUrl(photos.get(0));
        }
        showMovement();
    }

    private class LoadTask extends AsyncTask<String, Void, ApiResult> {
        @Override
        protected ApiResult doInBackground(String... ids) {
            return ActivityApi.getActivityDetail(PostMovementActivity.this, Session.getUserId(session), ids[0]);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // On failure or an unexpected payload nothing changes, and the defaults from onCreate
            // stay on screen.
            if (result != null && result.isSuccess() && result.getData() instanceof MovementInfo) {
                movement = ((MovementInfo) result.getData()).getMovement();
                // Clearing the id makes the repost a new movement. PostTask then fills in the id
                // the server returns.
                movement.setActivityId(null);
                showMovement();
            }
        }
    }

    private class PostTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Snapshots of the pictures taken in doInBackground. onPostExecute reads them again to
         * decide whether the upload service starts.
         */
        private final List<ActivityObjectIntroduceImage> images = new ArrayList<>();
        private String cover;

        @Override
        protected ApiResult doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // addActivity sends only the remote pictures; the local ones are sent afterwards by the service.
            if (movement.getIntroductionImgList() != null) images.addAll(movement.getIntroductionImgList());
            cover = movement.getHomeImgUrl();
            ApiResult result;
            // Only an edit of a movement already on the server is sent as an update. A new
            // movement, a resend or an offline draft is added instead.
            if (onServer && !resend && oldMovement != null) {
                result = ActivityApi.updateActivity(PostMovementActivity.this, userId, movement.getActivityId(),
                        null, oldMovement, movement, deletedTicketIds);
            } else {
                result = ActivityApi.addActivity(PostMovementActivity.this, userId, movement);
                if (result != null && result.isSuccess() && oldMovement != null && oldMovement.getActivityId() != null) {
                    // The failed draft this was posted from is replaced by the new movement.
                    MovementDao.deleteMovementById(PostMovementActivity.this, userId, oldMovement.getActivityId());
                }
                // The result's data, through String.valueOf, becomes the new id, so the local save
                // and the upload service refer to the server's movement.
                if (result != null && result.isSuccess() && result.getData() != null) {
                    movement.setActivityId(String.valueOf(result.getData()));
                }
            }
            // Marking the movement as posting and saving it locally keeps it listed while its
            // pictures are still uploading. Without pictures, nothing is saved.
            if (result != null && result.isSuccess() && (!TextUtils.isEmpty(cover) || !images.isEmpty())) {
                movement.setPostStatus(ActivityObject.PostStatus.POSTING);
                MovementDao.saveMovement(PostMovementActivity.this, userId, movement.getActivityId(), movement);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Enabled again on success too, since the screen finishes right after.
            findViewById(R.id.bt_post).setEnabled(true);
            if (result == null || !result.isSuccess()) {
                ToastUtil.show(PostMovementActivity.this, R.string.status_modify_fail);
                return;
            }
            // Same test as in doInBackground, so the service starts exactly when the movement was
            // saved as posting.
            if (!TextUtils.isEmpty(cover) || !images.isEmpty()) {
                Intent service = new Intent(PostMovementActivity.this, UploadMovementService.class);
                service.putExtra("cloudconstant_data", movement);
                service.putParcelableArrayListExtra("cloudconstant_listdata", new ArrayList<>(images));
                service.putExtra(UploadMovementService.HOME_EXTRA_KEY, cover);
                startService(service);
            }
            // The caller gets the movement back, with the server id set when it was added.
            Intent data = new Intent();
            data.putExtra("constant_data", movement);
            setResult(RESULT_OK, data);
            // An edited movement or a flagged new post simply returns to the caller. Otherwise the
            // manager list opens, flagged as a new post.
            if (getIntent().getBooleanExtra(EXTRA_IS_MOVEMENTNEWPOST, false) || oldMovement != null) {
                finish();
            } else {
                Intent list = new Intent(PostMovementActivity.this, MyMovementManagerActivity.class);
                list.putExtra(MyMovementManagerActivity.EXTRA_IS_NEW_POST, true);
                startActivity(list);
                finish();
            }
        }
    }
}
