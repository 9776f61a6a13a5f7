/*
 * Activity base for a pull-to-refresh list with two refresh frames, one around the list and one
 * around the empty layout, both driven by the same handler. onCreate sets the content view and the
 * status helper. initViews must run after that, because it looks up views in that layout and wires
 * refreshing and load-more. Loads run in ActivityLoadTask, which holds the activity weakly and
 * passes the value from getRequestParam to loadInBackground. handleResult then stops both refresh
 * spinners, updates the helpers and shows the frame that matches isEmpty.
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.ref.WeakReference;

/**
 * 一个下拉刷新的封装的activity，带有空数据view<br/>
 * 使用pulltoRefresh以及loadmore<br/>
 * 请尽量使用例如onListViewReady等方法来实现比较复杂的操作<br/>
 */
public abstract class RefreshListActivityBase extends ActivityBase {
    private ListView listView;
    private PtrClassicFrameLayout refreshLayout;
    private PtrClassicFrameLayout emptyRefreshLayout;
    private LoadMoreHelper loadMoreHelper;
    private LoadingView statusHelper;

    /**
     * The one load in flight. While it is non-null, requestPage refuses new requests. handleResult
     * clears it.
     */
    private ActivityLoadTask loadTask = null;

    /**
     * Shared by both frames. If a load is already running, loadPage returns false and both
     * spinners are stopped at once, so neither frame waits for a result this pull did not start.
     */
    private final PtrDefaultHandler refreshHandler = new PtrDefaultHandler() {
        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            if (!loadPage(1, true)) {
                refreshLayout.refreshComplete();
                emptyRefreshLayout.refreshComplete();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A positive id from close() replaces the default layout. The default 0 picks
        // activity_refreshlist or activity_refreshlist_emptybutton, depending on useStatusLayout.
        int layoutResId = close();
        if (this.useStatusLayout()) {
            if (layoutResId > 0) {
                setContentView(layoutResId);
            } else {
                setContentView(R.layout.activity_refreshlist);
            }

            this.statusHelper = new LoadingView(this, savedInstanceState);
            // onStatusHelperReady runs right after the helper is built, before the retry listener
            // is set and before any view is attached to it.
            onStatusHelperReady(statusHelper);
            statusHelper.setRetryListener(new LoadingView.RetryListener() {
                @Override
                public void onRetry() {
                    loadPage(1, true);
                }
            });

            // On a fresh start with auto-load on, the status view starts out hidden.
            if (savedInstanceState == null && this.shouldAutoLoad()) {
                statusHelper.hide();

            }
        } else {
            if (layoutResId > 0) {
                setContentView(layoutResId);
            } else {
                setContentView(R.layout.activity_refreshlist_emptybutton);
            }
        }
    }
    protected int close(){
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.loadMoreHelper != null) {
            this.loadMoreHelper.saveState(outState);
        }

        if (this.statusHelper != null) {
            this.statusHelper.saveState(outState);
        }
    }

