/*
 * Shows a third-party account (open id and avatar) and offers either logging in with it or binding
 * it to a phone registration. start() passes the PlatformUser in the "constant_data" extra.
 * onCreate restores the fetch flag and bound user from saved state, binds and fills the views, and
 * starts FetchUserTask when the platform value equals "facebook". That task's result decides
 * whether the bottom panel ll_bottom is shown. Tapping login runs LoginTask, which logs in,
 * completes a new profile, sets up the session and contacts, and opens the main screen; tapping
 * bind hands the PlatformUser to RegisterBindActivity.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zebra.android.bo.PlatformUser;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.UserCache;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ApiClient;
import app.data.session.AccountFlow;
import app.data.session.ContactSyncer;
import app.data.session.Language;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;
import app.util.StorageUtil;

import app.http.ApiResult;
import app.http.HttpHelper;

import java.io.File;
import java.io.IOException;

/**
 * 三方登录
 */
public class ThirdPartLoginActivity extends ActivityBase {
    /**
     * Filled by ButterKnife.bind in onCreate; must not be used before that call.
     */
    @BindView(R.id.tv_username)
    TextView tv_username;
    @BindView(R.id.tv_bind)
    TextView tv_bind;
    @BindView(R.id.iv_portrait)
    ImageView iv_portrait;
    @BindView(R.id.ll_bottom)
    View ll_bottom;
    private SettingsApi session;
    private PlatformUser platformUser;
    /**
     * True once FetchUserTask got any non-null result, successful or not; saved across recreation
     * under "state_state".
     */
    private boolean userFetched;
    /**
     * The account already linked to this third-party identity, set only by a successful fetch;
     * saved under "state_data" only when non-null.
     */
    private User boundUser;

    public static void start(Activity activity, PlatformUser platformUser) {
        Intent intent = new Intent(activity, ThirdPartLoginActivity.class);
        intent.putExtra("constant_data", platformUser);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_third);
        session = Navigator.getSession(this);
        this.platformUser = getIntent().getParcelableExtra("constant_data");
        // State is restored before bindUserInfo() so the panel reflects an earlier fetch;
        // FetchUserTask is still started again in the "facebook" case.
        if (savedInstanceState != null) {
            userFetched = savedInstanceState.getBoolean("state_state");
            boundUser = savedInstanceState.getParcelable("state_data");
        }
        ButterKnife.bind(this);
        bindUserInfo(platformUser);
        // The value returned by getAccessToken() is compared with "facebook" here and in
        // bindUserInfo(); only in that case is the account lookup run.
        if ("facebook".equals(platformUser.getAccessToken())) {
            FetchUserTask fetchUserTask = new FetchUserTask(this, platformUser);
            fetchUserTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_state", userFetched);
        if (boundUser != null) {
            outState.putParcelable("state_data", boundUser);
        }
    }

    /**
     * For "facebook", the bottom panel is hidden while the lookup is pending or when a bound user
     * exists, and shown only after a lookup that found none. For any other value it is always
     * shown.
     */
    private void bindUserInfo(PlatformUser platformUser) {
        tv_username.setText(platformUser.getOpenId());
        if (!TextUtils.isEmpty(platformUser.getAvatarUrl())) {
            ImageDisplayHelper.displayCirclePortrait(this, iv_portrait, platformUser.getAvatarUrl());
        }
        if ("facebook".equals(platformUser.getAccessToken())) {
            if (boundUser != null) {
                ll_bottom.setVisibility(View.GONE);
            } else if (userFetched) {
                ll_bottom.setVisibility(View.VISIBLE);
            } else {
                ll_bottom.setVisibility(View.GONE);
            }
        } else {
            ll_bottom.setVisibility(View.VISIBLE);
        }
    }


    @OnClick({R.id.bt_left, R.id.tv_login_third, R.id.tv_bind})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_left:
                finish();
                break;
            case R.id.tv_login_third:
                // The login is started through BaseTask.executeTask with an empty argument list.
                LoginTask loginTask = new LoginTask(this, platformUser);
                loginTask.executeTask(new Void[0]);
                break;
            case R.id.tv_bind:
                // Closes an open RegisterActivity before moving to the bind screen; an error there
                // is only printed, and binding still goes ahead.
                try {
                    if (RegisterActivity.instance != null) {
                        RegisterActivity.instance.finish();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                RegisterBindActivity.startWithPlatformUser(this, platformUser);
                finish();
                break;
        }
    }

    /**
     * Calls login() from doInBackground and passes its ApiResult to onLoginResult() from
     * onPostExecute; the PlatformUser and activity are captured at construction.
     */
    private class LoginTask extends BaseTask {
        private final PlatformUser platformUser;
        private final Activity activity;

