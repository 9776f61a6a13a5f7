/*
 * Lets the user type feedback and send it, with their user id and stored location, through
 * AccountApi.submitFeedback. The title bar's left action closes the screen, and the right action
 * checks the text and sends it. A loading indicator stays up until the result callback, which is
 * given the handler created in onCreate.
 */
package com.zebra.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.util.ToastUtil;

import app.http.ApiResult;
import app.http.ResultCallback;

public class FeedbackActivity extends DialogActivityBase implements
		TopTitleView.OnTopTitleViewClickListener {

	private EditText contentEdit;
	private TextView limitCountView;

	private TopTitleView titleBar;

	public static final String EXTRA_IS_MULTI = "EXTRA_IS_MULTI";

	private SettingsApi account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text_content);
		// Created before any send so submitFeedback always gets a non-null handler.
		this.handler = new Handler();
		account = Navigator.getSession(this);
		initViews();
	}

	private void initViews() {
		titleBar = (TopTitleView) this.findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		this.contentEdit = (EditText) this.findView(R.id.et_text);
		limitCountView = (TextView) this.findView(R.id.tv_limit_count);
		titleBar.setRightButtonText(R.string.send);
		// The dimension is truncated to int before multiplying, e.g. 45.5 becomes 45 and the box
		// is 180 pixels tall.
		int height = (int) getResources().getDimension(R.dimen.input_height) * 4;
		ViewGroup.LayoutParams params = contentEdit.getLayoutParams();
		params.height = height;
		contentEdit.setLayoutParams(params);
		limitCountView.setVisibility(View.GONE);
	}

	@Override
	public void onTopTitleClick(TopTitleView topTitleView, View v, int action) {
		// 0: left back button
		if (action == TopTitleView.ACTION_LEFT) {
			this.finish();
			return;
		}
		// 1: right send button
		if (action == TopTitleView.ACTION_RIGHT) {
			// Only empty text is rejected; whitespace-only text has length and is sent.
			if (TextUtils.isEmpty(contentEdit.getText().toString())) {
				ToastUtil.showToast(self,
						getString(R.string.feedback_content_null));
				return;
			}
			showLoading("");
			DelimitedRecord delimtedRecord = account.getLocation();
			AccountApi.submitFeedback(self,
					Session.getUserId(account), contentEdit.getText()
							.toString(), delimtedRecord, handler,
					new ResultCallback() {
						@Override
						public void onResult(ApiResult result) {
							// The loading indicator is hidden whatever the outcome. A failure
							// without a message shows nothing, and the screen stays open after
							// either result.
							hideLoading();
							if (result != null && result.isSuccess()) {
								ToastUtil.showToast(self,
										getString(R.string.feedback_success));
							} else if (result != null
									&& result.getMessage() != null) {
								ToastUtil.showToast(self, result.getMessage());
							}
						}
					});
		}
	}
}
