/*
 * Searches the current user's circles by name and lists the matches, with pull-to-refresh and
 * load-more. Every query ends in startSearchTask, which allows only one SearchTask at a time. The
 * task fetches the user's circle list, keeps names containing the keyword, and hands them to
 * showResults through onProgressUpdate. It then clears searchTask and updates the empty, error and
 * load-more state in onPostExecute. The keyword, page index and list are saved in the instance
 * state and restored in onCreate without a new request.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.http.ApiResult;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MyCircleSearchActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * A null query leaves the extra out, so the screen opens with no initial search.
	 */
	public static void start(Activity context, String query) {
		Intent intent = new Intent(context, MyCircleSearchActivity.class);
		if (query != null) {
			intent.putExtra("constant_data", query);
		}

		context.startActivity(intent);
	}

	private final List<CircleInfo> circles = new ArrayList<CircleInfo>();
	private DetailedCircleListAdapter adapter;

	private EditText searchEdit;
	private ListView listView;
	private PtrClassicFrameLayout refreshLayout;
	private SearchTask searchTask;

	private LoadingView loadingHelper;

	private SettingsApi currentUser;
	private LoadMoreHelper loadMoreHelper;
	private CircleActions listController;
	/**
	 * Page of the last results shown, set by showResults. Load-more asks for the page after it.
	 */
	private int pageIndex;
	/**
	 * Set only in onCreate from the initial keyword. Clearing the field searches it again.
	 */
	private String lastKeyword;
	/**
	 * Keyword of the current search, reused by load-more and pull-to-refresh.
	 */
	private String searchKeyword;
	private ImageView clearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		currentUser = Navigator.getSession(this);

		// 加载组件
		loadingHelper = new LoadingView(this, savedInstanceState);
		loadingHelper.setTextResources(R.string.searching, R.string.no_more_searchresult);
		loadMoreHelper = new LoadMoreHelper(this, savedInstanceState);

		initViews();

		if (savedInstanceState != null) {

			// Restoring fills the list and keyword without issuing a request, since the saved
			// results are shown as they were.
			List<CircleInfo> items = savedInstanceState.getParcelableArrayList("state_listdata");
			if (items != null && !items.isEmpty()) {
				circles.addAll(items);
			}

			searchKeyword = savedInstanceState.getString("state_name");

			pageIndex = savedInstanceState.getInt("state_pageIndex");
		} else {
			loadingHelper.hide();

			searchKeyword = getIntent().getStringExtra("constant_data");
		}

		adapter = new DetailedCircleListAdapter(this,currentUser, circles);
		listView.setAdapter(adapter);

		loadingHelper.setRetryListener(new LoadingView.RetryListener() {
			@Override
			public void onRetry() {
			}
		});

		loadMoreHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {// 加载更多
					@Override
					public boolean canLoadMore() {
						// Always reports true after asking for the next page, even when a running
						// task makes startSearchTask ignore the request.
						requestPage(pageIndex + 1, searchKeyword, false);
						return true;
					}
				});

		// Only a fresh start with a keyword searches at once, showing progress, for page 1.
		if (savedInstanceState == null && !TextUtils.isEmpty(searchKeyword)) {
			requestPage(1, searchKeyword, true);
		}
		
		listController = new CircleActions(this,currentUser);

		// 显示搜索关键词
		if (!TextUtils.isEmpty(searchKeyword)) {
			// Setting the text fires afterTextChanged with a non-empty field, which only shows the
			// clear button.
			searchEdit.setText(searchKeyword);
			lastKeyword = searchKeyword;
			searchEdit.setSelection(searchEdit.getText().length());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!circles.isEmpty()) {
			// The cast holds because circles is created as an ArrayList. An empty list is not
			// saved, and restore then starts with no items.
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) circles);
		}

		outState.putInt("state_pageIndex", pageIndex);

		loadingHelper.saveState(outState);

		loadMoreHelper.saveState(outState);

		if (searchKeyword != null) {
			outState.putString("state_name", searchKeyword);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {

		findViewById(R.id.tv_cancle).setOnClickListener(this);
		
		clearButton = (ImageView) findViewById(R.id.iv_delete);
		clearButton.setOnClickListener(this);
		searchEdit = (EditText) findView(R.id.et_search);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 搜索按钮的响应事件
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Returning false lets the editor continue its default handling of the action.
					submitSearch(searchEdit.getText().toString());
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				//输入文字后的状态  
					if(searchEdit.getText().length()>0) {
						clearButton.setVisibility(View.VISIBLE);
					}else {
						// An emptied field, for example after the clear button, re-runs the
						// initial keyword. When there was none, submitSearch only shows the prompt
						// toast.
						submitSearch(lastKeyword);
						clearButton.setVisibility(View.INVISIBLE);
					}
			}
		});

		listView = (ListView) findViewById(R.id.listview);

		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);

		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);

		loadingHelper.attachById(refreshLayout, R.id.empty_layout);

		loadMoreHelper.attachListView(listView);

		refreshLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Refresh reloads page 1 without forced progress. If there is no keyword or a task
				// is already running, the spinner is stopped at once.
				boolean requested = !TextUtils.isEmpty(searchKeyword) && requestPage(1, searchKeyword, false);
				if (!requested) {// 请求不成功，直接停止刷新
					refreshLayout.refreshComplete();
				}
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling is blocked while a search is running, so refresh cannot race a pending
				// task.
				return searchTask == null ? PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header) : false;
			}
		});
	}

	/**
	 * 异步搜索
	 * 
	 * @param keyword
	 */
	private void submitSearch(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			ToastUtil.showToast(this, R.string.request_search_text);
		} else {
			ToastUtil.hideKeyboard(this, searchEdit);

			searchKeyword = keyword;

			// A new keyword cancels any running task first, so startSearchTask accepts the new
			// page 1 request.
			if (searchTask != null) {
				searchTask.cancel(true);
				searchTask = null;
			}

			requestPage(1, searchKeyword, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null && item instanceof CircleInfo) {

			CircleInfo circle = (CircleInfo) item;

			// A logged-in user's circle is marked as a member before opening.
			if(Session.isLoggedIn(currentUser)) circle.setMember(true);
			
			CircleActivity.start(this, circle);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:// 取消按钮
			ToastUtil.hideKeyboard(this, searchEdit);
			finish();
			break;
		case R.id.iv_delete:// 清除按钮
			searchEdit.setText("");
			break;
		}
	}

	/**
	 * 请求数据
	 */
	private boolean requestPage(int pageIndex, String keyword, boolean forceShowsProgress) {
		return startSearchTask(pageIndex, keyword, forceShowsProgress);
	}

	private boolean startSearchTask(int pageIndex, String keyword, boolean showsProgress) {
		// Returns false and starts nothing while a task is pending. searchTask is cleared in
		// onPostExecute or by submitSearch.
		if (searchTask == null) {
			// From Honeycomb on, the task runs on the shared ThreadPools executor.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				searchTask = new SearchTask(pageIndex, keyword, showsProgress);
				searchTask.executeOnExecutor(ThreadPools.getExecutor());
			} else {
				searchTask = new SearchTask(pageIndex, keyword, showsProgress);
				searchTask.execute();
			}

			return true;
		}

		return false;
	}

	/**
	 * 显示查询数据
	 * 
	 * @param data
	 */
	private void showResults(int pageIndex, List<CircleInfo> data) {
		this.pageIndex = pageIndex;
		// Page 1 replaces the list and scrolls to the top, while later pages append. For example,
		// page 2 keeps page 1's items and adds its own after them.
		if (pageIndex == 1) {
			circles.clear();
		}
		circles.addAll(data);

		adapter.notifyDataSetChanged();

		if (pageIndex == 1) {
			listView.setSelection(0);
		}
	}

	private class SearchTask extends BaseTask<Void, Object, ApiResult> {

		/**
		 * A response with at least this many entries lets load-more offer another page.
		 */
		private static final int PAGE_SIZE = 20;

		private final int pageIndex;// 加载的是第几页
		private final String keyword;// 搜索关键词

		public SearchTask(int pageIndex, String keyword, boolean showProgress) {
			super(MyCircleSearchActivity.this, null, showProgress);

			this.pageIndex = pageIndex;
			this.keyword = keyword;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected ApiResult doInBackground(Void... params) {
			String userId = Session.getUserId(currentUser);
			// The page index and page size are not sent, so every page fetches the same full list.
			// Page 1 therefore holds every match, and later pages keep no entries.
			ApiResult apiResult = CircleActions.syncCircle(MyCircleSearchActivity.this.self, userId);
			if (apiResult != null && apiResult.isSuccess()) {
				List<CircleInfo> circles = (List<CircleInfo>)apiResult.getData();
				List<CircleInfo> circleResult = new ArrayList<CircleInfo>(circles);
				for (CircleInfo circle : circleResult) {
					// A circle whose name does not contain the keyword is removed, and so is every
					// circle when the page is above 1. Removal iterates over the copy so the
					// fetched list can shrink safely.
					if(pageIndex > 1 || !circle.getName().contains(keyword)) {
						circles.remove(circle);
					}
				}
				publishProgress(circles);
			}
			return apiResult;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			List<CircleInfo> data = (List<CircleInfo>) values[0];
			showResults(this.pageIndex, data);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			refreshLayout.refreshComplete();// 停止刷新
			// Cleared before the state updates so a following refresh or load-more can start a new
			// task.
			searchTask = null;

			if (result != null && result.isSuccess()) {
				List<CircleInfo> data = (List<CircleInfo>) result.getData();

				// The empty view reflects the whole shown list, not just this page.
				loadingHelper.showEmpty(circles.isEmpty());
				loadMoreHelper.setHasMore(data != null && data.size() >= PAGE_SIZE);
			} else {
				// A failed first page simply disables load-more, while a failed later page marks
				// the end of data. The error view appears only when nothing is shown.
				if (pageIndex == 1) {
					loadMoreHelper.setHasMore(false);
				} else {
					loadMoreHelper.markNoMoreData();
				}

				if (circles.isEmpty()) {
					loadingHelper.showError();
				} else {
					loadingHelper.showEmpty(false);
				}
			}
		}
	}
}