        public LoginTask(Activity context, PlatformUser platformUser) {
            super(context);
            this.platformUser = platformUser;
            this.activity = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return login((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoginResult((ApiResult) result);
        }

        protected ApiResult login(Void... params) {
            // The three platform values go to the login API in this order: getAccessToken(),
            // getRefreshToken(), getUnionId().
            ApiResult result = AccountApi.loginByThirdPartyShort(activity, platformUser.getAccessToken(), platformUser.getRefreshToken(),
                    platformUser.getUnionId());
            if (result != null && result.isSuccess()) {
                UserLoginInfo loginInfo = (UserLoginInfo) result.getData();

                String peerId = loginInfo.getUserId();
                // No user info in the login result means the profile is filled in from the
                // third-party data: userName from the open id, the "gender" field from
                // getNickName() when non-empty, and the avatar when there is one.
                if (loginInfo.getUserInfo() == null) {
                    AccountApi.updateUserField(activity, peerId,
                            "userName", platformUser.getOpenId());
                    if (!TextUtils.isEmpty(platformUser.getNickName())) {
                        AccountApi.updateUserField(activity, peerId,
                                "gender", platformUser.getNickName());
                    }
                    if (!TextUtils.isEmpty(platformUser.getAvatarUrl())) {
                        String now = DateFormatUtil.getNowString();
                        // The avatar is downloaded to a file in the "image" storage directory
                        // named by the current time string. It is uploaded only when the download
                        // reported a positive result and the file exists, and is then deleted
                        // whether or not it was uploaded. A download IOException leaves res at 0,
                        // so nothing is uploaded.
                        String downloadLocal = StorageUtil.getDirPath(
                                activity, "image")
                                + File.separator + now;
                        int res = 0;
                        File file = null;
                        try {
                            res = HttpHelper.downloadFile(
                                    platformUser.getAvatarUrl(), downloadLocal);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        file = new File(downloadLocal);
                        if (file.exists() && res > 0) {
                            AccountApi.uploadUserIcon(activity,
                                    peerId, file);
                        }
                        if(file.exists()){
                            file.delete();
                        }

                    }
                    // Reloads the profile after the updates. If that fails, a minimal User is
                    // built locally from the login's user id and the platform values, so loginInfo
                    // always carries a user below.
                    ApiResult iresult = AccountApi
                            .getUserInfo(activity, peerId, peerId);
                    User user;
                    if (iresult != null && iresult.isSuccess()) {
                        user = (UserInfo) iresult.getData();
                    } else {
                        user = new User();
                        user.setUserId(peerId);
                        user.setUserName(platformUser.getOpenId());
                        user.setGender(platformUser.getNickName());
                    }
                    loginInfo.setUserInfo(user);
                }
                User loginUser = loginInfo.getUserInfo();
                // Third-party identifiers are stored on the login info before AccountFlow.onLogin
                // receives it.
                loginInfo.setThirdPartPlatform(platformUser.getAccessToken());
                loginInfo.setThirdPartUserId(platformUser.getRefreshToken());
                loginInfo.setThirdPartUnionId(platformUser.getUnionId());
                // The area code follows the device language: "86" when Language.isChinese is true,
                // "852" otherwise.
                if (Language.isChinese(activity)) {
                    loginUser.setAreaCode("86");
                } else {
                    loginUser.setAreaCode("852");
                }
                // Session setup runs in this order: record the login, connectIm, then reload the
                // user cache. Contact merge, friend refresh and circle sync are queued on a thread
                // pool, so login() returns without waiting for them.
                AccountFlow.onLogin(activity, session, loginInfo);
                AccountFlow.connectIm(activity,session, loginUser, "1234");
                UserCache.reload(activity, session);
                ThreadPools.execute(new Runnable() {

                    @Override
                    public void run() {
                        ContactSyncer.mergeContacts(activity, session, null);
                        ContactSyncer.refreshFriends(activity, session);
                        CircleActions.syncCircle(activity, loginUser.getUserId());
                    }
                });
            }
            // Returned whether or not login succeeded; onLoginResult() decides what to show.
            return result;
        }

        protected void onLoginResult(ApiResult result) {
            super.onPostExecute(result);
            // On success this screen is finished and ZebraActivity is opened on the "TAG_TAB_MORE"
            // tab with FLAG_ACTIVITY_CLEAR_TOP. Any failure, including a null result, goes to
            // ApiClient.showResultError.
            if (result != null && result.isSuccess()) {
                UserLoginInfo loginInfo = (UserLoginInfo) result.getData();
                activity.finish();
                Intent intent = new Intent(activity, ZebraActivity.class);
                intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MORE");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                ApiClient.showResultError(activity, result);
            }
        }
    }

    /**
     * A plain AsyncTask: the lookup runs on a background thread and onUserFetched() runs on the UI
     * thread, where it can touch the views and fields.
     */
    private class FetchUserTask extends AsyncTask {
        private final PlatformUser platformUser;
        private final Activity activity;

        public FetchUserTask(Activity context, PlatformUser platformUser) {
            this.platformUser = platformUser;
            this.activity = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object result = fetchUser();
            return result;
        }


        protected ApiResult fetchUser(Void... args) {
            // Looks up an existing account linked to the same three platform values used for
            // login.
            ApiResult result = AccountApi.getThirdPartyAccount(activity, platformUser.getAccessToken(), platformUser.getRefreshToken(),
                    platformUser.getUnionId());
            if (result != null && result.isSuccess()) {
            }
            return result;
        }


        @Override
        protected void onPostExecute(Object result) {
            onUserFetched((ApiResult) result);
        }

        protected void onUserFetched(ApiResult result) {
            super.onPostExecute(result);
            // A null result leaves userFetched false and the panel unchanged. A non-null result
            // marks the lookup as done even when it failed, so a failed lookup shows the panel as
            // if no bound user existed; for example, isSuccess() false with boundUser null gives
            // VISIBLE.
            if (result != null) {
                userFetched = true;
                if (result.isSuccess()) {
                    User user = (User) result.getData();
                    boundUser = user;
                }
                if (boundUser != null) {
                    ll_bottom.setVisibility(View.GONE);
                } else if (userFetched) {
                    ll_bottom.setVisibility(View.VISIBLE);
                } else {
                    ll_bottom.setVisibility(View.GONE);
                }
            }
        }
    }
}
