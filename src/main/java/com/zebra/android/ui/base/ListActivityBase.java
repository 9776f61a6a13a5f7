/*
 * Runs paged list loading for subclass screens, with at most one load in flight. onCreate sets the
 * layout and the optional retry/empty LoadingView, and subclasses must then call initViews to wire
 * the list, empty view and load-more footer. requestPage starts a LoadTask, which calls
 * loadInBackground on a pool thread and sends the result to onLoadFinished on the UI thread.
 * onLoadFinished clears the in-flight task, passes the result to onDataLoaded, and then sets the
 * footer and loading view from getNextPage and isListEmpty. The task holds the activity weakly, so
 * a load that outlives the screen does nothing.
 */
package com.zebra.android.ui.base;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.http.ApiResult;
import app.task.TaskRunner;

import app.concurrent.ThreadPools;

import java.lang.ref.WeakReference;

/**
 * List activity base: at most one page load at a time, with an optional retry/empty view and
 * load-more footer; subclasses supply the data through loadInBackground and isListEmpty.
 */
public abstract class ListActivityBase extends ActivityBase {

	private ListView listView;
	private LoadMoreHelper loadMoreView;
	private LoadingView refreshView;
	/**
	 * Non-null exactly while a load runs; requestPage uses it as its guard, and onLoadFinished
	 * clears it.
	 */
	private LoadTask loadTask;
	
    public ListActivityBase() {
    	loadTask = null;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A layout id of 0 or less selects the default activity_list layout.
		int layoutId = getLayoutResId();
		if (layoutId > 0) {
			setContentView(layoutId);
		} else {
			setContentView(R.layout.activity_list);
		}
		if (useRefreshView()) {
			refreshView = new LoadingView(this, savedInstanceState);
			onRefreshViewReady(refreshView);
			// Retry always reloads page 1 as a refresh.
			refreshView.setRetryListener(new LoadingView.RetryListener() {

				@Override
				public void onRetry() {
					requestPage(1, true);
				}
			});
		}
		// On a fresh start with loadOnStart true the loading view is hidden; after a restore it is
		// left as it was constructed.
		if (savedInstanceState == null) {
			if (refreshView != null) {
				if (loadOnStart()) {
					refreshView.hide();
				}
			} 
		}
	}

	protected int getLayoutResId() {
		return 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (loadMoreView != null) {
			loadMoreView.saveState(outState);
		}
		if (refreshView != null) {
			refreshView.saveState(outState);
		}
	}

