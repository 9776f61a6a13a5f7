/*
 * Edits the remark (display alias) a user gives a friend. The UserInfo passed in the
 * "cloudconstant_data" extra fills the screen. A counter shows how many of 25 characters remain.
 * The title bar's right action sends the remark through SubmitRemarkTask. On server success the
 * task updates the local contact table, chat roster, cache and event bus, then returns the new
 * remark to the caller via setResult.
 */
package com.zebra.android.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.FriendApi;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.util.ToastUtil;

/**
 * 修改备注名<br/>
 */
public class UserRemarkActivity extends ActivityBase implements View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {
    /**
     * Read from the launching intent in onCreate; initViews dereferences it, so the extra must be
     * present.
     */
    private UserInfo userInfo;
    /**
     * 最多输入25个字符
     */
    public static final int MAX_LENGTH = 25;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);
        this.session = Navigator.getSession(this);
        Intent intent = getIntent();
        userInfo = intent.getParcelableExtra("cloudconstant_data");
        initViews();
    }

    private TopTitleView titleBar;
    private TextView sourceView, countView;
    private EditText remarkEdit;

    private SettingsApi session;


    /**
     * The shown source name is the existing remark if set, otherwise the user name.
     */
    private void initViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        String name;
        if(TextUtils.isEmpty(userInfo.getRemark())){
            name =  userInfo.getUserName();
        }else{
            name = userInfo.getRemark();
        }
        sourceView = (TextView) findViewById(R.id.tv_source);
        sourceView.setText(name);
        countView = (TextView) findViewById(R.id.tv_num);
        countView.setOnClickListener(this);
        remarkEdit = (EditText) findViewById(R.id.et_groupName);
        // Registered before the edit text is filled below, so that first setText already updates
        // the counter.
        remarkEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //限制输入字符个数
                int length = MAX_LENGTH - s.toString().length();
                if(length >= 0){
                    countView.setText(String.valueOf(length));
                }else{
                    countView.setText("0");
                }

            }
        });

        // A cached contact with an alias pre-fills its display name; otherwise the source name
        // computed above is used.
        ContactUser contact = UserCache.getContact(this, session, userInfo.getUserId());
        if(contact != null && (!TextUtils.isEmpty(contact.getUserAlias()))){
            remarkEdit.setText(contact.getDisplayName());
        }else if(!TextUtils.isEmpty(name)){
            remarkEdit.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_num:
                // Tapping the counter clears the field, which via the watcher resets the count to
                // 25.
                remarkEdit.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int element) {
        if (element == TopTitleView.ACTION_LEFT) {
            //关闭当前界面
            finish();
        } else if (element == TopTitleView.ACTION_RIGHT) {
           // 修改备注名
        	String remark = remarkEdit.getText().toString();
        	// An empty field resets the remark to the user name. Text that is only spaces, such as
        	// "   ", is not empty but trims to zero length, so it is rejected with a toast.
        	if(TextUtils.isEmpty(remark)){
        		remark = userInfo.getUserName();
        	}else if (remark.trim().length() <= 0) {
                ToastUtil.showToast(this, R.string.verify_name_blank);
                return;
            }
            if(userInfo != null){
            	new SubmitRemarkTask(remark).execute();
            }
        	
        }

    }

    /**
     * 修改备注名
     */
    private class SubmitRemarkTask extends BaseTask<Void, Object, ApiResult> {
        /**
         * The remark is sent to the server exactly as typed, not trimmed.
         */
        private String remark;
        public SubmitRemarkTask(String remark) {
            super(UserRemarkActivity.this);
            this.remark = remark;
        }

        @Override
        protected ApiResult doInBackground(Void...voids) {
        	final String userId = Session.getUserId(session);
            // Runs off the UI thread. The local copies are updated only after the server accepts
            // the change, so they never get ahead of the server.
            ApiResult result = FriendApi.updateBuddyRemark(UserRemarkActivity.this, userId, userInfo.getUserId(), remark);
            if(result != null && result.isSuccess()){
            	UserContactDao.updateRemark(UserRemarkActivity.this, userId, userInfo.getUserId(), userInfo.getUserName(), remark);
            	ChatMessageStore.updateRosterExtra(UserRemarkActivity.this, userId, userInfo.getUserId(), remark);
            	UserCache.updateContactFields(UserRemarkActivity.this, session, userInfo.getUserId(), userInfo.getUserName(), remark);
            	// Posts the user id with the new remark so other screens can refresh that friend's
            	// name.
            	EventPoster.getInstance().postPair(userInfo.getUserId(), remark);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            final Context self = UserRemarkActivity.this;
            // A null result, such as no response, gets a generic failure toast. A server rejection
            // gets the remark-specific one. Only success returns RESULT_OK with the new remark
            // under "constant_name" and closes the screen.
            if (result == null) {
                ToastUtil.showToast(self, R.string.operation_fail);
            } else if (!result.isSuccess()) {
                ToastUtil.showToast(self, R.string.remark_fail);
            } else {
                ToastUtil.showToast(self, R.string.remark_success);
               //setResult
                Intent in = new Intent();
                in.putExtra("constant_name", remark);
                setResult(RESULT_OK, in);
                finish();
            }
        }

    }


}
