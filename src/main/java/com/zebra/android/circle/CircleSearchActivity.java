/*
 * Searches circles by keyword, page by page, with pull-to-refresh and load-more on a single list.
 * start opens it for browsing, optionally with a first query. startForResult opens it in pick
 * mode, where a tapped circle is returned to the caller instead of opened. Every request goes
 * through startSearchTask, which allows one SearchTask at a time. The task fetches a page of 20 in
 * the background, hands the list to appendResults on the UI thread through publishProgress, then
 * onResult clears searchTask and sets the empty, error and load-more state. The results, name and
 * pageIndex are saved and restored, so a recreated screen shows the same list without searching
 * again.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.http.ApiResult;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CircleSearchActivity extends ActivityBase
		implements OnClickListener, OnItemClickListener {
  private SettingsApi account;

  private EditText searchEditText;
  private ListView listView;
  private ImageView clearButton;

  private SearchTask searchTask;
  /**
   * Backing list shared with resultAdapter; it is changed in place and followed by
   * notifyDataSetChanged, never replaced.
   */
  private final List<CircleInfo> results = new ArrayList<CircleInfo>();
  private DetailedCircleListAdapter resultAdapter;

  private boolean fromContacts;
  private LoadingView emptyViewHelper;
  private LoadMoreHelper loadMoreHelper;
  private PtrClassicFrameLayout refreshLayout;
  /**
   * Pick mode: taps return the circle via setResult, and searches send circleType 6.
   */
  private boolean postMatch;

  public static void start(Activity activity, String query) {
    start(activity, query, false);
  }

  public static void start(Activity activity, String query, boolean fromContacts) {
    Intent intent = new Intent(activity, CircleSearchActivity.class);
    if (query != null) {
      intent.putExtra("constant_data", query);
    }
    // The flag is always written, so onCreate reads false both when it was passed false and when
    // the activity is started another way.
    intent.putExtra("contant_from", fromContacts);
    activity.startActivity(intent);
  }

  public static void startForResult(Activity activity, boolean postMatch, int requestCode) {
    Intent intent = new Intent(activity, CircleSearchActivity.class);
    intent.putExtra("cloudconstant_ispostmatch", postMatch);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    this.account = Navigator.getSession(this);

    fromContacts = getIntent().getBooleanExtra("contant_from", false);
    postMatch = getIntent().getBooleanExtra("cloudconstant_ispostmatch", false);
    emptyViewHelper = new LoadingView(this, savedInstanceState);
    emptyViewHelper.setTextResources(R.string.searching, R.string.no_more_searchresult);
    loadMoreHelper = new LoadMoreHelper(this, savedInstanceState);

    initViews();

    if (savedInstanceState != null) { // 如果页面被回收，则根据之前保存的状态恢复之前的界面
      List<CircleInfo> myList = savedInstanceState.getParcelableArrayList("state_listdata");
      if (myList != null && !myList.isEmpty()) {
        results.addAll(myList);
      }
      this.name = savedInstanceState.getString("state_name");
      this.pageIndex = savedInstanceState.getInt("state_pageIndex");
    } else {
      // On a fresh start the empty/loading view stays hidden until the first search reports back.
      emptyViewHelper.hide();
      this.name = getIntent().getStringExtra("constant_data");
    }

    resultAdapter = new DetailedCircleListAdapter(this, account, results);
    listView.setAdapter(resultAdapter);

    emptyViewHelper.setRetryListener(new LoadingView.RetryListener() {
      @Override
      public void onRetry() {
      }
    });
    // Each call asks for pageIndex + 1. For example, after page 2 is appended pageIndex is 2, so
    // page 3 is requested. While a task is running startSearchTask drops the request, yet true is
    // still returned.
    loadMoreHelper.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
      @Override
      public boolean canLoadMore() {
        requestPage(pageIndex + 1, name, false);
        return true;
      }
    });

    // Only a fresh start with an initial query searches by itself. After recreation the restored
    // list and pageIndex are shown as saved.
    if (savedInstanceState == null && !TextUtils.isEmpty(this.name)) {
      requestPage(1, name, true);
    }
    if (!TextUtils.isEmpty(this.name)) {
      searchEditText.setText(this.name);
      // lastNameString is only ever set here, from the initial query, and it is what gets
      // resubmitted when the field is emptied.
      lastNameString = this.name;
      searchEditText.setSelection(searchEditText.getText().length());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list is saved only when non-empty. The cast holds because results is created as an
    // ArrayList.
    if (!results.isEmpty()) {
      outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) results);
    }
    outState.putInt("state_pageIndex", pageIndex);
    emptyViewHelper.saveState(outState);
    loadMoreHelper.saveState(outState);
    if (name != null) {
      outState.putString("state_name", name);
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
    searchEditText = (EditText) findView(R.id.et_search);
    // Returning false leaves the editor's own handling of the key in place after the search is
    // submitted.
    searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          submitSearch(searchEditText.getText().toString());
        }
        return false;
      }
    });

    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (searchEditText.getText().length() <= 0) {
          // Emptying the field re-runs the initial query. For example, opened with "a", the user
          // searches "b", then clears the field, and page 1 of "a" is requested. With no initial
          // query, lastNameString is null, and submitSearch shows the request_search_text toast
          // instead.
          submitSearch(lastNameString);
          clearButton.setVisibility(View.INVISIBLE);
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
      }
    });

    listView = (ListView) findViewById(R.id.listview);

    listView.setOnItemClickListener(this);
    listView.setDividerHeight(0);
    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
    emptyViewHelper.attachById(refreshLayout, R.id.empty_layout);
    loadMoreHelper.attachListView(listView);
    refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // If a task is already running no refresh starts, so the header is closed at once rather
        // than left spinning.
        if (!requestPage(1, name, false)) {
          refreshLayout.refreshComplete();
        }
      }

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pulling is blocked while any search is in flight, matching startSearchTask's one-task
        // rule.
        if (searchTask != null) {
          return false;
        }
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
      }
    });
  }

  private String name;
  private int pageIndex;

  /**
   * A new keyword cancels the running task and clears the field first. Otherwise startSearchTask
   * would see searchTask non-null and refuse page 1 for the new keyword.
   */
  private void submitSearch(String keyword) {
    if (TextUtils.isEmpty(keyword)) {
      ToastUtil.show(this, R.string.request_search_text);
    } else {
      ToastUtil.hideKeyboard(this, searchEditText);
      name = keyword;
      if (searchTask != null) {
        searchTask.cancel(true);
        searchTask = null;
      }
      requestPage(1, name, true);
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Object obj = parent.getItemAtPosition(position);
    if (obj != null && obj instanceof CircleInfo) {
      CircleInfo circle = (CircleInfo) obj;
      // Logged-out users always see a circle as non-member, whatever the server sent.
      if (!Session.isLoggedIn(account)) {
        circle.setMember(false);
      }
      if (postMatch) {
        Intent data = new Intent();
        // The chosen circle goes back under the same "constant_data" key that start uses for the
        // query string.
        data.putExtra("constant_data", circle);
        setResult(RESULT_OK, data);
        finish();
      } else {
        CircleActivity.start(this, circle);
      }
    }
  }

  private String lastNameString;

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    if (viewId == R.id.tv_cancle) {
      ToastUtil.hideKeyboard(this, searchEditText);
      // When opened from contacts, cancel also opens ZebraActivity before this screen finishes.
      if (fromContacts) {
        ZebraActivity.start(CircleSearchActivity.this, null);
      }
      CircleSearchActivity.this.finish();
    } else if (viewId == R.id.iv_delete) {
      searchEditText.setText("");
    }
  }

  private boolean requestPage(int page, String keyword, boolean showLoading) {
    return startSearchTask(page, keyword, showLoading);
  }

  /**
   * Returns true only when a new task was created. From Honeycomb on, the task runs on the shared
   * pool executor instead of plain execute; older versions use execute.
   */
  private boolean startSearchTask(int page, String keyword, boolean showLoading) {
    boolean started = false;
    if (searchTask == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        searchTask = new SearchTask(page, keyword, showLoading);
        searchTask.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
      } else {
        searchTask = new SearchTask(page, keyword, showLoading);
        searchTask.execute(new Void[0]);
      }
      started = true;
    }
    return started;
  }

  /**
   * Page 1 replaces the list and scrolls to the top, while later pages append. pageIndex advances
   * only when data arrives, so after a failed page 3 it stays 2 and the next load-more asks for
   * page 3 again.
   */
  private void appendResults(int page, List<CircleInfo> list) {
    this.pageIndex = page;
    if (page == 1) {
      results.clear();
    }
    results.addAll(list);
    resultAdapter.notifyDataSetChanged();
    if (page == 1) {
      listView.setSelection(0);
    }
  }

  class SearchTask extends BaseTask {
    private final int page;
    private final String keyword;

    /**
     * Used both as the request size and as the threshold for whether another page may exist.
     */
    private static final int PAGE_SIZE = 20;

    public SearchTask(int page, String keyword, boolean showLoading) {
      super(CircleSearchActivity.this, null, showLoading);
      this.page = page;
      this.keyword = keyword;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return queryPage((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onResult((ApiResult) result);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      super.onProgressUpdate(values);
      @SuppressWarnings("unchecked")
      List<CircleInfo> circles = (List<CircleInfo>) values[0];
      // Rows reach the list here, on the UI thread, before onPostExecute runs for the same task.
      appendResults(page, circles);
    }

    protected ApiResult queryPage(Void... params) {
      DelimitedRecord location = account.getLocation();
      int circleType = -1;
      if (postMatch) {
        // Pick mode sends circleType 6; other searches send -1.
        circleType = 6;
      }
      ApiResult response = CircleApi.searchCirclesByText(self, Session.getUserId(account), keyword,
          circleType, location, page, PAGE_SIZE);
      if (response != null && response.isSuccess()) {
        // Results are published only on success, so a failed page leaves the list and pageIndex as
        // they were.
        publishProgress(response.getData());
      }
      return response;
    }

    protected void onResult(ApiResult result) {
      // Hands the result to BaseTask's own post-execute handling before this screen's updates.
      super.onPostExecute(result);
      refreshLayout.refreshComplete();
      // Clearing the reference lets startSearchTask accept the next request and lets
      // pull-to-refresh work again.
      searchTask = null;
      if (result != null && result.isSuccess()) {
        List<CircleInfo> data = (List<CircleInfo>) result.getData();
        emptyViewHelper.showEmpty(results.isEmpty());
        // A full page means more may follow: 20 rows keeps load-more on, while 13 rows or null
        // data turns it off. Empty is shown only when the whole list, not just this page, has no
        // rows.
        loadMoreHelper.setHasMore(data != null && data.size() >= PAGE_SIZE);
      } else {
        // A failed first page turns load-more off. A failed later page only ends the current
        // load-more, and the earlier has-more flag is not changed here.
        if (page == 1) {
          loadMoreHelper.setHasMore(false);
        } else {
          loadMoreHelper.onLoadComplete();
        }
        // The error view replaces the list only when nothing is shown; otherwise the rows already
        // loaded stay visible.
        if (results.isEmpty()) {
          emptyViewHelper.showError();
        } else {
          emptyViewHelper.showEmpty(false);
        }
      }
    }

  }
}
