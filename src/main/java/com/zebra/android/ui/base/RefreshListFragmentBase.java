/*
 * Fragment base for a pull-to-refresh list. It keeps two refresh frames, one for the list and one
 * for the empty layout, that share one handler, and shows the frame that matches isEmpty2.
 * useRefreshLayout chooses both the layout and whether a status helper is built. When it is false,
 * a loading image, loading text, a tip and a find button are taken from the layout and toggled
 * directly. RefreshLoadTask is an inner class that reaches the fragment's fields directly. Its
 * result path stops both spinners, clears loadTask, calls showErrorState (which calls onResult),
 * then updates load-more, the status view and the frames.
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 一个下拉刷新的封装的Fragment，带有空数据view<br/>
 * 使用pulltoRefresh以及loadmore<br/>
 * 请尽量使用例如onListViewReady等方法来实现比较复杂的操作
 */
public abstract class RefreshListFragmentBase extends CommonFragment {
    private ListView listView;
    private PtrClassicFrameLayout refreshLayout;
    private PtrClassicFrameLayout emptyRefreshLayout;
    private LoadMoreHelper loadMoreHelper;
    /**
     * These four views are looked up only in the emptybutton layout and stay null with the refresh
     * layout, so each use checks for null.
     */
    private View commonRefreshImg;
    private View loadingTipsView;
    private View tipView;
    private View findButton;
    private LoadingView statusHelper;

    /**
     * The one load in flight. While it is non-null, loadPage refuses new requests. onPostResult
     * clears it.
     */
    private RefreshLoadTask loadTask = null;

    /**
     * Shared by both frames. If a load is already running, both spinners are stopped at once
     * instead of waiting for an unrelated result.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before any view exists and attached to the list in onCreateView.
        if (this.useLoadMore()) {
            this.loadMoreHelper = new LoadMoreHelper(this.getActivity(), savedInstanceState);
            this.loadMoreHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
                @Override
                public boolean canLoadMore() {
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

        // The status helper depends on useRefreshLayout. Without it, the emptybutton layout's four
        // views show the loading and error states instead.
        if (this.useRefreshLayout()) {
            this.statusHelper = new LoadingView(this.getActivity(), savedInstanceState);

            statusHelper.setRetryListener(new LoadingView.RetryListener() {
                @Override
                public void onRetry() {
                    loadPage(1, true);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.loadMoreHelper != null) {
            this.loadMoreHelper.saveState(outState);
        }

        if (this.statusHelper != null) {
            this.statusHelper.saveState(outState);
        }
    }

    protected boolean useRefreshLayout() {
        return true;
    }

    protected boolean useLoadMore() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        if (this.useRefreshLayout()) {
            view = inflater.inflate(R.layout.refresh_list_layout, null);
        } else {
            view = inflater.inflate(R.layout.refresh_list_emptybutton_layout, null);

            this.commonRefreshImg = view.findViewById(R.id.common_refresh_img);
            this.loadingTipsView = view.findViewById(R.id.comm_tv_loading_tips);
            this.tipView = view.findViewById(R.id.tip);
            this.findButton = view.findViewById(R.id.bt_find);
        }

        this.listView = (ListView) view.findViewById(R.id.listview);
        // Attached right after the list is found, so onListViewReady later sees the list with the
        // load-more helper already in place.
        if (this.loadMoreHelper != null) {
            this.loadMoreHelper.attachListView(this.listView);
        }
        this.refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pulltorefresh_layout);
        this.emptyRefreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pulltorefresh_layout_empty);

        this.refreshLayout.setPtrHandler(refreshHandler);

        this.emptyRefreshLayout.setPtrHandler(refreshHandler);

        // On a restore or with auto-load on, the frame is chosen from isEmpty2. On a fresh start
        // with auto-load off, both frames keep their layout visibility.
        boolean isEmptyItem = this.isEmpty2();

        if (savedInstanceState != null || this.shouldAutoLoad()) {
            if (isEmptyItem) {
                this.refreshLayout.setVisibility(View.GONE);
                this.emptyRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                this.refreshLayout.setVisibility(View.VISIBLE);
                this.emptyRefreshLayout.setVisibility(View.GONE);
            }
        }
        View emptyView = view.findViewById(R.id.empty_layout);
        if (this.statusHelper != null) {
            this.statusHelper.attachViews(null, emptyView);
        }

        this.onEmptyViewCreated(emptyView);
        this.onListViewReady(this.listView);

        // onStatusHelperReady runs after the subclass view hooks and after the helper has the
        // empty view. A fresh auto-loading start then hides the status view.
        if (this.statusHelper != null) {
            this.onStatusHelperReady(this.statusHelper);

            if (savedInstanceState == null && this.shouldAutoLoad()) {
                statusHelper.hide();
            }
        }
        return view;
    }

    protected void onEmptyViewCreated(View emptyView) {

    }

    protected void onListViewReady(ListView lv) {

    }

    protected boolean shouldAutoLoad() {
        return true;
    }

    protected void onStatusHelperReady(LoadingView statusHelper) {

    }

    protected int getLoadMorePage() {
        return -1;
    }

    protected void refreshState(boolean showEmptyView) {
        // Only an empty list switches frames here. Any exception while switching is printed and
        // swallowed, so the status update below still runs.
        boolean isEmptyItem = this.isEmpty2();

        try {
            if (isEmptyItem) {
                if (isEmptyItem) {
                    this.refreshLayout.setVisibility(View.GONE);
                    this.emptyRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    this.refreshLayout.setVisibility(View.VISIBLE);
                    this.emptyRefreshLayout.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (this.statusHelper != null) {
            // With showEmptyView true, the empty state follows isEmpty2. Otherwise an empty list
            // shows the error state and a non-empty list hides the empty state.
            if (showEmptyView) {
                statusHelper.showEmpty(this.isEmpty2());
            } else if (this.isEmpty2()) {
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
        // Returns false with no side effects while a load runs, so overlapping requests are
        // dropped.
        if (this.loadTask != null) {
            return false;
        }

        if (isRefresh && this.listView.getCount() > 0) {
            this.listView.setSelection(0);
        }

        // A refresh ignores the page argument and loads page 1.
        if (isRefresh) {
            this.loadTask = this.startLoadTask(1, true);
        } else {
            this.loadTask = this.startLoadTask(page, isRefresh);
        }

        // Keyed on the page argument, not on isRefresh. loadPage(1, false) shows the loading image
        // and text and hides the tip and find button, while loadPage(3, true) loads page 1 but
        // leaves these views unchanged.
        if (page == 1) {
            if (this.commonRefreshImg != null) {
                this.commonRefreshImg.setVisibility(View.VISIBLE);
            }

            if (this.loadingTipsView != null) {
                this.loadingTipsView.setVisibility(View.VISIBLE);
            }

            if (this.tipView != null) {
                this.tipView.setVisibility(View.GONE);
            }

            if (this.findButton != null) {
                this.findButton.setVisibility(View.GONE);
            }
        }

        return true;
    }

    private RefreshLoadTask startLoadTask(int page, boolean isRefresh) {
        // The task is an inner class, so it holds this fragment for as long as it runs.
        RefreshLoadTask task = new RefreshLoadTask(page, isRefresh);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            task.execute(new Void[0]);
        }

        return task;
    }

    /**
     * Called on the UI thread with whatever loadInBackground passed to task.run. No page number is
     * given.
     */
    protected void onProgress(Object... progress) {
    }

