/*
 * Verifies a phone number by SMS code, then runs one of three server flows chosen by the launch
 * extras: binding the number to an existing account, checking a code for a number the caller binds
 * itself, or finishing a third-party login. The get-code button starts SendCodeTask and a
 * 60-second countdown that relabels the button. The submit button calls submitRegistration, which
 * picks LoginBindTask, BindPhoneTask or ThirdPartyBindTask from flowType and platformUser. Each
 * task does its network and session work in requestInBackground. Its handleResult then either
 * shows the error, or finishes with a result or by opening ZebraActivity. All tasks share the
 * activity's session handle, countdown and handler.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zebra.android.bo.PlatformUser;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.ui.InternationalCodeActivity;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.CountdownTimer;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ApiClient;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.http.HttpHelper;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;
import app.util.StorageUtil;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RegisterBindActivity extends ActivityBase {

    /**
     * Values of flowType read from "contant_flag"; a launcher that sets no flag leaves
     * TYPE_UNSPECIFIED, which routes submission to the third-party flow when platformUser is
     * present.
     */
    private static final int TYPE_UNSPECIFIED = 0;
    private static final int TYPE_BIND_ACCOUNT = 1;
    private static final int TYPE_BIND_PHONE = 2;

    private int flowType;
    private PlatformUser platformUser;
    private User currentUser;
    private String presetCountryCode;
    private String presetPhone;


    /**
     * Request code for the country-code picker; onActivityResult reacts only to this code.
     */
    static final int REQUEST_CODE_INTERNATIONAL = 100;
    /**
     * Used as the minimum length of the phone field, not of the code field: with fewer than 4
     * characters both buttons are disabled.
     */
    private final int codeLength = 4;

    @BindView(R.id.et_phone)
    EditText et_phone;
    @BindView(R.id.et_code)
    EditText et_code;
    @BindView(R.id.bt_get_code)
    Button bt_get_code;
    @BindView(R.id.tv_international_code)
    TextView tv_international_code;
    @BindView(R.id.bt_login)
    Button bt_login;
    /**
     * Built in setupCountDown on the shared handler; onDestroy resets it and then clears
     * everything still queued on that handler.
     */
    private CountdownTimer countDown;
    private final Handler handler = new Handler();

    private SettingsApi accountHandle;
    private User localUser;

    /**
     * Sets no "contant_flag", so flowType stays TYPE_UNSPECIFIED and a successful submit runs
     * ThirdPartyBindTask with this platform user.
     */
    public static void startWithPlatformUser(Activity context, PlatformUser platformUser) {
        Intent intent = new Intent(context, RegisterBindActivity.class);
        intent.putExtra("cloudconstant_data", platformUser);
        context.startActivity(intent);
    }


    /**
     * Bind-account flow: the user's id is later compared with the id the server returns; on a
     * match the caller receives the number under "constant_key".
     */
    public static void startForResultWithUser(Activity context, User user, int requestCode) {
        Intent intent = new Intent(context, RegisterBindActivity.class);
        intent.putExtra("contant_flag", TYPE_BIND_ACCOUNT);
        intent.putExtra("constant_data", user);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Bind-phone flow; an empty country code or number is simply left out, and onCreate then reads
     * null for it.
     */
    public static void startForResultWithPhone(Activity context, String countryCode, String phoneNumber, int requestCode) {
        Intent intent = new Intent(context, RegisterBindActivity.class);
        intent.putExtra("contant_flag", TYPE_BIND_PHONE);
        if (!TextUtils.isEmpty(countryCode)) {
            intent.putExtra("contant_from", countryCode);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("constant_number", phoneNumber);
        }
        context.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);

        accountHandle = Navigator.getSession(this);
        platformUser = getIntent().getParcelableExtra("cloudconstant_data");
        currentUser = getIntent().getParcelableExtra("constant_data");
        presetCountryCode = getIntent().getStringExtra("contant_from");
        presetPhone = getIntent().getStringExtra("constant_number");
        flowType = getIntent().getIntExtra("contant_flag", TYPE_UNSPECIFIED);
        // Binding must come before setupViews and setupCountDown, which both use the bound views;
        // the extras above are read first because setupViews switches on flowType and the presets.
        ButterKnife.bind(this);

        setupViews();
        setupCountDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDown is created in onCreate, so it is set here; every callback and message still
        // queued on handler is then dropped.
        countDown.reset();
        handler.removeCallbacksAndMessages(null);
    }

    private void setupViews() {
        // The shared login layout's third-party row and title bar are hidden, and both buttons
        // start disabled until the watcher or a pre-login user enables them.
        findViewById(R.id.ll_thirdpart).setVisibility(View.INVISIBLE);
        findViewById(R.id.fl_title).setVisibility(View.INVISIBLE);
        bt_get_code.setEnabled(false);
        bt_login.setEnabled(false);
        // A saved pre-login user pre-fills the phone field; setSelection puts the cursor after the
        // last digit, and the catch keeps a selection failure from aborting setup.
        localUser = accountHandle.getPreLoginUser();
        if (localUser != null) {
            et_phone.setText(localUser.getTelnumber());
            if (localUser.getTelnumber() != null) {
                try {
                    et_phone.setSelection(localUser.getTelnumber().length());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            bt_get_code.setEnabled(true);
        }
        // Registered before the switch below, so the phone text set there also passes through this
        // watcher and sets the buttons.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "123" disables both buttons. "13800" enables login, and enables
                // get-code only if its label is the plain get-code text, so it stays disabled
                // while the countdown label shows seconds.
                if (TextUtils.isEmpty(s.toString()) || s.toString().length() < codeLength) {
                    bt_get_code.setEnabled(false);
                    bt_login.setEnabled(false);
                } else {
                    if (bt_get_code.getText().toString().equals(getString(R.string.get_verify_code))) {
                        bt_get_code.setEnabled(true);
                    }
                    bt_login.setEnabled(true);
                }
            }
        });


        // TYPE_BIND_PHONE uses the caller's presets and hides the number helper and protocol link;
        // every other type pre-fills from the pre-login user. presetCountryCode is shown exactly
        // as passed, without the prefix the other branches add.
        switch (flowType) {
            case TYPE_BIND_PHONE:
                findViewById(R.id.tv_getnumber).setVisibility(View.GONE);
                findViewById(R.id.tv_protocol).setVisibility(View.GONE);
                if (presetCountryCode != null) {
                    tv_international_code.setText(presetCountryCode);
                } else {
                    tv_international_code.setText(getString(R.string.itl_code_prefix)
                            + getString(R.string.default_itl_code));
                }
                et_phone.setText(presetPhone);
                break;

            default:
                User user = accountHandle.getPreLoginUser();
                if (user != null) {
                    et_phone.setText(user.getTelnumber());
                }
                if (user != null && !TextUtils.isEmpty(user.getAreaCode())) {
                    tv_international_code.setText(getString(R.string.itl_code_prefix) + user.getAreaCode());
                } else {
                    tv_international_code.setText(getString(R.string.itl_code_prefix)
                            + getString(R.string.default_itl_code));
                }
                break;
        }

    }

    private void setupCountDown() {
        // onTick writes the remaining seconds into the get-code label; onFinish restores the plain
        // label and re-enables the button, and that label is what lets the watcher enable it again
        // later.
        countDown = new CountdownTimer(handler) {
            @Override
            public void onTick(int second) {
                bt_get_code.setText(getString(R.string.some_seconed_send_again, second));
            }

            @Override
            public void onFinish() {
                bt_get_code.setEnabled(true);
                bt_get_code.setText(R.string.get_verify_code);
            }
        };
        countDown.setDuration(60);
    }

    /**
     * Called right after a code request starts: it clears any old code, locks the get-code button
     * and starts the countdown, and SendCodeTask undoes this if the request fails.
     */
    public void close() {
        et_code.setText(""); //先清除输入框
        bt_get_code.setEnabled(false);
        countDown.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from the country-code list changes the label; the returned
        // "EXTRA_CODE" is shown after the prefix.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_INTERNATIONAL) {
                String code = data.getStringExtra("EXTRA_CODE");
                tv_international_code.setText(getString(R.string.itl_code_prefix) + code);
            }
        }
    }


    @OnClick({R.id.bt_get_code, R.id.tv_international_code, R.id.tv_protocol, R.id.bt_login, R.id.bt_left})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_get_code: {
                //获取验证码
                String phoneNumber = et_phone.getText().toString().trim();
                // Removes every '+' from the label, so a label such as "+86" becomes "86".
                String countryCode = tv_international_code.getText().toString().replace("+", "");
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtil.showToast(this, R.string.type_phone);
                } else if (phoneNumber.equals(Session.getUserTelnumber(accountHandle))) {
                    ToastUtil.showToast(this, getString(R.string.none_reset_tel));
                } else {
                    // The task is started first, then close() starts the countdown, so both run
                    // while the request is pending.
                    requestVerifyCode(countryCode, phoneNumber);
                    close();
                }
                break;
            }
            case R.id.tv_international_code: {
                // 国际电话区号列表
                Intent intent = new Intent(this, InternationalCodeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_INTERNATIONAL);
                break;
            }
            case R.id.tv_protocol: {
                WebActivity.start(this, getString(R.string.about_copyright_1),
                        getString(R.string.about_official_website_content)
                                .concat(getString(R.string.zebra_agreement_url)));

                break;
            }
            case R.id.bt_login: {
                //注册
                String phoneNumber = et_phone.getText().toString().trim();
                // Parsed the same way as for get-code; the verification code is not trimmed and is
                // only checked for emptiness.
                String countryCode = tv_international_code.getText().toString().replace("+", "");
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtil.showToast(this, R.string.type_phone);
                } else {
                    String vCode = et_code.getText().toString();
                    if (TextUtils.isEmpty(vCode)) {
                        ToastUtil.showToast(this, getString(R.string.type_code_null));
                    } else {
                        ToastUtil.hideKeyboard(this, et_code); //隐藏键盘
                        submitRegistration(countryCode, phoneNumber, vCode);
                    }
                }
                break;
            }
            case R.id.bt_left:
                ToastUtil.hideKeyboard(this, et_code); //隐藏键盘
                finish();
                break;
        }
    }

    void submitRegistration(String countryCode, String phoneNumber, String verifyCode) {
        // The order decides the flow: TYPE_BIND_ACCOUNT, then TYPE_BIND_PHONE, then a platform
        // user; when none applies, nothing is submitted and no message is shown.
        if (flowType == TYPE_BIND_ACCOUNT) {
            new LoginBindTask(countryCode, phoneNumber, verifyCode).executeTask(new Void[0]);
        } else if (flowType == TYPE_BIND_PHONE) {
            new BindPhoneTask(countryCode, phoneNumber, verifyCode).executeTask(new Void[0]);
        } else if (platformUser != null) {
            new ThirdPartyBindTask(platformUser, countryCode, phoneNumber, verifyCode).executeTask(new Void[0]);
        }
    }

    void requestVerifyCode(String countryCode, String phoneNumber) {
        new SendCodeTask(countryCode, phoneNumber).executeTask(new Void[0]);
    }

    /**
     * Requests an SMS code, with the endpoint chosen by flowType.
     */
    private class SendCodeTask extends BaseTask {

        private final String countryCode;
        private final String phoneNumber;

        @Override
        protected Object doInBackground(Object[] params) {
            // executeTask is called with an empty Void array, which is cast back here before
            // delegating.
            return requestInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResult) result);
        }

        public SendCodeTask(String countryCode, String phoneNumber) {
            super(RegisterBindActivity.this);
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
        }

        protected void handleResult(ApiResult result) {
            // BaseTask post-processing runs first. On failure the error is shown, and the
            // countdown, the queued handler work and the button label are reset so the user can
            // request again at once.
            super.onPostExecute(result);
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(RegisterBindActivity.this, result);
                countDown.reset();
                handler.removeCallbacksAndMessages(null);
                bt_get_code.setText(getString(R.string.get_verify_code));
                bt_get_code.setEnabled(true);
            }
        }

        protected ApiResult requestInBackground(Void... voids) {
            // Bind-phone uses the check-code endpoint; every other flow uses the login-code
            // endpoint.
            if (flowType == TYPE_BIND_PHONE) {
                return AccountApi.sendSmsCheckCode(RegisterBindActivity.this, countryCode, phoneNumber);
            } else {
                return AccountApi.sendSmsLoginCode(RegisterBindActivity.this, countryCode, phoneNumber);
            }
        }
    }

    /**
     * Binds the number to currentUser; the server may answer with a different account, which then
     * replaces the session.
     */
    private class LoginBindTask extends BaseTask {

        private final String countryCode;
        private final String phoneNumber;
        private final String verifyCode;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResult) result);
        }

        public LoginBindTask(String countryCode, String phoneNumber, String verifyCode) {
            super(RegisterBindActivity.this);
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.verifyCode = verifyCode;
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            // A failure shows the server error and leaves the activity open for another attempt.
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(RegisterBindActivity.this, result);
                return;
            }

            final UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
            // On the same user id, the number was added to the current account and goes back to
            // the caller under "constant_key". On a different id the session was already switched
            // in requestInBackground, so the stack is cleared to ZebraActivity on the
            // "TAG_TAB_MORE" tab.
            if (loginInfo.getUserId().equals(currentUser.getUserId())) {
                Intent intent = new Intent();
                intent.putExtra("constant_key", phoneNumber);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
                Intent intent = new Intent(RegisterBindActivity.this, ZebraActivity.class);
                intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MORE");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        protected ApiResult requestInBackground(Void... voids) {
            // An unsuccessful result is returned as is for handleResult; both branches below rely
            // on a successful result carrying UserLoginInfo data.
            ApiResult result = AccountApi.bindTelNumber(RegisterBindActivity.this, countryCode,
                    phoneNumber, verifyCode, currentUser.getUserId());
            if (result == null || !result.isSuccess()) {
                return result;
            }
            final UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
            final String newUserId = loginInfo.getUserId();
            // Another account owns the number, and it becomes the logged-in account.
            if (!newUserId.equals(currentUser.getUserId())) {
                // no user info in the login result: fetch it, or fall back to the current user's data
                if (loginInfo.getUserInfo() == null) {
                    User newUserInfo;
                    ApiResult userInfoResult = AccountApi.getUserInfo(RegisterBindActivity.this,
                            newUserId, newUserId);
                    // If fetching the profile fails, a minimal User is built from the new id plus
                    // the current user's name and gender, so loginUser below is set either way.
                    if (userInfoResult == null || !userInfoResult.isSuccess()) {
                        newUserInfo = new User();
                        newUserInfo.setUserId(newUserId);
                        newUserInfo.setUserName(currentUser.getUserName());
                        newUserInfo.setGender(currentUser.getGender());
                    } else {
                        newUserInfo = (UserInfo) userInfoResult.getData();
                    }
                    loginInfo.setUserInfo(newUserInfo);
                }

                //clearAccount before onLogin()
                final User loginUser = loginInfo.getUserInfo();

                // The order matters: logout and the contact clear for the old account run before
                // onLogin stores the new one, then IM is connected and contacts are reloaded for
                // the new user.
                AccountFlow.onLogout(RegisterBindActivity.this, accountHandle);
                ContactRepository.clear();
                AccountFlow.onLogin(RegisterBindActivity.this, accountHandle, loginInfo);
                AccountFlow.connectIm(RegisterBindActivity.this, accountHandle, loginUser, "1234");
                ContactRepository.reload(RegisterBindActivity.this, accountHandle);
                // Contact merge, friend refresh and circle sync for the new user run on the thread
                // pool, so this method returns without waiting for them.
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactSyncer.mergeContacts(RegisterBindActivity.this, accountHandle, (List) null);
                        ContactSyncer.refreshFriends(RegisterBindActivity.this, accountHandle);
                        CircleActions.syncCircle(RegisterBindActivity.this, loginUser.getUserId());
                    }
                });
            } else {
                // Same account: only the token in the stored session is replaced.
                UserLoginInfo saveUser = Session.getSession(accountHandle);
                saveUser.setToken(loginInfo.getToken());
                Session.setSession(accountHandle, saveUser);
            }

            return result;
        }
    }

    /**
     * Only checks the code with the server; the caller receives the number and country code under
     * the same extra keys used to launch this activity.
     */
    private class BindPhoneTask extends BaseTask {

        private final String countryCode;
        private final String phoneNumber;
        private final String verifyCode;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResult) result);
        }

        public BindPhoneTask(String countryCode, String phoneNumber, String verifyCode) {
            super(RegisterBindActivity.this);
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.verifyCode = verifyCode;
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(RegisterBindActivity.this, result);
                return;
            }

            Intent intent = new Intent();
            // The country code here is the label text with '+' removed.
            intent.putExtra("constant_number", phoneNumber);
            intent.putExtra("contant_from", countryCode);
            setResult(RESULT_OK, intent);
            finish();
        }

        protected ApiResult requestInBackground(Void... voids) {
            ApiResult result = AccountApi.checkAuthCode(RegisterBindActivity.this, countryCode,
                    phoneNumber, verifyCode);
            if (result == null || !result.isSuccess()) {
                return result;
            }
            return result;
        }
    }

    /**
     * Completes a third-party login tied to the verified phone number and signs that account in.
     */
    private class ThirdPartyBindTask extends BaseTask {

        private final PlatformUser platformUser;
        private final String countryCode;
        private final String phoneNumber;
        private final String verifyCode;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResult) result);
        }

        public ThirdPartyBindTask(PlatformUser platformUser, String countryCode, String phoneNumber, String verifyCode) {
            super(RegisterBindActivity.this);
            this.platformUser = platformUser;
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.verifyCode = verifyCode;
        }

        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            // On success the activity finishes and ZebraActivity opens on "TAG_TAB_MORE" with the
            // activities above it cleared.
            if (result == null || !result.isSuccess()) {
                ApiClient.showResultError(RegisterBindActivity.this, result);
                return;
            }
            final UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
            finish();
            Intent intent = new Intent(RegisterBindActivity.this, ZebraActivity.class);
            intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MORE");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        protected ApiResult requestInBackground(Void... voids) {
            // Sends the platform's access token, refresh token and union id together with the
            // phone and code; a successful result carries UserLoginInfo.
            ApiResult result = AccountApi.thirdPartyLogin(RegisterBindActivity.this, platformUser.getAccessToken(),
                    platformUser.getRefreshToken(), platformUser.getUnionId(), countryCode, phoneNumber, verifyCode);
            if (result == null || !result.isSuccess()) {
                return result;
            }
            final UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
            final String newUserId = loginInfo.getUserId();
            // no user info in the login result: fill it from the platform user and fetch it
            if (loginInfo.getUserInfo() == null) {
                // userName is set to the open id; the second field is written only when the
                // nickname is non-empty.
                AccountApi.updateUserField(RegisterBindActivity.this, newUserId, "userName", platformUser.getOpenId());
                if (!TextUtils.isEmpty(platformUser.getNickName())) {
                    AccountApi.updateUserField(RegisterBindActivity.this, newUserId, "gender", platformUser.getNickName());
                }
                if (!TextUtils.isEmpty(platformUser.getAvatarUrl()))//头像
                {
                    // The avatar is downloaded to a file named by generateFileName in the app's
                    // "image" directory.
                    String imgPath = DateFormatUtil.generateFileName();
                    String targetImgPath = StorageUtil.getDirPath(RegisterBindActivity.this, "image") + File.separator + imgPath;
                    // fileStatus stays 0 if the download throws, so the upload needs both an
                    // existing file and a positive status.
                    int fileStatus = 0;
                    try {
                        fileStatus = HttpHelper.downloadFile(platformUser.getAvatarUrl(), targetImgPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File iconFile = new File(targetImgPath);
                    if (iconFile.exists() && fileStatus > 0) {
                        // upload the file
                        AccountApi.uploadUserIcon(RegisterBindActivity.this, newUserId, iconFile);
                    }
                    // The downloaded file is deleted whether or not it was uploaded.
                    if (iconFile.exists()) {
                        iconFile.delete();
                    }
                }

                User newUserInfo;
                ApiResult userInfoResult = AccountApi.getUserInfo(RegisterBindActivity.this,
                        newUserId, newUserId);
                // If the profile fetch fails, the fallback User is built from the new id, the open
                // id and the nickname.
                if (userInfoResult == null || !userInfoResult.isSuccess()) {
                    newUserInfo = new User();
                    newUserInfo.setUserId(newUserId);
                    newUserInfo.setUserName(platformUser.getOpenId());
                    newUserInfo.setGender(platformUser.getNickName());
                } else {
                    newUserInfo = (UserInfo) userInfoResult.getData();
                }
                loginInfo.setUserInfo(newUserInfo);
            }
            final User loginUser = loginInfo.getUserInfo();
            // The platform values are copied onto loginInfo before onLogin stores it.
            loginInfo.setThirdPartPlatform(platformUser.getAccessToken());
            loginInfo.setThirdPartUserId(platformUser.getRefreshToken());
            loginInfo.setThirdPartUnionId(platformUser.getUnionId());

            // The verified area code and number go onto the user before login, so the stored
            // session carries them.
            loginUser.setAreaCode(countryCode);
            loginUser.setTelnumber(phoneNumber);
            // Unlike LoginBindTask, no logout or contact clear comes before onLogin here.
            AccountFlow.onLogin(RegisterBindActivity.this, accountHandle, loginInfo);
            AccountFlow.connectIm(RegisterBindActivity.this, accountHandle, loginUser, "1234");
            ContactRepository.reload(RegisterBindActivity.this, accountHandle);
            // The same contact, friend and circle sync as in LoginBindTask runs on the thread pool
            // without being awaited.
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    ContactSyncer.mergeContacts(RegisterBindActivity.this, accountHandle, (List) null);
                    ContactSyncer.refreshFriends(RegisterBindActivity.this, accountHandle);
                    CircleActions.syncCircle(RegisterBindActivity.this, loginUser.getUserId());
                }
            });

            return result;
        }
    }

}
