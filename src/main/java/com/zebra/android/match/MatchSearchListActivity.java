/*
 * Shows a paged list of matches filtered by an optional keyword, sports type and match state taken
 * from the launch intent, and opens a match's detail screen on tap. Every load goes through
 * loadPage into executeLoad, which runs one SearchTask at a time. On success its background
 * request publishes the page, and onPageLoaded merges that page into matches on the UI thread.
 * onPostExecute then clears searchTask and updates the status and footer views. Pull-to-refresh
 * reloads page 1, and the footer asks for the next page while pageEntry reports more data.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.BattleApi;
import app.concurrent.ThreadPools;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class MatchSearchListActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    private TopTitleView titleBar;
    private PtrClassicFrameLayout refreshLayout;

    private LoadingView statusView;
    private ListView listView;
    private MatchListAdapter adapter;
    /**
     * Backs the adapter directly, so it is changed in place and followed by notifyDataSetChanged;
     * it is refilled from saved state, cleared when page 1 arrives and appended to for later
     * pages.
     */
    private final List<Match> matches = new ArrayList<>();

    private LoadMoreHelper footerView;
    /**
     * Last page received; its page number and hasNext flag decide whether the footer may request
     * another page, and it is saved with the rows across recreation.
     */
    private MatchPageListEntry pageEntry;

    /**
     * Set when a request starts and cleared in applyResult; while it is non-null, executeLoad
     * starts nothing and the refresh handler refuses to pull.
     */
    private SearchTask searchTask;

    private String keyword;
    private MatchSportsType sportsType;
    private MatchState matchState;

    private SettingsApi session;

    /**
     * Each filter extra is written only when non-null, so onCreate reads null back for an absent
     * type or state and the search then ignores that filter.
     */
    public static void start(Activity context, String what, MatchSportsType type, MatchState state) {
        Intent intent = new Intent(context, MatchSearchListActivity.class);
        intent.putExtra("constant_key", what);
        if (type != null) {
            intent.putExtra("contant_type", type);
        }
        if (state != null) {
            intent.putExtra("contant_status", state);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_serach_result);

        session = Navigator.getSession(this);

        Intent intent = getIntent();
        keyword = intent.getStringExtra("constant_key");
        sportsType = intent.getParcelableExtra("contant_type");
        matchState = intent.getParcelableExtra("contant_status");

        statusView = new LoadingView(this, savedInstanceState);
        String matchTitle = buildSearchTitle();
        String emptyMsg = getString(R.string.match_search_isempty, matchTitle);
        statusView.setMessages(getString(R.string.searching), emptyMsg);

        footerView = new LoadMoreHelper(this, savedInstanceState);
        // On recreation the previous rows and page entry are restored before the adapter is built
        // over the same list.
        if (savedInstanceState != null) {
            List<Match> data = savedInstanceState.getParcelableArrayList("state_listdata");
            if (data != null) {
                matches.addAll(data);
            }
            pageEntry = savedInstanceState.getParcelable("state_data");
        }

        listView = (ListView) findViewById(R.id.listview);
        listView.setDividerHeight(0);

        adapter = new MatchListAdapter(this, matches);

        statusView.setRetryListener(new LoadingView.RetryListener() {
            @Override
            public void onRetry() {
            }
        });

        footerView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                // Returning true means this checker has already started the next page, e.g. after
                // page 2 with hasNext set it loads page 3; returning false tells the footer
                // nothing more is coming.
                if (pageEntry != null && pageEntry.isHasNext()) {
                    int page = pageEntry.getPageNo() + 1;
                    loadPage(page);
                    return true;
                }
                return false;
            }
        });

        initViews(matchTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rows are saved only when there are some; the cast holds because matches is created as an
        // ArrayList.
        if (!matches.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) matches);
        }
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }
        statusView.saveState(outState);
        footerView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(String matchTitle) {
        titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTitle(matchTitle);

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);

        statusView.attachById(refreshLayout, R.id.empty_layout);
        footerView.attachListView(listView);
        listView.setAdapter(adapter);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 搜索加载中，直接返回结束
                if (searchTask != null) {
                    refreshLayout.refreshComplete();
                } else {
                    // Reloads from page 1, so a successful refresh clears the current rows in
                    // onPageLoaded before adding the new ones.
                    loadPage(1);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return searchTask == null ? PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header) : false;
            }
        });

        // Runs on every creation, including after a restore, so even restored rows are reloaded
        // from page 1.
        loadFirstPage();
    }

    /**
     * Joins each present filter as a quoted part separated by +; e.g. keyword run with a sports
     * type named Tennis and no state gives "run"+"Tennis", and with no filters the title is empty.
     */
    private String buildSearchTitle() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(keyword)) {
            sb.append("\"");
            sb.append(keyword);
            sb.append("\"");
        }
        if (sportsType != null) {
            if (sb.length() > 0) {
                sb.append("+");
            }
            sb.append("\"");
            sb.append(sportsType.getSportsName());
            sb.append("\"");
        }
        if (matchState != null) {
            if (sb.length() > 0) {
                sb.append("+");
            }
            sb.append("\"");
            sb.append(matchState.getStateName());
            sb.append("\"");
        }
        return sb.toString();
    }

    private void loadFirstPage() {
        loadPage(1);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item != null && item instanceof Match) {
            Match match = (Match) item;
            MatchDetailActivity.start(this, match);
        }
    }

    private void loadPage(int page) {
        executeLoad(page);
    }

    private void executeLoad(int page) {
        // A call made while another request is running is dropped, not queued, so the page asked
        // for at that moment is not loaded. On Honeycomb and later the task runs on the shared
        // executor from ThreadPools instead of the default one.
        if (searchTask == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchTask = new SearchTask(page);
                searchTask.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                searchTask = new SearchTask(page);
                searchTask.execute();
            }
        }
    }

    private void onPageLoaded(int page, MatchPageListEntry pageInfo) {
        pageEntry = pageInfo;
        // hasNext is overwritten here: it becomes true only when the entry has a match list and
        // reports a page size of at least PAGE_SIZE, e.g. 10 gives true and 7 gives false, which
        // makes canLoadMore stop.
        if (pageEntry.getMatches() != null) {
            if (pageEntry.getPageSize() >= SearchTask.PAGE_SIZE) {
                // 只有数量达到默认页面大小，才认为还有数据
                pageEntry.setHasNext(true);
            } else {
                pageEntry.setHasNext(false);
            }
        } else {
            pageEntry.setHasNext(false);
        }

        // Page 1 replaces the current rows, covering both the first load and a pull-to-refresh;
        // other pages append.
        if (page == 1) {
            matches.clear();
        }
        if (pageEntry.getMatches() != null) {
            matches.addAll(pageEntry.getMatches());
        }
        adapter.notifyDataSetChanged();

        // 刷新数据时，如果有内容，则定位到第一行
        if (pageEntry.getPageNo() == 1 && matches.size() > 0) {
            listView.setSelection(0);
        }
    }

    class SearchTask extends AsyncTask<Void, MatchPageListEntry, ApiResult> {

        private static final int PAGE_SIZE = 10;
        private final int page;

        public SearchTask(int page) {
            this.page = page;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return requestPage(params);
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            applyResult(apiResult);
        }

        @Override
        protected void onProgressUpdate(MatchPageListEntry... values) {
            applyProgress(values);
        }

        protected void applyProgress(MatchPageListEntry... values) {
            super.onProgressUpdate(values);
            // Only the first value is read; requestPage publishes one entry per successful
            // request, and this runs on the UI thread before applyResult.
            MatchPageListEntry pageInfo = values[0];
            onPageLoaded(page, pageInfo);
        }

        protected void applyResult(ApiResult apiResult) {
            super.onPostExecute(apiResult);
            // The refresh indicator is stopped and searchTask cleared on every outcome, so later
            // refreshes and page loads are accepted again.
            refreshLayout.refreshComplete();
            searchTask = null;

            if (apiResult != null && apiResult.isSuccess()) {
                MatchPageListEntry entry = (MatchPageListEntry) apiResult.getData();
                statusView.showEmpty(matches.isEmpty());
                // More data is assumed when this response holds at least PAGE_SIZE matches, e.g.
                // 10 rows mean more and 4 rows mean the end.
                footerView.setHasMore(entry.getMatches() != null &&
                        entry.getMatches().size() >= PAGE_SIZE);
            } else {
                // On failure, a first page turns the footer off, while a later page only ends the
                // footer's loading state; rows already shown stay, and the error view appears only
                // when there are none.
                if (page == 1) {
                    footerView.setHasMore(false);
                } else {
                    footerView.onLoadComplete();
                }

                if (matches.isEmpty()) {
                    statusView.showError();
                } else {
                    statusView.showEmpty(false);
                }
            }
        }

        /**
         * Picks the request from the filters: a keyword search when a keyword is set, otherwise a
         * paged search by the city stored in the session, otherwise a nearby search with the
         * stored location, and last a paged search with the fixed city value 86. An absent sports
         * type or state is sent as 0.
         */
        protected ApiResult requestPage(Void... params) {
            int sportsId = sportsType != null ? sportsType.getSportsId() : 0;
            int stateId = matchState != null ? matchState.getStateId() : 0;
            ApiResult result;
            if (!TextUtils.isEmpty(keyword)) {
                result = BattleApi.searchBattlesPaged(self, keyword,
                        page, sportsId, stateId, PAGE_SIZE, 0);
            } else {
                // 从本地获取城市信息
                City city = session.getCity();
                if (city != null) {
                    result = BattleApi.searchBattlesPaged(self, null,
                            page, sportsId, stateId, PAGE_SIZE, city.getId());
                } else {
                    // 本地没有城市信息，直接根据定位
                    DelimitedRecord location = session.getLocation();
                    if (location != null) {
                        result = BattleApi.searchBattlesNearby(self, null,
                                page, sportsId, stateId, PAGE_SIZE, 0, location);
                    } else {
                        // 兜底
                        result = BattleApi.searchBattlesPaged(self, null,
                                page, sportsId, stateId, PAGE_SIZE, 86);
                    }
                }
            }
            // The page is published to the UI thread before returning, so rows are merged in
            // onPageLoaded ahead of applyResult's status and footer updates.
            if (result != null && result.isSuccess()) {
                publishProgress((MatchPageListEntry) result.getData());
            }
            return result;
        }
    }

}
