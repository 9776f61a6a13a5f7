/*
 * Shows an activity's electronic ticket: its details, the number code split into groups, a QR
 * image of that code, and a check-status badge chosen by language and status. On a fresh start it
 * renders the Movement from the intent without fee details and runs TicketTask, which fetches the
 * current ticket for the session's user. The fetched Movement is stored in loadedMovement and
 * rendered again with fees. A result code of -410 schedules another fetch through a CountdownTimer
 * on the activity's handler, limited by retryCount, while success stops polling. The fetched
 * Movement survives recreation through the saved state, and a ClearEvent from EventPoster triggers
 * a fresh fetch.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ActivityApi;
import app.api.ApiClient;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.qrcode.BarcodeDecoder;

import com.zebra.android.bo.Movement;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.CountdownTimer;
import com.zebra.android.util.FeeCalculator;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.concurrent.ThreadPools;

/**
 * 电子票根
 */
public class MovementTicketActivity extends ActivityBase implements View.OnClickListener, EventSubscriber {

    private static final int REQUEST_CODE = 1;
    private static final String CONSTANT_DATA = "constant_data";
    private static final String CONSTANT_FROM = "contant_from";
    private static final String CONSTANT_FLAG = "contant_flag";
    private static final String STATE_DATA = "state_data";
    /**
     * Set in onCreate and cleared in onDestroy, and exposed through getInstance; it is null once
     * the screen is destroyed.
     */
    private static MovementTicketActivity instance;
    private TopTitleView titleBar;
    private TextView themeText;
    private TextView publisherText;
    private TextView dateText;
    private TextView positionText;
    private TextView feeText;
    private Movement movement;
    private LinearLayout detailLayout;
    private TextView numCodeText;
    private LinearLayout codeLayout;
    private ImageView qrCodeImage, codeStatusImage;
    /**
     * Created anew for each -410 retry; stopPolling resets it.
     */
    private CountdownTimer poller;
    /**
     * QR bitmap held by this screen; it is recycled when replaced and in onDestroy.
     */
    private Bitmap qrBitmap;
    private SettingsApi session;
    /**
     * Remaining -410 retries. The count goes 5, 4, 3, 2, 1, giving five retries, and a sixth -410
     * shows the network-failed message.
     */
    private int retryCount = 5;
    private TextView networkFailedText;
    /**
     * Main-thread handler given to the timer; stopPolling removes every callback and message
     * pending on it.
     */
    private final Handler handler = new Handler();
    /**
     * Movement from the last successful fetch; it is saved and restored so recreation renders it
     * without a new request.
     */
    private Movement loadedMovement;

    public static void startForResult(Activity activity, Movement movement, int whichRequest) {
        Intent intent = new Intent(activity, MovementTicketActivity.class);
        intent.putExtra(CONSTANT_DATA, movement);
        intent.putExtra(CONSTANT_FLAG, true);
        activity.startActivityForResult(intent, whichRequest);
    }

    public static void start(Activity activity, Movement movement, boolean isDetailClick) {
        Intent intent = new Intent(activity, MovementTicketActivity.class);
        intent.putExtra(CONSTANT_DATA, movement);
        if (isDetailClick) {
            // The from extra is added only when isDetailClick is true.
            intent.putExtra(CONSTANT_FROM, true);
        }
        activity.startActivity(intent);
    }

