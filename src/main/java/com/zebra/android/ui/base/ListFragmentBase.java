/*
 * Fragment base that shows one list with an optional status view for empty and error states and
 * optional paged loading. Subclasses fill in hooks: loadInBackground fetches a page on a
 * background thread, getLoadMorePage gives the next page number (zero or less means none), and
 * isEmpty tells whether the list has data. loadPage starts at most one ListLoadTask. Its result
 * returns on the UI thread to handleResult, which clears the task field, calls onResult, then
 * updates the load-more helper and the status view. The helpers are built in onCreate and attached
 * to views in onCreateView, so onCreate must run first.
 */
package com.zebra.android.ui.base;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.ApiClient;

import app.http.ApiResult;

import app.task.TaskRunner;

import app.concurrent.ThreadPools;

/**
 * 一个ListView的封装的Fragment，带有空数据view<br/>
 * 使用loadmore<br/>
 */
public abstract class ListFragmentBase extends CommonFragment {
    private ListView listView;
    private LoadMoreHelper loadMoreHelper;
    private LoadingView statusHelper;

    /**
     * The one load in flight. While it is non-null, loadPage refuses new requests. It is set back
     * to null in handleResult, or by the task when the fragment has no activity.
     */
    private ListLoadTask loadTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper exists only when useLoadMore is true, so later code checks the field for null
        // instead of calling useLoadMore again.
        if (this.useLoadMore()) {
            this.loadMoreHelper = new LoadMoreHelper(this.getActivity(), savedInstanceState);
            this.loadMoreHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
                @Override
                public boolean canLoadMore() {
                    // A positive page starts a non-refresh load and reports true. For example,
                    // page 3 calls loadPage(3, false). A value of 0 or the default -1 reports
                    // false and starts nothing.
                    int page = getLoadMorePage();
                    if (page > 0) {
                        loadPage(page, false);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        if (this.useStatusHelper()) {
            this.statusHelper = new LoadingView(this.getActivity(), savedInstanceState);
            statusHelper.setRetryListener(new LoadingView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry reloads as a refresh, so page 1 is requested and a non-empty list is
                    // scrolled back to its top.
                    loadPage(1, true);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each helper writes into the same bundle type it was built from in onCreate, so its state
        // follows the fragment through recreation.
        if (this.loadMoreHelper != null) {
            this.loadMoreHelper.saveState(outState);
        }

        if (this.statusHelper != null) {
            this.statusHelper.saveState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);

        this.listView = (ListView) view.findViewById(R.id.listview);
        this.isEmpty();

        if (savedInstanceState == null && this.shouldAutoLoad()) {}
        // empty_layout goes both to the status helper and to ListView.setEmptyView, so the
        // ListView itself swaps to that view while its adapter is empty.
        if (this.statusHelper != null) {
            View emptyView = view.findViewById(R.id.empty_layout);
            this.statusHelper.attachViews(null, emptyView);
            this.listView.setEmptyView(emptyView);
            this.onEmptyViewCreated(emptyView);
        }
        // onListViewReady runs before the load-more helper is attached, so subclass setup on the
        // list happens first.
        this.onListViewReady(listView);

        if (this.loadMoreHelper != null) {
            this.loadMoreHelper.attachListView(this.listView);
        }

        return view;
    }

    protected void onEmptyViewCreated(View emptyView) {

    }

    protected void onListViewReady(ListView lv) {

    }

    protected void onStatusHelperReady(LoadingView statusHelper) {

    }

    protected boolean useStatusHelper() {
        return true;
    }

    protected boolean shouldAutoLoad() {
        return true;
    }

    protected boolean useLoadMore() {
        return true;
    }

    /**
     * Next page to request, or zero or less when there are no more pages. The default -1 keeps
     * load-more from ever starting a load.
     */
    protected int getLoadMorePage() {
        return -1;
    }

    /**
     * Brings the status view in line with the data. With showEmptyView true, the empty state
     * follows isEmpty. Otherwise an empty list shows the error state and a non-empty list hides
     * the empty state.
     */
    protected void refreshState(boolean showEmptyView) {
        boolean isEmptyItem = this.isEmpty();

        if (isEmptyItem) {

        } else {

        }

        if (this.statusHelper != null) {
            if (showEmptyView) {
                statusHelper.showEmpty(this.isEmpty());
            } else if (this.isEmpty()) {
                statusHelper.showError();
            } else {
                statusHelper.showEmpty(false);
            }
        }
    }

    protected void onDataLoaded() {

    }

    /**
     * 加载指定页
     *
     * @param page
     * @param isRefresh 是否刷新，为true时从第一页重新加载
     */
    protected boolean loadPage(final int page, final boolean isRefresh) {
        // Returns false with no side effects while a load runs, so a refresh or load-more that
        // overlaps it is dropped, not queued.
        if (this.loadTask != null) {
            return false;
        }

        if (isRefresh && this.listView.getCount() > 0) {
            this.listView.setSelection(0);
        }

        // A refresh ignores the page argument. For example, loadPage(5, true) starts a task for
        // page 1.
        if (isRefresh) {
            this.loadTask = this.startLoadTask(1, true);
        } else {
            this.loadTask = this.startLoadTask(page, isRefresh);
        }

        return true;
    }

    private ListLoadTask startLoadTask(int page, boolean isRefresh) {
        ListLoadTask task = new ListLoadTask(this, page, isRefresh);

        // From HONEYCOMB on, the task runs on the executor from ThreadPools. Older platforms use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            task.execute(new Void[0]);
        }

        return task;
    }

    protected void onProgress(int page, Object... progress) {
    }

    /**
     * Runs on the worker thread. A subclass fetches the page here and may call task.run(...) to
     * publish progress, which reaches onProgress on the UI thread. A null return is handled as a
     * failure.
     */
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh) {
        return null;
    }

    protected void onResult(ApiResult result) {

    }

    /**
     * loadTask is cleared before onResult, so onResult may start the next load straight away.
     */
    private void handleResult(ApiResult result, int page) {
        this.loadTask = null;

        onResult(result);

        // hasMore is read from getLoadMorePage after onResult has run, so a subclass should update
        // its next-page value in onResult.
        if (result != null && result.isSuccess()) {
            if (this.loadMoreHelper != null) {
                int nextPage = this.getLoadMorePage();
                this.loadMoreHelper.setHasMore(nextPage > 0);
            }

            if (this.statusHelper != null) {
                this.statusHelper.showEmpty(isEmpty());
            }
        } else {
            // A null or failed result shows the error. A failed page 1 turns load-more off, while
            // a failed later page calls onLoadComplete.
            ApiClient.showResultError(this.getActivity(), result);

            if (this.loadMoreHelper != null) {
                if (page == 1) {
                    this.loadMoreHelper.setHasMore(false);
                } else {
                    this.loadMoreHelper.onLoadComplete();
                }
            }

            if (this.statusHelper != null) {
                // Without data the error state is shown. With data, the loaded rows stay visible
                // and the empty state is hidden.
                if (this.isEmpty()) {
                    this.statusHelper.showError();
                } else {
                    this.statusHelper.showEmpty(false);
                }
            }
        }
    }

    /**
     * Whether the list holds no data. It is read after each load to choose between the empty,
     * error and content states.
     */
    protected abstract boolean isEmpty();

    /**
     * Holds a strong reference to the fragment. A null getActivity() marks the fragment as
     * detached; the result is then dropped and loadTask is cleared on that instance.
     */
    static class ListLoadTask extends AsyncTask implements TaskRunner {
        private final ListFragmentBase fragment;
        private final int page;
        private final boolean refresh;

        public ListLoadTask(ListFragmentBase fragment, int page, boolean refresh) {
            this.fragment = fragment;
            this.page = page;
            this.refresh = refresh;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Progress is passed on only while the fragment still has an activity.
            if (this.fragment.getActivity() != null) {
                this.fragment.onProgress(this.page, values);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // The raw AsyncTask passes an Object, which is cast to the ApiResult that runLoad
            // returned.
            onPostResult((ApiResult) o);
        }

        protected void onPostResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);

            if (this.fragment.getActivity() != null) {
                this.fragment.handleResult(apiResult, this.page);
            } else {
                this.fragment.loadTask = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runLoad((Void[]) params);
        }

        protected ApiResult runLoad(Void... args) {
            // A fragment with no activity skips the load and returns null. onPostResult then
            // clears loadTask or hands the null result to handleResult.
            if (this.fragment.getActivity() == null) {
                return null;
            }

            return this.fragment.loadInBackground(this, this.page, this.refresh);
        }

        @Override
        public void run(Object... progress) {
            // Exposes publishProgress through TaskRunner, so loadInBackground can report progress
            // from the worker thread.
            this.publishProgress(progress);
        }
    }
}
