/*
 * Shows one match notification (an application "APPLY", a battle request "TYPE_REQUEST", or any
 * other type, treated as a reported result) and lets the user agree or refuse it. The two start
 * methods pack the match, notification id, timestamp, status and type into intent extras. onCreate
 * reads them back, restores status across recreation, registers for app events and binds the
 * views. Agree and refuse run ResponseTask, which calls the matching BattleApi endpoint, records
 * the new status locally through BattleNotifyDao when the call succeeds, and then finishes the
 * activity. status decides what updateButtons shows, and a TextEvent for this match's activity id
 * sets it to agreed.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchResult;
import com.zebra.android.circle.DateFormatter;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.BattleApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;
import app.dialog.ConfirmDialog;

import java.util.Date;

public class MatchNotificationDetailActivity extends ActivityBase implements View.OnClickListener,EventSubscriber{
    
    private static final String SCORE_FORMAT ="%1$d\t     :     \t%2$d";
    private Match match;
    private SettingsApi user;
    /**
     * Response state of the notification: 0 is pending with both buttons shown, 1 agreed, 2
     * refused. It is saved in onSaveInstanceState, so a change made on this screen survives
     * recreation instead of reverting to the extra.
     */
    private int status;
    private Button agreeButton;
    private Button refuseButton;
    /**
     * Notification time in epoch milliseconds, turned into a Date for the timestamp and
     * result-date views.
     */
    private long number;
    /**
     * Int id handed to ResponseTask as its id and to the result-status DAO update;
     * match.getActivityId() is the separate string id.
     */
    private int matchId;
    /**
     * Drives the title, status strings, API call and DAO update: "APPLY", "TYPE_REQUEST", or
     * anything else, handled as a result notification.
     */
    private String type;
    /**
     * Title text for result notifications; only startResult puts it in the intent, so it is null
     * for the other types.
     */
    private String value;
    /**
     * Request code for RecordResultActivity; a RESULT_OK reply marks this notification refused.
     */
    private static final int REQUEST_RECORD_RESULT = 1;
    
    /**
     * Opens the detail for an apply or request notification; type is stored as given and decides
     * all later branching.
     */
    public static void start (Activity activity, Match match, final int id, long number, int status, String type) {
        Intent intent = new Intent(activity, MatchNotificationDetailActivity.class);
        intent.putExtra("contant_status", status);
        intent.putExtra("constant_data", match);
        intent.putExtra("constant_number", number);
        intent.putExtra("constant_id", id);
        intent.putExtra("contant_type", type);
        activity.startActivity(intent);
    }
    
    /**
     * Same extras as start, but with type fixed to "RESULT" and the title text added under
     * "contant_value".
     */
    public static void startResult(Activity activity,Match match, final int id, String value, long number, int status) {
        Intent intent = new Intent(activity, MatchNotificationDetailActivity.class);
        intent.putExtra("contant_status", status);
        intent.putExtra("constant_data", match);
        intent.putExtra("constant_number", number);
        intent.putExtra("constant_id", id);
        intent.putExtra("contant_type", "RESULT");
        intent.putExtra("contant_value", value);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_notification);
        user = Navigator.getSession(this);
        final Intent intent = getIntent();
        match = intent.getParcelableExtra("constant_data");
        // Missing extras fall back to 0, so a notification without a status shows as pending.
        status = getIntent().getIntExtra("contant_status", 0);
        number = getIntent().getLongExtra("constant_number", 0L);
        matchId = getIntent().getIntExtra("constant_id", 0);
        type = getIntent().getStringExtra("contant_type");
        value = getIntent().getStringExtra("contant_value");
        
        // A saved status replaces the one from the extras, keeping an agree or refuse made on this
        // screen after rotation.
        if (savedInstanceState != null) {
            status = savedInstanceState.getInt("state_state");
        }
        // Paired with unregister in onDestroy; match is already read at this point, which
        // onEventMainThread relies on.
        EventPoster.getInstance().register(this);
        initViews();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    };
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_state", status);
    }
    
    /**
     * Binds the notification into the layout; onCreate calls it once after reading the extras.
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView timestamp = (TextView) findViewById(R.id.tv_tiemstamp);
        TextView time = (TextView) findViewById(R.id.tv_date);
        ImageView icon = (ImageView) findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
        TextView subject = (TextView) findViewById(R.id.tv_subject);
        subject.setVisibility(View.GONE);
        TextView address = (TextView) findViewById(R.id.tv_address);
        agreeButton = (Button) findViewById(R.id.bt_agree);
        refuseButton = (Button) findViewById(R.id.bt_refuse);
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        subject.setText(getString(R.string.match_team_format, match.getSubjectName()));
        // A null address is formatted as an empty string.
        address.setText(getString(R.string.match_address_format, (match.getAddress()==null?"":match.getAddress())));
        if (type.equals("APPLY")) {
            title.setText(getString(R.string.match_apply_message, match.getObjectName()));
        } else if (type.equals("TYPE_REQUEST")) {
            title.setText(getString(R.string.match_battle_message, match.getSubjectName()));
        } else {
            title.setText(value);
            timestamp.setVisibility(View.GONE);
            timestamp = (TextView)findViewById(R.id.tv_tiemstamp2);
            timestamp.setVisibility(View.GONE);
            // The score block is shown only when the match carries a battle result; otherwise
            // ll_result keeps its layout visibility.
            if (match.getBattleResult() != null) {
                findViewById(R.id.ll_result).setVisibility(View.VISIBLE);
                TextView recordMatch = (TextView) findViewById(R.id.tv_match_result_win);
                TextView recordDesc = (TextView) findViewById(R.id.tv_match_result_record);
                TextView recordTitle = (TextView) findViewById(R.id.tv_match_result_title);
                TextView recordTime = (TextView) findViewById(R.id.tv_match_result_date);
                TextView result1 = (TextView) findViewById(R.id.tv_result_sorce__object);
                TextView result2 = (TextView) findViewById(R.id.tv_result_sorce__subject);
                TextView matchSubject = (TextView) findViewById(R.id.tv_match_result_subject);
                TextView matchObject = (TextView) findViewById(R.id.tv_match_result_object);
                LinearLayout matchObjectView = (LinearLayout) findViewById(R.id.ll_match_result_object);
                
                MatchResult matchResult = match.getBattleResult();
                recordTime.setVisibility(View.VISIBLE);
                // Concatenating with "" turns each score into a String, so the text overload of
                // setText is used.
                result2.setText("" + matchResult.getSubjectResult());
                result1.setText("" + matchResult.getObjectResult());
                matchSubject.setText(match.getSubjectName());
                matchObject.setText(match.getObjectName());
                matchObjectView.setVisibility(View.VISIBLE);
                recordTime.setText(DateFormatter.formatDisplayTime(this, new Date(number)));
                // The description and its heading are hidden together when the description is null
                // or empty.
                if (TextUtils.isEmpty(matchResult.getDescription())) {
                    recordDesc.setVisibility(View.GONE);
                    recordTitle.setVisibility(View.GONE);
                } else {
                    recordDesc.setVisibility(View.VISIBLE);
                    recordTitle.setVisibility(View.VISIBLE);
                    recordDesc.setText(matchResult.getDescription());
                }
            }
        }
        time.setText(getString(R.string.match_time_format, DateFormatUtil.formatTime(new Date(match.getStartingTime()))));
        timestamp.setText(DateFormatter.formatDisplayTime(this, new Date(number)));
        // Subject type 0 loads the image as a portrait; any other subject type uses the plain icon
        // loader.
        if (match.getSubjectType() == 0) {
            ImageDisplayHelper.displayPortrait(this, icon, match.getSubjectIconUrl());
        } else {
            ImageDisplayHelper.displayIcon(this, icon, match.getSubjectIconUrl());
        }
        // Buttons and status label depend on both status and type, so they are set after the rest
        // of the layout is bound.
        updateButtons();
        findViewById(R.id.ll_match).setOnClickListener(this);
    }
    
    /**
     * Example: status 2 with type "APPLY" hides both buttons and shows match_apply_refused, while
     * "TYPE_REQUEST" falls through to the request strings. A status other than 0, 1 or 2 shows the
     * label without setting its text.
     */
    private void updateButtons() {
        TextView tvStatus = (TextView) findViewById(R.id.tv_status);
        if (status == 0) {
            tvStatus.setVisibility(View.GONE);
            agreeButton.setVisibility(View.VISIBLE);
            refuseButton.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setVisibility(View.VISIBLE);
            agreeButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.GONE);
            if (status == 1) {
                if (type.equals("RESULT")) {
                    tvStatus.setText(R.string.match_result_agreed);
                } else if (type.equals("APPLY")) {
                    tvStatus.setText(R.string.match_apply_agreed);
                } else {
                    tvStatus.setText(R.string.match_request_agreed);
                }
            } else if (status == 2) {
                if (type.equals("RESULT")) {
                    tvStatus.setText(R.string.match_result_refused);
                } else if (type.equals("APPLY")) {
                    tvStatus.setText(R.string.match_apply_refused);
                } else {
                    tvStatus.setText(R.string.match_request_refused);
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful reply from RecordResultActivity counts as refusing the reported result. The
        // screen switches to refused at once, and the local record is updated on a pool thread so
        // the database write stays off the main thread.
        if (resultCode == RESULT_OK && requestCode == REQUEST_RECORD_RESULT) {
            status = 2;
            updateButtons();
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    // The same int id that ResponseTask would pass for a result notification.
                    String userId = Session.getUserId(user );
                    BattleNotifyDao.updateApplyStatusByResultId(MatchNotificationDetailActivity.this, userId, matchId, 2);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_agree) {
            new ResponseTask(this, user, type, match.getActivityId(), matchId, true).execute(new Void[0]);
        } else if (id == R.id.bt_refuse) {
            // Refusing a result asks for confirmation and then refuses directly when there is no
            // battle result or its extra equals 4. Otherwise it opens RecordResultActivity to
            // enter a different score.
            if (type.equals("RESULT")) {
                if (match.getBattleResult() == null || match.getBattleResult().getExtra() == 4) {
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                    dialogBuilder.setMessage(getString(R.string.match_requst_refuse_confirm));
                    dialogBuilder.setButtons("", getString(R.string.match_requst_refuse_ok), getString(R.string.match_requst_refuse_cancel), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(ConfirmDialog dialog) {
                            dialog.dismiss();
                            new ResponseTask(MatchNotificationDetailActivity.this, user, type, match.getActivityId(), matchId, false).execute(new Void[0]);
                        }
                    });
                } else {
                    RecordResultActivity.startForResult(this, match, matchId, REQUEST_RECORD_RESULT);
                }
            } else {
                new ResponseTask(this, user, type, match.getActivityId(), matchId, false).execute(new Void[0]);
            }
        } else if (id == R.id.ll_match) {
            // Tapping the match card opens its details; request notifications pass true as the
            // extra flag.
            if (type.equals("TYPE_REQUEST")) {
                MatchDetailActivity.start(this, match.getActivityId(), true);
            } else {
                MatchDetailActivity.start(this, match.getActivityId());
            }
        }
    }

    /**
     * Sends one agree or refuse response. id is the int notification id used for apply and result
     * responses, and matchId is the match's activity id used for battle requests. After a
     * successful call it stores 1 (agree) or 2 (refuse) in the local notification store, then
     * onPostExecute finishes the activity; a failure is shown through ApiClient.
     */
    static class ResponseTask extends BaseTask {
        private final SettingsApi user;
        private final Activity activity;
        private final int id;
        private final boolean agree;
        private final String matchId;
        private final String type;
        
        public ResponseTask(Activity activity, SettingsApi user, String type, String matchId, int id, boolean agree) {
            super(activity);
            this.activity = activity;
            this.id = id;
            this.user = user;
            this.agree = agree;
            this.matchId = matchId;
            this.type = type;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((ApiResult) result);
        }
        
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // A null result is reported the same way as an unsuccessful one. Finishing applies
            // only when the task was started from this activity.
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(activity, result);
            } else {
                if (activity instanceof MatchNotificationDetailActivity) {
                    ((MatchNotificationDetailActivity) activity).finish();
                }
            }
        }
        
        protected ApiResult sendRequest(Void... params) {
            ApiResult result = null;
            String userId = Session.getUserId(user);
            // Battle requests are keyed by the activity id string, and apply and result responses
            // by the int id. Any type other than the two named here goes to updateResultStatus.
            if (type.equals("TYPE_REQUEST")) {
                result = BattleApi.agreeBattle(activity, matchId, userId, agree);
            } else if (type.equals("APPLY")) {
                result = BattleApi.agreeApply(activity, id, userId, agree);
            } else {
                result = BattleApi.updateResultStatus(activity, id, userId,agree);
            }
            // Local status is written only after a successful call. Unlike the API dispatch above,
            // each branch here needs an exact type, so a type outside the three named ones updates
            // nothing locally.
            if (result != null && result.isSuccess()) {
                if (type.equals("APPLY")) {
                    BattleNotifyDao.updateApplyStatusByApplyId(activity, userId, id, agree ? 1 : 2);
                } else if (type.equals("RESULT")) {
                    BattleNotifyDao.updateApplyStatusByResultId(activity, userId, id, agree ? 1 : 2);
                } else if (type.equals("TYPE_REQUEST")){
                    BattleNotifyDao.updateApplyStatusByBattleId(activity, userId, matchId, agree ? 1 : 2);
                }
            }
            return result;
        }

    }

    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.TextEvent) {
            AppEvent.TextEvent textEvent = (AppEvent.TextEvent)event;
            if (!match.getActivityId().equals(textEvent.getText())) return;
            status = 1;
            updateButtons();
        }
    } 
}