	/**
	 * onCreate does not call this, so subclasses must call it once content is set; until then
	 * listView is null, and a refresh request would throw.
	 */
	protected void initViews(Bundle savedInstanceState) {
		listView = (ListView) findViewById(R.id.listview);
		if (isListEmpty()) {
		}
		if (savedInstanceState == null) {
			if (loadOnStart()) {
				
			}
		}
		
		if (refreshView != null) {
			View emptyView = findViewById(R.id.empty_layout);
			// The loading view and the list share the same empty_layout, so retry and error states
			// take the list's place when it has no rows.
			refreshView.attachById(null, R.id.empty_layout);
			listView.setEmptyView(emptyView);
			onEmptyViewReady(emptyView);
		}
		onListViewReady(listView);
		
		if (useLoadMore()) {
			loadMoreView = new LoadMoreHelper(this, savedInstanceState);
			loadMoreView.attachListView(listView);
			loadMoreView
					.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
						
						@Override
						public boolean canLoadMore() {
							boolean loaded = false;
							int nextPage = getNextPage();
							if (nextPage > 0) {
								requestPage(nextPage, false);
								loaded = true;
							}
							return loaded;
						}
					});
		} 
	}

	protected void onEmptyViewReady(View emptyView) {
	}

	protected void onListViewReady(ListView listView) {
	}

	protected void onRefreshViewReady(LoadingView loadingView) {
	}

	protected boolean useRefreshView() {
		return true;
	}

	protected boolean loadOnStart() {
		return true;
	}

	protected boolean useLoadMore() {
		return true;
	}

	/**
	 * A positive value is the page to load next; 0 or less means no more pages.
	 */
	protected int getNextPage() {
		return -1;
	}

	/**
	 * 更新加载状态显示
	 * 
	 * @param success
	 *            true:加载完毕，false:加载出错
	 */
	protected void updateLoadState(boolean success) {
		if (isListEmpty()) {
		}
		// On failure the error view is shown only when the list is empty; with rows present the
		// error state is not shown and the rows stay.
		if (refreshView != null) {
			if (success) {
				refreshView.showEmpty(isListEmpty());
			} else {
				if (isListEmpty()) {
					refreshView.showError();
				} else {
					refreshView.showEmpty(false);
				}
			}
		}
	}

	protected void onLoadStarted() {

	}

	/**
	 * Returns false and does nothing while a load runs. A refresh scrolls to the top and always
	 * loads page 1, so requestPage(3, true) loads page 1.
	 */
	protected boolean requestPage(int page, boolean refresh) {
		if (loadTask == null) {
			if (refresh && listView.getCount() > 0) {
				listView.setSelection(0);
			}
			if (refresh) {
				loadTask = startLoadTask(1, true);
			} else {
				loadTask = startLoadTask(page, refresh);
			}
			return true;
		}
		return false;
	}
	
	protected abstract boolean isListEmpty();
	
	
	private LoadTask startLoadTask(int page, boolean refresh) {
		LoadTask loadTask = new LoadTask(this, page, refresh);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			loadTask.execute();
		}
		return loadTask;
	}
	static class LoadTask extends AsyncTask<Void, Object, ApiResult> implements TaskRunner {
		
		/**
		 * Weak, so the task keeps no collected activity alive; doInBackground then returns null
		 * and the result callbacks are skipped.
		 */
		private final WeakReference<ListActivityBase> activityRef;
		private final int page;
		private final boolean forceRefresh;
		
		public LoadTask(ListActivityBase activity, int page, boolean refresh) {
			this.activityRef = new WeakReference<ListActivityBase>(activity);
			this.page = page;
			this.forceRefresh = refresh;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			ListActivityBase activity = activityRef.get();
			if (activity != null) {
				activity.onProgress(page, values);
			}
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onResultReady(result);
		}
		
		protected void onResultReady(ApiResult result) {
			// Runs on the UI thread after the background load, so onLoadFinished may update views.
			super.onPostExecute(result);
			ListActivityBase activity = activityRef.get();
			if (activity != null) {
				activity.onLoadFinished(result, page);
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiResult result;
			ListActivityBase activity = activityRef.get();
			if (activity == null) {
				result = null;
			} else {
				// Runs on a pool thread; subclasses must not touch views inside loadInBackground.
				result = activity.loadInBackground(this, page, forceRefresh);
			}
			return result;
		}

		@Override
		public void run(Object... values) {
			// Gives loadInBackground a way, through TaskRunner, to send values that arrive in
			// onProgress on the UI thread.
			publishProgress(values);
		}
		
    }

	protected void onProgress(int page, Object... values) {
	}

	/**
	 * The default null result is handled in onLoadFinished as a failure.
	 */
	protected ApiResult loadInBackground(TaskRunner runner, int page, boolean refresh) {
		return null;
	}

    protected void onDataLoaded(ApiResult result) {
	}

	protected void onLoadFinished(ApiResult result, int page) {
		// Cleared first, so onDataLoaded or the footer can start the next request.
		loadTask = null;
		onDataLoaded(result);
		if (result != null && result.isSuccess()) {
			if (loadMoreView != null) {
				int nextPage = getNextPage();
				loadMoreView.setHasMore(nextPage > 0);
			}
			if (refreshView != null) {
				refreshView.showEmpty(isListEmpty());
			}
		} else {
			ApiClient.showResultError(this, result);
			if (loadMoreView != null) {
				// A failed first page turns load-more off; a failed later page only ends the
				// footer's loading state and leaves hasMore as it was.
				if (page == 1) {
					loadMoreView.setHasMore(false);
				} else {
					loadMoreView.onLoadComplete();
				}
			}
			if (refreshView != null) {
				if (isListEmpty()) {
					refreshView.showError();
				} else {
					refreshView.showEmpty(false);
				}
			}
		}
	}
}