    /**
     * Runs on the worker thread. runLoad calls it without checking whether the fragment still has
     * an activity. A null return counts as failure.
     */
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh) {
        return null;
    }

    /**
     * Runs after every delivered result, success or failure. It hides the loading image and text,
     * shows the tip and find button, and then calls onResult, so overriding it without calling
     * super skips onResult.
     */
    protected void showErrorState(ApiResult result) {
        try {
            if (commonRefreshImg != null) {
                commonRefreshImg.setVisibility(View.GONE);
            }

            if (loadingTipsView != null) {
                loadingTipsView.setVisibility(View.GONE);
            }

            if (tipView != null) {
                tipView.setVisibility(View.VISIBLE);
            }

            if (findButton != null) {
                findButton.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.onResult(result);
    }

    protected void onResult(ApiResult result) {

    }

    /**
     * 判断数据是否为空
     *
     * @return 如果为空则为true<br/>
     * 不为空则为false.
     */
    protected abstract boolean isEmpty2();

    class RefreshLoadTask extends AsyncTask implements TaskRunner {
        private final int page;
        private final boolean refresh;

        public RefreshLoadTask(int page, boolean refresh) {
            this.page = page;
            this.refresh = refresh;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            if (getActivity() != null) {
                onProgress(values);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onPostResult((ApiResult) o);
        }

        protected void onPostResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);

            // If the fragment is detached or not added, the result is dropped and loadTask is
            // cleared.
            if (getActivity() == null || !isAdded()) {
                loadTask = null;
                return;
            }

            // Spinner exceptions are caught so the remaining result handling still runs.
            try {
                if (refreshLayout != null) {
                    refreshLayout.refreshComplete();
                }

                if (emptyRefreshLayout != null) {
                    emptyRefreshLayout.refreshComplete();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            // Cleared after the spinners stop and before onResult, so onResult may start the next
            // load.
            loadTask = null;

            showErrorState(apiResult);

            // On a null or failed result, a failed page 1 turns load-more off, while a failed
            // later page calls onLoadComplete. The status view shows the error state only when
            // there is no data.
            if (apiResult == null || !apiResult.isSuccess()) {
                ApiClient.showResultError(getActivity(), apiResult);

                if (loadMoreHelper != null) {
                    if (page == 1) {
                        loadMoreHelper.setHasMore(false);
                    } else {
                        loadMoreHelper.onLoadComplete();
                    }
                }

                if (statusHelper != null) {
                    if (isEmpty2()) {
                        statusHelper.showError();
                    } else {
                        statusHelper.showEmpty(false);
                    }
                }
            } else {
                if (loadMoreHelper != null) {
                    // Read after onResult has run through showErrorState, so the next-page value
                    // the subclass set there decides hasMore.
                    int nextPage = getLoadMorePage();
                    loadMoreHelper.setHasMore(nextPage > 0);
                }

                if (statusHelper != null) {
                    statusHelper.showEmpty(isEmpty2());
                }
            }

            try {
                // Ends by showing exactly one frame, chosen from isEmpty2. Exceptions are printed
                // and ignored.
                if (isEmpty2()) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyRefreshLayout.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return runLoad((Void[]) params);
        }

        protected ApiResult runLoad(Void... args) {
            // Loads with no check on the fragment's state, unlike the activity and list bases.
            return loadInBackground(this, this.page, this.refresh);
        }

        @Override
        public void run(Object... progress) {
            // Exposes publishProgress through TaskRunner, so loadInBackground can report progress
            // from the worker thread.
            this.publishProgress(progress);
        }
    }
}
