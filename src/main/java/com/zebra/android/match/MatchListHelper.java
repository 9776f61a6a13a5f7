/*
 * Drives a paged match list for a host Activity, with no category or filter in its requests and a
 * login check before a match opens. The host builds it with its saved state, calls bindView once
 * the layout is inflated and forwards saveState. bindView must run before any request, since
 * requestPage reads listView. HelperPageLoadTask publishes each fetched page into applyPage, which
 * rewrites the shared matches list behind the adapter, and onResult then sets load-more,
 * empty/error and layout states. pageLoadTask is non-null while a load runs, and any request made
 * meanwhile is dropped.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;

import app.data.session.AccountFlow;
import app.data.session.Session;

import app.api.BattleApi;

import app.concurrent.ThreadPools;

import app.http.ApiResult;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助赛事列表类执行匹配赛事任务
 */
public class MatchListHelper implements AdapterView.OnItemClickListener  {

    private final Activity activity;

    private HelperPageLoadTask pageLoadTask;

    private LoadingView lightStateView;
    private LoadMoreHelper loadMoreController;
    private MatchListAdapter adapter;

    private ListView listView;
    private PtrClassicFrameLayout refreshLayout, emptyRefreshLayout;

    private final SettingsApi session;
    /**
     * Backing list the adapter reads; page 1 results replace it and later pages are appended.
     */
    private final List<Match> matches = new ArrayList<Match>();
    /**
     * Last applied page; its page number and hasNext flag decide the next load-more request.
     */
    private MatchPageListEntry pageData;