    /**
     * 初始化部分元素
     */
    protected void initViews(Bundle savedInstanceState) {
        // The layout set in onCreate must contain these ids. A missing refresh frame throws at
        // setPtrHandler.
        this.listView = (ListView) this.findViewById(R.id.listview);
        this.refreshLayout = (PtrClassicFrameLayout) this.findViewById(R.id.pulltorefresh_layout);

        this.emptyRefreshLayout = (PtrClassicFrameLayout)this.findViewById(R.id.pulltorefresh_layout_empty);

        this.refreshLayout.setPtrHandler(refreshHandler);

        this.emptyRefreshLayout.setPtrHandler(refreshHandler);

        boolean isEmptyItem = this.isEmpty();

        // On a restore or with auto-load on, an empty list shows the empty frame and a non-empty
        // list shows the list frame. On a fresh start with auto-load off, both frames keep their
        // layout visibility.
        if (savedInstanceState != null || this.shouldAutoLoad()) {
            if (isEmptyItem) {
                this.refreshLayout.setVisibility(View.GONE);
                this.emptyRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                this.refreshLayout.setVisibility(View.VISIBLE);
                this.emptyRefreshLayout.setVisibility(View.GONE);
            }
        }

        View emptyView = this.findViewById(R.id.empty_layout);
        if (this.statusHelper != null) {
            // The status helper looks up empty_layout by id itself. Here the list's setEmptyView
            // is not set.
            this.statusHelper.attachById(null, R.id.empty_layout);
        }
        this.onEmptyViewCreated(emptyView);
        this.onListViewReady(this.listView);

        // The load-more helper is created here, after onListViewReady, so it exists only once
        // initViews has run.
        if (useLoadMore()) {
            this.loadMoreHelper = new LoadMoreHelper(this, savedInstanceState);
            this.loadMoreHelper.attachListView(this.listView);
            this.loadMoreHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
                @Override
                public boolean canLoadMore() {
                    // A positive page starts a non-refresh load. For example, page 2 calls
                    // loadPage(2, false) and reports true. A value of zero or less reports false.
                    int page = getLoadMorePage();
                    if (page > 0) {
                        loadPage(page, false);
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    protected void onEmptyViewCreated(View emptyView) {

    }

    protected void onListViewReady(ListView lv) {

    }

    protected void onStatusHelperReady(LoadingView statusHelper) {

    }

    /**
     * 是否自动加载第一页<br/>
     * 子类如果需要在加载数据前静默调用一些设置，请将该方法复写
     */
    protected boolean shouldAutoLoad() {
        return true;
    }

    protected boolean useStatusLayout() {
        return true;
    }

    protected boolean useLoadMore() {
        return true;
    }

    protected int getLoadMorePage() {
        return -1;
    }

    /**
     * 刷新状态
     */
    protected void refreshState(boolean showEmptyView) {
        // Frames are switched only when the list is empty. A non-empty list leaves frame
        // visibility as it is, and handleResult does the full switch.
        boolean isEmptyItem = this.isEmpty();

        if (isEmptyItem) {
            if (isEmptyItem) {
                this.refreshLayout.setVisibility(View.GONE);
                this.emptyRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                this.refreshLayout.setVisibility(View.VISIBLE);
                this.emptyRefreshLayout.setVisibility(View.GONE);
            }
        }

        if (this.statusHelper != null) {
            // With showEmptyView true, the empty state follows isEmpty. Otherwise an empty list
            // shows the error state and a non-empty list hides the empty state.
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
        // loadPage scrolls a non-empty list to the top on refresh. Calling requestPage with
        // scrollToTop false refreshes without moving the list.
        return this.requestPage(page, isRefresh, true);
    }

    protected boolean requestPage(final int page, final boolean isRefresh, final boolean scrollToTop) {
        // Returns false with no side effects while a load runs, so overlapping requests are
        // dropped.
        if (this.loadTask != null) {
            return false;
        }

        if (isRefresh && this.listView.getCount() > 0 && scrollToTop) {
            this.listView.setSelection(0);
        }

        // A refresh always asks for page 1. For example, requestPage(4, true, false) loads page 1.
        if (isRefresh) {
            this.loadTask = this.startLoadTask(1, true);
        } else {
            this.loadTask = this.startLoadTask(page, isRefresh);
        }

        return true;
    }

    private ActivityLoadTask startLoadTask(int page, boolean isRefresh) {
        // The request parameter is read on the UI thread once per task. The same reference then
        // goes to onProgress and loadInBackground for that task.
        Object param = this.getRequestParam();

        ActivityLoadTask task = new ActivityLoadTask(this, page, isRefresh, param);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            task.execute(new Void[0]);
        }

        return task;
    }

    /**
     * 获取请求参数，子类如需使用，则实现该函数
     */
    protected Object getRequestParam() {
        return null;
    }

    protected void onProgress(int page, Object param, Object... progress) {
    }

    /**
     * Runs on the worker thread with the task's captured parameter. Call task.run(...) to publish
     * progress. A null return counts as failure.
     */
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh, Object param) {
        return null;
    }

    protected void onResult(ApiResult result) {

    }

    private void handleResult(ApiResult result, int page) {
        // Both spinners are stopped first, whichever frame started the pull.
        this.refreshLayout.refreshComplete();
        this.emptyRefreshLayout.refreshComplete();

        // Cleared before onResult, so onResult may start another load.
        this.loadTask = null;
        onResult(result);

        if (result != null && result.isSuccess()) {
            if (this.loadMoreHelper != null) {
                int nextPage = this.getLoadMorePage();
                // The next page is read after onResult, so hasMore reflects the page value the
                // subclass set there.
                this.loadMoreHelper.setHasMore(nextPage > 0);
            }

            if (this.statusHelper != null) {
                this.statusHelper.showEmpty(isEmpty());
            }
        } else {
            ApiClient.showResultError(this, result);

            if (this.loadMoreHelper != null) {
                // On failure, a failed page 1 turns load-more off, while a failed later page calls
                // onLoadComplete.
                if (page == 1) {
                    this.loadMoreHelper.setHasMore(false);
                } else {
                    this.loadMoreHelper.onLoadComplete();
                }
            }

            if (this.statusHelper != null) {
                if (this.isEmpty()) {
                    this.statusHelper.showError();
                } else {
                    this.statusHelper.showEmpty(false);
                }
            }
        }

        // Ends by showing exactly one frame. For example, a failed first load with no rows shows
        // the empty frame, whose spinner was already stopped above.
        if (this.isEmpty()) {
            this.refreshLayout.setVisibility(View.GONE);
            this.emptyRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            this.refreshLayout.setVisibility(View.VISIBLE);
            this.emptyRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 判断ListView中的数据是否为空
     */
    protected abstract boolean isEmpty();

    static class ActivityLoadTask extends AsyncTask implements TaskRunner {
        /**
         * Held weakly, so a pending load does not keep the activity reachable. Once the activity
         * is collected, progress and the result are dropped and loadInBackground is skipped.
         */
        private final WeakReference<RefreshListActivityBase> activityRef;
        private final int page;
        private final boolean refresh;
        private final Object param;

        public ActivityLoadTask(RefreshListActivityBase activity, int page, boolean refresh, Object param) {
            this.activityRef = new WeakReference<>(activity);
            this.page = page;
            this.refresh = refresh;
            this.param = param;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            RefreshListActivityBase activity = this.activityRef.get();
            if (activity != null) {
                activity.onProgress(this.page, this.param, values);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onPostResult((ApiResult) o);
        }

        protected void onPostResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);

            RefreshListActivityBase activity = this.activityRef.get();
            if (activity != null) {
                activity.handleResult(apiResult, this.page);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runLoad((Void[]) params);
        }

        protected ApiResult runLoad(Void... args) {
            // Checked again on the worker thread. A collected activity yields null, and that null
            // result is never delivered, because the cleared reference stays cleared in
            // onPostResult.
            RefreshListActivityBase activity = this.activityRef.get();

            if (activity == null) {
                return null;
            }

            return activity.loadInBackground(this, this.page, this.refresh, this.param);
        }

        @Override
        public void run(Object... progress) {
            // Exposes publishProgress through TaskRunner, so loadInBackground can report progress
            // from the worker thread.
            this.publishProgress(progress);
        }
    }
}
