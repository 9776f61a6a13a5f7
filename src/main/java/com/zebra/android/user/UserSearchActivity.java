/*
 * Searches users by keyword and shows paged results. Searches start from the launching intent's
 * keyword, the keyboard's search action, pull-to-refresh or scrolling to the end. Each request is
 * a single SearchTask. Its progress update replaces the list for offset 0 or appends for later
 * pages, and its completion updates the empty and load-more states. The task field acts as a lock:
 * while it is set, refreshes and page loads are refused, and only submitSearch cancels it to force
 * a new search. Results, keyword and page entry survive recreation through the saved state.
 */
package com.zebra.android.user;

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

import com.zebra.android.bo.User;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面<br/>
 */
public class UserSearchActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set only when the screen opened with a keyword. It is the search rerun when the field is
     * cleared.
     */
    private String lastKeyword;

    /**
     * 打开搜索界面
     */

    public static void start(Activity self, String keyword) {
        start(self, keyword, false);
    }

    /**
     * The fromcontact flag makes the cancel button open the main screen before closing this one.
     */
    public static void start(Activity activity, String keyword, boolean fromcontact) {
        Intent in = new Intent(activity, UserSearchActivity.class);
        if (keyword != null) {
            in.putExtra("constant_data", keyword);
        }
        in.putExtra("contant_from", fromcontact);
        activity.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        session = Navigator.getSession(this);
        Intent intent = getIntent();
        fromContact = intent.getBooleanExtra("contant_from", false);
        emptyState = new LoadingView(this, savedInstanceState);
        emptyState.setTextResources(R.string.searching, R.string.no_more_searchresult);
        loadMoreState = new LoadMoreHelper(this, savedInstanceState);
        initViews();
        // After recreation the saved results, keyword and page entry are restored and no request
        // is made. A fresh start hides the empty state and takes the keyword from the intent.
        if (savedInstanceState != null) {
            List<User> users = savedInstanceState.getParcelableArrayList("state_listdata");
            if (users != null && !users.isEmpty()) {
                this.results.addAll(users);
            }
            keyword = savedInstanceState.getString("state_name");
            pageEntry = savedInstanceState.getParcelable("state_data");
        } else {
            // 没有默认显示
            emptyState.hide();
            Intent in = getIntent();
            keyword = in.getStringExtra("constant_data");
        }
        searchEdit.setText(keyword);
        // The adapter holds the same results list that showPage mutates, so notifyDataSetChanged
        // is enough to show new pages.
        adapter = new UserListAdapter(this, session, results, UserListAdapter.MODE_SEARCH);
        listView.setAdapter(adapter);
        emptyState.setRetryListener(new LoadingView.RetryListener() {
            @Override
            public void onRetry() {
            }
        });
        loadMoreState.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                // The next page uses the current page's last id as its offset. This returns false
                // when there is no next page or a task is already running, because requestPage
                // refuses to start a second one.
                if (pageEntry != null && pageEntry.hasNext()) {
                    boolean requestSuc = requestPage(pageEntry.getLastId(), keyword, false);
                    return requestSuc;
                }
                return false;
            }
        });

        // Only a fresh start with a keyword searches immediately; a restored screen reuses its
        // saved results.
        if (savedInstanceState == null && !TextUtils.isEmpty(keyword)) {
            requestPage(0, keyword, false);
        }

        if(!TextUtils.isEmpty(keyword)){
        	searchEdit.setText(keyword);
        	lastKeyword = keyword;
        	searchEdit.setSelection(searchEdit.getText().length());
			// Added after the text is set, so filling the field doesn't trigger it. From then on,
			// emptying the field, including via the clear button, resubmits the original keyword.
			searchEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(searchEdit.getText().length() > 0){
					} else {
						submitSearch(lastKeyword);
					}
				}
			});
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-empty. The cast holds because results is always an ArrayList.
        if (!this.results.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) this.results);
        }
        if (pageEntry != null) {
            outState.putParcelable("state_data", this.pageEntry);
        }
        emptyState.saveState(outState);
        loadMoreState.saveState(outState);
        if (keyword != null) {
            outState.putString("state_name", keyword);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class SearchTask extends BaseTask<Void, Object, ApiResult> {
        private final long offset;
        private final String keyword;

        public SearchTask(long off, String keyword, boolean force) {
            super(UserSearchActivity.this, null, force);
            this.offset = off;
            this.keyword = keyword;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            UserPageListEntry entry = (UserPageListEntry) values[0];
            showPage(offset, entry);
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            // Offset is 0 for a first page and the previous page's last id for later pages; at
            // most PAGE_SIZE users are requested.
            ApiResult result = AccountApi.searchUserList(self, this.keyword, this.offset, PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                publishProgress(result.getData());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            refreshLayout.refreshComplete();
            // Clearing the task here is what allows the next refresh or page load to start.
            searchTask = null;
            // On failure, a first-page search stops further paging, while a later page just ends
            // its loading footer. An error view shows only when nothing is listed yet.
            if (result == null || !result.isSuccess()) {
                if (offset == 0) {
                    loadMoreState.setHasMore(false);
                } else {
                    loadMoreState.onLoadComplete();
                }
                if (results.isEmpty()) {
                    emptyState.showError();
                } else {
                    emptyState.showEmpty(false);
                }
            } else {
                UserPageListEntry entry = (UserPageListEntry) result.getData();
                emptyState.showEmpty(results.isEmpty());
                loadMoreState.setHasMore(entry.hasNext());
            }
        }

        private static final int PAGE_SIZE = 20;

    }

    private boolean fromContact;
    private EditText searchEdit;
    private ImageView clearButton;
    private PtrClassicFrameLayout refreshLayout;
    private ListView listView;
    private String keyword;
    private SearchTask searchTask;
    private UserPageListEntry pageEntry;
    private final List<User> results = new ArrayList<User>();
    private LoadMoreHelper loadMoreState;
    private UserListAdapter adapter;
    private LoadingView emptyState;
    private SettingsApi session;


    private void initViews() {
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.iv_delete);
        clearButton.setOnClickListener(this);

        searchEdit = (EditText) this.findView(R.id.et_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(searchEdit.getText().toString());
                }
                return false;
            }
        });
        // The clear button is visible only while the field has text. INVISIBLE keeps its space in
        // the layout.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchEdit.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
        this.emptyState.attachById(this.refreshLayout, R.id.empty_layout);
        this.loadMoreState.attachListView(this.listView);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                // A pull while a search runs is ended at once instead of starting a second
                // request.
                if (searchTask != null) {
                    refreshLayout.refreshComplete();
                } else {
                    requestPage(0, keyword, false);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View v, View h) {
                // Blocks the pull gesture entirely while a task runs; otherwise the default check
                // applies.
                if (searchTask != null) {
                    return false;
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(f, v, h);
            }
        });
    }

    private void submitSearch(String keyword) {
        // An empty keyword only shows a prompt toast. A valid one hides the keyboard, becomes the
        // current keyword, and starts a first-page request with force set.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtil.showToast(this, R.string.request_search_text);
        } else {
            ToastUtil.hideKeyboard(this, this.searchEdit);
            this.keyword = keyword;
            // A search or page still loading is cancelled, so the new search always runs.
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            requestPage(0, this.keyword, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = (User) parent.getItemAtPosition(position);
        // Items come from the adapter backed by results, so the cast to User matches what showPage
        // adds.
        Navigator.startUserInfoWithUser(this, user);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                ToastUtil.hideKeyboard(UserSearchActivity.this, searchEdit);
                // When opened from the contacts screen, cancel also opens the main screen before
                // finishing.
                if (fromContact) {
                    // 返回主界面
                    ZebraActivity.start(this, null);
                }
                finish();
                break;
            case R.id.iv_delete:
                searchEdit.setText("");
                break;
            default:
                break;
        }
    }

    private boolean requestPage(long offset, String keyword, boolean force) {
        return loadPage(offset, keyword, force);
    }

    /**
     * Starts a task only when none is running and returns whether it did. On Honeycomb and later
     * it runs on the shared ThreadPools executor; older versions use execute().
     */
    private boolean loadPage(long offset, String keyword, boolean force) {
        boolean reqSuc = false;
        if (searchTask == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                searchTask = new SearchTask(offset, keyword, force);
                searchTask.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                searchTask = new SearchTask(offset, keyword, force);
                searchTask.execute();
            }
            reqSuc = true;
        }
        return reqSuc;
    }

    /**
     * Keeps the latest page entry for the next load-more. Offset 0 replaces the list and scrolls
     * to the top; any other offset appends, so a first page of 20 plus a second of 20 leaves 40
     * rows.
     */
    private void showPage(long offset, UserPageListEntry entry) {
        this.pageEntry = entry;
        if (offset == 0) {
            this.results.clear();
        }
        if (entry != null && entry.getUsers() != null) {
            this.results.addAll(entry.getUsers());
        }
        adapter.notifyDataSetChanged();
        if (offset == 0) {
            listView.setSelection(0);
        }
    }


}
