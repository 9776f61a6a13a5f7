/*
 * Shows the detail screen for one match and lets the signed-in user act on it. The static start
 * helpers put the id, an optional parcelled Match and some flags into the Intent. onCreate reads
 * them, binds any passed Match at once, and otherwise fetches the detail through LoadMatchTask.
 * Every bind goes through bindMatch, which fills the header and footer and works out the status
 * button from the user's role and the match status. Clicks on that button go through
 * confirmCancel, the circle selector or applyBattle into MatchActionTask, which calls BattleApi in
 * the background, rebinds through publishProgress and sets needRefresh. onBackPressed reads
 * needRefresh to return the changed match to the caller.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchResult;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.movement.MovementImageAdapter;
import com.zebra.android.share.ShareTextProvider;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.ui.photo.PhotoPreviewActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;

import app.api.ApiClient;
import app.api.BattleApi;

import app.util.ToastUtil;

import app.dialog.ConfirmDialog;

import app.http.ApiResult;

import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.AppPrefs;
import app.settings.SettingsApi;

import app.task.BaseTask;

import app.concurrent.ThreadPools;

import java.util.List;

/**
 * 约战/邀战详情界面
 */
public class MatchDetailActivity extends DialogActivityBase implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		TopTitleView.OnTopTitleViewClickListener {

	/**
	 * Opens the screen with only an id; onCreate then has no Match, so it loads the detail from
	 * the server.
	 */
	public static void start(Activity context, String matchId) {
		start(context, matchId, false);
	}

	/**
	 * The request extra is added only when true; onCreate reads it with a default of false, so a
	 * missing extra means an ordinary match.
	 */
	public static void start(Activity context, String matchId, boolean matchRequest) {
		Intent intent = new Intent(context, MatchDetailActivity.class);
		intent.putExtra("constant_id", matchId);
		if(matchRequest) {
			intent.putExtra(EXTRA_MATCH_REQUEST, true);
		}
		context.startActivity(intent);
	}

	/**
	 * Delegates with false, so no "contant_flag" extra is set and the screen is not in preview
	 * mode.
	 */
	public static void start(Activity context, Match match) {
		start(context, match, false);
	}

	private static final String SCORE_FORMAT = "%1$d\t     :     \t%2$d";
	private static final String EXTRA_MATCH_REQUEST = "ex_match_request";

