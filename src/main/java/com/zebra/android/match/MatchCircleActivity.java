/*
 * Shows a paged, pull-to-refresh list of circles loaded through CircleApi and returns the tapped
 * circle, or one picked in CircleSearchActivity, to the caller as "constant_data". loadPage and
 * startLoadTask start a CircleListTask, whose background work publishes one or two pages through
 * publishProgress to showPage on the UI thread; when it finishes, handleResult updates the refresh
 * header, the loading, empty and error view and the load-more footer. The loadTask field is the
 * single in-flight guard that pull-to-refresh, retry and load-more all check, and only
 * handleResult clears it. The list, the page index and the helper views' state are saved in
 * onSaveInstanceState and restored in onCreate.
 */
package com.zebra.android.match;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.circle.DetailedCircleListAdapter;
import com.zebra.android.circle.CircleSearchActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The match circle selector, select one circle for playing.
 */
public class MatchCircleActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request code for the search screen; onActivityResult forwards a picked circle only when the
	 * result carries this code.
	 */
	private static final int REQUEST_CIRCLE = 1;
	
	/**
	 * 圈子列表搜索
	 */
	private final List<CircleInfo> circles = new ArrayList<CircleInfo>();
	
	private SettingsApi userSession; 
	
	/**
	 * Last page shown in the list: showPage sets it, onCreate restores it from the saved state,
	 * and load-more asks for pageIndex + 1.
	 */
	private int pageIndex;
	
	/**
	 * Non-null while a CircleListTask runs; startLoadTask drops new requests while it is set, and
	 * the pull-to-refresh handler refuses to start.
	 */
	private CircleListTask loadTask;
	
	private PtrClassicFrameLayout refreshLayout;
	
	private ListView listView;
	
	private DetailedCircleListAdapter circleAdapter;
	
	private LoadingView stateView;
	
	private LoadMoreHelper loadMoreView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_circle);
		
		userSession = Navigator.getSession(this);
		
		// Both helpers must exist before initViews, which attaches the refresh layout, the empty
		// layout and the list view to them.
		stateView = new LoadingView(this, savedInstanceState);
		loadMoreView = new LoadMoreHelper(this, savedInstanceState);
		initViews();
		
		// A non-empty saved list is reused without a request; otherwise page 1 is loaded with
		// cached false, so the cached first page can show before the network reply.
		if (savedInstanceState != null) {
			List<CircleInfo> list = savedInstanceState.getParcelableArrayList("state_listdata");
			if (list != null && !list.isEmpty()) {
				circles.addAll(list);
			} else {
				stateView.showLoading();
				loadPage(1, false);
			}
			pageIndex = savedInstanceState.getInt("state_pageIndex");
		} else {
			stateView.showLoading();
			loadPage(1, false);
		}
		
		// The adapter wraps the same circles list, so showPage's later changes appear once it
		// calls notifyDataSetChanged.
		circleAdapter = new DetailedCircleListAdapter(this, userSession, circles);
		listView.setAdapter(circleAdapter);
		
		// A retry reloads page 1 with cached true, which skips the cached preview and goes
		// straight to the network request.
		stateView.setRetryListener(new LoadingView.RetryListener() {
			@Override
			public void onRetry() {
				stateView.showLoading();
				//refresh this page
				loadPage(1, true);
			}
		});
		
		// Each load-more check starts the request for the next page and reports true; if a task is
		// already running, startLoadTask ignores the request.
		loadMoreView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
			@Override
			public boolean canLoadMore() {
				loadPage(pageIndex + 1, true);
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The circle picked in the search screen is passed back unchanged, and this screen closes
		// as well.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CIRCLE) {
			if (data != null) {
				CircleInfo info = data.getParcelableExtra("constant_data");
				Intent result = new Intent();
				result.putExtra("constant_data", info);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		
		// The search header becomes list row 0, so data rows start at position 1; since no data
		// object is given for the header, onItemClick gets null for it and ignores it.
		View headerView = View.inflate(this, R.layout.header_search_text, null);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CircleSearchActivity.startForResult(MatchCircleActivity.this, true, REQUEST_CIRCLE); 
			}
		});
		listView.addHeaderView(headerView);
		
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
		stateView.attachViews(refreshLayout, findViewById(R.id.empty_layout));
		loadMoreView.attachListView(listView);
		
		PtrHandler headerHandler = new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull that starts while a load is running is ended at once instead of queuing a
				// second request.
				if (loadTask != null) {
					refreshLayout.refreshComplete(); //not allow to reload again
				} else {
					loadPage(1, true); //refresh this page
				}
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				if (loadTask != null) {
					return false;
				} else {
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
				}
			}
		};
		refreshLayout.setPtrHandler(headerHandler);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);
		// The instanceof check also rejects the header row, whose item is null.
		if (object != null && object instanceof CircleInfo) {
			CircleInfo cif = (CircleInfo) object;
			Intent data = new Intent();
			data.putExtra("constant_data", cif);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is saved only when it holds items; onCreate treats a missing list as a reason
		// to reload page 1.
		if (!circles.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<CircleInfo>) circles);
		}
		stateView.saveState(outState);
		loadMoreView.saveState(outState);
		outState.putInt("state_pageIndex", pageIndex);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_left: //close this page
			finish();
			break;
		}
	}
	
	/**
	 * Page 1 replaces the list and scrolls to the top, and any other page is appended: after a
	 * first page of 20, showing page 2 with 20 more gives 40 entries and pageIndex 2.
	 */
	private void showPage(int toPage, List<CircleInfo> sourceList) {
		pageIndex = toPage;
		if (toPage == 1) { //reset
			circles.clear();
		}
		circles.addAll(sourceList);
		
		circleAdapter.notifyDataSetChanged(); //refresh list
		if (toPage == 1) { //redraw the top
			listView.setSelection(0); 
		}
	}
	
	private void loadPage(int page, boolean cached) {
		startLoadTask(page, cached, false);
	}
	
	/**
	 * With cancel false, as loadPage passes, a running task wins and the new request is dropped;
	 * with cancel true, the old task is cancelled and replaced.
	 */
	private void startLoadTask(int page, boolean cached, boolean cancel) {
		if (loadTask != null) {
			if (cancel) {
				loadTask.cancel(true);
			} else {
				return; //task is running now
			}
		}
		// On Honeycomb and later the task runs on the shared ThreadPools executor; older releases
		// use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask = new CircleListTask(page, cached);
			loadTask.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			loadTask = new CircleListTask(page, cached);
			loadTask.execute();
		}
	}
	
	/**
	 * Loads one page off the UI thread: an optional cached first page, then the network page, and
	 * both are shown through onProgressUpdate.
	 */
	class CircleListTask extends AsyncTask<Void, Object, ApiResult> {
		//Page size 
		private static final int PAGE_SIZE = 20;
		
		//page index to load
		private final int page;
		
		//when false, the cached first page is shown before the request
		private final boolean cached;

		public CircleListTask(int page, boolean cached) {
			this.page = page;
			this.cached = cached;
		}

		/**
		 * Runs on the UI thread with the getData() value of a successful result; for a fresh first
		 * load, page 1 can arrive twice, and the network copy replaces the cached one.
		 */
		@Override
		protected void onProgressUpdate(Object... values) { //show the loaded page
			super.onProgressUpdate(values);
			
			@SuppressWarnings("unchecked")
			List<CircleInfo> list = (List<CircleInfo>) values[0];
			showPage(page, list);
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			return requestCircles(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			handleResult(result);
		}
		
		/**
		 * Rows were already shown by onProgressUpdate, so this only settles the views; loadTask is
		 * cleared first so later loads are accepted.
		 */
		protected void handleResult(ApiResult result) {
			super.onPostExecute(result);
			refreshLayout.refreshComplete();
			loadTask = null;
			if (result != null && result.isSuccess()) {
				@SuppressWarnings("unchecked")
				List<CircleInfo> pageCircles = (List<CircleInfo>) result.getData();
				stateView.showEmpty(circles.isEmpty());
				
				// A full page means there may be more: 20 items keep load-more on, and 13 items
				// turn it off.
				boolean more = (pageCircles != null && pageCircles.size() >= PAGE_SIZE);
				loadMoreView.setHasMore(more);
			} else { //error
				// A failed first page turns load-more off, while a failed later page only ends the
				// footer's loading state; existing rows stay visible instead of the error view.
				if (page == 1) {
					loadMoreView.setHasMore(false);
				} else {
					loadMoreView.onLoadComplete();
				}
				if (circles.isEmpty()) {
					stateView.showError();
				} else {
					stateView.showEmpty(false);
				}
			}
		}
		
		/**
		 * Load the circle data
		 */
		protected ApiResult requestCircles(Void... params) {
			// The cached preview is fetched only for page 1 when cached is false.
			if (page == 1 && !cached) {
				ApiResult result = CircleApi.searchCircleCached(MatchCircleActivity.this, 6);
				if (result != null && result.isSuccess()) {
					publishProgress(result.getData());
				}
			}
			
			ApiResult result = null;
			// Once the task has been cancelled, the network request is skipped and null is
			// returned, which handleResult treats as an error.
			if (!isCancelled()) {
				DelimitedRecord location = userSession.getLocation();
				result = CircleApi.searchCircles(MatchCircleActivity.this, Session.getUserId(userSession), 6, 
						location, page, PAGE_SIZE);
				if (result != null && result.isSuccess()) {
					publishProgress(result.getData());
				}
			}
			return result;
		}
	}

}
