/*
 * Lets a logged-in user edit a real name, an Alipay account and a Weixin account, then saves them
 * to the server and to the local user store. onCreate loads the session user and pre-fills the
 * three fields from it. The title bar's right action validates the input and sends the update
 * asynchronously. Only on success does it copy the field values into the same User object, persist
 * it and finish with RESULT_OK. The left action finishes without saving or setting a result.
 */
package com.zebra.android.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.api.AccountApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.util.ToastUtil;

import com.zebra.android.bo.User;
import com.zebra.android.data.UserDao;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.http.ApiResult;
import app.http.ResultCallback;

/**
 * 完善信息
 */
public class SetAccountNumberActivity extends DialogActivityBase implements TopTitleView.OnTopTitleViewClickListener {
    private TopTitleView titleBar;
    /**
     * Session settings taken from Navigator; used both to read the cached user and to get the user
     * id for the update request.
     */
    private SettingsApi session;
    private EditText weixinEdit;
    private EditText alipayEdit;
    private EditText nameEdit;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_account_number);
        session = Navigator.getSession(this);
        user = Session.getUser(this.session);
        // Without a session user there is nothing to edit, so the screen closes before any view is
        // set up; initViews() relies on user being non-null.
        if (user == null) {
            finish();
            return;
        }
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        titleBar = findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setLeftButton2Visible(View.VISIBLE);
        titleBar.setLeftButtonVisible(View.GONE);
        nameEdit = findView(R.id.et_name);
        alipayEdit = findView(R.id.et_alipay_number);
        weixinEdit = findView(R.id.et_weixin_number);
        // Only non-empty stored values are written into the fields, so a field with an empty
        // stored value stays as the layout defines it.
        if (!TextUtils.isEmpty(user.getUserRealName())) {
            nameEdit.setText(user.getUserRealName());
        }
        if (!TextUtils.isEmpty(user.getAlipayAccount())) {
            alipayEdit.setText(user.getAlipayAccount());
        }
        if (!TextUtils.isEmpty(user.getWeixinAccount())) {
            weixinEdit.setText(user.getWeixinAccount());
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView view, View child, int pos) {
        if (pos == TopTitleView.ACTION_LEFT) {
            finish();
            return;
        }
        if (pos == TopTitleView.ACTION_RIGHT) {
            if (validateInput()) {
                // The progress indicator is hidden again in the callback.
                showLoading("");
                // The update sends all three current field values, including empty ones, and
                // passes the handler on to the API call along with the callback.
                AccountApi.updateUserProfileAsync(this, Session.getUserId(session), nameEdit.getText().toString(),
                        alipayEdit.getText().toString(), weixinEdit.getText().toString(), handler, new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        hideLoading();
                        // On success each field is written back to the user; an empty field clears
                        // the stored value to "", so the local user matches what was sent.
                        if (result != null && result.isSuccess()) {
                            if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                                user.setUserRealName(nameEdit.getText().toString());
                            } else {
                                user.setUserRealName("");
                            }
                            if (!TextUtils.isEmpty(alipayEdit.getText().toString())) {
                                user.setAlipayAccount(alipayEdit.getText().toString());
                            } else {
                                user.setAlipayAccount("");
                            }
                            if (!TextUtils.isEmpty(weixinEdit.getText().toString())) {
                                user.setWeixinAccount(weixinEdit.getText().toString());
                            } else {
                                user.setWeixinAccount("");
                            }
                            // Local persistence happens only after the server accepted the update,
                            // and the caller then receives RESULT_OK.
                            UserDao.updateUser(SetAccountNumberActivity.this, user);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // A null result, or one without a message, closes the progress
                            // indicator and shows nothing, leaving the form open for another try.
                            if (result != null && result.getMessage() != null) {
                                ToastUtil.show(self, result.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * At least one of the three fields must be non-empty. Name and Alipay account must be either
     * both filled or both empty, while the Weixin account may stand alone. Because && binds
     * tighter than ||, the second test is true exactly when one of name/Alipay is empty and the
     * other is not. Example: name "x", Alipay "", Weixin "" fails the second test; name "", Alipay
     * "", Weixin "w1" passes.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(nameEdit.getText().toString()) && TextUtils.isEmpty(alipayEdit.getText().toString())
                && TextUtils.isEmpty(weixinEdit.getText().toString())) {
            ToastUtil.show(self, getString(R.string.set_account_toast_1));
            return false;
        } else if (!TextUtils.isEmpty(nameEdit.getText().toString()) && TextUtils.isEmpty(alipayEdit.getText().toString()) ||
                TextUtils.isEmpty(nameEdit.getText().toString()) && !TextUtils.isEmpty(alipayEdit.getText().toString())) {
            ToastUtil.show(self, getString(R.string.set_account_toast_2));
            return false;
        }
        return true;
    }
}
