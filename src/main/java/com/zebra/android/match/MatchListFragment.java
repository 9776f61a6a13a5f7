/*
 * Shows a paged list of matches for the category passed in the fragment arguments, and opens a
 * detail screen when a row is tapped. onCreate restores the saved page or requests the first one.
 * onCreateView wires the list, the two pull-to-refresh layouts and the state views. Each fetched
 * page goes from PageLoadTask's publishProgress into applyPage, which rewrites the shared matches
 * list behind the adapter, and onResult then sets the load-more, empty/error and layout states.
 * pageLoadTask is non-null while a load runs, and any request made meanwhile is dropped.
 */
package com.zebra.android.match;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

import app.data.session.Navigator;

import app.api.BattleApi;

import app.concurrent.ThreadPools;

import app.http.ApiResult;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 赛事列表
 */
public class MatchListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private SettingsApi session;

	private LoadingView lightStateView;
	private LoadMoreHelper loadMoreController;
	private MatchListAdapter adapter;

	private ListView listView;
	private PtrClassicFrameLayout refreshLayout, emptyRefreshLayout;

	private PageLoadTask pageLoadTask;

	/**
	 * Backing list the adapter reads; a page 1 result replaces its contents and later pages are
	 * appended.
	 */
	private final List<Match> matches = new ArrayList<Match>();

	/**
	 * Most recently applied page; its page number and hasNext flag decide the next load-more
	 * request.
	 */
	private MatchPageListEntry pageData;
	private MovementClass movement;

	/**
	 * -1 means no filter and is sent to the server as an empty string.
	 */
	private int filterId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = Navigator.getSession(getActivity());
		// Category whose class id goes with every page request; fetchPage dereferences it, so the
		// arguments must carry it.
		movement = getArguments().getParcelable("constant_data");

		lightStateView = new LoadingView(getActivity(), savedInstanceState);
		loadMoreController = new LoadMoreHelper(getActivity(), savedInstanceState);

		// On recreation the saved rows and page are restored and no request is issued here.
		if (savedInstanceState != null) {
			final ArrayList<Match> listdata = savedInstanceState.getParcelableArrayList("state_listdata");
			if (listdata != null)
				matches.addAll(listdata);

			pageData = savedInstanceState.getParcelable("state_data");
		}

		adapter = new MatchListAdapter(getActivity(), matches);

		// Fresh start loads page 1 without reload, which lets fetchPage show the category result
		// before the filtered one.
		if (savedInstanceState == null)
			requestPage(1, false);

		lightStateView.setRetryListener(new LoadingView.RetryListener() {
			@Override
			public void onRetry() {
				lightStateView.showLoading();
				requestPage(1, true);
			}
		});

		loadMoreController.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
			@Override
			public boolean canLoadMore() {
				// Example: if the last applied page is 2 and has a next page, page 3 is requested
				// and true reports that a load began, though startLoad drops it if a task is
				// already running.
				if (pageData != null && pageData.isHasNext()) {
					final int pageNo = pageData.getPageNo() + 1;
					requestPage(pageNo, false);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The cast holds because matches is created as an ArrayList; an empty list and a null page
		// are left out of the Bundle.
		if (!matches.isEmpty())
			outState.putParcelableArrayList("state_listdata", (ArrayList<Match>) matches);
		if (pageData != null)
			outState.putParcelable("state_data", pageData);

		lightStateView.saveState(outState);
		loadMoreController.saveState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout_xml = inflater.inflate(R.layout.refresh_list_layout, null);

		refreshLayout = (PtrClassicFrameLayout) layout_xml.findViewById(R.id.pulltorefresh_layout);
		emptyRefreshLayout = (PtrClassicFrameLayout) layout_xml.findViewById(R.id.pulltorefresh_layout_empty);

		listView = (ListView) layout_xml.findViewById(R.id.listview);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		lightStateView.attachViews(null, layout_xml.findViewById(R.id.empty_layout));
		loadMoreController.attachListView(listView);

		refreshLayout.setPtrHandler(pullHandler);
		emptyRefreshLayout.setPtrHandler(pullHandler);

		// The empty-state pull layout is shown when there are no rows, so pull-to-refresh still
		// works over the empty view.
		if (matches.isEmpty()) {
			refreshLayout.setVisibility(View.GONE);
			emptyRefreshLayout.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
			emptyRefreshLayout.setVisibility(View.GONE);
		}

		return layout_xml;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the adapter from the discarded ListView; matches lives on with the fragment and
		// is rebound in the next onCreateView.
		listView.setAdapter(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final Object o = parent.getItemAtPosition(position);
		// Only rows whose item is a Match open the detail screen; other positions do nothing.
		if (o != null && o instanceof Match) {
			final Match match = (Match) o;
			MatchDetailActivity.start(getActivity(), match);
		}
	}

	// -------------------------------------------------------------------------------------------

	private void requestPage(int pageNo, boolean resetList) {
		startLoad(pageNo, resetList);
	}

	@SuppressWarnings("unchecked")
	private void startLoad(final int pageNo, final boolean resetList) {
		// Single-flight guard: pageLoadTask is cleared in onResult, so a request made while a task
		// runs is ignored, not queued.
		if (pageLoadTask == null) {
			// From Honeycomb on, the task runs on the app's shared thread pool instead of the
			// default executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pageLoadTask = new PageLoadTask(pageNo, resetList);
				pageLoadTask.executeOnExecutor(ThreadPools.getExecutor());

			} else {
				pageLoadTask = new PageLoadTask(pageNo, resetList);
				pageLoadTask.execute();
			}
		}
	}

	private void applyPage(int pageNo, MatchPageListEntry pageList) {
		this.pageData = pageList;

		// hasNext comes from the page's reported page size, not from how many matches arrived: a
		// page size of 20 marks a next page, 10 does not, and a null match list never does.
		if (pageData.getMatches() != null && pageData.getPageSize() >= 20) {
			pageData.setHasNext(true);
		} else {
			pageData.setHasNext(false);
		}

		// Page 1 replaces the rows, so when the category result and then the filtered result are
		// both published for page 1, the second replaces the first.
		if (pageNo == 1)
			matches.clear();
		if (pageData.getMatches() != null)
			matches.addAll(pageData.getMatches());

		adapter.notifyDataSetChanged();

		// Scroll back to the top whenever a first page with rows is applied.
		if (pageData.getPageNo() == 1 && matches.size() > 0)
			listView.setSelection(0);
	}

	private final PtrHandler pullHandler = new PtrHandler() {

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view2) {
			// Pulls are refused while a load runs, so two loads never overlap.
			if (pageLoadTask != null) {
				return false;
			}

			return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view2);
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
			// If a load is already running, only the list layout's indicator is closed; otherwise
			// page 1 is reloaded, skipping the category pre-fetch.
			if (pageLoadTask != null) {
				refreshLayout.refreshComplete();
			} else {
				requestPage(1, true);
			}
		}
	};

	// 加载一页赛事, 第一页且非手动刷新时先按分类取一次数据显示
	class PageLoadTask extends AsyncTask<Void, MatchPageListEntry, ApiResult> {
		/**
		 * pageSize is fixed at 20, the same threshold applyPage and onResult use to offer more
		 * pages.
		 */
		private final int page, pageSize;
		private final boolean reload;

		@Override
		protected ApiResult doInBackground(final Void... params) {
			return fetchPage(params);
		}

		@Override
		protected void onPostExecute(final ApiResult result) {
			onResult(result);
		}

		@Override
		protected void onProgressUpdate(final MatchPageListEntry... values) {
			applyProgress(values);
		}

		public PageLoadTask(int page, boolean reload) {
			this.pageSize = 20;
			this.page = page;
			this.reload = reload;
		}

		protected void applyProgress(final MatchPageListEntry... values) {
			super.onProgressUpdate(values);

			// Each publishProgress call in fetchPage passes exactly one page, so only values[0] is
			// read.
			final MatchPageListEntry data = values[0];
			applyPage(page, data);
		}

		protected void onResult(final ApiResult result) {
			super.onPostExecute(result);

			refreshLayout.refreshComplete();
			emptyRefreshLayout.refreshComplete();

			// Once the fragment is detached, the indicators are still closed but the remaining
			// state updates are skipped.
			if (getActivity() == null)
				return;

			pageLoadTask = null;

			if (result != null && result.isSuccess()) {
				final MatchPageListEntry data = (MatchPageListEntry) result.getData();

				lightStateView.showEmpty(matches.isEmpty());
				// More pages are offered when this result held 20 or more matches: 20 yes, 15 no.
				loadMoreController.setHasMore(data.getMatches() != null && data.getMatches().size() >= 20);

			} else {
				// A failed first page turns load-more off; a failed later page only ends the
				// current load-more.
				if (page == 1)
					loadMoreController.setHasMore(false);
				else
					loadMoreController.onLoadComplete();

				// With rows on screen a failure keeps them and hides the empty view; the error
				// view only covers an empty list.
				if (matches.isEmpty()) {
					lightStateView.showError();
				} else {
					lightStateView.showEmpty(false);
				}
			}

			if (matches.isEmpty()) {
				refreshLayout.setVisibility(View.GONE);
				emptyRefreshLayout.setVisibility(View.VISIBLE);
			} else {
				refreshLayout.setVisibility(View.VISIBLE);
				emptyRefreshLayout.setVisibility(View.GONE);
			}
		}

		protected ApiResult fetchPage(final Void... params) {
			ApiResult result = null;
			// Returns null when detached; onResult treats null as a failure.
			if (getActivity() == null)
				return result;

			// 第一页如果不是手动刷新, 就先取一次数据显示
			if (this.page == 1 && !reload) {
				final ApiResult dbResult = BattleApi.searchBattles(getActivity(),String.valueOf(movement.getClassId()));
				if (dbResult != null && dbResult.isSuccess()) {
					publishProgress((MatchPageListEntry) dbResult.getData());
				}
			}

			final City city = session.getCity();
			final DelimitedRecord location;
			int cityId = 0;

			// A chosen city sends its id and no location; without one the session location goes
			// with city id 0, and with neither the fixed default city id is used.
			if (city != null) {
				cityId = city.getId();
				location = null;

			} else {
				location = session.getLocation();
				if (location == null) {
					final int DEFAULT_CITY = 66;
					cityId = DEFAULT_CITY;
				}
			}
			// The class id is sent as a string and filterId -1 becomes an empty string; the page
			// number and pageSize 20 complete the query.
			result = BattleApi.searchBattlesFiltered(getActivity(), location, String.valueOf(movement.getClassId()),String.valueOf(filterId).equals("-1")?"":String.valueOf(filterId),"", cityId, page, pageSize);

			// A successful result is published so applyPage runs on the UI thread; the same result
			// is returned for onResult.
			if (result != null && result.isSuccess()) {
				publishProgress((MatchPageListEntry) result.getData());
			}

			return result;
		}
	}
}
