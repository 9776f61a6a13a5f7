/*
 * Shows and edits one circle's settings for the current user: message and dynamic notifications
 * and the circle nickname for everyone, with invite, photo, location and member-visibility
 * switches for the founder only, plus clearing chat and reporting. Each switch change flows from
 * onCheckedChanged to a server call. Some calls run directly on ThreadPools; others go through
 * CircleTaskApi or VisibilityApi, whose results come back through the two onResult callbacks. A
 * successful change updates circleInfo and the local CircleDao copy and sets settingsChanged, so
 * back or the title's first item finishes with RESULT_OK. FetchNicknameTask loads the circle
 * nickname once the views exist, and UpdateNicknameTask saves it after the edit screen returns.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMemberNickName;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.user.EditNameOrIntroduceActivity;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.SwitchButton;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.dialog.ConfirmDialog;
import app.api.ApiAction;
import app.api.CircleApi;
import app.api.CircleTaskApi;
import app.api.CircleGroupApi;
import app.api.VisibilityApi;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

public class CircleSettingActivity extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TopTitleView.OnTopTitleViewClickListener, CircleTaskApi.ResultCallback, ResultCallback {

	/**
	 * Passed as the state argument of CircleTaskApi.updatePrivacy and compared again in
	 * onResult(int, ApiAction, ApiResult) to tell which privacy change succeeded.
	 */
	private static final int SETTING_TYPE_INVITE = 1;
	private static final int SETTING_TYPE_ADD_PHOTO = 2;
	/**
	 * Request code for the nickname edit screen, matched in onActivityResult.
	 */
	private static final int REQUEST_EDIT_NICKNAME = 3;

	private TopTitleView titleBar;
	private SwitchButton switchNotifyMsg;
	private View generalLine;
	private View dynamicLayout;
	private SwitchButton switchNotifyDynamic;
	private ImageTextItemView nicknameItem;
	/**
	 * Holds the circle nickname from the fetch or the last edit. When empty, the UI shows the
	 * user's own nickname instead.
	 */
	private String nickname = "";
	private SwitchButton switchAllowInvite;
	private SwitchButton switchAllowAddPhoto;
	private SwitchButton switchPositionVisible;
	private SwitchButton switchMemberVisible;

	private CircleInfo circleInfo;
	private SettingsApi currentUser;
	private CircleActions reporter;
	/**
	 * Set only after a server call succeeds. It decides whether the activity finishes with
	 * RESULT_OK, and whether circleInfo is written to the saved state.
	 */
	private boolean settingsChanged;
	/**
	 * Passed to VisibilityApi.setVisibleAsync together with this activity as the result callback.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentUser = Navigator.getSession(this);

		// The circle comes from the launching intent. A restored copy replaces it below, but only
		// when the previous instance had saved one.
		circleInfo = getIntent().getParcelableExtra("cloudconstant_circleInfo");

		reporter = new CircleActions(this, currentUser);

		if (savedInstanceState != null) {
			// state_data is written only when settingsChanged was true, so otherwise getParcelable
			// returns null and the intent's circle is kept.
			settingsChanged = savedInstanceState.getBoolean("state_state1");
			CircleInfo circleInfo = savedInstanceState.getParcelable("state_data");
			if (circleInfo != null) {
				this.circleInfo = circleInfo;
			}
		}

		// The founder check decides which layout is inflated, and so which view ids exist.
		// setupMasterViews() and setupGeneralViews() must each look up only ids from their own
		// layout.
		if (circleInfo.getFounderId().equals(Session.getUserId(currentUser))) {// 圈主视图
			setContentView(R.layout.activity_circle_setting_master);
			setupMasterViews();
		} else {// 非圈主视图
			setContentView(R.layout.activity_circle_setting_general);
			setupGeneralViews();
		}

		// Runs after either layout has been inflated, so both layouts need view_general_line,
		// rl_dynamic, cb_notify_dynamic and iv_tv_circle_nickname. Otherwise the lookups below
		// return null.
		initDynamicAndNickname();// 动态及昵称
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Restored in onCreate, so a change made before recreation still yields RESULT_OK
		// afterwards.
		outState.putBoolean("state_state1", settingsChanged);
		if (settingsChanged) {
			outState.putParcelable("state_data", circleInfo);
		}
	}

	@Override
	public void onBackPressed() {
		// Without a successful change the result is left unset, so the caller gets its default
		// result code.
		if (settingsChanged) {
			setResult(RESULT_OK);
		}
		finish();
	}

	private void setupMasterViews() {

		titleBar = (TopTitleView) findViewById(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);

		findViewById(R.id.rl_clear_chat).setOnClickListener(this);

		switchNotifyMsg = (SwitchButton) findViewById(R.id.cb_notify_msg);
		// Each switch is set to the stored value before its listener is attached, so this initial
		// setChecked does not fire a server update.
		if (circleInfo.getNotificationFlag() == 1) {
			switchNotifyMsg.setChecked(true);
		} else {
			switchNotifyMsg.setChecked(false);
		}
		switchNotifyMsg.setOnCheckedChangeListener(this);

		switchAllowInvite = (SwitchButton) findViewById(R.id.cb_allow_invite_member);
		if (circleInfo.isAllowAddMember()) {
			switchAllowInvite.setChecked(true);
		} else {
			switchAllowInvite.setChecked(false);
		}
		switchAllowInvite.setOnCheckedChangeListener(this);

		switchAllowAddPhoto = (SwitchButton) findViewById(R.id.cb_allow_add_photo);
		if (circleInfo.isPhotoPermit()) {
			switchAllowAddPhoto.setChecked(true);
		} else {
			switchAllowAddPhoto.setChecked(false);
		}
		switchAllowAddPhoto.setOnCheckedChangeListener(this);

		switchPositionVisible = (SwitchButton) findViewById(R.id.cb_position_visible);
		// The location flag is inverted against the switch: 1 leaves it unchecked, and any other
		// value checks it. onCheckedChanged sends the same mapping back, checked as 0 and
		// unchecked as 1.
		if (circleInfo.getLocationVisible() == 1) {//隐藏
			switchPositionVisible.setChecked(false);
		} else {
			switchPositionVisible.setChecked(true);// 可见
		}
		switchPositionVisible.setOnCheckedChangeListener(this);

		switchMemberVisible = (SwitchButton) findViewById(R.id.cb_member_visible);
		if (circleInfo.isMemberVisible()) {
			switchMemberVisible.setChecked(false);
		} else {
			switchMemberVisible.setChecked(true);
		}
		switchMemberVisible.setOnCheckedChangeListener(this);
	}

	// 动态及群昵称
	private void initDynamicAndNickname() {
		
		generalLine = findViewById(R.id.view_general_line);
		dynamicLayout = findViewById(R.id.rl_dynamic);
		switchNotifyDynamic = (SwitchButton) findViewById(R.id.cb_notify_dynamic);
		// These views are made visible for both layouts, including the general one.
		generalLine.setVisibility(View.VISIBLE);
		dynamicLayout.setVisibility(View.VISIBLE);
		switchNotifyDynamic.setVisibility(View.VISIBLE);
		// Only a dynamic flag of 1 checks the switch. Every other value leaves it unchecked.
		if(circleInfo.getDynamicFlag()== 1){
			switchNotifyDynamic.setChecked(true);
		}else{
			switchNotifyDynamic.setChecked(false);
		}
		switchNotifyDynamic.setOnCheckedChangeListener(this);

		// 群昵称
		nicknameItem = (ImageTextItemView) findViewById(R.id.iv_tv_circle_nickname);
		nicknameItem.setOnClickListener(this);
		String id = Session.getUserId(currentUser);
		// The user's nickname is shown first as a placeholder until FetchNicknameTask returns the
		// circle nickname.
		nicknameItem.setRightText(Session.getUserNickname(currentUser));
		FetchNicknameTask task = new FetchNicknameTask(this, circleInfo.getCircleId());
		task.execute();
	}
	
	/**
	 * 异步设置昵称
	 * 
	 * @param name
	 */
	private void showNickname(String name) {
		try {
			nickname = name;
			// An empty or null name falls back to the user's nickname, as in the initial placeholder.
			nicknameItem.setRightText(TextUtils.isEmpty(nickname) ? Session.getUserNickname(currentUser) : nickname);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void setupGeneralViews() {
		titleBar = (TopTitleView) findViewById(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);

		findViewById(R.id.rl_clear_chat).setOnClickListener(this);
		findViewById(R.id.rl_report).setOnClickListener(this);

		// Non-founders get only the message-notification switch here. The dynamic switch and
		// nickname row are set up in initDynamicAndNickname.
		switchNotifyMsg = (SwitchButton) findViewById(R.id.cb_notify_msg);
		if (circleInfo.getNotificationFlag() == 1) {
			switchNotifyMsg.setChecked(true);
		} else {
			switchNotifyMsg.setChecked(false);
		}
		switchNotifyMsg.setOnCheckedChangeListener(this);

	}

	private void setInviteAllowed(boolean allowed) {
		String userId = Session.getUserId(currentUser);
		//本地设置
		CircleDao.setAllowAdd(this, userId, circleInfo.getCircleId(), allowed);
		circleInfo.setAllowAddMember(allowed);
		//网络设置
		CircleTaskApi.updatePrivacy(this, SETTING_TYPE_INVITE, userId, circleInfo.getCircleId(), allowed, this);
	}

	private void setAddPhotoAllowed(boolean allowed) {
		String userId = Session.getUserId(currentUser);
		//本地设置
		CircleDao.setAllowAddPhoto(this, userId, circleInfo.getCircleId(), allowed);
		circleInfo.setPhotoPermit(allowed);
		//网络设置
		CircleTaskApi.updatePrivacy(this, SETTING_TYPE_ADD_PHOTO, userId, circleInfo.getCircleId(), allowed, this);
	}

	// 可见性设置
	private void updateVisibility(String type, int visibility) {
		// The type string goes out with the call, and onResult(ApiResult) compares the result's
		// tag against it to choose which local visibility to write.
		VisibilityApi.setVisibleAsync(this, type, Session.getUserId(currentUser), circleInfo.getCircleId(), visibility,
				handler, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rl_clear_chat:
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setMessage(getString(R.string.clear_chat_record_confirm));
			builder.useDefaultButtons();
			builder.setTitle("");
			// The conversation is deleted only from the confirm callback. The dialog is dismissed
			// first, then the local group conversation for this user and circle is removed.
			final ConfirmDialog alertDialog1 = builder.show();
			alertDialog1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(final ConfirmDialog alertDialog) {
					alertDialog.dismiss();
					ChatMessageStore.deleteGroupConversation(CircleSettingActivity.this,
							Session.getUserId(currentUser), circleInfo.getCircleId());
				}
			});
			break;

		case R.id.rl_report:
			showReportDialog();
			break;
			
		case R.id.iv_tv_circle_nickname:
			Intent intent = new Intent(CircleSettingActivity.this, EditNameOrIntroduceActivity.class);
			// 3 and the current display text are handed to the edit screen, which returns the new
			// name under constant_name.
			intent.putExtra("EXTRA_IS_MULTI", 3);
			// Pre-fills the editor with what the row shows: the circle nickname, or the user's
			// nickname when none is set.
			intent.putExtra("PAGE_SHOW_CONTENT", TextUtils.isEmpty(nickname) ? Session.getUserNickname(currentUser) : nickname);
			startActivityForResult(intent, REQUEST_EDIT_NICKNAME);
			break;
		}
	}

	private void showReportDialog() {
		// The sheet shows these strings, and the tapped button's position selects the reason sent
		// to reportCircle.
		final String[] items = this.getResources().getStringArray(R.array.circle_report);
		ActionSheet sheet = new ActionSheet(this);
		sheet.setActionListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onActionClick(View actionView) {

				// Any id not listed, such as the first button, keeps index 0. For example bt_three
				// gives 2 and sends items[2], so the array needs at least five entries for
				// bt_five.
				int index = 0;

				switch (actionView.getId()) {
				case (R.id.bt_two):
					index = 1;
					break;
				case (R.id.bt_three):
					index = 2;
					break;
				case (R.id.bt_four):
					index = 3;
					break;
				case (R.id.bt_five):
					index = 4;
					break;
				}
				new CircleActions(CircleSettingActivity.this, currentUser).reportCircle(CircleSettingActivity.this,
						circleInfo.getCircleId(), Session.getUserId(currentUser), items[index]);
			}
		});
		sheet.show(items, null);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView == switchNotifyMsg) {
			// The server call runs off the UI thread, and the switch already shows the new state.
			// The flag, local row and settingsChanged change only when the result is non-null and
			// successful; on failure the switch stays where the user put it.
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					String userId = Session.getUserId(currentUser);
					if (isChecked) {
						ApiResult result = CircleApi.setCircleNotification(CircleSettingActivity.this, userId, circleInfo.getCircleId(), 1);
						if (result != null && result.isSuccess()) {
							settingsChanged = true;
							circleInfo.setNotificationFlag(1);
							//在本地数据库将消息设置为接收状态
							CircleDao.setMessageNotify(CircleSettingActivity.this, Session.getUserId(currentUser), circleInfo.getCircleId(), 1);
						}
					} else {
						ApiResult result = CircleApi.setCircleNotification(CircleSettingActivity.this, userId, circleInfo.getCircleId(), 0);
						if (result != null && result.isSuccess()) {
							settingsChanged = true;
							circleInfo.setNotificationFlag(0);
							//在本地数据库将消息设置为阻止状态
							CircleDao.setMessageNotify(CircleSettingActivity.this, Session.getUserId(currentUser), circleInfo.getCircleId(), 0);
						}
					}
				}
			});

			switchNotifyMsg.setChecked(isChecked);

		} else if (buttonView == switchAllowInvite) {
			// The privacy switches go through CircleTaskApi, whose result returns in onResult(int,
			// ApiAction, ApiResult).
			setInviteAllowed(isChecked);

		} else if (buttonView == switchAllowAddPhoto) {
			setAddPhotoAllowed(isChecked);

		} else if (buttonView == switchMemberVisible) {// 成员是否可见
			// Checked means visible, so 0 is sent; unchecked sends 1, the hidden value read in
			// setupMasterViews().
			updateVisibility("IS_MEMBER_VISIBLE", isChecked ? 0 : 1);
			
		} else if (buttonView == switchPositionVisible) {// 圈子是否可见
			// Same checked-means-0 mapping as member visibility, matching the inverted read in
			// setupMasterViews.
			updateVisibility("IS_CIRCLE_VISIBLE", isChecked ? 0 : 1);
			
		} else if (buttonView == switchNotifyDynamic) {// 动态通知
			// The dynamic setting is sent together with the current message switch state. For
			// example, messages on and dynamics turned off sends 1 and 0. A success updates only
			// the dynamic flag and its local row.
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					String userId = Session.getUserId(currentUser);
					if (isChecked) {
						ApiResult result = CircleApi.setCircleNotification(CircleSettingActivity.this, userId, circleInfo
								.getCircleId(), switchNotifyMsg.isChecked() ? 1 : 0, 1);
						if (result != null && result.isSuccess()) {
							settingsChanged = true;
							circleInfo.setDynamicFlag(1);
							CircleDao.setDynamicNotify(CircleSettingActivity.this, Session.getUserId(currentUser),
									circleInfo.getCircleId(), 1);
						}
					} else {
						ApiResult result = CircleApi.setCircleNotification(CircleSettingActivity.this, userId, circleInfo
								.getCircleId(), switchNotifyMsg.isChecked() ? 1 : 0, 0);
						if (result != null && result.isSuccess()) {
							settingsChanged = true;
							circleInfo.setDynamicFlag(0);
							CircleDao.setDynamicNotify(CircleSettingActivity.this, Session.getUserId(currentUser),
									circleInfo.getCircleId(), 0);
						}
					}
				}
			});
		}
	}

	@Override
	public void onResult(int state, ApiAction action, ApiResult result) {
		if (result != null && result.isSuccess()) {
			if (action == ApiAction.CIRCLE_PRIVACY_SETTING) {
				// Only the two privacy types count. Their local values were already written before
				// the call, so success just marks the settings as changed.
				if (state == SETTING_TYPE_INVITE || state == SETTING_TYPE_ADD_PHOTO) {
					settingsChanged = true;
				}
			}
		}
	}

	@Override
	public void onResult(ApiResult result) {
		if (result != null && result.isSuccess()) {
			String userId = Session.getUserId(currentUser);

			if ("IS_MEMBER_VISIBLE".equals(result.getTag())) {
				// The value is read from the switch at the time the result arrives rather than
				// from the request, using the same checked-to-0 mapping as the call.
				CircleDao.setCircleVisibility(this, userId, circleInfo.getCircleId(), "IS_MEMBER_VISIBLE", switchMemberVisible.isChecked() ? 0 : 1);
			} else if ("IS_CIRCLE_VISIBLE".equals(result.getTag())) {
				CircleDao.setCircleVisibility(this, userId, circleInfo.getCircleId(), "IS_CIRCLE_VISIBLE",
						switchPositionVisible.isChecked() ? 0 : 1);
			}
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView view, View childView, int itemIndex) {
		// Index 0 acts as back: RESULT_OK after any successful change, then finish.
		if (itemIndex == 0) {
			if (settingsChanged) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_EDIT_NICKNAME) {//修改昵称 
				String content = data.getStringExtra("constant_name");
				// An empty name shows the nickname placeholder at once. An empty name is still sent
				// to the server, and on success the row is left unchanged.
				if(TextUtils.isEmpty(content)) {
					nicknameItem.setRightText(Session.getUserNickname(currentUser));
				}
				// The nickname field takes the edited value before the server answers, so the next
				// edit pre-fills it even if the save fails.
				this.nickname = content;
				UpdateNicknameTask task = new UpdateNicknameTask(this, circleInfo.getCircleId(), content);
				task.execute();
			} 
		}
	}

	// 查询群昵称
	private class FetchNicknameTask extends AsyncTask<Void, CircleMemberNickName, ApiResult> {
		private final Activity activity;
		private final String circleId;

		public FetchNicknameTask(Activity activity, String circleId) {
			this.activity = activity;
			this.circleId = circleId;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			String userId = Session.getUserId(currentUser);
			ApiResult apiResult = CircleGroupApi.getGroupMemberNickname(activity, userId, circleId,userId);
			if (apiResult != null && apiResult.isSuccess()) {
				publishProgress((CircleMemberNickName) apiResult.getData());
			}
			return apiResult;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			// A null result, for example when no response arrived, shows a fixed error string. A
			// failed result shows the server's message instead.
			if (result == null) {
				ToastUtil.showToast(activity, R.string.group_exit_failed);
			} else if (result.isSuccess()) {
				CircleMemberNickName nameResult = (CircleMemberNickName) result.getData();
				// Success hands the returned nickname to showNickname, which falls back to the
				// user's nickname when it is empty.
				showNickname(nameResult.getNickName());// 设置群昵称
			} else {
				ToastUtil.showText(activity, result.getMessage());
			}
		}
	}
	
	// 设置群昵称
	private class UpdateNicknameTask extends BaseTask<Void, Object, ApiResult> {
		private final Activity activity;
		private final String circleId;
		private final String nickname;

		public UpdateNicknameTask(Activity activity, String circleId, String nickname) {
			super(activity);
			this.activity = activity;
			this.circleId = circleId;
			this.nickname = nickname;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			String userId = Session.getUserId(currentUser);
			// Sends the nickname captured at construction, which may be empty. This task's
			// nickname field shadows the activity's.
			ApiResult apiResult = CircleGroupApi.setGroupNickname(activity, userId, circleId, this.nickname);
			if (apiResult != null && apiResult.isSuccess()) {

			}
			return apiResult;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			if (result == null) {
				ToastUtil.showToast(activity, R.string.group_exit_failed);
			} else if (result.isSuccess()) {
				// An empty saved nickname leaves the row untouched here, since onActivityResult
				// already showed the placeholder. Either way the change counts for RESULT_OK.
				if(!TextUtils.isEmpty(nickname)){
					nicknameItem.setRightText(nickname);// 设置群昵称
				}
				settingsChanged = true;
				
			} else {
				ToastUtil.showText(activity, result.getMessage());
			}
		}
	}
}