	/**
	 * Passes both the id and the parcelled match so the screen can draw at once; the caller gets
	 * RESULT_OK data back only if onBackPressed finds needRefresh set.
	 */
	public static void startForResult(Activity context, Match match,
			int requestCode) {
		Intent intent = new Intent(context, MatchDetailActivity.class);
		intent.putExtra("constant_id", match.getActivityId());
		intent.putExtra("constant_data", match);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startForResult(Fragment fragment, Match match,
			int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				MatchDetailActivity.class);
		intent.putExtra("constant_id", match.getActivityId());
		intent.putExtra("constant_data", match);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * When the flag is true it is stored as "contant_flag", which onCreate reads into isPreview:
	 * the title shows "preview", sharing is skipped and the message button is disabled.
	 */
	public static void start(Activity context, Match match,
			boolean toShowActionButton) {
		Intent intent = new Intent(context, MatchDetailActivity.class);
		intent.putExtra("constant_id", match.getActivityId());
		intent.putExtra("constant_data", match);
		if (toShowActionButton) {
			intent.putExtra("contant_flag", true);
		}
		context.startActivity(intent);
	}

	/**
	 * The flag is read into isPostMatch; updateActionButton then hides the message button and
	 * always shows the cancel text.
	 */
	public static void startPostMatch(Activity context, String matchId,
			boolean toShowActionButton) {
		Intent intent = new Intent(context, MatchDetailActivity.class);
		intent.putExtra("constant_id", matchId);
		intent.putExtra("cloudconstant_ispostmatch", toShowActionButton);
		context.startActivity(intent);
	}

	private RelativeLayout backgroundLayout;
	private TextView feeView;
	private Button messageButton;
	private Button statusButton;
	private ImageView subjectIcon;
	private TextView subjectName;
	private TextView objectName;
	private ImageView objectIcon;
	private TextView dateView;
	private TextView endDateView;
	private TextView locationView;
	private TextView publisherName;
	private TextView themeView;
	private TextView introduceView;
	private MovementImageAdapter adapter;
	private ListView listView;

	/**
	 * Set to true after a successful withdraw or cancel and to false after a successful apply;
	 * onBackPressed uses it to decide whether to return a result.
	 */
	private boolean needRefresh;

	/**
	 * Id from "constant_id"; every BattleApi call and the stored apply time are keyed by it.
	 */
	private String matchId;

	/**
	 * Match currently shown; null until the intent supplies one or the first load publishes one,
	 * and replaced on each bindMatch.
	 */
	private Match match;

	private View resultLayout;

	private View resultTitle;

	private TextView resultWinView;

	private TextView resultRecordView;

	private TextView subjectScoreView;

	private TextView objectScoreView;

	private ImageView publisherIcon;

	/**
	 * Only created when the screen opens on a match that is still POSTING; it stays null
	 * otherwise, which is why unregistering checks for null.
	 */
	private BroadcastReceiver uploadReceiver;

	private boolean isPostMatch;

	private boolean isPreview;

	/**
	 * Session source used for the login check, the current user id and the circle lookup.
	 */
	private SettingsApi userSession;

	/** 是否为约战请求 */
	private boolean isMatchRequest;

	private ShareTextProvider shareHelper;

	/**
	 * initViews runs before bindMatch because binding writes into the views it finds. A network
	 * load happens only when there is no parcelled match or its post status is null, and only if
	 * an id was given. A match still being posted waits for the upload broadcast instead. Circle
	 * data is synced on the thread pool when the user is logged in.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_match_detail);
		handler = new Handler();
		userSession = Navigator.getSession(this);
		shareHelper = ShareTextProvider.newInstance(this);

		Intent intent = getIntent();
		isPreview = intent.getBooleanExtra("contant_flag", false);
		isPostMatch = intent.getBooleanExtra("cloudconstant_ispostmatch", false);
		match = intent.getParcelableExtra("constant_data");
		matchId = intent.getStringExtra("constant_id");
		isMatchRequest =intent.getBooleanExtra(EXTRA_MATCH_REQUEST, false);
		adapter = new MovementImageAdapter(this);

		initViews();
		if (match != null) {
			bindMatch(match);
		}

		if (match == null || match.getPostStatus() == null) {
			if (!TextUtils.isEmpty(matchId)) {
				refresh(false);
			}
		}

		if (match != null
				&& match.getPostStatus() == ActivityObject.PostStatus.POSTING) {
			registerUploadReceiver();
		}

		if (Session.isLoggedIn(userSession)) {
			ThreadPools.execute(new Runnable(){

				@Override
				public void run() {
					CircleActions.syncCircle(MatchDetailActivity.this, Session.getUserId(userSession));
				}
				
			});
		}
	}

	/**
	 * Builds the list with a header (teams, date, place, intro) and a footer (result section); the
	 * images sit between them as adapter rows.
	 */
	private void initViews() {
		TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		if (isPreview) {
			titleBar.setTitle(getString(R.string.preview));
			titleBar.setLeftButtonVisible(View.GONE);
			titleBar.setLeftButton2Visible(View.VISIBLE);
		} else {
			titleBar.setRightButtonDrawable(R.drawable.bt_share);
		}

		listView = (ListView) findView(R.id.listview);

		View headerView = View.inflate(this, R.layout.match_detail_header, null);
		View footerView = View.inflate(this, R.layout.match_detail_footer, null);
		backgroundLayout = (RelativeLayout) headerView
				.findViewById(R.id.rl_match_bj);

		View view = backgroundLayout;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The banner keeps a 232:480 height-to-width ratio, computed in integers: a 1080 px wide
		// screen gives 1080*232/480 = 522 px.
		params.height = ToastUtil.getScreenWidth(this) * 232 / 480;
		view.setLayoutParams(params);

		// Header and footer are added as non-selectable with null data, so onItemClick gets null
		// for them and ignores them.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		listView.setOnItemClickListener(this);
		adapter.setListView(listView);
		listView.setAdapter(adapter);

		feeView = (TextView) findView(R.id.tv_fee);
		messageButton = (Button) findView(R.id.btn_message);
		messageButton.setOnClickListener(this);
		statusButton = (Button) findView(R.id.btn_status);
		statusButton.setOnClickListener(this);
		if (isPreview) {
			messageButton.setEnabled(false);
		}

		View imageView = headerView.findViewById(R.id.iv_subject_icon);
		imageView.setOnClickListener(this);
		subjectIcon = (ImageView) imageView;
		subjectName = (TextView) headerView.findViewById(R.id.tv_subject_name);

		imageView = headerView.findViewById(R.id.iv_object_icon);
		imageView.setOnClickListener(this);
		objectIcon = (ImageView) imageView;
		objectName = (TextView) headerView.findViewById(R.id.tv_object_name);

		objectIcon.setOnClickListener(this);

		dateView = ((TextView) headerView.findViewById(R.id.tv_date));
		endDateView = ((TextView) headerView.findViewById(R.id.tv_end_date));
		locationView = ((TextView) headerView.findViewById(R.id.tv_location));
		locationView.setOnClickListener(this);
		publisherName = ((TextView) headerView
				.findViewById(R.id.tv_publisher_name));
		themeView = ((TextView) headerView.findViewById(R.id.tv_theme));
		introduceView = ((TextView) headerView.findViewById(R.id.tv_introduce));
		imageView = headerView.findViewById(R.id.iv_publisher);
		imageView.setOnClickListener(this);
		// The click listener is on the iv_publisher wrapper, while the image is loaded into the
		// iv_icon child inside it.
		publisherIcon = (ImageView) imageView.findViewById(R.id.iv_icon);
		resultLayout = footerView.findViewById(R.id.ly_match_result);
		subjectScoreView = (TextView) footerView
				.findViewById(R.id.tv_result_sorce__subject);
		objectScoreView = (TextView) footerView
				.findViewById(R.id.tv_result_sorce__object);
		resultWinView = (TextView) footerView
				.findViewById(R.id.tv_match_result_win);
		resultWinView.setVisibility(View.VISIBLE);
		resultRecordView = (TextView) footerView
				.findViewById(R.id.tv_match_result_record);
		resultTitle = (TextView) footerView
				.findViewById(R.id.tv_match_result_title);
		// The result section stays hidden until showResult finds a battle result.
		resultLayout.setVisibility(View.GONE);

		// This reads the match parcelled in the intent, because onCreate assigns it before calling
		// initViews; a match whose upload FAILED gets no action bar.
		View footLayout = findViewById(R.id.foot_layout);
		if (match != null && match.getPostStatus() != null
				&& match.getPostStatus() == ActivityObject.PostStatus.FAILED) {
			footLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Assigns the field before anything else, because showResult and updateActionButton read
	 * this.match for names, status and roles. A null result leaves the result section as it was.
	 */
	private void bindMatch(Match match) {
		this.match = match;
		fillViews(match);
		if (match.getBattleResult() != null) {
			showResult(match.getBattleResult());
		}
		updateActionButton();
	}

	/**
	 * Subject types of 0 or more, except 1, load portraits through displayCirclePortrait. Type 1
	 * and negative types use displayCircleIcon. Both paths set the publisher, subject and object
	 * images.
	 */
	private void fillViews(Match match) {

		this.match = match;
		if (this.match.getSubjectType() >=0&&this.match.getSubjectType() != 1) {
			ImageDisplayHelper.displayCirclePortrait(self, publisherIcon,
					this.match.getSubjectSmallIconUrl());
					ImageDisplayHelper.displayCirclePortrait(self, subjectIcon,
					this.match.getSubjectIconUrl());
					ImageDisplayHelper.displayCirclePortrait(self, objectIcon,
					this.match.getObjectIconUrl());
		} else {
			ImageDisplayHelper.displayCircleIcon(this, publisherIcon,
					this.match.getSubjectSmallIconUrl());
			ImageDisplayHelper.displayCircleIcon(this, subjectIcon, this.match
					.getSubjectIconUrl());
			ImageDisplayHelper.displayCircleIcon(this, objectIcon, this.match
					.getObjectIconUrl());
		}

		// For subject type 0 the publisher name is preferred and the subject name is the fallback;
		// any other type always shows the subject name.
		if (this.match.getSubjectType() == 0) {
			if (this.match.getPublisherName() != null) {
				subjectName.setText(this.match.getPublisherName());
			} else {
				subjectName.setText(this.match.getSubjectName());
			}
		} else {
			subjectName.setText(this.match.getSubjectName());
		}

		// With an empty object id nobody has joined yet, so a placeholder text replaces the object
		// name.
		if (TextUtils.isEmpty(this.match.getObjectId())) {
			objectName.setText(R.string.match_no_object);
		} else {
			objectName.setText(this.match.getObjectName());
		}

        String time = MatchTextFormatter.formatActivityTime(this, match);
        dateView.setText(time);

        String endTime = MatchTextFormatter.formatActivityEndTime(this.match);
		if (!TextUtils.isEmpty(endTime)) {
			endDateView.setVisibility(View.VISIBLE);
			endDateView.setText(getString(R.string.join_end, endTime));
		} else {
			endDateView.setVisibility(View.GONE);
		}

		// Area and address are joined with one space: area "A" and address "B" give "A B". An
		// empty address shows the area alone.
		if (!TextUtils.isEmpty(this.match.getAddress())) {
			locationView.setText(this.match.getArea() + " "
					+ this.match.getAddress());
		} else {
			locationView.setText(this.match.getArea());
		}
		if (this.match.getSubjectType() == 0) {
			if (this.match.getPublisherName() != null) {
				publisherName.setText(this.match.getPublisherName());
			} else {
				publisherName.setText(this.match.getSubjectName());
			}
		} else {
			publisherName.setText(this.match.getSubjectName());
		}
		themeView.setText(this.match.getTheme());

		if (!TextUtils.isEmpty(this.match.getIntroduction())) {
			introduceView.setVisibility(View.VISIBLE);
			introduceView.setText(this.match.getIntroduction());
		} else {
			introduceView.setVisibility(View.GONE);
		}

		// The introduction images become the list rows between header and footer; onItemClick
		// opens them.
		adapter.setImages(this.match.getImageList());
	}

	/**
	 * Listens for local upload broadcasts on "com.zebra.core.upload.match". It acts only when the
	 * broadcast match has the same activity id as the one shown, because the action is shared by
	 * all match uploads. On success the post status is cleared and the detail reloaded, so the
	 * buttons switch to the normal role-based states. On failure the action bar is hidden.
	 */
	private void registerUploadReceiver() {
		uploadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Match match = intent.getParcelableExtra("cloudconstant_data");
				boolean isSuccess = intent.getBooleanExtra("cloudconstant_type",
						false);
				if (match != null
						&& MatchDetailActivity.this.match.getActivityId().equals(
								match.getActivityId())) {
					if (isSuccess) {
						MatchDetailActivity.this.match
								.setPostStatus((ActivityObject.PostStatus) null);
						refresh(false);
					} else {
						findViewById(R.id.foot_layout)
								.setVisibility(View.GONE);
					}
				}
			}
		};
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(uploadReceiver,
						new IntentFilter("com.zebra.core.upload.match"));
	}

	/**
	 * Safe to call when nothing was registered; the field is not cleared afterwards.
	 */
	private void unregisterUploadReceiver() {
		if (uploadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					uploadReceiver);
		}
	}

