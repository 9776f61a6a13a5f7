/*
 * Shows one user's profile screen. The user id comes from the launching intent, and the screen
 * closes at once if it is missing. Info that was passed in or saved is bound right away, then
 * LoadUserInfoTask and LoadMovementClassesTask load fresh data in the background and hand it to
 * the binding methods on the UI thread. The cached contact relation between the viewer and this
 * user decides whether the title menu button, the bottom bar and the add-friend button are shown.
 * The menu's remark, block and delete flows report back through onActivityResult and the
 * FriendActions callbacks, and app events with codes 0 and 1 change the cached relation and rebind
 * the screen. userInfo and movementClasses survive recreation through the saved-state bundle, and
 * the event registration made in onCreate is undone in onDestroy.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleScore;
import com.zebra.android.bo.City;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.circle.UserCircleActivity;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.MovementDao;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.integral.ObjectLevelActivity;
import com.zebra.android.match.ScoreDetailActivity;
import com.zebra.android.movement.UserMovementActivity;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.ui.photo.PhotoPreviewActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.FriendActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.data.session.AccountFlow;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.http.ApiResult;

import app.util.ToastUtil;

import app.concurrent.ThreadPools;

import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;

import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserInfoActivity extends DialogActivityBase implements View.OnClickListener,
		TopTitleView.OnTopTitleViewClickListener, FriendActions.ResultCallback, FriendActions.UserCallback, EventSubscriber {
	/**
	 * Request code for UserRemarkActivity, matched in onActivityResult to apply the returned
	 * remark.
	 */
	private static final int REQUEST_REMARK = 1;
	/**
	 * The array length caps showCircleIcons at five entries, and slots past the map size are
	 * hidden.
	 */
	private static final int[] CIRCLE_ICON_IDS = { R.id.circle_icon1, R.id.circle_icon2,
			R.id.circle_icon3, R.id.circle_icon4, R.id.circle_icon5 };
	/**
	 * Five activity icon slots, used by showActivityIcons in the same way as the circle slots.
	 */
	private static final int[] MOVEMENT_ICON_IDS = { R.id.movement_icon1, R.id.movement_icon2,
			R.id.movement_icon3, R.id.movement_icon4, R.id.movement_icon5 };
	/**
	 * Matches ALBUM_CONTAINER_IDS in its first four ids, but the fifth is the image inside the
	 * "more" container rather than the container itself. showAlbumPhotos loads images through
	 * these ids and sizes and hides slots through the container ids.
	 */
	private static final int[] USER_ICON_IDS = { R.id.user_icon1, R.id.user_icon2,
			R.id.user_icon3, R.id.user_icon4, R.id.iv_user_info_album_more };
	private static final int[] ALBUM_CONTAINER_IDS = { R.id.user_icon1, R.id.user_icon2,
			R.id.user_icon3, R.id.user_icon4, R.id.fl_user_info_album_more_container };
	/**
	 * Id of the profile being shown. It must be non-empty, and it is compared with the session's
	 * user id to tell the viewer's own profile from someone else's.
	 */
	private String userId;
	/**
	 * Together with fromGroupChat, lets "send message" close this screen and return to an open
	 * one-to-one chat instead of starting a new chat.
	 */
	private boolean fromChat;
	private boolean fromGroupChat;
	private TopTitleView titleBar;
	private ImageView portrait;
	private ImageView genderIcon;
	private LinearLayout photoLayout;
	private LinearLayout addFriendsLayout;
	private LinearLayout sendMessageLayout;
	private LinearLayout activityContainer;
	private LinearLayout circleContainer;
	private LinearLayout scoreLayout;
	private ImageTextItemView userIdItem;
	private ImageTextItemView introduceItem;
	private ImageTextItemView phoneItem;
	/**
	 * Class list used to turn the user's comma-separated interest ids into names. It is null until
	 * restored or loaded.
	 */
	private List<MovementClass> movementClasses;
	/**
	 * The info currently bound. It stays null until it is passed in, restored or loaded, and
	 * several click handlers check for that before using it.
	 */
	private UserInfo userInfo;
	private ImageView backgroundView;
	private TextView hobbyText;
	/**
	 * Session settings from Navigator, passed to every Session and ContactRepository lookup here.
	 */
	private SettingsApi account;
	private FrameLayout albumMoreContainer;
	private TextView levelText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		handler = new Handler();
		account = Navigator.getSession(this);
		userId = getIntent().getStringExtra("cloudconstant_userid");
		fromChat = getIntent().getBooleanExtra("from_ChatActivity", false);
		fromGroupChat = getIntent().getBooleanExtra("from_GroupChatActivity", false);
		if (TextUtils.isEmpty(userId)) {
			finish();
			return;
		}

		// A non-null bundle means the activity is being recreated. The saved user info and
		// movement classes are restored, and the network fetch below is skipped when user info was
		// saved or passed in.
		boolean warmStart = savedInstanceState != null;
		if (warmStart) {
			userInfo = savedInstanceState.getParcelable("state_data");
			movementClasses = savedInstanceState.getParcelableArrayList("state_listdata2");
		}
		// With no saved state, info passed by the caller is used. The instanceof check drops any
		// other Parcelable stored under the same key.
		if (userInfo == null) {
			Parcelable data = getIntent().getParcelableExtra("cloudconstant_data");
			if (data != null && (data instanceof UserInfo)) {
				userInfo = (UserInfo) data;
			}
		}

		// Must run before any binding, because the bind and show methods use the view fields it
		// assigns.
		initViews();

		// On a warm start with user info no fetch is made, so its saved scores are shown below.
		if (!warmStart || userInfo == null) {
			// executeOnExecutor exists only from Honeycomb on, so older devices fall back to
			// execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadUserInfoTask(userId, true).executeOnExecutor(ThreadPools.getExecutor());
			} else {
				new LoadUserInfoTask(userId, true).execute();
			}
		}

		// Binding what is already at hand fills the screen before the fetch returns, and the fetch
		// result rebinds it. showScores appends rows rather than replacing them, so it runs here
		// only when no fetch will also call it.
		if (userInfo != null) {
			bindUserInfo(userInfo);
			if (warmStart) {
				showScores(userInfo.getCircleScores());
			}
			showAlbumPhotos(userInfo.getAlbumPhotos());
			showActivityIcons(userInfo.getMovementPhotos());
			showCircleIcons(userInfo.getCirclePhotos());
		}
		// The list is saved only when it is non-empty, so an empty list is loaded again after
		// recreation.
		if (movementClasses == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadMovementClassesTask().executeOnExecutor(ThreadPools.getExecutor());
			} else {
				new LoadMovementClassesTask().execute();
			}
		}

		// Needed for onEventMainThread to receive friend events. It is paired with unregister in
		// onDestroy.
		EventPoster.getInstance().register(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// The keys must match the ones onCreate reads back.
		if (userInfo != null) {
			saveState.putParcelable("state_data", userInfo);
		}
		if (movementClasses != null && !movementClasses.isEmpty()) {
            // putParcelableArrayList takes an ArrayList, so the stored list must be one at runtime
            // or the cast throws.
            saveState.putParcelableArrayList("state_listdata2", (ArrayList<MovementClass>)movementClasses);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_REMARK:
			if (resultCode == RESULT_OK) {
				// An empty remark falls back to the user name, the same rule bindUserInfo applies
				// to the title. The data intent is expected to be non-null whenever the result is
				// RESULT_OK.
				String remarkname = data.getStringExtra("constant_name");
				userInfo.setRemark(remarkname);
				if(!TextUtils.isEmpty(remarkname)){
					titleBar.setTitle(remarkname);
				}else{
					titleBar.setTitle(userInfo.getUserName());
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventPoster.getInstance().unregister(this);
	}

	private void initViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		portrait = (ImageView) findView(R.id.iv_portrait);
		portrait.setOnClickListener(this);
		genderIcon = (ImageView) findView(R.id.iv_user_info_gender);
		backgroundView = (ImageView) findView(R.id.iv_background);
		ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
		// The background is two-thirds as tall as the screen is wide. For example, 1080 px wide
		// gives 720 px.
		params.height = ToastUtil.getScreenWidth(this) * 2 / 3;
		backgroundView.setLayoutParams(params);
		photoLayout = (LinearLayout) findView(R.id.ll_photo);
		addFriendsLayout = (LinearLayout) findView(R.id.ll_user_info_add_friends);
		addFriendsLayout.setOnClickListener(this);
		sendMessageLayout = (LinearLayout) findView(R.id.ll_user_info_send_message);
		addFriendsLayout.setOnClickListener(this);
		sendMessageLayout.setOnClickListener(this);
		hobbyText = (TextView) findView(R.id.tv_user_hobby);
		userIdItem = (ImageTextItemView) findView(R.id.it_iv_user_id);
		introduceItem = (ImageTextItemView) findView(R.id.it_iv_introduce_myself);
		phoneItem = (ImageTextItemView) findView(R.id.it_iv_phone);
		activityContainer = (LinearLayout) findView(R.id.ll_participate_activity_container);
		circleContainer = (LinearLayout) findView(R.id.ll_participate_circle_container);
		albumMoreContainer = (FrameLayout) findView(R.id.fl_user_info_album_more_container);
		
		String myId = Session.getUserId(account);
		// The menu button appears only when the viewer is logged in, is viewing someone else and
		// the cached contact has relation 0. In every other case it is hidden, so showMoreMenu can
		// only be reached in that state.
		if (myId != null && !userId.equals(myId)) {
			// Reads only the in-memory cache. An uncached user counts as having no contact.
			ContactUser contact = ContactRepository.getCachedContact(account, userId);
			if (contact != null && contact.getRelation() == 0) {
				titleBar.setRightButtonDrawable(R.drawable.dian);
				
			} else {
				titleBar.hideRightButtons();
			}
		} else {
			titleBar.hideRightButtons();
		}
		activityContainer.setOnClickListener(this);
		circleContainer.setOnClickListener(this);
		View bottomBar = findViewById(R.id.ll_bottom);
		// Before info arrives, the bottom bar is shown only for another user whose cached contact
		// has a relation other than 0. bindUserInfo recomputes it with different rules.
		if (myId != null && !userId.equals(myId)) {
			ContactUser contact = ContactRepository.getCachedContact(account, userId);
			if (contact != null) {
				if (contact.getRelation() == 0) {
					bottomBar.setVisibility(View.GONE);
				} else {
					bottomBar.setVisibility(View.VISIBLE);
				}
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		} else {
			bottomBar.setVisibility(View.GONE);
		}
		scoreLayout = (LinearLayout) findView(R.id.ly_score);
		levelText = (TextView) findViewById(R.id.tv_level);
		levelText.setOnClickListener(this);
	}

	private void loadBackground(String backgroundUrl) {
		ImageDisplayHelper.displayCoverWithListener(this, backgroundView, backgroundUrl, null);
	}

	/**
	 * Stores data as the current userInfo first, so later clicks and events see it, then refreshes
	 * every field, the relation-dependent controls and the level badge. It is called again by the
	 * friend events to reflect a changed relation.
	 */
	private void bindUserInfo(UserInfo data) {
		this.userInfo = data;
		// 标题优先显示备注
		if(!TextUtils.isEmpty(data.getRemark())){
			titleBar.setTitle(data.getRemark());
		}else{
			titleBar.setTitle(data.getUserName());
		}
		loadBackground(data.getUserBgUrl());
		// The item is shown only when a phone number is present and is hidden otherwise.
		if (!TextUtils.isEmpty(data.getTelnumber())) {
			userIdItem.setText(data.getTelnumber());
			userIdItem.setVisibility(View.VISIBLE);
		} else {
			userIdItem.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(data.getMeData())) {
			introduceItem.setText(getString(R.string.user_info_introduce_myself_null));
		} else {
			introduceItem.setText(data.getMeData());
		}
		// The gender value may be Chinese or English. Any other value, or none, leaves the icon
		// unchanged.
		if ("女".equals(data.getGender()) || "female".equals(data.getGender())) {
			this.genderIcon.setImageResource(R.drawable.icon_w);
		} else if ("男".equals(data.getGender()) || "male".equals(data.getGender())) {
			this.genderIcon.setImageResource(R.drawable.icon_m);
			
		}
		phoneItem.setRightText(data.getUserName());
		String myId = Session.getUserId(account);
		// Same menu-button rule as initViews, applied again because the fetch may have just
		// created or updated the cached contact.
		if (myId != null && !userId.equals(myId)) {
			ContactUser contact = ContactRepository.getCachedContact(account, userId);
			if (contact != null && contact.getRelation() == 0) {
				titleBar.setRightButtonDrawable(R.drawable.dian);
			} else {
				titleBar.hideRightButtons();
			}
		} else {
			titleBar.hideRightButtons();
		}
		ImageDisplayHelper.displayCirclePortrait(this, portrait , data.getUserIconUrl());
		View bottomBar = findViewById(R.id.ll_bottom);
		// Viewing one's own profile hides the bar. For another user, the bar is shown only when a
		// cached contact exists, and the add-friend button inside it is hidden when the relation
		// is 0. A logged-out viewer has no session id, so the comparison fails and the contact
		// check decides.
		if(userId.equals(Session.getUserId(account))){
			bottomBar.setVisibility(View.GONE);
		}else{
			ContactUser contact = ContactRepository.getCachedContact(account, userId);
			if (contact != null) {
				bottomBar.setVisibility(View.VISIBLE);
				if (contact.getRelation() == 0) {
					addFriendsLayout.setVisibility(View.GONE);
				} else {
					addFriendsLayout.setVisibility(View.VISIBLE);
				}
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		}
		// userInfo was just set from data, so the hobby text here is built from the interests
		// list. bindMovementClasses may overwrite it once the class list arrives.
		if(userInfo != null){
			bindHobbies(userInfo);
		}else{
			hobbyText.setText("");
		}
		// Levels 0 and 1 both show "Lv.1" with the first badge, and levels 2 to 4 each get their
		// own badge. Any other level shows "Lv.N" and keeps whatever background the view already
		// had.
		levelText.setText("Lv."+data.getExpLevel());
		levelText.setVisibility(View.VISIBLE);
		if(data.getExpLevel() == 1 || data.getExpLevel() == 0){
			levelText.setBackgroundResource(R.drawable.me_lv1);
			levelText.setText("Lv."+1);
		}else if(data.getExpLevel() == 2){
			levelText.setBackgroundResource(R.drawable.me_lv2);
		}else if(data.getExpLevel() == 3){
			levelText.setBackgroundResource(R.drawable.me_lv3);
		}else if(data.getExpLevel() == 4){
			levelText.setBackgroundResource(R.drawable.me_lv4);
		}
	}
	/**
	 * Joins the interests with "、". For example, ["run", "swim"] becomes "run、swim". A null list
	 * clears the text, and an empty list also ends up empty.
	 */
	private void bindHobbies(UserInfo data) {
		StringBuilder sb = new StringBuilder();
		List<String> interests = data.getInterests();
		if (interests != null) {
			for (String interest : interests) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				sb.append(interest);
			}
			hobbyText.setText(sb);
		} else {
			hobbyText.setText("");
		}
	}
	/**
	 * Turns the comma-separated interest ids into class names, looking up at most the first four
	 * ids. For "3,7,9,12,15" only 3, 7, 9 and 12 are searched. Ids with no matching class are
	 * skipped, and a non-numeric id makes parseInt throw. It does nothing while userInfo is null,
	 * and it clears the text when either the list or the interest string is empty.
	 */
	private void bindMovementClasses(List<MovementClass> list) {
		if(userInfo != null){
			if (list != null && list.size() > 0 && !TextUtils.isEmpty(userInfo.getInterest())) {
				StringBuilder sb = new StringBuilder();
				String[] ids = userInfo.getInterest().split(",");
				int length = ids.length;
				if (length > 4) {
					for (int i = 0; i < 4; i++) {
						int id = Integer.parseInt(ids[i]);
						for (MovementClass entry : list) {
							if (entry.getClassId() == id) {
								if (sb.length() > 0) {
									sb.append("、");
								}
								sb.append(entry.getClassName());
							}
						}
					}
				} else {
					for (int i = 0; i < length; i++) {
						int id = Integer.parseInt(ids[i]);
						for (MovementClass entry : list) {
							if (entry.getClassId() == id) {
								if (sb.length() > 0) {
									sb.append("、");
								}
								sb.append(entry.getClassName());
							}
						}
					}
				}
				hobbyText.setText(sb);
				
			} else {
				hobbyText.setText("");
			}
		}
	}

	/**
	 * Reads the class list from the local DAO first and asks the server only when that list is
	 * empty. The list is handed over through publishProgress so binding runs on the UI thread. No
	 * onPostExecute is overridden here, so the returned result is not used.
	 */
	private class LoadMovementClassesTask extends AsyncTask<Void, List<MovementClass>, ApiResult> {
		@Override
		protected ApiResult doInBackground(Void... params) {
			final List<MovementClass> list = MovementDao.listMovementClasses(UserInfoActivity.this);
			ApiResult result = null;
			if (list == null || list.isEmpty()) {
				City city = account.getCity();
				// Without a chosen city, area id 0 is sent.
				int areaId = city != null ? city.getId() : 0;
				result = ActivityApi.getActivityClasses(UserInfoActivity.this, areaId);
				if (result != null && result.isSuccess()) {
					MovementClassListEntry entry = (MovementClassListEntry) result.getData();
					if (entry != null) {
						publishProgress(entry.getClasses());
					}
				}
			} else {
				publishProgress(list);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(List<MovementClass>... values) {
			super.onProgressUpdate(values);
			// Keeping the list lets it be saved across recreation, which skips the reload.
			movementClasses = values[0];
			bindMovementClasses(movementClasses);
		}
	}

	/**
	 * Loads this user's info from the server, refreshes the cached and stored contact, and
	 * publishes the info for binding. If the fetch fails, it falls back to the stored contact.
	 */
	private class LoadUserInfoTask extends BaseTask<Void, Object, Void> {
		private final String userId;

		public LoadUserInfoTask(String userId, boolean bindUITask) {
			super(UserInfoActivity.this, null, bindUITask);
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String myId = Session.getUserId(account);
			ApiResult result = AccountApi.getUserInfo(UserInfoActivity.this, myId, userId);
			if (result != null && result.isSuccess()) {
				UserInfo data = (UserInfo) result.getData();
				// Contacts are stored per viewer, so a logged-out viewer skips the cache and
				// database update.
				if (myId != null) {
					ContactUser contact = ContactRepository.getCachedContact(account, userId);
					if (contact != null) {
						contact.updateFrom(data);
					} else {
						contact = new ContactUser(data);
						// A newly seen user starts at relation 1. That keeps the menu button
						// hidden and the add-friend button visible until a friend event sets
						// relation 0.
						contact.setRelation(1);
					}
					UserContactDao.upsertUser(UserInfoActivity.this, myId, contact);
					// The cache is updated before publishProgress, so the relation checks in
					// bindUserInfo read the new contact.
					ContactRepository.cacheContact(UserInfoActivity.this, account, contact);
				}
				publishProgress(data);
			} else if (myId != null && userInfo == null) {
				// 远程获取失败，尝试读取缓存
				ContactUser cu = UserContactDao.findUserById(UserInfoActivity.this, myId, userId);
				if (cu != null) {
					UserInfo data = new UserInfo(cu.getUser());
					publishProgress(data);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			Object data = values[0];
			// Only UserInfo values are bound, and anything else published is ignored.
			if (data instanceof UserInfo) {
				UserInfo userInfo = (UserInfo) data;
				bindUserInfo(userInfo);
				showScores(userInfo.getCircleScores());
				showAlbumPhotos(userInfo.getAlbumPhotos());
				showActivityIcons(userInfo.getMovementPhotos());
				showCircleIcons(userInfo.getCirclePhotos());
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_user_info_add_friends) {
			Navigator.startFriendRequest(this, userId,
					userInfo != null ? userInfo.getUserName() : null);

		} else if (id == R.id.ll_user_info_send_message) {
			// When the screen was opened from a one-to-one chat, finishing returns to that chat
			// rather than stacking a second chat screen.
			if (fromChat && !fromGroupChat) {
				finish();
			} else {
				String name = userInfo != null ? userInfo.getUserName() : null;
				Navigator.startChat(this, userId, name);

			}

		} else if (id == R.id.ll_participate_activity_container) {
			// The activity and circle lists require a logged-in session and show the login prompt
			// otherwise.
			if (!Session.isLoggedIn(account)) {
				AccountFlow.promptLogin(this);
			} else {
				Intent i = new Intent(UserInfoActivity.this, UserMovementActivity.class);
				i.putExtra("cloudconstant_userid", userId);
				startActivity(i);
			}
		} else if (id == R.id.ll_participate_circle_container) {
			if (!Session.isLoggedIn(account)) {
				AccountFlow.promptLogin(this);
			} else {
				Intent i = new Intent(UserInfoActivity.this, UserCircleActivity.class);
				i.putExtra("cloudconstant_userid", userId);
				startActivity(i);
			}
		} else if (id == R.id.ll_photo) {
			// The album opens only once an album id is known. The photo strip's listener is set
			// only by showAlbumPhotos when there are photos.
			if (userInfo != null && !TextUtils.isEmpty(userInfo.getAlbumId())) {
				Intent i = new Intent(UserInfoActivity.this, UserAlbumActivity.class);
				i.putExtra("cloudconstant_userid", userId);
				i.putExtra("cloudconstant_id", userInfo.getAlbumId());
				startActivity(i);
			}
		} else if (id == R.id.iv_portrait) {
			if (userInfo != null) {
				String url = userInfo.getUserIconUrl();
				if (!TextUtils.isEmpty(url)) {
					PhotoPreviewActivity.start(this, url);
				}
			}
		}else if(id == R.id.tv_level){
			ObjectLevelActivity.startPersonalLevel(this, userInfo.getUserId());
		}
	}

	/**
	 * Users whose relation is not 1 get remark, block-or-unblock and remove. All others, including
	 * users with no contact, get block only. Nothing is shown until userInfo is loaded, since
	 * remark and block both need it.
	 */
	private void showMoreMenu() {
		if (userInfo != null) {
			ActionSheet sheet = new ActionSheet(this);
			ContactUser contact = ContactRepository.getContact(this, account, userId);
			if (contact != null && contact.getRelation() != 1) {// 设置了好友
				sheet.setOnItemClickListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onItemClick(View v) {
						int id = v.getId();
						if (id == R.id.bt_one) { // 备注
							if (userInfo != null) {
								Intent i = new Intent(UserInfoActivity.this,
										UserRemarkActivity.class);
								i.putExtra("cloudconstant_data", userInfo);
								startActivityForResult(i, REQUEST_REMARK);
							}
						} else if (id == R.id.bt_two) { // 屏蔽
							showBlockDialog();
						} else if (id == R.id.bt_three) { // 删除
							showDeleteDialog();
						}
					}
				});
				// The block label switches to "unblock" when the user is already in the list
				// checked by containsFriendName.
				boolean blocked = ContactRepository.containsFriendName(this, account, userId);
				sheet.showItems(getString(R.string.remark), blocked ? getString(R.string.unblock)
						: getString(R.string.block), getString(R.string.remove));
			} else { // 没有设置好友
				sheet.setOnItemClickListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onItemClick(View v) {
						int id = v.getId();
						if (id == R.id.bt_one) { // 屏蔽
							showBlockDialog();
						}
					}
				});
				sheet.showItem(getString(R.string.block));
			}
		}
	
	}

	private void showBlockDialog() {
		// The blocked state is read when the dialog is built. Confirming passes its inverse, so
		// true means block and false means unblock, and the outcome arrives in onResult(User,
		// boolean, boolean).
		final boolean blocked = ContactRepository.containsFriendName(this, account, userId);
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage(blocked ? getString(R.string.unblock_tip) : getString(R.string.block_tip));
		builder.addCancelButton();
		builder.setTitle("");
		builder.show().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.dismiss();
				new FriendActions.AddFriendTask(UserInfoActivity.this, account, userInfo, !blocked,
						UserInfoActivity.this).execute();
			}
		});
	}

	private void showDeleteDialog() {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage(getString(R.string.del_tip));
		builder.addCancelButton();
		builder.setTitle("");
		builder.show().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.dismiss();
				// The outcome of the delete arrives in onResult(String, boolean).
				new FriendActions.DeleteFriendTask(UserInfoActivity.this, account, userId,
						UserInfoActivity.this).execute();
			}
		});
	}

	/**
	 * Fills the slots in the map's iteration order, up to five, with a default cover as the
	 * fallback image, and hides the unused slots. For example, two entries show slots 1 and 2 and
	 * hide slots 3 to 5. A null or empty map hides the whole container.
	 */
	public void showActivityIcons(Map<String, String> activityObjPhoto) {
		if (activityObjPhoto == null || activityObjPhoto.isEmpty()) {
			activityContainer.setVisibility(View.GONE);
			return;
		}
		activityContainer.setVisibility(View.VISIBLE);
		int i = 0;
		for (Map.Entry<String, String> entry : activityObjPhoto.entrySet()) {
			View view = activityContainer.findViewById(MOVEMENT_ICON_IDS[i]);
			if (view != null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
				ImageDisplayHelper.displayMovementIconWithFallback(this, imageView,
						entry.getValue(), R.drawable.icon_default_cover);
			}
			view.setVisibility(View.VISIBLE);
			i++;
			if (i >= MOVEMENT_ICON_IDS.length) {
				break;
			}
		}
		while (i < MOVEMENT_ICON_IDS.length) {
			activityContainer.findViewById(MOVEMENT_ICON_IDS[i]).setVisibility(View.GONE);
			i++;
		}
	}

	/**
	 * Same slot filling as showActivityIcons, but it uses displayIcon with no fallback image.
	 */
	public void showCircleIcons(Map<String, String> activityObjPhoto) {
		if (activityObjPhoto == null || activityObjPhoto.isEmpty()) {
			circleContainer.setVisibility(View.GONE);
			return;
		}
		circleContainer.setVisibility(View.VISIBLE);
		int i = 0;
		for (Map.Entry<String, String> entry : activityObjPhoto.entrySet()) {
			View view = circleContainer.findViewById(CIRCLE_ICON_IDS[i]);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
			ImageDisplayHelper.displayIcon(this, imageView, entry.getValue());
			view.setVisibility(View.VISIBLE);
			i++;
			if (i >= CIRCLE_ICON_IDS.length) {
				break;
			}
		}
		while (i < CIRCLE_ICON_IDS.length) {
			circleContainer.findViewById(CIRCLE_ICON_IDS[i]).setVisibility(View.GONE);
			i++;
		}
	}

    /**
     * Adds one clickable row per score to scoreLayout, labelled from the type name with the score
     * on the right. A null or empty list hides the layout. Existing rows are not removed first.
     */
    public void showScores(List<CircleScore> scores) {
    	if(scores == null || scores.isEmpty()){
            scoreLayout.setVisibility(View.GONE);
    	}else{
    		scoreLayout.setVisibility(View.VISIBLE);
    		int len = scores.size();
            if (len > 0) {
                for (int i=0; i<len; i++) {
                       
                	// These are captured by the row's click listener, which opens
                	// ScoreDetailActivity for this user with subjectType 0 and the row's battle
                	// type and label.
                	final int type = scores.get(i).getType();
                	final String name = getString(R.string.match_fight_score, scores.get(i).getTypeName());
                	final String score = String.valueOf(scores.get(i).getScore());
                    ImageTextItemView item = new ImageTextItemView(this);
                	item.setTagVisible(true);
                	item.setBottomLineVisible(true);
                	item.setIconVisible(false);
                	item.setTopLineVisible(false);
                	item.setRightTextVisible(true);
                    item.setText(name);
                    item.setRightText(score);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserInfoActivity.this, ScoreDetailActivity.class);
                            intent.putExtra("subjectType", 0);
                            intent.putExtra("subjectId", userId);
                            intent.putExtra("battleType", type);
                            intent.putExtra("scoreName", name);
                            startActivity(intent);
                        }
                    });

                    scoreLayout.addView(item);
                }
            }

        }
    }

	/**
	 * Lays out up to five square album slots across the screen, filling them from the first photos
	 * and putting the fifth photo in the "more" container. A null or empty list hides the strip.
	 */
	public void showAlbumPhotos(List<AlbumPhoto> photos) {
		if (photos == null || photos.isEmpty()) {
			photoLayout.setVisibility(View.GONE);
			return;
		}
		photoLayout.setVisibility(View.VISIBLE);

		photoLayout.setOnClickListener(this);

		int screenWidth = ToastUtil.getScreenWidth(this);
		int padding = ToastUtil.dpToPx(this, 48);
		// Five slots share the width left after 48 dp of padding. For example, 1080 px at density
		// 3 gives (1080 - 144) / 5 = 187 px per side, and the strip height becomes 187 + 60 = 247
		// px.
		int imageSize = (screenWidth - padding) / 5;

		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(imageSize, imageSize);
		LinearLayout.LayoutParams para2 = (LinearLayout.LayoutParams) photoLayout.getLayoutParams();
		para2.height = imageSize + ToastUtil.dpToPx(this, 20);
		photoLayout.setLayoutParams(para2);
		for (int i = 0; i < ALBUM_CONTAINER_IDS.length; i++) {
			findViewById(ALBUM_CONTAINER_IDS[i]).setLayoutParams(para);
		}
		// The "more" container appears only when there are at least five photos, and it shows the
		// photo at index 4.
		if (photos.size() >= 5) {
			albumMoreContainer.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) albumMoreContainer.findViewById(
					R.id.iv_user_info_album_more).findViewById(R.id.iv_icon);
			ImageDisplayHelper.displayAlbumImage(this, imageView, photos.get(4).getPhotoUrl(), null);
		} else {
			albumMoreContainer.setVisibility(View.GONE);
		}
		for (int i = 0; i < photos.size() && i < 5; i++) {
			View view = findViewById(USER_ICON_IDS[i]);
			view.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
			ImageDisplayHelper.displayAlbumImage(this, imageView, photos.get(i).getPhotoUrl(), null);
		}
		// INVISIBLE keeps the empty slots' space, so the visible photos keep their size and
		// position. With five or more photos this loop does not run.
		for (int i = photos.size(); i < 5; i++) {
			findViewById(ALBUM_CONTAINER_IDS[i]).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResult(String userId, boolean deleted) {
		if (deleted) {
			ChatActivity.finishPreviousInstance(this);
			finish();
		}
	}

	@Override
	public void onResult(User data, boolean block, boolean success) {
		if (block) {
			if (!success) {
				ToastUtil.showToast(this, R.string.block_fail);
			} else {
				ToastUtil.showToast(this, R.string.block_success);
				ChatActivity.finishPreviousInstance(this);
				finish();
			}
		} else {
			if (!success) {
				ToastUtil.showToast(this, R.string.unblock_fail);
			} else {
				String myId = Session.getUserId(account);
				ToastUtil.showToast(this, R.string.unblock_success);
			}
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView titleView, View v, int item) {
		if (item == TopTitleView.ACTION_LEFT) {
			finish();
		} else if (item == TopTitleView.ACTION_RIGHT) {
			// The right button is shown only under the relation rule in initViews and
			// bindUserInfo.
			showMoreMenu();
		}
	}

	@Override
	public void onEventMainThread(AppEvent event) {
		if (!(event instanceof AppEvent.TypedStringEvent)) {
			return;
		}
		AppEvent.TypedStringEvent tse = (AppEvent.TypedStringEvent) event;
		int eventCode = tse.getCode(); 
		if (eventCode == 0) {
			if (userId.equals(tse.getText()) && Session.isLoggedIn(account)) {
				ToastUtil.showToast(
						this,
						userInfo != null ? getString(R.string.friend_reponse_success,
								TextUtils.isEmpty(userInfo.getRemark()) ? userInfo.getUserName() : userInfo.getRemark())
								: getString(R.string.friend_request_success));
				ContactUser contact = ContactRepository.getCachedContact(account, userId);
				if (contact != null) {
					contact.setRelation(0);
				}
				if (userInfo != null) {
					bindUserInfo(userInfo);
				}
			}
		} else if (eventCode == 1) { // 如果删除好友，则好友的状态变为默认
			if (userId.equals(tse.getText())) {
				if (Session.isLoggedIn(account)) {
					ContactUser contact = ContactRepository.getCachedContact(account, userId);
					if (contact != null) {
						contact.setRelation(1);
					}
					if (userInfo != null) {
						bindUserInfo(userInfo);
					}
				}
			}
		}
	}

}
