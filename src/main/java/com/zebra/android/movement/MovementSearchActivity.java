/*
 * Searches activities by keyword and shows the results as a paged, pull-to-refresh list. A keyword
 * can come from the launching intent, the IME search action, or emptying the box. Each goes
 * through search, which cancels any pending task and asks for page 1, and requestPage starts a
 * SearchTask only when none is pending. The task fetches in the background and publishes the page,
 * so applyPage merges it into the shared movements list before handleResult updates the loading
 * and load-more views and frees the searchTask slot. The list, page entry and keyword survive
 * recreation through the saved state, and a tapped item is either opened or returned to the
 * caller.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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

import app.api.ActivityApi;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;

import com.zebra.android.bo.City;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动搜索
 */
public class MovementSearchActivity extends ActivityBase implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the result list, the last page entry and the keyword; onSaveInstanceState
     * writes them and onCreate reads them back.
     */
    private static final String STATE_LISTDATA = "state_listdata";
    private static final String STATE_DATA = "state_data";
    private static final String STATE_NAME = "state_name";
    /**
     * 跳转进搜索界面的数据
     */
    private static final String CONSTANT_DATA = "constant_data";

    /**
     * Boolean extra set by startWithFrom; when true, the cancel button opens ZebraActivity before
     * finishing.
     */
    private static final String CONSTANT_FROM = "contant_from";

    /**
     * Boolean extra set only by startForResult; when true, tapping an item returns that Movement
     * to the caller instead of opening it.
     */
    private static final String CONSTANT_FLAG = "contant_flag";

    private SettingsApi session;
    /**
     * Backing list shared with the adapter: applyPage clears it on page 1 and appends to it
     * otherwise, and its size is the offset sent for later pages.
     */
    private final List<Movement> movements = new ArrayList<Movement>();
    private ListView resultList;
    private EditText searchInput;
    private ImageView clearButton;
    private MovementRecommendAdapter adapter;
    /**
     * The single pending request, or null; requestPage treats a non-null value as busy, and
     * handleResult or search reset it.
     */
    private SearchTask searchTask;
    /**
     * Last page entry received; its page number and hasNext flag drive the load-more checker.
     */
    private MovementPageListEntry pageEntry;
    /**
     * Set only in onCreate when the initial keyword is non-empty; emptying the search box searches
     * this keyword again.
     */
    private String lastKeyword;
    private String keyword;
    private LoadingView loadingHelper;
    private LoadMoreHelper pagingHelper;
    private PtrClassicFrameLayout refreshLayout;
    private boolean returnToHome;
    private boolean pickResult;

    /**
     * 跳转查询每个活动
     */
    public static void start(Activity activity, String keyword) {
        // Delegates with from set to false, so the cancel button only finishes this screen.
        startWithFrom(activity, keyword, false);
    }


    /**
     * A null keyword leaves the extra out, so onCreate reads null and starts no request.
     */
    public static void startWithFrom(Activity activity, String keyword, boolean from) {
        Intent intent = new Intent(activity, MovementSearchActivity.class);
        if (keyword != null) {
            intent.putExtra(CONSTANT_DATA, keyword);
        }
        intent.putExtra(CONSTANT_FROM, from);
        activity.startActivity(intent);
    }


    public static void startForResult(Activity activity, String keyword, int whichRequest) {
        Intent intent = new Intent(activity, MovementSearchActivity.class);
        if (keyword != null) {
            intent.putExtra(CONSTANT_DATA, keyword);
        }
        // This flag makes onItemClick hand the chosen Movement back through setResult.
        intent.putExtra(CONSTANT_FLAG, true);
        activity.startActivityForResult(intent, whichRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        session = Navigator.getSession(this);
        returnToHome = getIntent().getBooleanExtra(CONSTANT_FROM, false);
        pickResult = getIntent().getBooleanExtra(CONSTANT_FLAG, false);
        // Both helpers get the saved state so they can restore themselves; onSaveInstanceState
        // calls their saveState to match.
        this.loadingHelper = new LoadingView(this, savedInstanceState);
        this.loadingHelper
                .setTextResources(R.string.searching, R.string.no_more_searchresult);
        this.pagingHelper = new LoadMoreHelper(this, savedInstanceState);
        // initViews must run before the list and input are used below, and it attaches both
        // helpers to their views.
        initViews();
        // On recreation the list, page entry and keyword come from the bundle and no request is
        // made; on a fresh start the loading view is hidden and the keyword comes from the intent.
        if (savedInstanceState != null) {
            final List<Movement> listData = savedInstanceState.getParcelableArrayList(
                    STATE_LISTDATA);
            if (listData != null && !listData.isEmpty()) {
                movements.addAll(listData);
            }
            this.pageEntry = savedInstanceState.getParcelable(STATE_DATA);
            this.keyword = savedInstanceState.getString(STATE_NAME);
        } else {
            loadingHelper.hide();
            this.keyword = getIntent().getStringExtra(CONSTANT_DATA);
        }
        // 设置关键字
        searchInput.setText(keyword);
        // 设置适配器
        adapter = new MovementRecommendAdapter(this, session,
                resultList, movements, MovementRecommendAdapter.TYPE_RECOMMEND);
        // The adapter wraps the same movements list, so applyPage only needs notifyDataSetChanged
        // after changing it.
        resultList.setAdapter(adapter);
        // 设置重新加载回调
        loadingHelper.setRetryListener(new LoadingView.RetryListener() {

            @Override
            public void onRetry() {
                // Retry starts page 1 only when no request is pending.
                if (searchTask == null) {
                    loadPage(1, keyword);
                }
            }
        });
        // 设置分页加载监听器
        pagingHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {

            @Override
            public boolean canLoadMore() {
                // Asks for the next page only when the last entry reports more. For example,
                // pageNo 2 with hasNext requests page 3 at offset movements.size() and returns
                // true.
                boolean loadMore = false;
                if (pageEntry != null && pageEntry.isHasNext()) {
                    final int nextPage = pageEntry.getPageNo() + 1;
                    loadPage(nextPage, keyword);
                    loadMore = true;
                }
                return loadMore;
            }
        });
        // 开始加载
        if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
            // Only a fresh start loads here; a recreated screen keeps the restored list.
            loadPage(1, keyword);
        }

        if (!TextUtils.isEmpty(keyword)) {
            searchInput.setText(keyword);
            // Remembering the initial keyword lets the afterTextChanged handler rerun it when the
            // box is emptied.
            lastKeyword = keyword;
            // 光标重设到末尾位置
            searchInput.setSelection(searchInput.getText().length());
        }
    }

    /**
     * 保存旋转屏幕时的数据
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved only when non-empty; the cast works because the field is an ArrayList.
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList(STATE_LISTDATA, (ArrayList<? extends Parcelable>) movements);
        }
        if (pageEntry != null) {
            outState.putParcelable(STATE_DATA, pageEntry);
        }
        loadingHelper.saveState(outState);
        pagingHelper.saveState(outState);
        // A null keyword is not written, so it restores as null.
        if (keyword != null) {
            outState.putString(STATE_NAME, keyword);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化了页面
     */
    private void initViews() {
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        this.clearButton = (ImageView) findViewById(R.id.iv_delete);
        this.clearButton.setOnClickListener(this);
        this.searchInput = (EditText) findView(R.id.et_search);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning false leaves the editor's default handling of the action in place
                    // as well.
                    search(searchInput.getText().toString());
                }
                return false;
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 输入框为空才请求
                if (searchInput.getText().length() <= 0) {
                    // Emptying the box reruns lastKeyword; when that is null or empty, search only
                    // shows the prompt toast.
                    search(lastKeyword);
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        this.resultList = (ListView) findViewById(R.id.listview);
        this.resultList.setOnItemClickListener(this);
        this.refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
        this.refreshLayout.setBackgroundResource(R.color.white);
        // The loading view is placed inside the refresh layout using the empty layout id, and the
        // load-more helper watches the list's scrolling.
        this.loadingHelper.attachById(this.refreshLayout, R.id.empty_layout);
        this.pagingHelper.attachListView(this.resultList);
        // 设置下拉刷新回调
        this.refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh while a request is pending ends at once instead of starting a second
                // request.
                if (searchTask != null) {
                    refreshLayout.refreshComplete();
                } else {
                    loadPage(1, keyword);
                }

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                                View content, View header) {
                // Pulling is refused while a request is pending, and otherwise follows the
                // library's default check on the content view.
                return (searchTask != null) ? false : PtrDefaultHandler
                        .checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            // 如果关键字为空，则提示用户输入关键字
            ToastUtil.showToast(this,
                    R.string.request_search_text);
        } else {
            ToastUtil.hideKeyboard(this, searchInput);
            // The stored keyword is what retry, pull-to-refresh and load-more reuse.
            this.keyword = keyword;
            // A search or page still loading is cancelled, so the new search always runs.
            if (searchTask != null) {
                searchTask.cancel(true);
                // A task cancelled with cancel(true) does not reach onPostExecute, so handleResult
                // would never clear the slot; clearing it here keeps requestPage from dropping the
                // new search.
                searchTask = null;
            }
            loadPage(1, this.keyword);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not Movement objects are ignored.
        if (item == null || !(item instanceof Movement)) {
            return;
        }
        final Movement movement = (Movement) item;
        if (pickResult) {
            Intent intent = new Intent();
            intent.putExtra(CONSTANT_DATA, movement);
            // -1 is Activity.RESULT_OK; the chosen movement travels under CONSTANT_DATA.
            setResult(-1, intent);
            finish();
        } else {
            MovementActivity.start(this, movement);

        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_cancle) { // 取消按钮
            ToastUtil.hideKeyboard(this, searchInput);
            // When launched with the from flag, the home screen is started before this one closes.
            if (returnToHome) {
                ZebraActivity.start(this, null);
            }
            this.finish();
        } else if (id == R.id.iv_delete) { // 清除文本框
            // Emptying the text fires afterTextChanged, which hides this button and reruns
            // lastKeyword.
            this.searchInput.setText("");
        }
    }

    private void loadPage(final int page, final String keyword) {
        requestPage(page, keyword);
    }

    private void requestPage(final int page, final String keyword) {
        // Only one search runs at a time; a call made while a task is pending is dropped, not
        // queued (a new keyword cancels the pending task first).
        if (searchTask == null) {
            // Page 1 always starts at offset 0; later pages start after what is already listed,
            // e.g. two full pages give offset 40 for page 3.
            int offset = movements.size();
            if (page == 1) {
                offset = 0;
            }
            // From API 11 the task runs on the app's shared executor; older versions use plain
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchTask = new SearchTask(page, offset, keyword);
                searchTask.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                searchTask = new SearchTask(page, offset, keyword);
                searchTask.execute();
            }
        }
    }

    private void applyPage(final int page, final MovementPageListEntry entry) {
        this.pageEntry = entry;
        // With PAGE_SIZE 20, a page of 20 items sets hasNext to true and a page of 7 sets it to
        // false.
        if (this.pageEntry.getActivityList() != null &&
                this.pageEntry.getCount() >= SearchTask.PAGE_SIZE) {
            this.pageEntry.setHasNext(true);
        } else {
            this.pageEntry.setHasNext(false);
        }
        // A first page replaces the list instead of appending to it.
        if (entry.getPageNo() == 1) {
            movements.clear();
        }
        // getList() is null-checked here, like the count check above, so an entry with a
        // null list adds nothing.
        if (this.pageEntry.getActivityList() != null) {
            movements.addAll(this.pageEntry.getActivityList());
        }
        adapter.notifyDataSetChanged();
        // A new first page scrolls the list back to the top.
        if (entry.getPageNo() == 1 && movements.size() > 0) {
            this.resultList.setSelection(0);
        }
    }

    /**
     * 查询异步任务
     */
    class SearchTask extends
            AsyncTask<Void, MovementPageListEntry, ApiResult> {

        /**
         * Used as the request size and in both has-more checks.
         */
        private static final int PAGE_SIZE = 20;

        private final int page;

        private final int offset;

        private final String keyword;

        public SearchTask(int page, int offset, String keyword) {
            this.page = page;
            this.offset = offset;
            this.keyword = keyword;
        }

        @Override
        protected ApiResult doInBackground(Void... v) {
            return fetchPage(v);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(MovementPageListEntry... values) {
            publishPage(values);
        }

        /**
         * Runs on the main thread with the entry fetchPage published; values[0] is that single
         * entry.
         */
        protected void publishPage(MovementPageListEntry... values) {
            super.onProgressUpdate(values);
            final MovementPageListEntry data = values[0];
            MovementSearchActivity.this.applyPage(this.page, data);
        }

        protected void handleResult(ApiResult result) {
            // Progress updates are delivered before onPostExecute, so movements already holds this
            // page when showEmpty checks it below.
            super.onPostExecute(result);
            refreshLayout.refreshComplete();
            // Freeing the slot lets the next load-more, refresh, retry or search start.
            searchTask = null;
            if (result != null && result.isSuccess()) {
                final MovementPageListEntry data = (MovementPageListEntry) result.getData();
                loadingHelper.showEmpty(movements.isEmpty());
                final int count = data.getActivityList() != null ? data.getActivityList().size() : 0;
                // A full page of PAGE_SIZE items means there may be more; fewer, or a null list,
                // ends paging.
                pagingHelper.setHasMore(data.getActivityList() != null && count >= PAGE_SIZE);
            } else {
                if (page == 1) {
                    // 加载第一页时失败了，等同于没有更多数据
                    pagingHelper.setHasMore(false);
                } else {
                    // A failed later page only ends the load-more spinner, leaving paging open for
                    // another try.
                    pagingHelper.onLoadComplete();
                }
                if (movements.isEmpty()) {
                    // An error view is shown only when there is nothing listed; otherwise the
                    // existing results stay visible.
                    loadingHelper.showError();
                } else {
                    loadingHelper.showEmpty(false);
                }
            }
        }

        protected ApiResult fetchPage(Void... params) {
            final City city = session.getCity();
            // Without a city in the session, a fixed fallback id is sent.
            final int cityId = (city != null) ? city.getId() : 66;
            final ApiResult result = ActivityApi.getActivitiesByTheme(self, this.keyword, this.page, this.offset, PAGE_SIZE, cityId);
            if (result != null && result.isSuccess()) {
                final MovementPageListEntry page =
                        (MovementPageListEntry) result
                                .getData();
                // Only a successful result is published, so applyPage never sees a failed
                // response.
                publishProgress(page);
            }
            return result;
        }
    }

}
