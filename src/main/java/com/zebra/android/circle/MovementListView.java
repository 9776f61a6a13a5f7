/*
 * Shows a circle's activities in a pull-to-refresh list. Pages load on an AsyncTask that publishes
 * each successful response to the UI thread, where applyPage replaces the list for page 1 or
 * appends to it otherwise. pageIndex holds the page number of the last applied entry, and it is
 * saved with the items in saveState and restored in initView. refresh loads page 1 without
 * progress, which also makes an unpaged request before the paged one.
 */
package com.zebra.android.circle;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementAdapter;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

class MovementListView implements AdapterView.OnItemClickListener {
	private static final int PAGE_SIZE = 20;

	private final CircleActivity activity;
	private ListView listView;
	private final List<Movement> movements = new ArrayList<Movement>();
	/**
	 * Starts at 1 and is then overwritten by each applied entry's page number, not by the page
	 * requested.
	 */
	private int pageIndex = 1;
	private MovementAdapter adapter;
	private final SettingsApi session;
	private PtrClassicFrameLayout refreshLayout;

	MovementListView(CircleActivity activity, SettingsApi session) {
		super();
		this.activity = activity;
		this.session = session;
		this.adapter = new MovementAdapter(activity, movements);
	}

	public void initView(View fragmentView, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			ArrayList<Movement> _items = savedInstanceState
					.getParcelableArrayList("state_data_movement");
			if (_items != null) {
				movements.addAll(_items);
			}
			// saveState always writes this key, so a bundle it filled restores the exact page.
			pageIndex = savedInstanceState.getInt("state_pageIndex_movement");
		} // end if

		listView = (ListView) fragmentView.findViewById(R.id.listview);
		listView.setDividerHeight(ToastUtil.dpToPx(activity, 5));
		listView.setBackgroundResource(R.color.bg_grey);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		refreshLayout = (PtrClassicFrameLayout) fragmentView.findViewById(R.id.pulltorefresh_layout);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// requestFirstPage always returns false, so this never runs; the spinner is closed
				// in onPostExecute.
				if (requestFirstPage(true)) {
					refreshLayout.refreshComplete();
				}
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

	}

	public void saveState(Bundle savedInstanceState) {
		// Items are saved only when there are any; the cast holds because movements is created as
		// an ArrayList.
		if (!movements.isEmpty()) {
			savedInstanceState.putParcelableArrayList(
					"state_data_movement",
					(ArrayList<? extends Parcelable>) movements);
		} // end if

		savedInstanceState.putInt("state_pageIndex_movement", pageIndex);
	}

	public void refresh() {
		if (activity.getCircleInfo() == null) {
			return;
		}

		loadPage(1, false);
	}

	private boolean requestFirstPage(boolean showProgress) {
		loadPage(1, showProgress);

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Movement item = (Movement) parent.getItemAtPosition(position);

		MovementActivity.start(activity, item);
	}

	class MovementPageLoadTask extends
			AsyncTask<Void, Object, ApiResult> {
		/**
		 * Shadows the outer pageIndex; this is the page being requested.
		 */
		private final int pageIndex;
		private final boolean showProgress;

		public MovementPageLoadTask(int pageIndex, boolean showProgress) {
			this.pageIndex = pageIndex;
			this.showProgress = showProgress;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			MovementPageListEntry entry = (MovementPageListEntry) values[0];

			MovementListView.this.applyPage(entry);
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiResult response = null;

			Session.getUserId(session);
			String circleId = activity.getCircleId();
			// Only refresh reaches this; pull-to-refresh passes true and skips the extra request.
			// Both results are applied, and a page-1 entry clears the list before the second one
			// is added.
			if (this.pageIndex == 1 && !this.showProgress) {
				// cached first page is shown before the network result
				response = ActivityApi.getCircleActivities(activity,
						circleId);
				if (response != null && response.isSuccess()) {
					publishProgress(response.getData());
				}
			}

			response = ActivityApi.getCircleActivitiesPage(activity, circleId,
					pageIndex, PAGE_SIZE);

			if (response != null && response.isSuccess()) {
				publishProgress(response.getData());
			}

			return response;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			// The spinner is closed whatever the outcome, including a null result.
			refreshLayout.refreshComplete();

			if (result != null && result.isSuccess()) {
			} else if (result != null && result.getMessage() != null) {
				ToastUtil.showToast(activity, result.getMessage());
			}
		}
	}

	private void loadPage(final int pageIndex, boolean showProgress) {
		// From Honeycomb on, tasks run on the shared pool instead of the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new MovementPageLoadTask(pageIndex, showProgress)
					.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new MovementPageLoadTask(pageIndex, showProgress).execute();
		}
	}

	/**
	 * For page 1 the list is cleared first, so a refresh does not duplicate items; a page-2 entry
	 * of 20 items is appended after those already shown.
	 */
	private void applyPage(MovementPageListEntry entry) {
		this.pageIndex = entry.getPageNo();
		if (this.pageIndex == 1) {
			this.movements.clear();
		}

		if (entry.getActivityList() != null
				&& !entry.getActivityList().isEmpty()) {
			this.movements.addAll(entry.getActivityList());
		}

		this.adapter.notifyDataSetChanged();
	}
}
