/*
 * Drives the last registration screen: it collects a display name, a gender and an optional
 * portrait, then runs RegisterTask, which creates the account, logs in locally, uploads the
 * portrait and starts background syncs. On success, LoginTask runs in interestShow mode; after
 * updating that field and refreshing the user, it opens the interest picker with request code 101.
 * The picker's result returns through onActivityResult and runs LoginTask again in interest mode
 * with the chosen class ids, after which the activity finishes. setRegisterInfo or a saved Bundle
 * must supply account, password and extraInfo before submit, and initViews must run before any
 * click or result arrives.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.bo.UserPortrait;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.UserDao;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ApiClient;

import app.http.ApiResult;

import app.util.InputFilters;
import app.util.ToastUtil;

import app.settings.SettingsApi;

import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Session;

import app.task.BaseTask;
import app.concurrent.ThreadPools;

import java.io.File;
import java.util.List;

public class RegisterPresenter implements View.OnClickListener {

    /**
     * finishHandler finishes the activity on this message code; other codes are only passed to the
     * base handler.
     */
    public static final int MSG_FINISH = 18;
    /**
     * Request code for the portrait picker; the interest picker uses 101.
     */
    public static final int REQUEST_PICK_PICTURE = 200;

    private final SettingsApi userStore;
    private Button btnDone;
    private EditText nameEdit;
    private final RegisterActivity activity;
    private Button btnLeft;
    private ScrollView scrollView;
    /**
     * When not null, RegisterTask uses this as the login token; saveState also checks it to decide
     * whether to save anything.
     */
    private String extraInfo;
    private String account, password;

    private RadioGroup genderGroup;
    private String gender;
    private ImageView avatarView;
    
	private String picturePath;
    private final Handler handler = new Handler();
	private Handler finishHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what==MSG_FINISH){
                activity.finish();
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Restores the values written by saveState; the keys must match the ones used there.
     */
    public RegisterPresenter(RegisterActivity activity, SettingsApi userStore, Bundle savedInstanceState) {
    	this.activity = activity;
        this.userStore = userStore;
        if(savedInstanceState != null) {
            extraInfo = savedInstanceState.getString("state_data_reg");
            account = savedInstanceState.getString("state_data1_reg");
            password = savedInstanceState.getString("state_data2_reg");
        }
    }
    
    /**
     * Saves nothing unless extraInfo is set, so account and password are only kept together with
     * it.
     */
    public void saveState(Bundle bundle) {
        if(extraInfo != null) {
            bundle.putString("state_data_reg", extraInfo);
            bundle.putString("state_data1_reg", account);
            bundle.putString("state_data2_reg", password);
        }
    }

    public void hideKeyboard() {
        ServerConfig.hideKeyboard(handler, scrollView);
    }

    public void initViews(View root, Bundle savedInstanceState) {
        btnDone = (Button) root.findViewById(R.id.bt_done);

        avatarView = (ImageView)root.findViewById(R.id.iv_camera);

        btnLeft = (Button) root.findViewById(R.id.bt_left);
        nameEdit = (EditText)root.findViewById(R.id.et_name);
        // Touching the name field asks ServerConfig to hide the keyboard; returning false lets the
        // field still handle the touch itself.
        nameEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                ServerConfig.hideKeyboard(handler, scrollView);
                return false;
            }
        });
        scrollView = (ScrollView) root.findViewById(R.id.sv_main);
        genderGroup = (RadioGroup) root.findViewById(R.id.rg_gender);
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The female and male values set here are the same literals that
                // UserListAdapter.bindSearchItem checks for when choosing a gender icon.
                if(checkedId == R.id.rb_female)
                    gender = "女";
                else if(checkedId == R.id.rb_male)
                    gender = "男";
            }
        });
        successView = root.findViewById(R.id.vs_success);
        successView.setVisibility(View.GONE);
        btnDone.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        // Default gender until the user changes the radio group.
        gender = activity.getString(R.string.male);
        // Blocks emoji input and caps the name at 16 characters.
        nameEdit.setFilters(new InputFilter[]{new InputFilters.EmojiInputFilter(), new InputFilter.LengthFilter(16)});
    }

    /**
     * Validates the trimmed name, shows a loading indicator and starts RegisterTask with the
     * stored account and password, the name, the gender and the picked portrait path, which is
     * null if none was chosen.
     */
    private void submit() {
        // validate
        if(!validateName())
            return;

        activity.showLoading("");
        RegisterTask task = new RegisterTask(account, password, nameEdit.getText().toString().trim(), 
                gender, picturePath);
        // Uses the shared executor above ICE_CREAM_SANDWICH; otherwise it falls back to the
        // default AsyncTask execute.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            task.executeOnExecutor(ThreadPools.getExecutor());
        else
            task.execute();
    }

    /**
     * Shows a toast and returns false for an empty or whitespace-only name, which stops submit
     * before any loading indicator appears.
     */
    private boolean validateName() {
        String name = nameEdit.getText().toString().trim();

        if(TextUtils.isEmpty(name)) {
            ToastUtil.showToast((Context)activity, R.string.verify_name_fail);
            return false;
        } else if(name.length() <= 0){
            ToastUtil.showToast((Context)activity, R.string.verify_name_blank);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_done) {
            submit();
        } else if (viewId == R.id.iv_camera) {
            // Opens the portrait picker; the chosen path comes back in onActivityResult under
            // REQUEST_PICK_PICTURE.
            SelectPictureActivity.startSetPortrait(activity, REQUEST_PICK_PICTURE);
        } else if (viewId == R.id.bt_left) {
            // The left button returns to the main tab and clears the activities above
            // ZebraActivity in its task.
            Intent intent = new Intent(activity, ZebraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MAIN");
            activity.startActivity(intent);
        }
    }

    private View successView;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the interest picker that LoginTask opens in interestShow mode.
        if(requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                List<MovementClass> list = data.getParcelableArrayListExtra("EXTRA_MOVEMENT_LIST");
                // Joins the chosen class ids with commas; for example, ids 3 and 7 give "3,7". A
                // missing or empty list sends an empty string.
                StringBuilder builder = new StringBuilder();
                if(list != null && !list.isEmpty()) {
                    for (MovementClass element : list) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(element.getClassId());
                    }
                }

                // Saves the interests; LoginTask in interest mode finishes the activity when it
                // completes.
                login("interest", builder.toString());
                return;
            }
            // A cancelled picker finishes the activity. resultCode is not RESULT_OK here, so the
            // block below does nothing for this case.
            activity.finish();
        }

        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_PICTURE && data != null) {
    			// Keeps the chosen path for RegisterTask and, when it is non-empty, shows it as a
    			// circular portrait.
    			picturePath = data.getStringExtra("constant_picture");
    			if(!TextUtils.isEmpty(picturePath)) {
                    ImageDisplayHelper.displayCirclePortrait(activity, avatarView, picturePath);
    			}
    		}
        }
    }

    /**
     * Must be called before submit; these values feed RegisterTask and saveState.
     */
    public void setRegisterInfo(String account, String password, String extraInfo) {
        this.extraInfo = extraInfo;
        this.account = account;
        this.password = password;
    }
    
    /**
     * Starts LoginTask on the shared executor from HONEYCOMB on, and with plain execute before
     * that.
     */
    private void login(String loginType, String loginValue) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoginTask(loginType, loginValue).executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new LoginTask(loginType, loginValue).execute();
        }
    }

    /**
     * register task
     */
    private class RegisterTask extends AsyncTask<Void, Integer, ApiResult> {

        private final String areaCode;
        private final String telNumber;
        private final String userName;
        private final String gender;
        private final String portraitPath;

        public RegisterTask(String areaCode, String telNumber, String userName, String gender, String portraitPath) {
            this.areaCode = areaCode;
            this.telNumber = telNumber;
            this.userName = userName;
            this.gender = gender;
            this.portraitPath = portraitPath;
        }

        /**
         * Runs on a background thread. It registers, then builds the session user from the server
         * profile or, if that fetch fails, from the submitted values. Login, IM connection,
         * portrait upload, cache reload and syncs happen only after a successful registration, and
         * their outcomes never change the returned result.
         */
        @Override
        protected ApiResult doInBackground(Void... params) {
            // register
            ApiResult registerResult = AccountApi.addUserInfo(activity, areaCode, telNumber, userName, gender);
            if(registerResult != null && registerResult.isSuccess()) {
                // The registration result's data is the new user id, which every later call here
                // uses.
                String userId = (String) registerResult.getData();

                // get user info
                ApiResult userInfoResult = AccountApi.getUserInfo(activity, userId, userId);
                User user;
                if(userInfoResult != null && userInfoResult.isSuccess()) {
                    // load user info from server
                    user = (UserInfo)userInfoResult.getData();
                } else {
                    // build user info for login
                    user = new User();
                    user.setUserId(userId);
                    user.setUserName(userName);
                    user.setGender(gender);
                    user.setTelnumber(telNumber);
                    user.setAreaCode(areaCode);
                }
                // When extraInfo is present, it becomes the login token.
                UserLoginInfo loginInfo = new UserLoginInfo(user);
                if(extraInfo != null)
                    loginInfo.setToken(extraInfo);
                AccountFlow.onLogin(activity, userStore, loginInfo);

                AccountFlow.connectIm(activity, userStore, user, "1234");

                // update portrait url
                if(!TextUtils.isEmpty(portraitPath)) {
                    File picturePath = new File(portraitPath);
                    ApiResult portraitResult = AccountApi.uploadUserIcon(activity, userId, picturePath);
                    if(portraitResult != null && portraitResult.isSuccess()) {
                        UserPortrait userPortrait = (UserPortrait)portraitResult.getData();
                        String smallUrl = userPortrait.getSmallIconUrl();
                        String originUrl = userPortrait.getIconUrl();
                        if(!TextUtils.isEmpty(smallUrl))
                            user.setUserIconUrlSmall(smallUrl);
                        if(!TextUtils.isEmpty(originUrl))
                            user.setUserIconUrl(originUrl);
                        UserDao.updatePortraits(activity, userId, originUrl, smallUrl);
                        Session.updateUser(userStore, user);
                    }
                }

                // reload UserCache
                UserCache.reload(activity, userStore);

                // Contact merge, friend refresh and circle sync run on a separate pool thread, so
                // this task returns without waiting for them.
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactSyncer.mergeContacts(activity, userStore, null);
                        ContactSyncer.refreshFriends(activity, userStore);
                        CircleActions.syncCircle(activity, userId);
                    }
                });
            }

            return registerResult;
        }

        @Override
        protected void onPostExecute(ApiResult registerResult) {
            super.onPostExecute(registerResult);

            activity.hideLoading();
            
            if (registerResult != null && registerResult.isSuccess()) {
                login("interestShow", "1");
            } else {
                ApiClient.showResultError(activity, registerResult);
            }
        }

    }

    /**
     * Updates a user field and refreshes the stored user info
     */
    private class LoginTask extends BaseTask<Void, String, ApiResult> {

        /**
         * Field name sent to updateUserField; it also decides what onPostExecute does.
         */
        private final String mode;
        private final String value;

        public LoginTask(String mode, String value) {
            super(activity);
            this.mode = mode;
            this.value = value;
        }

        /**
         * Updates the field for the current session user; on success it refreshes both the session
         * and the database copy of the profile. In interestShow mode it then launches the interest
         * picker with request code 101, directly from this background method.
         */
        @Override
        protected ApiResult doInBackground(Void... arg0) {
            String userId = Session.getUserId(userStore);
            ApiResult result = AccountApi.updateUserField(activity, userId, mode, value);
            if(result != null && result.isSuccess()) {
                // Publishes the mode as progress; this class does not override onProgressUpdate.
                publishProgress(mode);

                ApiResult infoResult = AccountApi.getUserInfo(activity, userId, userId);
                if(infoResult != null && infoResult.isSuccess()) {
                    // user info -> account db
                    UserInfo info = (UserInfo)infoResult.getData();
                    
                    Session.updateUser(userStore, info.toUser());
                    UserDao.updateUser(activity, info);
                    if(mode=="interestShow"){
                        MovementClassActivity.launchInterest(activity, activity.getString(R.string.select_hobby_title), info.getInterest(), 101, true);
                    }
                }    
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);

            // interestShow finishes only on failure, because on success the picker's result drives
            // the rest. interest always finishes, and if the update failed it first toasts the
            // server message or a generic failure text.
            if(mode == "interestShow"){
                if(result == null || !result.isSuccess()) {
                    activity.finish();
                }
            }else if(mode=="interest"){
                if(result == null || !result.isSuccess()) {
                    if(result != null && result.getMessage() != null)
                        ToastUtil.showToast((Context)activity, result.getMessage());
                    else
                        ToastUtil.showToast(activity, R.string.operation_fail);
                }
                activity.finish();
            }
        }

    }
}
