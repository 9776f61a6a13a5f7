/*
 * Lets the user write a friend request message and send it to one user or to a list of user ids
 * taken from the intent. Send needs a network, a session user and at least one target, then runs
 * SendRequestTask off the UI thread. For a single target opened from the cloud flow, a successful
 * send also builds an outgoing verification chat message, saves it locally and returns it to the
 * caller as xmppMessage with RESULT_OK. In every case a toast then reports success, the 401 case,
 * a server message or a generic failure; success closes the screen.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.bo.User;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.paoyou.R;

import app.api.FriendApi;

import app.http.ApiResult;

import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.SettingsApi;

import app.task.BaseTask;

import app.util.ToastUtil;

import java.util.Date;
import java.util.List;

public class FriendRequestActivity extends DialogActivityBase implements TextWatcher, View.OnClickListener,
		TopTitleView.OnTopTitleViewClickListener {
	private EditText messageEdit;
	private Button clearButton;
	private TopTitleView titleBar;
	private SettingsApi account;
	/**
	 * Used only for a single target; when true, a successful send also produces a saved chat
	 * message.
	 */
	private boolean fromCloud;
	private String targetUserId;
	private String targetName;
	/**
	 * When non-empty, this list takes precedence over targetUserId, and one request is sent per
	 * id.
	 */
	private List<String> targetUserIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);
		this.account = Navigator.getSession(this);
		Intent intent = getIntent();
		this.fromCloud = intent.getBooleanExtra("cloudconstant_from", false);
		this.targetUserId = intent.getStringExtra("cloudconstant_userid");
		this.targetName = intent.getStringExtra("cloudconstant_name");
		this.targetUserIds = intent.getStringArrayListExtra("cloudconstant_data");
		close();
	}

	/**
	 * Only binds the views and their listeners. It must run after setContentView so that findView
	 * can find them.
	 */
	protected void close() {
		this.titleBar = (TopTitleView) findView(R.id.title_bar);
		this.titleBar.setTopTitleViewClickListener(this);
		this.titleBar.setRightButtonText(R.string.send);
		this.messageEdit = (EditText) findViewById(R.id.et_text);
		this.messageEdit.addTextChangedListener(this);
		this.messageEdit.setFocusable(true);
		this.messageEdit.setFocusableInTouchMode(true);
		this.messageEdit.requestFocus();
		this.clearButton = (Button) this.findViewById(R.id.bt_clear);
		this.clearButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_clear) {
			this.messageEdit.setText("");
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear button shows only while the field has text.
		if (s.toString().equals("")) {
			this.clearButton.setVisibility(View.GONE);
		} else {
			this.clearButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onTopTitleClick(TopTitleView titleView, View clickedView, int action) {
		if (action == TopTitleView.ACTION_LEFT) { // Cancel
			finish();
		} else if (action == TopTitleView.ACTION_RIGHT) { // Send
			if (!ToastUtil.isNetworkAvailable(this)) {
				ToastUtil.showToast(this, R.string.load_webpage_fail);
			} else {
				User user = Session.getUser(this.account);
				// Without a user or any target, the tap does nothing; the message is sent
				// untrimmed and may be empty.
				if (user != null && (this.targetUserId != null || (this.targetUserIds != null && this.targetUserIds.isEmpty() == false))) {
					new SendRequestTask(this.messageEdit.getText().toString()).execute();
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private class SendRequestTask extends BaseTask<Void, XMPPMessageWapper, ApiResult> {
		private String message;

		public SendRequestTask(String message) {
			super(FriendRequestActivity.this);
			this.message = message;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return sendRequest(params);
		}

		protected ApiResult sendRequest(Void... params) {
			ApiResult r = null;
			final User user = Session.getUser(FriendRequestActivity.this.account);
			if (FriendRequestActivity.this.targetUserIds != null && FriendRequestActivity.this.targetUserIds.isEmpty() == false) {
				ApiResult r1 = null;
				// keep the last successful result, otherwise fall back to the last result
				for (String targetUserId : FriendRequestActivity.this.targetUserIds) {
					r1 = FriendApi.sendBuddyRequest(FriendRequestActivity.this, user.getUserId(), targetUserId, user.getUserName(), this.message);
					// For example, results ok(A) then fail(B) leave r as A's result. fail(A) then
					// fail(B) leave r null here, and the check below then takes B's result.
					r = (r1 != null && r1.isSuccess()) ? r1 : r;
				}
				if (r == null) {
					r = r1;
				}
			} else {
				r = FriendApi.sendBuddyRequest(FriendRequestActivity.this, user.getUserId(), FriendRequestActivity.this.targetUserId, user.getUserName(), this.message);
				// A failed send, or a target not from the cloud flow, goes straight to
				// onSendResult with no chat message.
				if (r == null || r.isSuccess() == false || FriendRequestActivity.this.fromCloud == false) {
					return r;
				}
				XMPPMessageWapper m = buildRequestMessage(user, FriendRequestActivity.this.targetUserId);
				// The message is stored locally before being handed to the UI thread.
				// onPostExecute still runs afterwards with the same successful result.
				ChatMessageStore.saveMessage(FriendRequestActivity.this, FriendRequestActivity.this.account, user.getUserId(), null, m, 0, m.getMessage().getReceiverName());
				publishProgress(m);
			}
			return r;
		}

		/**
		 * One Date stamps creation, server date, date and read time, so all four match. Sender
		 * fields come from the session user, the receiver comes from the target id and name, and
		 * the status starts as SENDING.
		 */
		private XMPPMessageWapper buildRequestMessage(User user, String targetUserId) {
			final Date dateTime = new Date();
			XMPPMessageWapper m = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, dateTime);
			m.getMessage().setServerDate(dateTime);
			m.getMessage().setDate(dateTime);
			m.getMessage().setContent("#Request#" + message);
			m.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
			m.getMessage().setTitle("");
			m.getMessage().setSender(user.getUserId());
			m.getMessage().setSenderName(user.getUserName());
			m.getMessage().setSenderIconUrl(user.getUserIconUrlSmall());
			m.getMessage().setReceiver(targetUserId);
			m.getMessage().setReceiverName(FriendRequestActivity.this.targetName);
			m.getMessage().setGroupId(null);
			m.getMessage().setType(IXMPPMessage.MessageType.VERIFY);
			m.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
			m.setReadDateTime(dateTime);
			return m;
		}

		@Override
		protected void onProgressUpdate(XMPPMessageWapper... values) {
			finishWithMessage(values);
		}

		protected void finishWithMessage(XMPPMessageWapper... values) {
			// The only publishProgress call passes exactly one message.
			XMPPMessageWapper m = values[0];
			Intent intent = new Intent();
			intent.putExtra("xmppMessage", m);
			setResult(RESULT_OK, intent);
			finish();
		}

		protected void onSendResult(ApiResult r) {
			// BaseTask's own onPostExecute runs first. Then a success shows the sent toast and
			// closes the screen.
			super.onPostExecute(r);
			if (r != null) {
				if (r.isSuccess()) {
					Toast.makeText(FriendRequestActivity.this, getString(R.string.friend_request_send), Toast.LENGTH_LONG).show();
					finish();
				} else if (r.getCode() == 401) {
					Toast.makeText(FriendRequestActivity.this, getResources().getString(R.string.friend_msg_sentandreject), Toast.LENGTH_LONG).show();
				} else {
					if (!TextUtils.isEmpty(r.getMessage())) {
						Toast.makeText(FriendRequestActivity.this, r.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(FriendRequestActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(FriendRequestActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPostExecute(ApiResult r) {
			this.onSendResult(r);
		}
	}

}