    public MatchListHelper(final Activity activity, final SettingsApi session, final Bundle savedInstanceState) {
        this.activity = activity;
        this.session = session;

        if (savedInstanceState != null) {

            // These keys end in _MATCH and must match the ones saveState writes.
            final ArrayList<Match> listdata = savedInstanceState.getParcelableArrayList("state_listdata_MATCH");
            if (listdata != null) {
                matches.addAll(listdata);
            }

            pageData = savedInstanceState.getParcelable("state_data_MATCH");
        }

        this.lightStateView = new LoadingView(this.activity, savedInstanceState);
        this.loadMoreController = new LoadMoreHelper(activity, savedInstanceState);
        this.adapter = new MatchListAdapter(this.activity, matches);

        // 断网, 或refresh错了后, 点retry重新加载
        lightStateView.setRetryListener(new LoadingView.RetryListener() {
            @Override
            public void onRetry() {
                lightStateView.showLoading();
                // Retry reloads page 1 as a reset, which skips the unfiltered pre-fetch and
                // scrolls to the top when rows exist.
                requestPage(1, true);
            }
        });

        loadMoreController.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                if (pageData != null && pageData.isHasNext()) {

                    // Example: after page 2 with a next page, page 3 is requested and true reports
                    // that loading began, though startLoad drops it if a task is running.
                    final int pageNo = pageData.getPageNo() + 1;
                    requestPage(pageNo, false);
                    return true;

                }
                return false;
            }
        });
    }

    public void saveState(Bundle outState) {
        // The cast holds because matches is created as an ArrayList; an empty list or null page is
        // left out of the Bundle.
        if (!matches.isEmpty()) outState.putParcelableArrayList("state_listdata_MATCH", (ArrayList<Match>) matches);
        if (pageData != null) outState.putParcelable("state_data_MATCH", pageData);

        lightStateView.saveState(outState);
        loadMoreController.saveState(outState);
    }

    public void bindView(final View layout_xml) {
        listView = (ListView) layout_xml.findViewById(R.id.listview);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);

        refreshLayout = (PtrClassicFrameLayout) layout_xml.findViewById(R.id.pulltorefresh_layout);
        emptyRefreshLayout = (PtrClassicFrameLayout) layout_xml.findViewById(R.id.pulltorefresh_layout_empty);

        lightStateView.attachViews(null, layout_xml.findViewById(R.id.empty_layout));
        loadMoreController.attachListView(listView);

        // Pulls are not refused while loading; startLoad then drops the request, and the indicator
        // closes when the running task's onResult calls refreshComplete.
        PtrDefaultHandler handler = new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                requestPage(1, true);
            }
        };

        refreshLayout.setPtrHandler(handler);
        emptyRefreshLayout.setPtrHandler(handler);

        listView.setAdapter(adapter);

        // The empty-state pull layout is shown when there are no rows, so pull-to-refresh still
        // works there.
        if (matches.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyRefreshLayout.setVisibility(View.GONE);
        }

        // Only an empty list triggers the first load, so rows restored from saved state are not
        // fetched again here.
        if (matches.isEmpty()) {
            requestPage(1, false);
        }
    }

    /**
     * 请求动态页数
     *
     * @param pageNo     页数
     * @param resetList  是否重置列表
     */
    private void requestPage(final int pageNo, final boolean resetList) {
        // A reset scrolls the list to the top first, and only if it has rows.
        if (resetList && listView.getCount() > 0) {
            listView.setSelection(0);
        }

        if (resetList) {
            // 当resetList为true时pageNo肯定是1
            startLoad(1, true);

        } else {
            startLoad(pageNo, resetList);
        }
    }
    /**
     * Loads page 1 without reset, so fetchPage shows the pre-fetch result before the located one
     * and no scroll happens until applyPage.
     */
    public void reload(){
        requestPage(1,false);
    }

    private void startLoad(final int pageNo, final boolean resetList) {
        // Single-flight guard: pageLoadTask is cleared only in onResult.
        if (pageLoadTask == null) {

            int startPos = 0;

            // 点刷新加载第一页要从第一个开始
            // 加载更多时startPos则等于当前数据List的数量
            if (pageNo == 1) {
                startPos = 0;
            } else {
                final int numEntries = matches.size();
                startPos = numEntries;
            }

            // From Honeycomb on, the task runs on the app's shared thread pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pageLoadTask = new HelperPageLoadTask(pageNo, startPos, resetList);
                pageLoadTask.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                pageLoadTask = new HelperPageLoadTask(pageNo, startPos, resetList);
                pageLoadTask.execute();
            }

        }
    }

    private void applyPage(int pageNo, MatchPageListEntry pageList) {
        this.pageData = pageList;

        // hasNext depends on the page's reported page size, not the number of matches received: 20
        // or more marks a next page, and a null match list never does.
        if (pageData.getMatches() != null && pageData.getPageSize() >= 20) {
            pageData.setHasNext(true);
        } else {
            pageData.setHasNext(false);
        }

        // Page 1 replaces the rows, so when both the pre-fetch and the located result are
        // published for page 1, the second replaces the first.
        if (pageNo == 1) {
            matches.clear();
        }
        if (pageData.getMatches() != null) {
            matches.addAll(pageData.getMatches());
        }

        adapter.notifyDataSetChanged();

        // 自动先加载一页时, 刷新后要回到头
        if (pageData.getPageNo() == 1 && matches.size() > 0) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object o = parent.getItemAtPosition(position);

        // Login is checked before the item type, so any tap while logged out prompts login, even
        // on a row that is not a Match.
        if (!Session.isLoggedIn(session)) {
            AccountFlow.promptLogin(activity);
            return;
        }

        if (o != null && o instanceof Match) {
            final Match match = (Match) o;
            MatchDetailActivity.start(activity, match);
        }
    }


    class HelperPageLoadTask extends AsyncTask<Void, MatchPageListEntry, ApiResult> {

        /**
         * pageSize is fixed at 20, the same threshold used to offer more pages.
         */
        private final int page, pageSize;
        private final boolean reload;
        private final int startPos;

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

        public HelperPageLoadTask(int page, int startPos, boolean reload) {
            this.pageSize = 20;
            this.page = page;
            this.reload = reload;
            this.startPos = startPos;
        }

        protected void applyProgress(final MatchPageListEntry... values) {
            super.onProgressUpdate(values);

            // Each publishProgress call passes exactly one page, so only values[0] is read.
            final MatchPageListEntry data = values[0];
            applyPage(page, data);
        }

        protected void onResult(final ApiResult result) {
            super.onPostExecute(result);

            // Both layouts' indicators are closed, since either may have started the refresh.
            refreshLayout.refreshComplete();
            emptyRefreshLayout.refreshComplete();

            // Cleared before the state updates so later requests can start.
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

            // 第一页如果不是手动刷新, 就先取一次数据显示
            if (this.page == 1 && !reload) {
                // The pre-fetch passes no category.
                final ApiResult dbResult = BattleApi.searchBattles(activity,null);
                if (dbResult != null && dbResult.isSuccess()) {
                    publishProgress((MatchPageListEntry) dbResult.getData());
                }
            }

            final City city = session.getCity();
            final DelimitedRecord location;
            int cityId = 0;

            // A chosen city sends its id and no location; otherwise the session location goes with
            // city id 0, and with neither the fixed default city id is used.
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

            // The three arguments after location are all null, so the request is narrowed only by
            // location or city, page and pageSize.
            final ApiResult httpResult = BattleApi.searchBattlesFiltered(activity, location, null, null, null,  cityId, page, pageSize);
            if (httpResult != null && httpResult.isSuccess()) {
                publishProgress((MatchPageListEntry) httpResult.getData());
            }

            // The result published above is also returned so onResult can set load-more and error
            // states; a null result counts as a failure.
            return httpResult;
        }
    }
}
