/*
 * Drives a phone-number screen that either logs in with an SMS code or, when registerType is 2,
 * replaces the signed-in user's phone number. initViews must run before the other methods: it
 * wires the views, prefills the phone for entry type 1, and builds the 60-second countdown that
 * reset and release use. Requesting a code starts SendCodeTask and the countdown together; a
 * failed send stops the countdown and re-enables the button. Submitting runs RegisterTask, which
 * calls the API off the UI thread, sets up the session after a login, and then finishes with the
 * new phone, opens registration, or completes login.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AccountApi;
import app.api.ApiClient;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.share.WeChatShare;
import com.zebra.android.ui.InternationalCodeActivity;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.util.CountdownTimer;
import com.zebra.paoyou.R;

import java.util.List;

public class LoginController implements View.OnClickListener {

    /**
     * Request code for the area-code picker, matched again in onActivityResult.
     */
    static final int  REQUEST_INTERNATIONAL_CODE = 100;

    private final RegisterActivity activity;

    private EditText codeEdit;

    private EditText phoneEdit;

    private CountdownTimer countDownHelper;

    private Button codeButton;

    private Button loginButton;

    private Button leftButton;

    private TextView internationalCodeView;
    private TextView protocolView;
    private View titleView;
    private View wechatLoginView;
    private View facebookLoginView;

    /**
     * Set only for entry type 1, from the pre-login user; later used to choose the area-code
     * label.
     */
    private User user;
    private SettingsApi session;

    /**
     * Handler the countdown posts its ticks to; its queue is cleared in release and after a failed
     * send.
     */
    private Handler timerHandler;

    /**
     * 2 selects the phone-replacement APIs and the "finish with phone" result; any other value
     * uses the login path.
     */
    private final int registerType;

    private final int minPhoneLength;

    private final Handler uiHandler;

    /**
     * Views and the countdown stay null until initViews runs.
     */
    public LoginController(RegisterActivity activity, SettingsApi session, Bundle savedInstanceState, int
            registerType) {
        minPhoneLength = 4;
        uiHandler = new Handler();
        this.activity = activity;
        this.session = session;
        this.registerType = registerType;
        timerHandler = new Handler();
    }

    public void initViews(View rootView, Bundle savedInstanceState) {

        codeButton = (Button) rootView.findViewById(R.id.bt_get_code);
        codeButton.setOnClickListener(this);
        codeButton.setEnabled(false);
        loginButton = (Button) rootView.findViewById(R.id.bt_login);
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(this);
        codeEdit = (EditText) rootView.findViewById(R.id.et_code);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
        titleView = rootView.findViewById(R.id.fl_title);
        wechatLoginView = rootView.findViewById(R.id.ll_wechat_login);
        wechatLoginView.setOnClickListener(this);
        facebookLoginView = rootView.findViewById(R.id.ll_facebook_login);
        facebookLoginView.setOnClickListener(this);

        // Entry type 1 prefills the phone and puts the cursor at its end; a failure placing the
        // cursor is only logged.
        if (activity.getEntryType() == 1) {
            user = session.getPreLoginUser();
            if (user != null) {
                phoneEdit.setText(user.getTelnumber());
                if (user.getTelnumber() != null) {
                    try {
                        phoneEdit.setSelection(user.getTelnumber().length());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // A prefilled number lets the user request a code straight away.
                codeButton.setEnabled(true);
            }
        }
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fewer than 4 characters disables both buttons. Otherwise the code button is
                // re-enabled only while it shows the idle label, so a running countdown keeps it
                // disabled; e.g. "123" disables both, and "1234" enables login and also the code
                // button if no countdown is showing.
                if (TextUtils.isEmpty(s.toString()) || s.toString().length() < 4) {
                    codeButton.setEnabled(false);
                    loginButton.setEnabled(false);
                } else {
                    if (codeButton.getText().toString().equals(activity.getString(R.string.get_verify_code))) {
                        codeButton.setEnabled(true);
                    }
                    loginButton.setEnabled(true);
                }
            }
        });

        // Entry types other than 1 relabel the button for binding and hide the title and the
        // third-party login options.
        if (activity.getEntryType() == 1) {
            User user = session.getPreLoginUser();
            if (user != null) {
                phoneEdit.setText(user.getTelnumber());
            }
        } else {
            loginButton.setText(activity.getString(R.string.binding));
            titleView.setVisibility(View.GONE);
            wechatLoginView.setVisibility(View.GONE);
            facebookLoginView.setVisibility(View.GONE);
        }
        leftButton = (Button) rootView.findViewById(R.id.bt_left);
        leftButton.setOnClickListener(this);
        internationalCodeView = (TextView) rootView.findViewById(R.id
                .tv_international_code);
        internationalCodeView.setOnClickListener(this);
        protocolView = (TextView) rootView.findViewById(R.id.tv_protocol);
        protocolView.setOnClickListener(this);

        // The label is the prefix string followed by the prefilled user's area code, or by the
        // default code when there is none.
        if (user != null && !TextUtils.isEmpty(user.getAreaCode())) {
            internationalCodeView.setText(activity.getString(R.string
                    .itl_code_prefix) + user
                    .getAreaCode());
        } else {
            internationalCodeView.setText(activity.getString(R.string
                    .itl_code_prefix) + activity.getString(R.string
                    .default_itl_code));
        }

        // Only builds the timer; it first runs when reset is called after a code request.
        startCountdown();
    }

    /**
     * Clears any old code and locks the code button until the countdown's onFinish re-enables it.
     */
    public void reset() {
       codeEdit.setText("");
       codeButton.setEnabled(false);
       countDownHelper.start();
    }

    private void startCountdown() {
        // Each tick shows the seconds left on the code button; onFinish restores the idle label
        // that the phone watcher checks for.
        countDownHelper = new CountdownTimer(timerHandler) {

            @Override
            public void onTick(int timeLeft) {
                codeButton.setText(activity.getString(R.string.some_seconed_send_again, timeLeft));
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText(R.string.get_verify_code);
            }
        };
        countDownHelper.setDuration(60);
    }

    /**
     * Stops the countdown and drops pending ticks so no callback touches the views after the
     * screen goes away.
     */
    public void release() {
        countDownHelper.reset();
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_get_code) {
            String phone = phoneEdit.getText().toString().trim();
            // The area code sent to the server is the label text with every "+" removed.
            String type = internationalCodeView.getText().toString().replace("+", "");
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.show(activity, R.string.type_phone);
            } else if (phone.equals(Session.getUserTelnumber(session))) {
                ToastUtil.show(activity, activity.getString(R.string.none_reset_tel));
            } else {
                // The countdown starts right away rather than after the server replies;
                // handleSendCodeResult undoes it if the send fails.
                startSendCode(type, phone);
                reset();
            }
        } else if (id == R.id.bt_left) {
            activity.finish();
        } else if (id == R.id.bt_login) {
            String phone = phoneEdit.getText().toString().trim();
            String type = internationalCodeView.getText().toString().replace("+", "");
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.show(activity, R.string.type_phone);
            } else {
                String code = codeEdit.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show(activity, activity.getString(R.string.type_code_null));
                } else {
                    startRegister(type, phone, code);
                }
            }
        } else if (id == R.id.tv_international_code) {
            Intent intent = new Intent(activity, InternationalCodeActivity.class);
            activity.startActivityForResult(intent, REQUEST_INTERNATIONAL_CODE);
        } else if (id == R.id.tv_protocol) {
            // Opens the agreement page, whose URL is the website string followed by the agreement
            // path.
            WebActivity.start(activity, activity.getString(R.string.about_copyright_1), activity.getString(R.string
                    .about_official_website_content).concat(activity.getString(R.string.zebra_agreement_url)));
        } else if (id == R.id.ll_wechat_login) {
            // WeChat login goes through the share helper's auth request; without the app installed
            // only a message is shown.
            if (WeChatShare.isWeChatInstalled(activity)) {
                WeChatShare.sendAuthRequest(activity);
            } else {
                ToastUtil.show(activity, activity.getString(R.string.install_first_pls));
            }
        } else if (id == R.id.ll_facebook_login) {
            if (isFacebookInstalled(activity)) {
                activity.thirdPartyHelper.login();
            } else {
                ToastUtil.show(activity, activity.getString(R.string.install_first_pls));
            }
        }
    }

    /**
     * Only RESULT_OK is handled; the picker returns the chosen code in the "EXTRA_CODE" extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_INTERNATIONAL_CODE:
                    String code = data.getStringExtra("EXTRA_CODE");
                    internationalCodeView.setText(activity.getString(R.string.itl_code_prefix) + code);
                    break;
                default:
                    break;
            }
        }

    }

    void startRegister(String type, final String phone, final String code) {
        new RegisterTask(type, phone, code).executeTask(new Void[0]);
    }

    /**
     * The area code, phone and code are captured when the task is built, so edits made while it
     * runs do not change the request.
     */
    private class RegisterTask extends BaseTask {

        private final String areaCode;

        private final String phone;

        private final String code;

        public RegisterTask(String areaCode, String phone, String code) {
            super(activity);
            this.areaCode = areaCode;
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return registerInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRegisterResult((ApiResult) result);
        }

        /**
         * Runs off the UI thread. For login, a success that carries user info stamps the entered
         * area code and phone onto that user, sets up the session, IM connection and contacts,
         * then hands merging, friend refresh and circle sync to the thread pool so the result is
         * not delayed. A success with no user info is left for the post-execute step to treat as a
         * new registration.
         */
        protected ApiResult registerInBackground(Void... params) {
            ApiResult result;
            if (registerType == 2) {
                result = AccountApi.updateUserTel(activity, Session.getUserId(session), areaCode, phone, code);
            } else {
                result = AccountApi.loginByPhone(activity, areaCode, phone, code);
                if (result != null && result.isSuccess()) {
                    UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
                    if (loginInfo.getUserInfo() != null) {

                        final User userInfo = loginInfo.getUserInfo();
                        userInfo.setAreaCode(areaCode);
                        userInfo.setTelnumber(phone);

                        AccountFlow.onLogin(activity, session, loginInfo);
                        AccountFlow.connectIm(activity, session, userInfo, "1234");
                        ContactRepository.reload(activity, session);

                        ThreadPools.execute(new Runnable() {
                            @Override
                            public void run() {
                                ContactSyncer.mergeContacts(activity, session, null);
                                ContactSyncer.refreshFriends(activity, session);
                                CircleActions.syncCircle(activity, userInfo.getUserId());
                            }
                        });
                    }
                }
            }
            return result;
        }

        /**
         * Calls the base post-execute first, then branches on registerType the same way the
         * background step did.
         */
        protected void handleRegisterResult(ApiResult result) {
            super.onPostExecute(result);
            if (registerType == 2) {
                if (result != null && result.isSuccess()) {
                    // Reports the phone as it now reads in the input, not the value the task sent.
                    String phone = phoneEdit.getText().toString().trim();
                    activity.finishWithPhone(phone);
                } else {
                    ApiClient.showResultError(activity, result);
                }
            } else {
                if (result != null && result.isSuccess()) {
                    UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
                    if (loginInfo.getUserInfo() == null) {
                        // No user info means the number has no account yet, so registration
                        // continues with the returned token.
                        activity.showRegister(areaCode, phone, loginInfo.getToken());
                    } else {
                        activity.onLoginFinished(loginInfo);
                    }
                } else {
                    ApiClient.showResultError(activity, result);
                }
            }
        }
    }

    void startSendCode(String type, final String phone) {
        new SendCodeTask(type, phone).executeTask(new Void[0]);
    }

    private class SendCodeTask extends BaseTask {

        private final String phone;

        private final String type;

        public SendCodeTask(String type, String phone) {
            super(activity);
            this.phone = phone;
            this.type = type;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendCodeInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSendCodeResult((ApiResult) result);
        }

        /**
         * Phone replacement and login use different SMS endpoints with the same area code and
         * phone.
         */
        protected ApiResult sendCodeInBackground(Void... params) {
            return registerType == 2
                    ? AccountApi.sendSmsReplaceCode(activity, type, phone)
                    : AccountApi.sendSmsLoginCode(activity, type, phone);
        }

        protected void handleSendCodeResult(ApiResult result) {
            super.onPostExecute(result);
            // A null or failed result shows the error, stops the countdown, clears its pending
            // ticks and restores the idle, enabled button so the user can try again.
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(activity, result);
                countDownHelper.reset();
                timerHandler.removeCallbacksAndMessages(null);
                codeButton.setText(activity.getString(R.string.get_verify_code));
                codeButton.setEnabled(true);
            }
        }

    }


    /**
     * A tap outside the inputs closes the keyboard.
     */
    public void onTouchOutside() {
        ToastUtil.hideKeyboard(activity, phoneEdit);
    }

    public void validatePhone() {
        ToastUtil.shake(activity, phoneEdit);
    }

    /**
     * Linear scan of installed packages for one fixed package name; a null package list gives
     * false.
     */
    public static boolean isWechatInstalled(Context context) {
        boolean installed = false;
        PackageManager pckManager = context.getPackageManager();
        List<PackageInfo> packageInfo = pckManager.getInstalledPackages(0);

        if (null != packageInfo) {
            for (int i = 0; i < packageInfo.size(); i++) {
                String pn = packageInfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

    /**
     * Same scan as isWechatInstalled with a different package name; the Facebook login button uses
     * it before starting login.
     */
    public static boolean isFacebookInstalled(Context context) {
        boolean installed = false;
        PackageManager pckManager = context.getPackageManager();
        List<PackageInfo> packageInfo = pckManager.getInstalledPackages(0);

        if (null != packageInfo) {
            for (int i = 0; i < packageInfo.size(); i++) {
                String pn = packageInfo.get(i).packageName;
                if (pn.equals("com.facebook.katana")) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

}
