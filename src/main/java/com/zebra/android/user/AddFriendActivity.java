/*
 * Looks up another user from the typed text and opens the screen that fits the match. A search tap
 * is checked locally first: a system account opens AboutActivity, the user's own id or phone
 * number opens PersonalInfoSetActivity, and anything else starts SearchUserTask. That task calls
 * AccountApi.searchUser off the main thread and stores a found user as a contact. When it
 * finishes, it repeats the system-account and self checks on the returned id before opening the
 * profile or showing an error.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.api.AccountApi;
import app.api.ApiClient;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.util.ContactProvider;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.util.ToastUtil;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.AboutActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

public class AddFriendActivity extends ActivityBase implements View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Read once in onCreate, before any click can arrive; used for the self checks and handed to
     * each SearchUserTask.
     */
    private SettingsApi session;

    private TopTitleView titleBar;
    private EditText searchInput;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_add_friend);
        session = Navigator.getSession(this);
        setupViews();
    }

    private void setupViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);

        findViewById(R.id.tv_search).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.et_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search:   // search
                String input = searchInput.getText().toString();
                // Empty text does nothing at all: no message and no request.
                if (!TextUtils.isEmpty(input)) {
                    if (SystemAccountUtils.isSystemAccount(this, input)) {
                        ToastUtil.hideKeyboard(this, searchInput);
                        startActivity(new Intent(AddFriendActivity.this, AboutActivity.class));
                    } else {
                        String userId = Session.getUserId(session);
                        String phoneId = Session.getUserTelnumber(session);
                        // Raw input is compared with the user id, and the normalized number with
                        // the stored phone number. When no user id is known, both self checks are
                        // skipped and the text is searched remotely.
                        if (userId != null && (input.equals(userId) || ContactProvider.normalizeNumber(input).equals(phoneId))) {
                            ToastUtil.hideKeyboard(this, searchInput);
                            startActivity(new Intent(AddFriendActivity.this, PersonalInfoSetActivity.class));
                        } else {
                            ToastUtil.hideKeyboard(this, searchInput);
                            // The keyboard is hidden on every branch before leaving the screen or
                            // searching.
                            new SearchUserTask(this, session, input).execute(new Void[0]);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            ToastUtil.hideKeyboard(this, searchInput);
            finish();
        }
    }

    /**
     * Static, so it holds the activity only through its own field instead of an implicit outer
     * reference.
     */
    private static class SearchUserTask extends BaseTask {

        private final Activity activity;
        private final String keyword;
        private final SettingsApi session;

        public SearchUserTask(Activity activity, SettingsApi session, String keyword) {
            super(activity);
            this.activity = activity;
            this.keyword = keyword;
            this.session = session;
        }

        /**
         * Runs from doInBackground. A successful, non-null user is written to the contact DAO and
         * the contact cache, both keyed by the signed-in user. With no signed-in id the write is
         * skipped, but the result is still returned for display.
         */
        protected ApiResult searchUser(Void... params) {
            ApiResult result = AccountApi.searchUser(activity, keyword);
            if (result != null && result.isSuccess()) {
                UserInfo userInfo = (UserInfo) result.getData();
                if (userInfo != null) {
                    String userId = Session.getUserId(session);
                    if (userId != null) {
                        ContactUser oldContact = ContactRepository.getContact(activity, session, userInfo.getUserId());
                        ContactUser contactUser = new ContactUser(userInfo);
                        // An existing contact keeps its relation; a user not yet known locally is
                        // stored with relation 1.
                        if (oldContact != null) {
                            contactUser.setRelation(oldContact.getRelation());
                        } else {
                            contactUser.setRelation(1);
                        }
                        UserContactDao.upsertUser(activity, userId, contactUser);
                        ContactRepository.cacheContact(activity, session, contactUser);
                    }
                }
            }
            return result;
        }

        protected void showSearchResult(ApiResult result) {
            // Calls BaseTask's own onPostExecute, not the override below, so this does not loop
            // back into this method.
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                UserInfo userInfo = (UserInfo) result.getData();
                if (userInfo == null) {
                    Toast.makeText(activity, activity.getString(R.string.cannot_search_friend), Toast.LENGTH_LONG).show();
                } else {
                    // The same two checks as onClick, now on the id the server returned, since a
                    // search by other text can still resolve to a system account or to the user.
                    if (SystemAccountUtils.isSystemAccount(activity, userInfo.getUserId())) {
                        activity.startActivity(new Intent(activity, AboutActivity.class));
                    } else {
                        String userId = Session.getUserId(session);
                        if (userId != null && userInfo.getUserId().equals(userId)) {
                            activity.startActivity(new Intent(activity, PersonalInfoSetActivity.class));
                        } else {
                            Navigator.startUserInfoWithUser(activity, userInfo);
                        }
                    }
                }
            } else {
                // A null result and a failed one both go to the shared error display.
                ApiClient.showResultError(activity, result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with new Void[0], so the runtime array really is a Void[] and this
            // cast succeeds.
            return searchUser((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSearchResult((ApiResult) result);
        }
    }
}