	/**
	 * Scores are shown as plain numbers. Equal scores show the tied text. Otherwise the higher
	 * side names the winner: subject 3 against object 1 shows the subject name. The record and its
	 * title are shown or hidden together, depending on the description.
	 */
	private void showResult(MatchResult matchResult) {
		resultLayout.setVisibility(View.VISIBLE);
		subjectScoreView.setText("" + matchResult.getSubjectResult());
		objectScoreView.setText("" + matchResult.getObjectResult());

		if (matchResult.getSubjectResult() == matchResult.getObjectResult()) {
			resultWinView.setText(R.string.match_result_tied);
		} else {
			String winName = matchResult.getSubjectResult() > matchResult
					.getObjectResult() ? match.getSubjectName() : match
					.getObjectName();

			resultWinView.setText(getString(R.string.match_result_win, winName));
		}

		if (TextUtils.isEmpty(matchResult.getDescription())) {
			resultRecordView.setVisibility(View.GONE);
			resultTitle.setVisibility(View.GONE);
		} else {
			resultRecordView.setVisibility(View.VISIBLE);
			resultTitle.setVisibility(View.VISIBLE);
			resultRecordView.setText(matchResult.getDescription());
		}
	}

	/**
	 * Sets the fee text and then the status button text and enabled state. A budget above zero is
	 * cast to int, so any fraction is dropped. Three roles are handled: publisher, object user and
	 * everyone else. Each status number maps to its own text, and a status outside the handled
	 * values leaves the text null and the button disabled.
	 */
	private void updateActionButton() {
		boolean enabled = true;
		if (match.getBudget() > 0) {
			String text = getString(R.string.price,
					(int) match.getBudget());
			feeView.setText(text);
		} else {
			feeView.setText(R.string.free_of_charge);
		}
		String text = null;

		// Post-match and preview screens skip the role logic and always offer an enabled cancel
		// button.
		if (!isPostMatch && !isPreview) {
			// Any non-null post status (posting or failed) means the match has not settled on the
			// server, so only cancel is offered.
			if (match.getPostStatus() != null) {
				messageButton.setVisibility(View.GONE);
				text = getString(R.string.match_cancel);
			} else {

				String userId = Session.getUserId(userSession);
				if (userId != null && userId.equals(match.getPublisherUserId())) {
					messageButton.setVisibility(View.GONE);

					// The publisher can cancel while status is 1 or 2; every later status is
					// display-only.
					if (match.getStatus() == 1 || match.getStatus() == 2) {
						text = getString(R.string.match_cancel);
					} else if (match.getStatus() == 3) {
						text = getString(R.string.match_confirm_result);

						enabled = false;
					} else if (match.getStatus() == 4) {
						text = getString(R.string.match_pleading);
						enabled = false;
					} else if (match.getStatus() == 6) {
						text = getString(R.string.match_canceled);
						enabled = false;
					} else if (match.getStatus() == 5) {
						text = getString(R.string.match_finished);
						enabled = false;
					} else {
						enabled = false;
					}
				} else if (userId != null
						&& userId.equals(match.getObjectUserId())) {
					messageButton.setVisibility(View.VISIBLE);

					// The object user can withdraw at status 2 and still apply at status 1; that
					// click is routed to the apply path in onClick.
					if (match.getStatus() == 2) {
						text = getString(R.string.match_cancel_apply);
					} else if (match.getStatus() == 3) {
						text = getString(R.string.match_confirm_result);
						enabled = false;
					} else if (match.getStatus() == 4) {
						text = getString(R.string.match_pleading);
						enabled = false;
					} else if (match.getStatus() == 5) {
						text = getString(R.string.match_finished);
						enabled = false;
					} else if (match.getStatus() == 6) {
						text = getString(R.string.match_canceled);
						enabled = false;
					} else if (match.getStatus() == 1) {
						text = getString(R.string.match_battle);
					} else {
						enabled = false;
					}
				} else {
					// Other users can only act at status 1; status 2 shows the already-battled
					// text, disabled.
					messageButton.setVisibility(View.VISIBLE);
					if (match.getStatus() == 1) {
						text = getString(R.string.match_battle);
					} else if (match.getStatus() == 2) {
						text = getString(R.string.match_battled);
						enabled = false;
					} else if (match.getStatus() == 3) {
						text = getString(R.string.match_confirm_result);
						enabled = false;
					} else if (match.getStatus() == 4) {
						text = getString(R.string.match_pleading);
						enabled = false;
					} else if (match.getStatus() == 5) {
						text = getString(R.string.match_finished);
						enabled = false;
					} else if (match.getStatus() == 6) {
						text = getString(R.string.match_canceled);
						enabled = false;
					} else {
						enabled = false;
					}
				}
			}
		} else {
			messageButton.setVisibility(View.GONE);
			text = getString(R.string.match_cancel);
		}
		statusButton.setEnabled(enabled);
		statusButton.setText(text);
	}

