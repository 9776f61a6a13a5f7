/*
 * Shows the matches the current user has posted by merging two sources. One is matches stored on
 * the device through MatchDataAccess, which carry a post status while an upload is pending or has
 * failed. The other is server pages of 20 fetched with getBattleListByUser using type 0.
 * loadInBackground passes both to taskRunner.run, and onProgress stores them in localMatches and
 * remoteMatches and rebuilds visibleMatches, the list the adapter renders. A local broadcast from
 * the upload service moves a match from the local side to the server side on success, or marks it
 * failed; row buttons retry or delete failed uploads, record results, and cancel posted matches on
 * the server.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.api.BattleApi;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.task.TaskRunner;

import com.zebra.android.bo.ActivityObject.PostStatus;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.service.UploadMatchService;
import com.zebra.android.ui.base.RefreshListFragmentBase;
import com.zebra.paoyou.R;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class MyPostedMatchFragment extends RefreshListFragmentBase implements
		android.view.View.OnClickListener {

	/**
	 * Request codes; POST and DETAIL results trigger a reload in onActivityResult.
	 */
	private static final int REQUEST_CODE_POST = 3;
	private static final int REQUEST_CODE_RECORD_RESULT = 5;
	private static final int REQUEST_CODE_DETAIL = 6;
	private static final int PAGE_SIZE = 20;

	private SettingsApi account;

	/**
	 * visibleMatches is the adapter's list and is rebuilt in place from the other two;
	 * remoteMatches collects server pages, and localMatches holds the device-stored matches.
	 */
	private final List<Match> visibleMatches = new ArrayList<Match>(); // 显示列表
	private final List<Match> remoteMatches = new ArrayList<Match>(); // 服务器上的列表
	private final List<Match> localMatches = new ArrayList<Match>(); // 本地保存的

	private MatchPageListEntry pageEntry;
	private MyMatchAdapter adapter;

	private boolean stateFlag;
	private BroadcastReceiver uploadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		account = Navigator.getSession(getActivity());

		if (savedInstanceState != null) {
			// Each list and the page state are restored under the keys onSaveInstanceState writes;
			// lists that were empty when saved come back empty.
			pageEntry = (MatchPageListEntry) savedInstanceState.getParcelable("state_data2post");

			final ArrayList<Match> cachedData = savedInstanceState
					.getParcelableArrayList("state_listdata2");
			if (cachedData != null) {
				remoteMatches.addAll(cachedData);
			}

			final ArrayList<Match> cachedData2 = savedInstanceState
					.getParcelableArrayList("state_listdata2publish");
			if (cachedData2 != null) {
				localMatches.addAll(cachedData2);
			}

			final ArrayList<Match> cachedData3 = savedInstanceState
					.getParcelableArrayList("state_listdata2visible");
			if (cachedData3 != null) {
				visibleMatches.addAll(cachedData3);
			}

			stateFlag = savedInstanceState.getBoolean("state_state2", false);
		}

		// The adapter renders visibleMatches in MODE_STATUS; the upload receiver registered here
		// is unregistered in onDestroy.
		adapter = new MyMatchAdapter(getActivity(), visibleMatches,
				MyMatchAdapter.MODE_STATUS);
		registerUploadReceiver();

		adapter.setItemListener(new MyMatchAdapter.MatchItemListener() {

			@Override
			public void onItemClick(Match data) {
			}

			@Override
			public void onItemStatusClick(Match data, int status) {
				MatchDetailActivity.startForResult(MyPostedMatchFragment.this, data,
						REQUEST_CODE_DETAIL);
			}
		});

		adapter.setActionListener(new MyMatchAdapter.MatchActionListener() {
			@Override
			public void onSee(Match match) {
				// A non-null post status marks a device-stored match still uploading or whose
				// upload failed; the server status is only consulted when it is null.
				if(match.getPostStatus() != null) {
					if(match.getPostStatus() == PostStatus.FAILED) {
						// 启动service,重新发送
						Intent startIntent = new Intent(getActivity(), UploadMatchService.class);
						startIntent.putExtra("cloudconstant_data", match);
						
						
						if(match.getImageList() != null && !match.getImageList().isEmpty()) {
							
							startIntent.putParcelableArrayListExtra("EXTRA_LIST",
									(ArrayList<? extends Parcelable>) match.getImageList());
							
						}
						
						
						getActivity().startService(startIntent);
						
						match.setPostStatus(PostStatus.POSTING);
						adapter.notifyDataSetChanged();
						
					} else {
						ToastUtil.show(getActivity(), R.string.match_publishing);
					}
				} else {
					// Server status 1 has not started yet; status 2 opens the result screen once
					// the start time has passed (now minus start is negative before that); 3 and 4
					// show the same hint.
					int status = match.getStatus();
					if (status == 1) {
						ToastUtil.show(getActivity(), R.string.match_notyet_start);
					} else if (status == 2) {
						long time = match.getStartingTime();
						long now = System.currentTimeMillis();
						if (now - time < 0) {
							ToastUtil.show(getActivity(), R.string.match_notyet_start);
						} else {
							RecordResultActivity.start(MyPostedMatchFragment.this, match,
									REQUEST_CODE_RECORD_RESULT);
						}
					} else if (status == 3) {
						ToastUtil.show(getActivity(), R.string.match_goto_message);
					} else if (status == 4) {
						ToastUtil.show(getActivity(), R.string.match_goto_message);
					}
				}
			}

			@Override
			public void onEdit(Match match) {
				// A failed upload can only be deleted from the device, and a posting one cannot be
				// touched; posted matches with status 1 or 2 can be cancelled on the server, but 3
				// and 4 cannot.
				if(match.getPostStatus() != null) {
					if(match.getPostStatus() == PostStatus.FAILED) {
						// 删除
						showDeleteDialog(match);
					} else {
						ToastUtil.show(getActivity(), R.string.match_publishing);
					}
				} else {
					int status = match.getStatus();
					if(status == 1) {
						showCancelDialog(match);
					} else if (status == 2) {
						showCancelDialog(match);
					} else if (status == 3) {
						ToastUtil.show(getActivity(), R.string.match_cant_cancel);
					} else if (status == 4) {
						ToastUtil.show(getActivity(), R.string.match_cant_cancel);
					}
				}

			}
		});

		// Only a fresh fragment loads page 1 here; a restored one shows the saved visible rows.
		if (savedInstanceState == null) {
			loadPage(1, false);
		}

	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The casts hold because all three lists are created as ArrayList; empty lists are not
		// written.
		if (!remoteMatches.isEmpty()) { // 保存列表数据
			outState.putParcelableArrayList("state_listdata2", (ArrayList<Match>) remoteMatches);
		}

		if (!localMatches.isEmpty()) { // 保存发表失败的数据
			outState.putParcelableArrayList("state_listdata2publish", (ArrayList<Match>) localMatches);
		}

		if (!visibleMatches.isEmpty()) {
			outState.putParcelableArrayList("state_listdata2visible", (ArrayList<Match>) visibleMatches);
		}

		if (pageEntry != null) { // 分页数据
			outState.putParcelable("state_data2post", pageEntry);
		}

		outState.putBoolean("state_state2", stateFlag);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerUploadReceiver in onCreate so the receiver is not left registered
		// after the fragment is destroyed.
		unregisterUploadReceiver();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both a new post and a return from the detail screen refetch page 1 as a refresh, which
		// also rereads local matches; other request codes are ignored here.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_POST) {
				// 发比赛成功后，更新
				loadPage(1, true);
			} else if (requestCode == REQUEST_CODE_DETAIL) {
				loadPage(1, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.bt_find) {
			// The empty view's button posts a new match, which needs a logged-in session;
			// otherwise the login prompt is shown instead.
			if (!Session.isLoggedIn(account)) {
				AccountFlow.promptLogin(getActivity());
			} else {
				Intent newPostMatchIntent = new Intent(getActivity(), PostMatchActivity.class);
				newPostMatchIntent.putExtra("isMatchNewPost", true);
				startActivityForResult(newPostMatchIntent, REQUEST_CODE_POST);
			}
		}
	}

	@Override
	protected void onEmptyViewCreated(View emptyView) {
		TextView tMessage = (TextView) emptyView.findViewById(R.id.tip);
		tMessage.setText(R.string.no_match);

		Button buttonFind = (Button) emptyView.findViewById(R.id.bt_find);
		buttonFind.setText(R.string.match_tabadd_post_match);
		buttonFind.setOnClickListener(this);
	}

	@Override
	protected void onListViewReady(ListView lv) {
		lv.setAdapter(adapter);
	}

	@Override
	protected boolean useRefreshLayout() {
		return false;
	}

	@Override
	protected boolean isEmpty2() {
		return visibleMatches.isEmpty();
	}

	@Override
	protected int getLoadMorePage() {
		if (pageEntry != null && pageEntry.isHasNext()) {
			return pageEntry.getPageNo() + 1;
		}

		return -1;
	}

	@Override
	protected ApiResult loadInBackground(TaskRunner taskRunner,
			int pageNumber, boolean isRefresh) {
		final String id = Session.getUserId(account);

		ApiResult rs = null;
		// 获取数据
		// 本地数据没必要分页,先取出
		if (pageNumber == 1 || isRefresh) {
			final List<Match> matches = MatchDataAccess.getMatches(getActivity(), id);
			taskRunner.run(matches);
		}

		// Type 0 asks for the user's posted matches; only a successful page is passed on, while
		// any result is returned for onResult.
		rs = BattleApi.getBattleListByUser(getActivity(), id, 0, pageNumber,
				PAGE_SIZE);
		if (rs != null && rs.isSuccess()) {
			final MatchPageListEntry pageEntry = (MatchPageListEntry) rs.getData();
			taskRunner.run(pageEntry);
		}

		return rs;
	}

	@Override
	protected void onProgress(Object... values) {
		// Progress values are told apart by type: a page goes to applyPageEntry, and a List
		// replaces the local matches and rebuilds the visible list.
		if (values[0] instanceof MatchPageListEntry) {
			applyPageEntry((MatchPageListEntry) values[0]);
		} else if (values[0] instanceof List) {
			// 已保存的发表失败的数据
			final List<Match> data = (List<Match>) values[0];
			localMatches.clear();
			localMatches.addAll(data);
			refreshDisplayList();
		}
	}

	@Override
	protected void onResult(ApiResult result) {
		// With no next page from the server, a full 20-row page sets hasNext so getLoadMorePage
		// offers pageNo + 1; fewer rows leave it false.
		if (result != null && result.isSuccess()) {
			final MatchPageListEntry d = (MatchPageListEntry) result.getData();

			if (!d.isHasNext()) {
				d.setHasNext(d.getMatches() != null && d.getMatches().size() >= PAGE_SIZE);
			}
		}
	}

	/**
	 * Page 1 clears the server rows before adding; later pages append, then the visible list is
	 * rebuilt with the same merge as refreshDisplayList.
	 */
	private void applyPageEntry(MatchPageListEntry pageEntry) {
		this.pageEntry = pageEntry;
		if (pageEntry.getPageNo() == 1) {
			remoteMatches.clear();
		}

		if (this.pageEntry.getMatches() != null) {
			remoteMatches.addAll(this.pageEntry.getMatches());
		}

		visibleMatches.clear();
		// Merge: local rows come first, then server rows whose activity id matches no local row.
		// Each local row's battle flag is reset and set true only when a server twin exists. E.g.
		// local [A, B] and server [B2 with B's id, C] give visible [A, B, C], with A false and B
		// true. Filtering works on a copy, so remoteMatches is left unchanged.
		if (!localMatches.isEmpty()) {
			visibleMatches.addAll(localMatches);
			// 防重
			List<Match> tmpCopy = new ArrayList<Match>();
			tmpCopy.addAll(remoteMatches);
			for (Match l : localMatches) {
				l.setBattleFlag(false);
				Match tmp = null;
				for (Match r : tmpCopy) {
					// equals is called on the server row's id, so each server match needs a
					// non-null activity id.
					if (r.getActivityId().equals(l.getActivityId())) {
						tmp = r;
						l.setBattleFlag(true);
						break;
					}
				}
				if (tmp != null) {
					tmpCopy.remove(tmp);
				}
			}
			visibleMatches.addAll(tmpCopy);
		} else {
			visibleMatches.addAll(remoteMatches);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds visibleMatches from the current local and server rows without touching the page
	 * state; used after localMatches changes.
	 */
	private void refreshDisplayList() {
		visibleMatches.clear();
		if (!localMatches.isEmpty()) {
			visibleMatches.addAll(localMatches);
			// 防重
			List<Match> tmpCopy = new ArrayList<Match>();
			tmpCopy.addAll(remoteMatches);
			for (Match l : localMatches) {
				l.setBattleFlag(false);
				Match tmp = null;
				for (Match r : tmpCopy) {
					if (r.getActivityId().equals(l.getActivityId())) {
						tmp = r;
						l.setBattleFlag(true);
						break;
					}
				}
				if (tmp != null) {
					tmpCopy.remove(tmp);
				}
			}
			visibleMatches.addAll(tmpCopy);
		} else {
			visibleMatches.addAll(remoteMatches);
		}

		adapter.notifyDataSetChanged();
	}

	private void registerUploadReceiver() {

		// The receiver object is created once; on a repeated call the existing one is unregistered
		// first, so it is not registered twice.
		if (uploadReceiver == null) {

			uploadReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// The service sends the match and a success flag; the row is looked up in
					// visibleMatches by activity id, and a broadcast for a match not shown is
					// ignored.
					Match p = intent.getParcelableExtra("cloudconstant_data");
					boolean result = intent.getBooleanExtra("cloudconstant_type", false);

					Match m = null;
					for (Match match2 : visibleMatches) {
						if (match2.getActivityId().equals(p.getActivityId())) {
							m = match2;
							break;
						}
					}
					if(m != null) {
						// On success the row becomes a server match with status 1 and no post
						// status, moves from the local list to the server list, and page 1 is
						// refetched as a refresh. On failure it is only marked FAILED, so the
						// retry and delete actions apply.
						if(result) {
							m.setStatus(1);
							m.setPostStatus(null);
							if(localMatches.contains(m)) {
								localMatches.remove(m);
							}
							if(!remoteMatches.contains(m)) {
								remoteMatches.add(m);
							}
							adapter.notifyDataSetChanged();
							loadPage(1, true);
						} else {
							// failed
							m.setPostStatus(PostStatus.FAILED);
							adapter.notifyDataSetChanged();
						}
					}
				}
			};

		} else {
			unregisterUploadReceiver();
		}

		// LocalBroadcastManager delivers only broadcasts sent within this app's process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				uploadReceiver,
				new IntentFilter("com.zebra.core.upload.match"));
	}

	private void unregisterUploadReceiver() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(uploadReceiver);
	}

	/**
	 * Confirming runs DeleteMatchTask, which deletes the posted match on the server.
	 */
	private void showCancelDialog(final Match match) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		builder.setTitle(getActivity().getString(
				R.string.match_cancel_confirm));
		 builder.setCancelable();
		builder.setMessage("");
		ConfirmDialog dialog = builder.create();
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.dismiss();
				startDeleteTask(match);
			}
		});
	}

	/**
	 * Deleting a failed upload is local only: the stored copy is removed through MatchDataAccess
	 * and the row leaves both localMatches and visibleMatches, with no server call.
	 */
	private void showDeleteDialog(final Match match) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		builder.setTitle(getActivity().getString(
				R.string.match_delete_confirm));
		builder.setCancelable();
		builder.setMessage("");
		ConfirmDialog dialog = builder.create();
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.dismiss();
				if(match.getPostStatus() != null) {
					if(match.getPostStatus() == PostStatus.FAILED) {
						// delete
						final String userId = Session.getUserId(account);
						MatchDataAccess.deleteMatchById(getActivity(), userId, match.getActivityId());
						localMatches.remove(match);
						visibleMatches.remove(match);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void startDeleteTask(Match match) {
		// executeOnExecutor needs API 11; there the task uses the shared ThreadPools executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DeleteMatchTask(match).executeOnExecutor(ThreadPools.executor(), new Void[0]);
		} else {
			new DeleteMatchTask(match).execute(new Void[0]);
		}
	}

	/**
	 * Deletes one posted match on the server off the main thread; on success the match is set to
	 * status 6 and the list is redrawn, while the row itself stays in the lists.
	 */
	class DeleteMatchTask extends BaseTask {

		private Match match;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestDelete((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleteFinished((ApiResult) result);
		}

		public DeleteMatchTask(Match match) {
			super(getActivity());
			this.match = match;
		}

		protected ApiResult requestDelete(Void... params) {
			final String userId = Session.getUserId(account);
			final ApiResult result = BattleApi.deleteBattle(getActivity(), match.getActivityId(), userId);
			if (result != null && result.isSuccess()) {
				// The status is changed on the shared Match object, so the adapter shows it once
				// notified.
				match.setStatus(6);
			}
			return result;
		}

		protected void onDeleteFinished(ApiResult rs) {
			// Calls BaseTask's onPostExecute, which this class overrides, before the redraw; a
			// Throwable from the redraw is printed and swallowed.
			super.onPostExecute(rs);
			if (rs != null && rs.isSuccess()) {
				try {
					adapter.notifyDataSetChanged();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

	}

}
