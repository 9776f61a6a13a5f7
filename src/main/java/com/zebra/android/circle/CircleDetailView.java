/*
 * Fills and drives a circle's detail screen. bindViews caches the child views and wires their
 * clicks, and it must run before bindInfo, because bindInfo and its helpers showMembers and
 * showScores write into those cached fields. The owning CircleActivity supplies the circle through
 * getCircleInfo, which the click handlers and the add-button label re-read on each use instead of
 * keeping a copy. The add button's current label selects its action: onClick compares the label
 * with the send-message string to choose between opening group chat and sending a join request.
 * The requesting flag is cleared before a join request and set again by SendRequestCallback, so a
 * second request cannot start while one is pending.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleScore;
import com.zebra.android.bo.City;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.data.MovementDao;
import com.zebra.android.integral.ObjectLevelActivity;
import com.zebra.android.match.ScoreDetailActivity;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class CircleDetailView implements View.OnClickListener {
	private final CircleActivity activity;
	private TextView distanceView;
	private TextView typeName;
	private TextView levelView;
	private TextView founderView;
	private TextView countView;
	private ImageTextItemView positionView;
	private ImageTextItemView introduceView;
	private View rootView;
	private ImageView background;
	private LinearLayout participateContainer;
	private LinearLayout participateMember;
	/**
	 * Five portrait slots, filled in order by showMembers; the array length caps how many member
	 * portraits appear.
	 */
	private final int[] portraitIds = new int[] { R.id.iv_portrait1, R.id.iv_portrait2, R.id.iv_portrait3,
			R.id.iv_portrait4, R.id.iv_portrait5 };
	private Button addButton;
	private LinearLayout scoreContainer;
	private LinearLayout levelLayout;
	private final SettingsApi session;
	private LinearLayout ownerNameLayout;
	/**
	 * Set by bindInfo and read by the score rows' click listeners when they fire, so a click after
	 * a rebind uses the latest id.
	 */
	private String circleId;

	public CircleDetailView(CircleActivity activity, SettingsApi session) {
		super();
		this.activity = activity;
		this.session = session;
	}

	/**
	 * Finds every child view under the given root and registers this object as the click listener;
	 * the fields it sets are dereferenced without null checks elsewhere.
	 */
	public void bindViews(View view) {
		rootView = view;
		ownerNameLayout = (LinearLayout) view.findViewById(R.id.ll_ownername);
		ownerNameLayout.setOnClickListener(this);
		typeName = (TextView) view.findViewById(R.id.tv_typename);
		distanceView = (TextView) view.findViewById(R.id.tv_distance);

		levelLayout = (LinearLayout) view.findViewById(R.id.ll_level);
		levelLayout.setOnClickListener(this);
		levelView = (TextView) view.findViewById(R.id.tv_level);

		introduceView = (ImageTextItemView) view
				.findViewById(R.id.tv_introduce_myself);
		positionView = (ImageTextItemView) view
				.findViewById(R.id.tv_positionname);
		founderView = (TextView) view.findViewById(R.id.tv_founder);
		countView = (TextView) view.findViewById(R.id.tv_count);

		addButton = (Button) view.findViewById(R.id.btnAdd);

		background = (ImageView) view.findViewById(R.id.iv_background);

		positionView.setOnClickListener(this);

		// resize background layout
		ViewGroup.LayoutParams params = background.getLayoutParams();

		// Height is two thirds of the screen width, multiplied before dividing; a 1080 px wide
		// screen gives 1080 * 2 / 3 = 720 px.
		params.height = ToastUtil.getScreenWidth(activity) * 2 / 3;
		background.setLayoutParams(params);

		scoreContainer = (LinearLayout) view.findViewById(R.id.ly_score);

		addButton.setOnClickListener(this);
		participateContainer = (LinearLayout) view
				.findViewById(R.id.ll_participate_member_container);
		participateContainer.setOnClickListener(this);
		participateMember = (LinearLayout) view
				.findViewById(R.id.ll_participate_member);
		participateMember.setOnClickListener(this);

		// Labels the button from any circle the activity already holds; with no circle yet, the
		// layout's own label stays until bindInfo calls this again.
		updateAddButton();
	}

	/**
	 * Logged-out users and non-members get the request label, and founders and members get the
	 * send-message label, which onClick later reads back to pick its action.
	 */
	private void updateAddButton() {
		String userId = Session.getUserId(session);
		CircleInfo circle = activity.getCircleInfo();
		if (circle != null) {
			if (userId == null) {
				// 没有登录，显示“申请加入”
				addButton.setText(R.string.circle_request);
			} else {
				// getFounderId is dereferenced directly, so a circle without a founder id throws
				// here for a logged-in user.
				if (circle.getFounderId().equals(userId)) {
					// user is owner, show send message
					addButton.setText(R.string.user_info_send_mes);
				} else {
					// user is member?
					if (circle.isFounderOrMember(userId)) {
						addButton.setText(R.string.user_info_send_mes);
					} else {
						addButton.setText(R.string.circle_request);
					}
				}
			}
		}
	}

	public void loadBackground(String url) {
		ImageDisplayHelper.displayDecodeImage(activity, background, url, null);
	}

	public void bindInfo(CircleInfo circle) {
		// Stored first so score rows built later in this call see the current id.
		circleId = circle.getCircleId();
		loadBackground(circle.getPortraitUrl());
		typeName.setText(circle.getCircleTypeName());
		distanceView.setText(circle.getDistance());
		// A distance of "-1" hides the row with INVISIBLE, so the row keeps its space in the
		// layout; a null distance would throw on equals.
		rootView.findViewById(R.id.ll_distance).setVisibility(
				circle.getDistance().equals("-1") ? View.INVISIBLE
						: View.VISIBLE);
		positionView.setRightText(circle.getLocationName());
		founderView.setText(circle.getUserName());
		levelView.setText(activity.getString(R.string.level,
				circle.getExpLevel()));
		// Levels 0 and 1 both get the first badge and the fixed text "Lv.1"; levels above 4 keep
		// the formatted text and whatever background the view already had.
		if (circle.getExpLevel() == 1 || circle.getExpLevel() == 0) {
			levelView.setBackgroundResource(R.drawable.me_lv1);
			levelView.setText("Lv.1");
		} else if (circle.getExpLevel() == 2) {
			levelView.setBackgroundResource(R.drawable.me_lv2);
		} else if (circle.getExpLevel() == 3) {
			levelView.setBackgroundResource(R.drawable.me_lv3);
		} else if (circle.getExpLevel() == 4) {
			levelView.setBackgroundResource(R.drawable.me_lv4);
		}
		introduceView.setText(circle.getDescription());
		int memberCount = circle.getMemberCount();

		countView.setText(String.format("%1$d/%2$d", memberCount,
				circle.getMaxCount()));
		updateAddButton();

		// With member visibility off, only the founder or a member sees portraits; everyone else
		// gets the empty-members layout from showMembers(null).
		if (!circle.isMemberVisible()) {
			if (circle.isFounderOrMember(Session.getUserId(session))) {
				showMembers(circle.getMembers());
			} else {
				showMembers(null);
			}
		} else {
			showMembers(circle.getMembers());
		}

		// Null scores hide the section; an empty list keeps it visible, and showScores leaves it
		// with no rows.
		if (circle.getScores() != null) {
			scoreContainer.setVisibility(View.VISIBLE);
			showScores(circle.getScores());
		} else {
			scoreContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds all rows on each call, so repeated binds do not stack duplicates. Each listener
	 * captures its own battle type and title as finals.
	 */
	public void showScores(List<CircleScore> scores) {
		int count = scores.size();

		scoreContainer.removeAllViews();

		if (count > 0) {
			String scoreValue;
			ImageTextItemView itemView;
			View.OnClickListener onClick;

			for (int i = 0; i < count; i++) {
				final int battleType = scores.get(i).getType();
				final String scoreTitle = activity.getString(R.string.match_fight_score,
						scores.get(i).getTypeName());
				scoreValue = String.valueOf(scores.get(i).getScore());

				itemView = new ImageTextItemView(activity);
				itemView.setBottomLineVisible(true);
				itemView.setRightTextVisible(true);
				itemView.setIconShown(false);
				itemView.setTagVisible(false);
				itemView.setIconVisible(false);
				itemView.setRightTextGravityStart(true);
				itemView.setText(scoreTitle);
				itemView.setRightText(scoreValue);

				onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								ScoreDetailActivity.class);
						intent.putExtra("subjectType", 1);
						intent.putExtra("subjectId", circleId);
						intent.putExtra("battleType", battleType);
						intent.putExtra("scoreName", scoreTitle);
						activity.startActivity(intent);
					}
				};

				itemView.setOnClickListener(onClick);

				scoreContainer.addView(itemView);
			}
		}
	}

	public void showMembers(List<CircleMember> members) {
		// Null and empty are treated alike: both member areas are hidden and the position row
		// moves down 40 dp. Only LinearLayout and RelativeLayout params are adjusted; any other
		// parent type keeps its margin.
		if (members == null || members.isEmpty()) {
			participateContainer.setVisibility(View.GONE);
			participateMember.setVisibility(View.GONE);

			ViewGroup.LayoutParams params = positionView.getLayoutParams();

			if (params instanceof android.widget.LinearLayout.LayoutParams) {
				int margin = ToastUtil.dpToPx(activity, 40);
				((android.widget.LinearLayout.LayoutParams) params).topMargin = margin;
				positionView.setLayoutParams(params);
			} else if (params instanceof android.widget.RelativeLayout.LayoutParams) {
				int margin = ToastUtil.dpToPx(activity, 40);
				((android.widget.RelativeLayout.LayoutParams) params).topMargin = margin;
				positionView.setLayoutParams(params);
			}
		} else {
			// Resets the margin to 0, undoing the 40 dp added when an earlier bind had no members.
			participateContainer.setVisibility(View.VISIBLE);
			participateMember.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams params = positionView.getLayoutParams();

			if (params instanceof android.widget.LinearLayout.LayoutParams) {
				((android.widget.LinearLayout.LayoutParams) params).topMargin = 0;
				positionView.setLayoutParams(params);
			} else if (params instanceof android.widget.RelativeLayout.LayoutParams) {
				((android.widget.RelativeLayout.LayoutParams) params).topMargin = 0;
				positionView.setLayoutParams(params);
			}

			int count = members.size();
			View container;
			CircleMember member;
			ImageView portrait;
			int i;

			// Fills at most five slots; with 3 members slots 1 to 3 show and the next loop hides 4
			// and 5, and with 7 members only the first five appear.
			for (i = 0; (i < count) && (i < portraitIds.length); i++) {
				member = members.get(i);
				container = rootView.findViewById(portraitIds[i]);

				portrait = (ImageView) container.findViewById(R.id.iv_icon);
				container.setVisibility(View.VISIBLE);

				ImageDisplayHelper.displayRoundPortrait(activity, portrait,
						member.getPortraitThumbnailUrl());
			}

			if (i < portraitIds.length) {
				// Hides slots left visible by an earlier bind that had more members.
				for (; i < portraitIds.length; i++) {
					rootView.findViewById(portraitIds[i]).setVisibility(
							View.GONE);
				}
			}
		}
	}

	/**
	 * True while no join request is pending.
	 */
	private boolean requesting = true;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			// A logged-out tap only prompts login; neither chat nor a request is started.
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(activity);
				break;
			}
			// The comparison depends on updateAddButton having labelled the button from the
			// current membership.
			if (activity.getString(R.string.user_info_send_mes).equals(
					addButton.getText().toString())) {
				CircleInfo circle = activity.getCircleInfo();
				if (circle != null) {
					Intent chatData = new Intent(activity, ChatActivity.class);
					chatData.putExtra("cloudconstant_id",
							circle.getCircleId());
					chatData.putExtra("cloudconstant_name", circle.getName());
					chatData.putExtra("group_chat", true);
					chatData.putExtra("cloudconstant_number",
							circle.getCircleId());
					// The cast needs getMembers to return an ArrayList at runtime; any other List
					// type throws ClassCastException.
					chatData.putParcelableArrayListExtra("cloudconstant_data",
							(ArrayList<CircleMember>) circle.getMembers());
					activity.startActivity(chatData);
				}

			} else {
				CircleInfo circle = activity.getCircleInfo();
				if (circle != null) {
					// Only a max-count flag of 1 sends the request; any other value shows the
					// failure toast without a network call.
					if (circle.getMaxCountFlag() == 1) {
						// Cleared here and reset only in SendRequestCallback, so taps made while a
						// request is pending do nothing.
						if (requesting) {
							requesting = false;
							CircleActions.sendJoinRequest(activity, session,
									circle, "#CircleRequest#",
									new SendRequestCallback(activity)); // 发送请求
						}
					} else {
						ToastUtil.showToast(activity, R.string.circle_send_fail);
					}
				}
			}
			break;
		case R.id.ll_participate_member_container: // 成员区域
		case R.id.ll_participate_member: // 成员区域
		{
			// Any failure in showing the member list is logged instead of crashing the click.
			try {
				activity.showMemberList();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			break;
		}
		case R.id.tv_positionname: // 位置
		{
			CircleInfo circle = activity.getCircleInfo();
			if (circle != null) {
				ShowLocationActivity.start(activity, circle.getLatitude(), circle.getLongitude());
			}
			break;
		}
		case R.id.ll_ownername: // 查看创始人详情
			CircleInfo circle = activity.getCircleInfo();
			if (circle != null) {
				Navigator.openUserProfile(activity, session, circle.getFounderId(),
						circle.getUserName());
			}
			break;
		case R.id.ll_level:
			CircleInfo circle1 = activity.getCircleInfo();
			if (circle1 != null) {
				ObjectLevelActivity.startCircleLevel(activity,
						circle1.getCircleId());
			}
			break;
		}
	}

	/**
	 * Publishes the locally stored class list first, then the server's list for the session city
	 * (city id 0 when none is set). Each publish renames the type label, so a successful network
	 * result replaces the local name.
	 */
	private class MovementClassLoadTask extends AsyncTask<Void, Object, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			List<MovementClass> movementClasses = MovementDao
					.listMovementClasses(activity);

			if (movementClasses != null && !movementClasses.isEmpty()) {
				publishProgress(movementClasses);
			}

			City city = CircleDetailView.this.session.getCity();
			int cityId = (city == null ? 0 : city.getId());
			ApiResult response = ActivityApi.getActivityClasses(activity,
					cityId);

			if (response != null && response.isSuccess()) {
				MovementClassListEntry listEntry = (MovementClassListEntry) response
						.getData();
				if (listEntry != null) {
					publishProgress(listEntry.getClassList());
				} // end if not null
			} // end if success

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Both publishProgress calls pass a list, so values[0] is always that list.
			@SuppressWarnings("unchecked")
			List<MovementClass> items = (List<MovementClass>) values[0];

			CircleInfo circle = activity.getCircleInfo();
			if (circle != null) {
				// The first class whose id equals the circle's type sets the label and stops; with
				// no match the name from bindInfo stays.
				for (int i = 0; i < items.size(); i++) {
					if (circle.getCircleType() == items.get(i).getClassId()) {
						try {
							typeName.setText(items.get(i).getClassName());
						} catch (Throwable t) {
							t.printStackTrace();
						}
						return;
					}
				}
			}
		}

	}

	/**
	 * Reports the result of a join request on the UI; the weak reference checks whether the
	 * activity is still available before anything is shown.
	 */
	public class SendRequestCallback implements CircleActions.RequestCallback {
		WeakReference<Activity> activityRef;

		public SendRequestCallback(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onRequestDone(boolean result, String msg) {
			// Reset before the activity check so the button works again even when nothing can be
			// shown.
			requesting = true;
			if (activityRef.get() != null) {
				if (result) {
					// A finishing activity gets a toast instead of a dialog.
					if (!activityRef.get().isFinishing()) {
						AlertDialogBuilder build = new AlertDialogBuilder(
								activity);
						build.setMessage(activity.getString(R.string.circle_send_success));
						build.setTitle("");
						build.setSingleButton();
						build.show();
					} else {
						ToastUtil
								.showToast(activityRef.get(), R.string.circle_send_success);
					}
				} else {
					// A failure with an empty message shows nothing.
					if (!TextUtils.isEmpty(msg)) {
						ToastUtil.showToast(
								activityRef.get(), msg);
					}
				}
			}
		}
	}
}