	/**
	 * Removes the upload receiver and drops pending handler callbacks so nothing reaches this
	 * screen after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUploadReceiver();
		handler.removeCallbacksAndMessages(null);
	}

	private void refresh(boolean showProgress) {
		loadMatch();
	}

	/**
	 * From Honeycomb on, the task runs on the shared ThreadPools executor; before that it uses the
	 * default AsyncTask execution.
	 */
	private void loadMatch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadMatchTask(this).executeOnExecutor(
					ThreadPools.getExecutor(), new Void[0]);
		} else {
			new LoadMatchTask(this).execute(new Void[0]);
		}
	}

	/**
	 * Fetches the detail for matchId off the main thread. On success the Match is handed to
	 * publishProgress so bindMatch runs on the UI thread before onPostExecute. onPostExecute only
	 * reports a null or failed result.
	 */
	private class LoadMatchTask extends
			AsyncTask<Void, Match, ApiResult> {

		private final MatchDetailActivity activity;

		public LoadMatchTask(MatchDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onProgressUpdate(Match... match) {
			super.onProgressUpdate(match);
			Match m = match[0];
			activity.bindMatch(m);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			if (result == null || !result.isSuccess()) {
				ApiClient.showResultError(activity, result);
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiResult result = BattleApi.getBattleDetail(activity, matchId);
			if (result != null && result.isSuccess()) {
				Match match = (Match) result.getData();
				publishProgress(match);
			}
			return result;
		}

	}

	/**
	 * Runs one of three user actions (apply, withdraw, cancel) in the background and updates the
	 * screen afterwards.
	 */
	private class MatchActionTask extends BaseTask<Void, Match, ApiResult> {

		private static final int ACTION_APPLY = 1;

		private static final int ACTION_WITHDRAW_APPLY = 2;

		private static final int ACTION_CANCEL_MATCH = 3;

		private final int action;

		private final boolean isAgree;

		private final MatchDetailActivity activity;

		private final String circleId;

		/**
		 * Shortcut for withdraw and cancel: there is no circle and no agree flag.
		 */
		public MatchActionTask(MatchDetailActivity activity, int action) {
			this(activity, action, null, false);
		}

		/**
		 * @param circleId
		 *            为null时则个人加入，否则为参加的俱乐部id
		 */
		public MatchActionTask(MatchDetailActivity activity, int action,
				String circleId, boolean isAgree) {
			super(activity);
			this.activity = activity;
			this.action = action;
			this.isAgree = isAgree;
			this.circleId = circleId;
		}

		@Override
		protected void onProgressUpdate(Match... matches) {
			super.onProgressUpdate(matches);
			Match m = matches[0];
			activity.bindMatch(m);
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return runRequest(params);
		}

		/**
		 * Publishes progress and changes match state; runs on the background thread.
		 */
		protected ApiResult runRequest(Void... params) {
			ApiResult result = null;
			String userId = Session.getUserId(userSession);
			if (action == ACTION_APPLY) {
				if (isAgree) {
					result = BattleApi.agreeBattle(self, matchId, userId, true);
					if (result != null && result.isSuccess()) {
						BattleNotifyDao.updateApplyStatusByBattleId(self,
								userId, matchId, 1);
						EventPoster.getInstance().postText(matchId);
					}
				} else {
					result = BattleApi.applyForBattle(self, matchId, userId,
							circleId);
					if(result!=null&&result.isSuccess()){
						long time = System.currentTimeMillis();
						AppPrefs.setMatchApplyTime(self, matchId, time);
					}
				}

			} else if (action == ACTION_WITHDRAW_APPLY) {
				result = BattleApi.quitBattle(self, matchId, userId);
				if (result != null && result.isSuccess()) {
					ApiResult detail = BattleApi.getBattleDetail(activity, matchId);
					if (detail != null && detail.isSuccess()) {
						Match m = (Match) detail.getData();
						publishProgress(m);
					} else {
						if (match != null) {
							match.setStatus(1);
						}
					}
				}
			} else if (action == ACTION_CANCEL_MATCH) {
				result = BattleApi.deleteBattle(self, matchId, userId);
				if (result != null && result.isSuccess()) {
					if (match != null) {
						match.setStatus(6);
					}
				}
			}
			return result;
		}

		/**
		 * On success the button is updated without a reload. An agreed request shows the
		 * cancel-apply text and sets status 2. A plain apply keeps the battle text, shows a toast
		 * and clears needRefresh. Withdraw re-enables the battle text. Cancel disables the button
		 * with the canceled text. Withdraw and cancel both set needRefresh so the caller is told
		 * on back.
		 */
		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			String userId = Session.getUserId(userSession);
			if (result != null && result.isSuccess()) {

				if (action == ACTION_APPLY && isAgree) {
					statusButton.setText(getString(R.string.match_cancel_apply));
					match.setStatus(2);
				} else if (action == ACTION_APPLY
						&& !userId.equals(match.getPublisherUserId())) {
					statusButton.setText(getString(R.string.match_battle));
					if (isAgree) {
						ToastUtil.showToast(self, R.string.match_request_agreed);
					} else {
						ToastUtil.showToast(self, R.string.match_apply_sended);
					}
					needRefresh = false;
				} else if (action == ACTION_WITHDRAW_APPLY) {
					statusButton.setText(getString(R.string.match_battle));
					statusButton.setEnabled(true);
					needRefresh = true;
				} else if (action == ACTION_CANCEL_MATCH) {
					statusButton.setText(getString(R.string.match_canceled));
					statusButton.setEnabled(false);
					needRefresh = true;
				}
			} else {
				ApiClient.showResultError(activity, result);
			}
		}
	}

	/**
	 * Only introduction image rows open the photo preview; header and footer positions carry no
	 * data and are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long id) {
		Object object = parent.getItemAtPosition(position);
		if (object instanceof ActivityObjectIntroduceImage) {
			ActivityObjectIntroduceImage image = (ActivityObjectIntroduceImage) object;
			PhotoPreviewActivity.start(self, image.getImgUrl());
		}
	}

	/**
	 * When an action changed the match, returns RESULT_OK with the flag, the id and the latest
	 * match (if any) to callers that used startForResult; otherwise it closes normally.
	 */
	@Override
	public void onBackPressed() {
		if (needRefresh) {
			Intent data = new Intent();
			data.putExtra("contant_flag", true);
			data.putExtra("constant_id", matchId);
			if (match != null) {
				data.putExtra("constant_data", match);
			}
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Index 0 is the back button and index 1 the share button; share does nothing in preview.
	 */
	@Override
	public void onTopTitleClick(TopTitleView view, View clickedView, int arg2) {
		if (arg2 == 0) {
			onBackPressed();
		} else if (arg2 == 1) {
			if (!isPreview) {
				shareMatch();
			}
		}
	}

	/**
	 * The location click opens the map at the match coordinates. The profile and icon clicks ask
	 * for login first. The message button chats with the publisher, and only for users who are not
	 * the publisher.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_location:
			if (match != null) {
				ShowLocationActivity.start(self, match.getLatitude(),
						match.getLongitude());
			}
			break;
		case R.id.iv_publisher:
			if (!Session.isLoggedIn(userSession)) {
				AccountFlow.promptLogin(self);
			} else if (match != null) {
				// Here subject type 0 opens a user profile and every other type opens a circle,
				// whereas the subject icon tests for type 1 instead.
				if (match.getSubjectType() == 0) {
					Navigator.openUserProfile(this, userSession,
							match.getSubjectId(), match.getPublisherName());
				} else {
					CircleActivity.start(this, match.getSubjectId());
				}
			}
			break;
		case R.id.btn_message:
			String userId = Session.getUserId(userSession);
			if (userId != null && match != null && !userId.equals(match.getPublisherUserId())) {
				Navigator.startChat(this, match.getPublisherUserId(),
						match.getPublisherName());
			}
			break;
		// With no user id the click does nothing. Otherwise the checks run in order: preview
		// toast, no loaded match, still publishing, then a role check. The publisher, or the
		// object user once status is not 1, goes to the cancel confirmation. Everyone else goes to
		// apply.
		case R.id.btn_status:
			userId = Session.getUserId(userSession);
			if (userId != null) {
				if (isPreview) {
					ToastUtil.showToast(this, R.string.match_is_preview);
				} else if (match == null) {
					// Nothing can be acted on until the match detail has loaded.
				} else if (match.getPostStatus() != null
						&& match.getPostStatus() == ActivityObject.PostStatus.POSTING) {
					ToastUtil.showToast(this, R.string.match_publishing);
				} else if (userId.equals(match.getPublisherUserId())
						|| ((match.getStatus() != 1) && userId.equals(match
								.getObjectUserId()))) {
					confirmCancel(userId);
				} else {
					long applyTime = AppPrefs.getMatchApplyTime(this, matchId);
					// Blocks repeat applies within 6000 ms of the stored time: an apply at t and a
					// click at t+4000 only show the "sent" toast, while a click at t+7000 applies
					// again.
					if(applyTime>0&&System.currentTimeMillis()-applyTime<6*1000){
						ToastUtil.showToast(self, R.string.match_apply_sended);
					} else if (match.getSubjectType() == 0) {
						applyBattle(null);
					} else {
						// A match request that already has an object id applies as that object;
						// otherwise the user's circles are looked up with type 6 and a selector is
						// shown, or a tip toast when there are none.
						if (isMatchRequest&&match.getObjectId()!=null) {
							applyBattle(match.getObjectId());
						} else {
							List<CircleInfo> circles = ContactRepository
									.getCirclesOfType(
											this,
											userSession,
											6);
							if (circles == null || circles.isEmpty()) {
								ToastUtil.showToast(this,
										R.string.match_apply_battle_tips);
							} else {
								showCircleSelector(circles);
							}

						}
					}
				}
			}
			break;
		case R.id.iv_subject_icon:
			if (!Session.isLoggedIn(userSession)) {
				AccountFlow.promptLogin(self);
			} else if (match != null) {
				if (match.getSubjectType() == 1) {
					CircleActivity.start(this, match.getSubjectId());
				} else {
					Navigator.openUserProfile(this, userSession,
							match.getSubjectId(), match.getSubjectName());
				}
			}
			break;
		// An empty object id ignores the click entirely, including the login prompt.
		case R.id.iv_object_icon:
			if (match != null && !TextUtils.isEmpty(match.getObjectId())) {
				if (!Session.isLoggedIn(userSession)) {
					AccountFlow.promptLogin(self);
				} else {
					if (match.getSubjectType() == 1) {
						CircleActivity.start(this, match.getObjectId());
					} else {
						Navigator.openUserProfile(this, userSession,
								match.getObjectId(), match.getObjectName());
					}
				}
			}
			break;
		}

	}

	/**
	 * Shows a dialog listing the user's circles. Tapping a row only moves the selection. Confirm
	 * closes the dialog and applies with the circle at the adapter's selected index; cancel just
	 * closes it.
	 */
	private void showCircleSelector(final List<CircleInfo> circles) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.select_circle_layout, null);
		ListView listView = (ListView) view
				.findViewById(R.id.select_dialog_listview);
		final ChoiceAdapter adapter = new ChoiceAdapter(this, circles, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				adapter.setSelectedIndex(position);
			}
		});
		Button cancelBtn = (Button) view
				.findViewById(R.id.select_dialog_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button confirmBtn = (Button) view
				.findViewById(R.id.select_dialog_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String userId = Session.getUserId(userSession);
				if (userId != null) {
					CircleInfo circle = circles.get(adapter.getSelectedIndex());
					String circleId = circle.getCircleId();
					applyBattle(circleId);
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * The message and the action both depend on whether the user is the publisher: the publisher
	 * cancels the match, the object user withdraws. The check is made again when confirm is
	 * pressed, against the match shown at that moment.
	 */
	private void confirmCancel(final String userId) {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		if (userId.equals(match.getPublisherUserId())) {
			builder.setMessage(getString(R.string.match_cancel_confirm));
		} else {
			builder.setMessage(getString(R.string.match_cancelapply_confirm));
		}
		builder.prepare();
		builder.setTitle("");
		builder.show().setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.dismiss();
				if (userId.equals(match.getPublisherUserId())) {
					cancelMatch();
				} else {
					withdrawApply();
				}

			}
		});
	}

	/**
	 * isMatchRequest is passed as isAgree, so a screen opened as a match request accepts it
	 * through agreeBattle instead of sending a new apply.
	 */
	private void applyBattle(String circleId) {
		new MatchActionTask(this, MatchActionTask.ACTION_APPLY, circleId,
				isMatchRequest).executeTask();
	}

	private void withdrawApply() {
		new MatchActionTask(this, MatchActionTask.ACTION_WITHDRAW_APPLY)
				.executeTask();
	}

	private void cancelMatch() {
		new MatchActionTask(this, MatchActionTask.ACTION_CANCEL_MATCH)
				.executeTask();
	}

	/**
	 * Without a match or activity id, a random text and the generic share URL are shared with no
	 * title. Otherwise the theme is the title, the introduction (or a random text) is the body,
	 * and the URL is the server base URL plus the share path with battleId set to the id.
	 */
	private void shareMatch() {
		String shareText;
		String shareUrl;
		String shareTitle = null;
		if (match == null) {
			shareText = shareHelper.randomText();
			shareUrl = getString(R.string.share_url);
		} else {
			String matchId = match.getActivityId();
			if (TextUtils.isEmpty(matchId)) {
				shareText = shareHelper.randomText();
				shareUrl = getString(R.string.share_url);
			} else {
				shareTitle = match.getTheme();
			    shareText = !TextUtils.isEmpty(match.getIntroduction()) ? match.getIntroduction() : shareHelper.randomText();
			    shareUrl = ServerConfig.getBaseUrl(this) + "/Application/ShareBattleManager/shareBattle.do?battleId=" + matchId;
			}
		}
		SharePlatformActivity.shareText(this, shareTitle, shareText, shareUrl, null);
	}
}
