/*
 * Settings screen whose rows each open a screen or run an action from onClick. Login state, read
 * through Session from the store fetched in onCreate, decides whether the privacy, feedback and
 * logout rows act, or whether they send the user to log in or register. The push row and its
 * toggle share one branch that flips the toggle, updates the push registration and stores the
 * choice in AppPrefs. Update checks run through AccountApi with a callback that hides the loading
 * view and then shows either an update dialog or a toast.
 */
package com.zebra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.zcw.togglebutton.ToggleButton;
import com.zebra.android.bo.UpdateInfo;
import com.zebra.android.service.DownloadService;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.user.PrivacyActivity;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.util.PushUtils;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.settings.AppPrefs;
import app.settings.SettingsApi;
import update.UpdateDialog;
import app.util.ToastUtil;

public class SettingActivity extends DialogActivityBase implements View.OnClickListener {
    private TopTitleView titleBar;
    private ToggleButton newsToggle;
    private ImageTextItemView newsNotifyItem;
    private ImageTextItemView checkUpdateItem;
    private ImageTextItemView feedbackItem;
    private ImageTextItemView aboutItem;
    private ImageTextItemView helpItem;
    private ImageTextItemView privacyItem;
    private TextView logoutView;
    private SettingsApi preferenceStore;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        // This handler is passed to AccountApi.checkLatestVersion when an update check starts.
        this.handler = new Handler();
        // Every login check in this class reads this store, so it must be set before initViews
        // runs.
        this.preferenceStore = Navigator.getSession(this);
        this.initViews();
    }

    private void initViews() {
        this.titleBar = (TopTitleView) findView(R.id.title_bar);
        this.privacyItem = (ImageTextItemView) findView(R.id.it_iv_privacy);
        this.privacyItem.setOnClickListener(this);
        this.newsToggle = (ToggleButton) findView(R.id.tb_news_off);
        this.newsToggle.setOnClickListener(this);
        // Sets the toggle from the stored preference, calling e() when push is stored as on and
        // f() when it is off. onClick uses the same pairing.
        if (AppPrefs.isReceivePush(self)) {
            this.newsToggle.e();
        } else {
            this.newsToggle.f();
        }

        this.newsNotifyItem = (ImageTextItemView) findView(R.id.it_iv_news_notify);
        this.newsNotifyItem.setOnClickListener(this);
        this.checkUpdateItem = (ImageTextItemView) findView(R.id.it_iv_check_for_updates);
        this.checkUpdateItem.setOnClickListener(this);
        this.feedbackItem = (ImageTextItemView) findView(R.id.it_iv_feedback);
        this.feedbackItem.setOnClickListener(this);
        this.aboutItem = (ImageTextItemView) findView(R.id.it_iv_about);
        this.aboutItem.setOnClickListener(this);
        this.helpItem = (ImageTextItemView) findView(R.id.it_iv_help);
        this.helpItem.setOnClickListener(this);
        this.logoutView = (TextView) findView(R.id.tv_logout);
        this.logoutView.setOnClickListener(this);
        // The label is set only here, but a click on this view re-checks login state at that
        // moment.
        if (!Session.isLoggedIn(this.preferenceStore)) {
            this.logoutView.setText(this.getString(R.string.set_login));
        }
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.it_iv_privacy) {

            if(Session.isLoggedIn(this.preferenceStore)) {
                Intent intent = new Intent(this, PrivacyActivity.class);
                this.startActivity(intent);
            }else {
                AccountFlow.promptLogin(this);
            }
        }else if (view.getId() == R.id.it_iv_check_for_updates) {
            // While DownloadService is running, a new check is refused with a toast.
            if (ToastUtil.isServiceRunning(this, DownloadService.class.getName())) {
                ToastUtil.showToast(self,R.string.download_progressing);
            } else {
                this.showLoading("");
                AccountApi.checkLatestVersion(self, handler, new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // Runs for every callback, so the loading view started above is hidden
                        // even when the check fails.
                        SettingActivity.this.hideLoading();
                        // Success opens the update dialog. A failed result that carries a message
                        // shows the is_newest toast. A null result, or one with no message, shows
                        // nothing.
                        if (result != null && result.isSuccess()) {
                            UpdateInfo info = (UpdateInfo)result.getData();
                            (new UpdateDialog(SettingActivity.this, info, false)).show();
                        } else if (result != null && result.getMessage() != null) {
                            ToastUtil.showToast(self,R.string.is_newest);
                        }

                    }
                });
            }
        } else if (view.getId() == R.id.it_iv_about) {
            Intent intent = new Intent(this, AboutUsActivity.class);
            this.startActivity(intent);
        } else if (view.getId() == R.id.it_iv_help) {
            // The page URL is the help_url string appended to the official-website string, so
            // changing either resource changes the page opened.
            WebActivity.start(this, this.getString(R.string.set_help), this.getString(R.string.about_official_website_content).concat(this.getString(R.string.help_url)));
        } else if (view.getId() == R.id.tv_logout) {
            // Logged-in users get a logout confirmation through AccountFlow; everyone else goes to
            // registration.
            if(Session.isLoggedIn(this.preferenceStore)) {
                AccountFlow.confirmLogout(self, this.preferenceStore);
            }else {
                RegisterActivity.startRegister(self);
            }

        }
        else if (view.getId() == R.id.it_iv_news_notify || view.getId() == R.id.tb_news_off) {
            // c() picks the branch. When it is true, the toggle gets f(), the alias is cleared and
            // push is stored as off. Otherwise the toggle gets e(), the account is cleared and
            // push is stored as on. Tapping the row and tapping the toggle both end up here.
            if (this.newsToggle.c()) {
                this.newsToggle.f();
                PushUtils.clearAlias(this);
                AppPrefs.setReceivePush(self, false);
            } else {
                this.newsToggle.e();
                PushUtils.clearAccount(this);
                AppPrefs.setReceivePush(self, true);
            }
        } else if (view.getId() == R.id.it_iv_feedback) {
            if(Session.isLoggedIn(this.preferenceStore)) {
                // Feedback opens a chat with the user id taken from ServerConfig, titled with the
                // team-name string.
                Navigator.startChat(self, ServerConfig.getFeedbackUserId(self), this.getString(R.string.zebra_team));
            }else {
                AccountFlow.promptLogin(self);
            }
        }
    }
}
