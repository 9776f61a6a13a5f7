/*
 * Hosts two panes in one activity: a login/get-code pane and a register pane. Each is inflated
 * lazily from a ViewStub and driven by its own controller, LoginController or RegisterPresenter.
 * currentTag picks the visible pane; showRegister and showGetCodeTab change it and call
 * refreshTab, which inflates a pane on first use and hides the other. Which panes were inflated,
 * and the current tag, are saved in onSaveInstanceState and replayed in onCreate before refreshTab
 * runs. Activity results go first to the Facebook callback manager, then to the controller of the
 * visible pane.
 */
package com.zebra.android.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.facebook.FacebookSdk;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.UserDao;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

public class RegisterActivity extends DialogActivityBase implements View.OnTouchListener {
    /**
     * Intent extra key read in onCreate; its value is TYPE_PHONE_REGISTER or TYPE_BIND from the
     * launchers below, and entryType is handed only to LoginController.
     */
    public static final String EXTRA_TYPE_NAME = "EXTRA_TYPE";

    public static final int TYPE_PHONE_REGISTER = 1;
    public static final int TYPE_BIND = 2;

    /**
     * Static reference to the created activity, set in onCreate and cleared in onDestroy, so it is
     * null whenever no instance is alive.
     */
    static RegisterActivity instance;


    private final String getCodeTag = "TAG_GET_CODE";
    private final String registerTag = "TAG_REGISTER";

    public FacebookLoginHelper thirdPartyHelper;

    private LoginController loginController;
    private View loginView;
    private RegisterPresenter registerController;
    private View registerView;
    /**
     * Starts on the get-code pane; on restore it is replaced by the saved tag.
     */
    private String currentTag = getCodeTag;

    private SettingsApi accountHandle;
    private int entryType = TYPE_PHONE_REGISTER;

    public int getEntryType() {
        return entryType;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        instance = this;
        setContentView(R.layout.activity_register);

        accountHandle = Navigator.getSession(this);
        handler = new Handler();
        // Keeps TYPE_PHONE_REGISTER when the launching intent carries no EXTRA_TYPE value.
        entryType = getIntent().getIntExtra(EXTRA_TYPE_NAME, entryType);

        thirdPartyHelper = new FacebookLoginHelper(this);

        // The flags are written only for panes that existed, so a missing key reads as false and
        // that pane stays uninflated; the login pane is rebuilt before the register pane.
        if (savedInstanceState != null) {
            boolean loginViewShown = savedInstanceState.getBoolean("state_state1");
            boolean registerViewShown = savedInstanceState.getBoolean("state_state2");
            currentTag = savedInstanceState.getString("state_type");
            if (loginViewShown) {
                showLoginView(savedInstanceState);
            }
            if (registerViewShown) {
                showRegisterView(savedInstanceState);
            }
        }
        // Runs after the restore so panes inflated above are reused, because refreshTab only
        // inflates a pane whose view is still null.
        refreshTab(null, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loginView != null) {
            outState.putBoolean("state_state1", true);
        }
        if (registerView != null) {
            outState.putBoolean("state_state2", true);
        }
        outState.putString("state_type", currentTag);
        if (registerController != null) {
            // The presenter adds its own state to the same bundle, which onCreate later passes
            // back to its constructor and initViews.
            registerController.saveState(outState);
        }
    }

    /**
     * A ViewStub can be inflated only once, so callers check that loginView is null first; the
     * same bundle, null on a plain tab switch, goes to both the constructor and initViews.
     */
    private void showLoginView(Bundle savedInstanceState) {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_login);
        loginView = viewStub.inflate();
        loginView.setOnTouchListener(this);
        loginController = new LoginController(this, accountHandle, savedInstanceState, entryType);
        loginController.initViews(loginView, savedInstanceState);
    }

    private void showRegisterView(Bundle savedInstanceState) {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_register);
        registerView = viewStub.inflate();
        loginView.setOnTouchListener(this);
        registerController = new RegisterPresenter(this, accountHandle, savedInstanceState);
        registerController.initViews(registerView, savedInstanceState);
    }

    /**
     * Switches to the register pane; refreshTab forwards account, password and type to
     * RegisterPresenter.setRegisterInfo.
     */
    public void showRegister(String account, String password, String type) {
        currentTag = registerTag;
        refreshTab(account, password, type);
    }

    public void showGetCodeTab() {
        currentTag = getCodeTag;
        refreshTab(null, null, null);
    }

    public void onLoginFinished(UserLoginInfo info) {
        finish();
    }

    /**
     * Saves the phone number to the current user and returns it as the result.
     *
     * @param tel the phone number
     */
    public void finishWithPhone(String tel) {
        // Writes the number into the session user and persists it through UserDao, then returns it
        // to the caller under "constant_key" with RESULT_OK.
        User user = Session.getUser(accountHandle);
        user.setTelnumber(tel);
        UserDao.updateUser(this, user);
        Intent intent = new Intent();
        intent.putExtra("constant_key", tel);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter exists only once the register pane has been inflated.
        if (registerController != null) {
            registerController.hideKeyboard();
        }
    }

    /**
     * The arguments are used only for the register tab; the get-code tab passes nulls. Example:
     * showRegister("a", "p", "t") sets registerTag, inflates the register pane if needed, hands on
     * the three values, shows that pane and hides the login pane. A tag matching neither branch
     * changes nothing.
     */
    private void refreshTab(String account, String password, String type) {
        if (getCodeTag.equals(currentTag)) {
            if (loginView == null) {
                showLoginView(null);
            }
            loginView.setVisibility(View.VISIBLE);
            if (registerView != null) {
                registerView.setVisibility(View.GONE);
            }
        } else if (registerTag.equals(currentTag)) {
            if (registerView == null) {
                showRegisterView(null);
            }
            registerController.setRegisterInfo(account, password, type);
            registerView.setVisibility(View.VISIBLE);
            if (loginView != null) {
                loginView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The three launchers differ only in the starting context and the EXTRA_TYPE value: phone
     * register from a Context or a Fragment, and bind from a Context.
     */
    public static void startRegister(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra(EXTRA_TYPE_NAME, TYPE_PHONE_REGISTER);
        context.startActivity(intent);
    }

    public static void startRegisterFromFragment(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), RegisterActivity.class);
        intent.putExtra(EXTRA_TYPE_NAME, TYPE_PHONE_REGISTER);
        fragment.startActivity(intent);
    }

    public static void startRegisterForBind(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra(EXTRA_TYPE_NAME, TYPE_BIND);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the Facebook callback manager consumes the result, neither pane controller sees it.
        if (thirdPartyHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data))
            return;

        // Forwarded only to the controller of the pane named by currentTag.
        if (getCodeTag.equals(currentTag)) {
            if (loginController != null) {
                loginController.onActivityResult(requestCode, resultCode, data);
            }

        } else if (registerTag.equals(currentTag)) {
            if (registerController != null) {
                registerController.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the login pane notify LoginController; returning false leaves the event to
        // the view's normal handling.
        if (loginView == v) {
            if (loginController != null) {
                loginController.onTouchOutside();
            }
        } else if (loginView == v) {

        }
        return false;
    }
}