    public static MovementTicketActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_ticket);
        // Published before anything else so getInstance returns this screen while it exists.
        instance = this;
        session = Navigator.getSession(this);
        movement = getIntent().getParcelableExtra(CONSTANT_DATA);
        if (savedInstanceState != null) {
            this.loadedMovement = savedInstanceState.getParcelable(
                    STATE_DATA);
        }
        bindViews();
        // Restored data is rendered with fees and no request is made; otherwise the intent's
        // movement is shown in short form and the full ticket is fetched.
        if (loadedMovement != null) {
            renderMovement(loadedMovement, true);
        } else {
            bindViews();
            renderMovement(movement, false);
            refreshTicket(movement);
        }
        // Registered for app events so ClearEvent can trigger a refetch; onDestroy unregisters.
        EventPoster.getInstance().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.movement = intent.getParcelableExtra(CONSTANT_DATA);
        // Dropping the old result makes the new ticket get rendered and fetched instead of the
        // previous one being saved.
        loadedMovement = null;
        bindViews();
        renderMovement(movement, false);
        refreshTicket(movement);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loadedMovement != null) {
            outState.putParcelable(STATE_DATA,
                    loadedMovement);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        qrCodeImage.setImageBitmap(null);
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        EventPoster.getInstance().unregister(this);
        // Stops pending retries so no fetch is scheduled after the screen is gone.
        stopPolling();
    }

    private void bindViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        themeText = (TextView) findViewById(R.id.tv_theme);
        publisherText = (TextView) findViewById(R.id.tv_publisher_name);
        dateText = (TextView) findViewById(R.id.tv_date);
        positionText = (TextView) findViewById(R.id.tv_position);
        feeText = (TextView) findViewById(R.id.tv_fee);
        numCodeText = (TextView) findViewById(R.id.tv_num_code);
        detailLayout = (LinearLayout) findViewById(R.id.ll_movement_detail);
        codeLayout = (LinearLayout) findViewById(R.id.ll_code);
        networkFailedText = (TextView) findViewById(R.id.tv_ticket_network_failed);
        codeStatusImage = (ImageView) findViewById(R.id.iv_code_status);
        detailLayout.setOnClickListener(this);
        qrCodeImage = (ImageView) findView(R.id.iv_qr_code);
    }

    /**
     * With displayMore true, used for fetched or restored data, the full fee line is built; with
     * false, only the fee label is shown.
     */
    private void renderMovement(Movement data, boolean displayMore) {
        themeText.setText(data.getTheme());
        // 设置活动发布者信息
        if (data.getPublisherName() != null) {
            publisherText.setText(
                    getString(R.string.movement_publisher) + " " +
                            data.getPublisherName());
        } else {
            publisherText.setText(
                    getString(R.string.movement_publisher) + " "
                            + data.getPublisherName());
        }
        // 设置活动时间
        final String timeText = MatchTextFormatter.formatActivityTime(this, data);
        dateText.setText(
                getString(R.string.movement_date) + " " +
                        timeText);
        // 设置活动地点
        positionText.setText(
                getString(R.string.movement_position) + " "
                        + data.getAddress());
        if (displayMore) {
            // 设置活动费用
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(
                    getString(R.string.movement_fee)
            ).append(" ");
            // A zero budget shows the free-of-charge text. For the per-head case, a budget of 50
            // with 3 sign-ups shows 150; online without a voucher uses the converted payment price
            // instead.
            int fee = data.getBudget();
            if (fee == 0) {
                stringBuilder.append(getString(R.string.free_of_charge));
            } else {
                String c = (data.getCurrencyType() == 3 ? "HK$" : "\uffe5");
                if (data.getOnlineOrTheLine() == 0) {
                    if (!data.isUseVoucher()) {  // 用LineFee
                        fee = FeeCalculator.toInt(data.getPaymentPrice());
                    }
                } else {  // 活动费用按人头计算
                    if (data.getSignUpNumber() > 1) {
                        fee = fee * data.getSignUpNumber();
                    }
                }
                stringBuilder.append(c + String.valueOf(fee)).append(" ");
                //判断在线还是现场
                if (data.getOnlineOrTheLine() == 0) {
                    stringBuilder.append(getString(R.string.movement_online_payment))
                            .append(" ");
                } else {
                    stringBuilder.append(getString(R.string.movement_offline_payment))
                            .append(" ");
                }
                //判断优惠券
                if (data.isUseVoucher()) {
                    stringBuilder.append(getString(R.string.movement_coupon));
                }
            }
            feeText.setText(stringBuilder.toString());

        } else {
            feeText.setText(R.string.movement_fee);
        }
        if (!TextUtils.isEmpty(data.getNumberCode())) {
            codeLayout.setVisibility(View.VISIBLE);
            // The code is shown in groups of four, four, then the rest, e.g. 123456789012 becomes
            // 1234 5678 9012.
            String numCodeStr = data.getNumberCode().substring(0, 4) + " " + data.getNumberCode().substring(4, 8) + " " + data.getNumberCode().substring(8);
            codeStatusImage.setVisibility(View.VISIBLE);
            generateQrCode(data.getNumberCode());
            numCodeText.setText(numCodeStr);
        } else {
            codeLayout.setVisibility(View.GONE);
        }
        // Status 0, 1 and 2 pick the unchecked, checked and invalid badge for the language; any
        // other status leaves the badge image unchanged.
        if (Language.fromContext(this) == Language.TW) {
            if (data.getNumberCodeStatus() == 0) {
                codeStatusImage.setImageResource(R.drawable.ticket_unchecked_tr);
            } else if (data.getNumberCodeStatus() == 1) {
                codeStatusImage.setImageResource(R.drawable.ticket_checked_tr);
            } else if (data.getNumberCodeStatus() == 2) {
                codeStatusImage.setImageResource(R.drawable.ticket_invalid);
            }
        } else if (Language.fromContext(this) == Language.EN) {
            if (data.getNumberCodeStatus() == 0) {
                codeStatusImage.setImageResource(R.drawable.ticket_unchecked_en);
            } else if (data.getNumberCodeStatus() == 1) {
                codeStatusImage.setImageResource(R.drawable.ticket_checked_en);
            } else if (data.getNumberCodeStatus() == 2) {
                codeStatusImage.setImageResource(R.drawable.ticket_invalid_en);
            }
        } else {
            if (data.getNumberCodeStatus() == 0) {
                codeStatusImage.setImageResource(R.drawable.ticket_unchecked);
            } else if (data.getNumberCodeStatus() == 1) {
                codeStatusImage.setImageResource(R.drawable.ticket_checked);
            } else if (data.getNumberCodeStatus() == 2) {
                codeStatusImage.setImageResource(R.drawable.ticket_invalid);
            }
        }
    }

    /**
     * 生成二维码
     */
    private void generateQrCode(final String data) {
        // Encodes the text at size 500; if encoding returns null, the previous image stays.
        final Bitmap bitmap = BarcodeDecoder.encode2(data, 500);
        if (bitmap != null) {
            // Clearing the view first keeps it from drawing the old bitmap after it is recycled.
            qrCodeImage.setImageBitmap(null);
            if (qrBitmap != null && !qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }
            qrBitmap = bitmap;
            qrCodeImage.setImageBitmap(qrBitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 返回结果成功时，结束当前页面
        if (resultCode == RESULT_OK) {
            // Any OK result from a screen started from here is passed back up and this screen
            // closes.
            setResult(RESULT_OK);
            MovementTicketActivity.this.finish();
        }
    }

    @SuppressWarnings({"NewApi", "deprecation"})
    private void refreshTicket(Movement movement) {
        // From API 11 the task runs on the app's shared executor; older versions use plain
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new TicketTask(this, movement).executeOnExecutor(
                    ThreadPools.getExecutor());
        } else {
            new TicketTask(this, movement).execute();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.ll_movement_detail) {
            // 跳转活动主页
            MovementActivity.startFromTicket(this, movement, true);
        }
    }


    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.ClearEvent) {
            // A ClearEvent refetches the ticket for the current movement.
            refreshTicket(movement);
        }
    }

    public void resumePolling() {
        // poller must already exist; handleResult calls initPoller just before this.
        poller.start();
    }

    /**
     * 初始化计时器
     */
    private void initPoller() {
        // Nothing happens per tick; when the countdown ends the ticket is fetched again, which may
        // schedule another retry.
        poller = new CountdownTimer(handler) {

            @Override
            public void onTick(int remaining) {
            }

            @Override
            public void onFinish() {
                refreshTicket(movement);
            }
        };
        poller.setDuration(1);
    }

    /**
     * 停止计时器
     */
    private void stopPolling() {
        if (poller != null) {
            poller.reset();
        }
        if (handler != null) {
            // A null token removes every callback and message on the handler, not only the
            // timer's.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the activity directly so handleResult and publishMovement can update its views and
     * fields.
     */
    private class TicketTask extends AsyncTask<Void, Movement, ApiResult> {

        private final Movement movement;

        private final MovementTicketActivity activity;

        public TicketTask(MovementTicketActivity activity, Movement movement) {
            this.activity = activity;
            this.movement = movement;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return fetchTicket(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Movement... values) {
            publishMovement(values);
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                // Success ends any retry polling that is still scheduled.
                stopPolling();
            } else if (result != null && result.getCode() == -410) {
                // 返回 -410 时稍后重试，次数用完后提示网络失败
                if (retryCount > 0) {
                    initPoller();
                    resumePolling();
                    retryCount--;
                } else {
                    networkFailedText.setVisibility(View.VISIBLE);
                    codeLayout.setVisibility(View.GONE);
                }
            } else {
                // Other failures, including a null result, are reported through ApiClient.
                ApiClient.showResultError(activity, result);
            }
        }

        protected void publishMovement(Movement... values) {
            super.onProgressUpdate(values);
            final Movement data = values[0];
            // Storing the result lets onSaveInstanceState keep it, so recreation skips the
            // request.
            loadedMovement = data;
            activity.renderMovement(data, true);
        }

        protected ApiResult fetchTicket(Void... params) {
            // Runs in the background, asking for the number code of the session's user for this
            // movement's activity id; only a successful result is published to the main thread.
            String userId = Session.getUserId(session);
            ApiResult result = ActivityApi.getActivityNumberCode(activity, userId, movement.getActivityId());
            if (result != null && result.isSuccess()) {
                final Movement data = ((Movement) result.getData());
                publishProgress(data);
            }
            return result;
        }
    }
}
