/*
 * Lets the user type a twelve-digit ticket number, shown in groups of 4-4-4, and checks it against
 * the server for the given Movement. A check runs when the keyboard's Done action fires or as soon
 * as the input holds twelve digits. CheckTicketTask makes the request and hands the outcome to
 * checkCallback. That callback maps the returned code status to a message shown in successView,
 * green on success and red otherwise. A success hides itself after 1.5 seconds, while a failure
 * stays until the text is edited, tracked by resultFailed. The title bar's right button switches
 * to barcode checking unless the screen was opened from a scan.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.xw.repo.xedittext.XEditText;
import com.zebra.android.bo.Movement;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityConsignApi;
import app.api.ActivityConsignApi.ConsignStatus;
import app.http.ApiResult;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.util.ToastUtil;

public class TicketNumberCheckActivity extends ActivityBase implements
        View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Counted on the digits alone, without the group separators.
     */
    private static final int TICKET_NUMBER_LENGTH = 12;
    private XEditText numberInput;
    private Movement movement;
    private TopTitleView titleBar;
    private View hintView;
    private SoundPlayer soundPlayer;
    private View successView;
    private View inputView;
    private ViewStub resultStub;
    private boolean fromScan;

    /**
     * The extra keys must match those read in onCreate; the Movement must be Parcelable for
     * putExtra to accept it.
     */
    public static void start(Activity activity, Movement movement,
            boolean fromScan) {
        Intent i = new Intent(activity, TicketNumberCheckActivity.class);
        i.putExtra("constant_data", movement);
        i.putExtra("FROMSCAN", fromScan);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ticket_number);
        movement = getIntent().getParcelableExtra("constant_data");
        fromScan = getIntent().getBooleanExtra("FROMSCAN", false);
        initViews();
    }

    private void initViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        if (fromScan) {
            // Sets an empty label when opened from a scan, so no barcode-check text is offered
            // then.
            titleBar.setRightButtonText("");
        } else {
            titleBar.setRightButtonText(R.string.ticket_checkbarcode);
        }
        numberInput = (XEditText) findView(R.id.et_text);
        // XEditText groups the digits with separators, so "123456789012" is shown as "1234 5678
        // 9012".
        numberInput.setPattern(new int[] {4, 4, 4});
        numberInput.setFilters(new InputFilter[] {
            new DigitInputFilter()
        });

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitNumber();
                }
                // Returning false lets the editor's default handling of the action still run.
                return false;
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getNonSeparatorText drops the separators, so "1234 5678 9012" counts as 12
                // characters and triggers a check on its own.
                String text = numberInput.getNonSeparatorText();
                if(!TextUtils.isEmpty(text) && text.length() >= TICKET_NUMBER_LENGTH){
                    submitNumber();
                }else {
                    // Editing after a failure hides the red result, which otherwise stays on
                    // screen.
                    if(resultFailed){
                        successView.setVisibility(View.GONE);
                        resultFailed = false;
                    }
                }
            }
        });

        resultStub = (ViewStub) findViewById(R.id.vs_result);
        successView = findViewById(R.id.success_view);
        inputView = findViewById(R.id.rl_input);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sound player is only released if it was set, and nothing shown here assigns it, so
        // this may never run.
        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (index == TopTitleView.ACTION_RIGHT) {
            BarCodeCheckActivity.startTicketCheck(this, movement);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the hint view is showing, Back resets the input instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && hintView != null &&
                hintView.getVisibility() == View.VISIBLE) {
            resetInput();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void submitNumber() {
        // Spaces are removed here too, so the server gets the bare digits.
        String text = numberInput.getText().toString().trim();
        text = text.replace(" ", "");
        // There is no length check, so Done with fewer than twelve digits still sends the shorter
        // number.
        if (TextUtils.isEmpty(text)) {
            ToastUtil.showToast(this, R.string.ticket_number_request);
            return;
        }

        ToastUtil.hideKeyboard(this, numberInput);

        // A missing Movement sends a null activity id instead of failing here.
        CheckTicketTask task = new CheckTicketTask(this, movement == null ? null : movement.getActivityId(), text,
                checkCallback, true);
        task.executeTask(new Void[0]);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.close){
            finish();
        }else if(id == R.id.ok){
            resetInput();
        }
    }

    /**
     * Clears the text and sets the barcode-check label again whatever fromScan was, then brings
     * back the input area and keyboard.
     */
    private void resetInput() {
        numberInput.setText("");
        titleBar.setRightButtonText(R.string.ticket_checkbarcode);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        inputView.setVisibility(View.VISIBLE);
        numberInput.setSelected(true);
        ToastUtil.showKeyboard(this, numberInput);
    }

    /**
     * b true means a passed check: green text and a success icon, and resultFailed is cleared. b
     * false shows red text and a fail icon and sets resultFailed.
     */
    private void showResult(String tip, boolean b){
        TextView tvSuccess = (TextView) successView.findViewById(R.id.tv_success);
        tvSuccess.setText(tip);
        ImageView ivSuccess = (ImageView) successView.findViewById(R.id.iv_success);
        ivSuccess.setVisibility(View.VISIBLE);
        if(b){
            ivSuccess.setImageDrawable(getResources().getDrawable(R.drawable.icon_number_success));
            resultFailed = false;
            tvSuccess.setTextColor(getResources().getColor(R.color.text_color_green));
        }else {
            ivSuccess.setImageDrawable(getResources().getDrawable(R.drawable.icon_number_fail));
            tvSuccess.setTextColor(getResources().getColor(R.color.text_color_red));
            resultFailed = true;
        }
        successView.setVisibility(View.VISIBLE);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        if(b){
            // Only a success is hidden automatically, after 1500 ms; a failure waits for
            // afterTextChanged.
            successView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    successView.setVisibility(View.GONE);
                }
            }, 1500);
        }
    }

    /**
     * Shared between showResult, which sets it, and the text watcher, which clears it and hides
     * the result once the user edits.
     */
    private boolean resultFailed = false;
    private final CheckResultListener checkCallback = new CheckResultListener() {
        @Override
        public void onCheckSuccess(String number, ConsignStatus consignStatus) {
            // Code status 1 passes and shows the sign-up number. 6 means not allowed, 2 invalid,
            // and 3 duplicate, which also shows the number. 4, 5 and any other value all show the
            // wrong-number message.
            if (consignStatus.getCodeStatus() == 1) {
                String tip = getString(R.string.ticket_check_success_number,
                        consignStatus.getSignUpNumber());
                showResult(tip, true);
                // Clearing the text fires afterTextChanged with empty text; resultFailed is
                // already false, so the success view stays until its timer hides it.
                numberInput.setText("");

            } else if(consignStatus.getCodeStatus() == 6){
                String tip = getString(R.string.ticket_check_notallow_info);
                showResult(tip, false);
            } else if (consignStatus.getCodeStatus() == 2) {
                String tip = getString(R.string.ticket_number_invalid);
                showResult(tip, false);
            } else if (consignStatus.getCodeStatus() == 3) {
                String tip = getString(R.string.ticket_check_duplicate_number,
                        consignStatus.getSignUpNumber());
                showResult(tip, false);
            } else if(consignStatus.getCodeStatus() == 4){
                String tip = getString(R.string.ticket_number_wrong);
                showResult(tip, false);
            }else if(consignStatus.getCodeStatus() == 5){
                String tip = getString(R.string.ticket_number_wrong);
                showResult(tip, false);
            } else {
                String tip = getString(R.string.ticket_number_wrong);
                showResult(tip, false);
            }
        }

        @Override
        public void onCheckError(String message) {
            // Both branches show the same message; any server message has already been toasted by
            // deliverResult.
            if (message != null) {
                String tip = getString(R.string.ticket_number_wrong);
                showResult(tip, false);
            } else {
                String tip =  getString(R.string.ticket_number_wrong);
                showResult(tip, false);
            }
        }
    };

    public static interface CheckResultListener{

        void onCheckSuccess(String number, ConsignStatus status);

        void onCheckError(String message);
    }

    /**
     * Accepts only single-character inserts that are a digit, or that contain a space at index 4
     * or 9, where the separators of "1234 5678 9012" sit. Any other source, a paste included, is
     * replaced by an empty string. A deletion still goes through, because its source is already
     * empty.
     */
    private class DigitInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            if (source.length() == 1) {
                boolean isLegalInput = TextUtils.isDigitsOnly(source)
                        || (source.toString().contains(" ") && (dstart == 4 || dstart == 4 + 5));
                return isLegalInput ? null : "";
            }
            return "";
        }
    }

    /**
     * doInBackground runs the request through queryTicket and onPostExecute passes the result to
     * deliverResult. Being static, it holds the activity and listener only through its own fields.
     */
    public static class CheckTicketTask extends BaseTask {

        private final String number;
        private final String activityId;
        private final CheckResultListener listener;
        private final Activity activity;

        public CheckTicketTask(Activity activity, String activity_id,
                String number, CheckResultListener listener, boolean showLoading) {
            super(activity, null, showLoading);
            this.activity = activity;
            this.number = number;
            this.activityId = activity_id;
            this.listener = listener;
        }

        protected ApiResult queryTicket(Void... params) {
            // The user id comes from the current session and goes with the activity id and the
            // number.
            SettingsApi api = Navigator.getSession(activity);
            String userId = Session.getUserId(api);
            ApiResult result = ActivityConsignApi.checkNumberCode(this.activity,
                    userId, this.activityId, this.number);
            if (result != null && result.isSuccess()) {

            }
            return result;
        }

        protected void deliverResult(ApiResult result) {
            // Calls the base implementation directly; calling this class's onPostExecute would
            // loop back into deliverResult.
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                // On success the payload is taken to be a ConsignStatus, which the listener reads
                // for the code status.
                ConsignStatus consignStatus = (ConsignStatus) result.getData();
                listener.onCheckSuccess(number, consignStatus);
            } else if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                ToastUtil.showToast(activity, result.getMessage());
                listener.onCheckError(result.getMessage());
            } else {
                ToastUtil.showToast(activity, R.string.ticket_check_failed);
                listener.onCheckError(null);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryTicket((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }

    }

}
