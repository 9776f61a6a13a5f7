/*
 * Runs a combined keyword search and shows movements, users and circles in one sectioned list. A
 * search starts from the launch intent or the search box and runs in SearchTask off the main
 * thread. The task hands the GlobalSearchEntity back through publishProgress, so applyResult
 * refills three lists that the adapter reads directly, and onPostExecute then shows or hides the
 * empty state. Only one task runs at a time, tracked in searchTask. The keyword, the type and the
 * three lists survive recreation through the saved-state bundle, so a restored activity shows its
 * saved results without searching again.
 */
package com.zebra.android.ui;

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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.GlobalSearchEntity;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.User;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.circle.DetailedCircleListAdapter;
import com.zebra.android.circle.CircleSearchActivity;
import com.zebra.android.data.HistoryStore;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementAdapter;
import com.zebra.android.movement.MovementSearchActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.user.UserListAdapter;
import com.zebra.android.user.UserSearchActivity;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ApiClient;
import app.api.SearchApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 综合搜索
 * 
 */
public class SearchCompositeActivity extends ActivityBase implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * A section's "more" row shows its more view, and opens the per-type search screen, only when
     * that section has at least this many items: 2 users hide it and 3 show it.
     */
    private final static int MORE_THRESHOLD = 3;
    /**
     * These type strings are both the searchType handed to SearchTask and the list items that
     * stand for each section's "more" row, which onItemClick and getView match with equals.
     */
    private final static String TYPE_ALL = "ALL";
    private final static String TYPE_USER = "USER";
    private final static String TYPE_MOVEMENT = "MOVEMEN";
    private final static String TYPE_CIRCLE = "CIRCLE";

    /**
     * The extra keys must match the ones onCreate reads, and the type is always TYPE_ALL; a null
     * or empty keyword only opens the screen without starting a search.
     */
    public static void start(Activity activity, String intDate) {
        Intent intent = new Intent(activity, SearchCompositeActivity.class);
        if (!TextUtils.isEmpty(intDate)) {
            intent.putExtra("constant_data", intDate);
        }
        intent.putExtra("contant_type", TYPE_ALL);
        activity.startActivity(intent);
    }

    /**
     * Current search text; submitSearch replaces it before a new search, and it is passed on when
     * a "more" row opens a per-type search.
     */
    private String keyword;
    private String searchType;

    private SettingsApi account;
    private LoadingView stateHelper;

    private ListView resultList;
    private SearchResultAdapter resultAdapter;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * These three lists are handed to SearchResultAdapter by reference, so they are only refilled
     * in place. They are created as ArrayList, which the casts in onSaveInstanceState rely on.
     */
    private final List<Movement> movements = new ArrayList<Movement>();
    private final List<User> users = new ArrayList<User>();
    private final List<CircleInfo> circles = new ArrayList<CircleInfo>();

    private EditText searchEdit;
    private ImageView clearButton;

    /**
     * The running task, or null; startSearch refuses to start while it is set, and onPostExecute
     * and submitSearch set it back to null.
     */
    private SearchTask searchTask = null;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_search);
        this.account = Navigator.getSession(this);
        // LoadingView receives the saved bundle, matching the saveState call in
        // onSaveInstanceState.
        stateHelper = new LoadingView(this, savedState);
        initViews();

        // A recreated activity restores the keyword, type and result lists instead of searching
        // again; a list may be absent because onSaveInstanceState skips empty ones, hence each
        // null check.
        if (savedState != null) {
            keyword = savedState.getString("state_name");
            searchType = savedState.getString("state_type", TYPE_ALL);
            ArrayList<Movement> alist = savedState.getParcelableArrayList("state_listdata");
            if (alist != null) {
                movements.addAll(alist);
            }
            ArrayList<User> ausers = savedState.getParcelableArrayList("state_listdata1");
            if (ausers != null) {
                users.addAll(ausers);
            }
            ArrayList<CircleInfo> aCircles = savedState.getParcelableArrayList("state_listdata2");
            if (aCircles != null) {
                circles.addAll(aCircles);
            }
        } else {
            // A fresh start takes the keyword and type from the extras set by start and hides the
            // loading state until a search begins.
            keyword = getIntent().getStringExtra("constant_data");
            searchType = getIntent().getStringExtra("contant_type");
            stateHelper.hide();
        }

        // The adapter only exists after the first initViews, so this second call is the one that
        // attaches it to the list and puts the restored or launched keyword into the search box.
        resultAdapter = new SearchResultAdapter(this, movements, users, circles);
        initViews();

        // Start search immediately
        if (savedState == null && !TextUtils.isEmpty(keyword)) {
            // Page 1 with update off, since the new list is empty and needs no scrolling to the
            // top.
            startSearch(1, false);
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or {@link #onRestoreInstanceState} (the
     * {@link Bundle} populated by this method will be passed to both).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A missing keyword and empty lists are not written, which is why onCreate checks each of
        // them for null on restore.
        stateHelper.saveState(outState);
        if (!TextUtils.isEmpty(keyword))
            outState.putString("state_name", keyword);
        outState.putString("state_type", searchType);
        if (!movements.isEmpty())
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) movements);
        if (!users.isEmpty())
            outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) users);
        if (!circles.isEmpty())
            outState.putParcelableArrayList("state_listdata2", (ArrayList<? extends Parcelable>) circles);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        this.findViewById(R.id.tv_cancle).setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.iv_delete);
        clearButton.setOnClickListener(this);
        searchEdit = (EditText) findView(R.id.et_search);
        searchEdit.setHint(R.string.global_search_hint);
        searchEdit.setText(keyword);
        searchEdit.setSelection(searchEdit.getText().length()); // 游标处于最后位置
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView paramTextView,
                    int actionId, KeyEvent paramKeyEvent) {
                // Only the keyboard's search action submits; returning false leaves the key event
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(searchEdit.getText().toString());
                    return false;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon follows whether the box holds text; INVISIBLE rather than GONE
                // keeps its space in the layout.
                if (searchEdit.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        resultList = (ListView) findViewById(R.id.listview);
        resultList.setOnItemClickListener(this);
        resultList.setAdapter(resultAdapter);
        resultList.setDividerHeight(0);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pulltorefresh_layout);
        stateHelper.attachById(refreshLayout, R.id.empty_layout);
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrframelayoutcopy) {
            }
        });

    }

    /**
     * An empty string only shows a hint toast; otherwise the keyboard is hidden and the search
     * restarts at page 1 with the list scrolled to the top.
     */
    private void submitSearch(String key) {
        if (TextUtils.isEmpty(key)) {
            ToastUtil.show(this, R.string.request_search_text);
        } else {

            ToastUtil.hideKeyboard(this, searchEdit);
            keyword = key;
            // A search still loading is cancelled, so the new search always runs.
            if (searchTask != null) {
                searchTask.cancel(true);
                // Clearing the field is needed too, because startSearch does nothing while
                // searchTask is set and a cancelled AsyncTask does not run onPostExecute to clear
                // it.
                searchTask = null;
            }
            startSearch(1, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Rows resolve through getItem, so a label row yields a List, which matches none of the
        // branches below; label rows are also disabled by isEnabled.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Movement) {
            MovementActivity.start(this, (Movement) item);
        } else if (item instanceof User) {
            Navigator.openUserProfile(this, account,
                    ((User) item).getUserId(),
                    ((User) item).getUserName());
        } else if (item instanceof CircleInfo) {
            CircleActivity.start(this, (CircleInfo) item);
        } else if (item instanceof String) { // more
            if (TYPE_MOVEMENT.equals(item)) { // click more 影音
                if (movements.size() >= MORE_THRESHOLD) {
                    MovementSearchActivity.startWithFrom(this, keyword, true);
                }
            } else if (TYPE_USER.equals(item)) {
                if (users.size() >= MORE_THRESHOLD) {
                    UserSearchActivity.start(this, keyword, true);
                }
            } else if (TYPE_CIRCLE.equals(item)) {
                if (circles.size() >= MORE_THRESHOLD) {
                    CircleSearchActivity.start(this, keyword, true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_cancle:
            ToastUtil.hideKeyboard(this, searchEdit);
            // Cancel opens the main screen before finishing, while the delete icon only clears the text.
            ZebraActivity.start(this, null);
            finish();
            break;
        case R.id.iv_delete:
            searchEdit.setText("");
            break;

        default:
            break;
        }
    }

    /**
     * Starts a search unless one is already running.
     */
    protected boolean startSearch(int page, boolean update) {
        // If a task is still running, nothing happens and false is returned. With update set, the
        // list jumps to its first row and page is ignored in favour of page 1; otherwise the given
        // page is used.
        if (searchTask == null) {
            if (update && resultList.getCount() > 0) {
                resultList.setSelection(0);
            }

            if (update) {
                searchTask = executeSearch(1, keyword, searchType);
            } else {
                searchTask = executeSearch(page, keyword, searchType);
            }
            return true;
        }

        return false;
    }

    /**
     * From Honeycomb on, plain execute runs AsyncTasks one after another, so the task goes to the
     * shared pool from ThreadPools; older versions use execute.
     */
    private SearchTask executeSearch(int page, String keyword, String type) {
        SearchTask task = new SearchTask(this, account, keyword, type, page);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            task.execute();
        }
        return task;
    }

    /**
     * Static and holding only a WeakReference, so a pending search does not keep a destroyed
     * activity alive; each callback fetches the activity and does nothing once it is gone.
     */
    static class SearchTask extends AsyncTask<Void, Object, ApiResult> {
        private final WeakReference<SearchCompositeActivity> activityRef;
        private SettingsApi account;
        private final int page;
        private final String keyword;
        private final String searchType;

        public SearchTask(SearchCompositeActivity activity, SettingsApi account,
                String keyword, String type, int page) {
            this.activityRef = new WeakReference<SearchCompositeActivity>(activity);
            this.account = account;
            this.page = page;
            this.keyword = keyword;
            this.searchType = type;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            SearchCompositeActivity activity = activityRef.get();
            if (activity != null) {
                // values[0] is the type and values[1] the response data, in the order
                // doInBackground publishes them.
                String type = (String) values[0];
                if (type.equals(TYPE_ALL)) { // 综合搜索
                    GlobalSearchEntity entity = (GlobalSearchEntity) values[1];
                    activity.applyResult(entity);
                } else if (type.equals(TYPE_USER)) { // 用户搜索
                }
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            SearchCompositeActivity activity = activityRef.get();
            if (activity == null)
                return null;
            String userId = Session.getUserId(account);
            // A successful response is published to the main thread before the keyword is saved as
            // history type 0, the type SearchHistoryActivity lists when not opened for a result.
            // Types other than ALL and USER return null.
            if (TYPE_ALL.equals(searchType)) {
                ApiResult result = SearchApi.globalSearch(activity, keyword);
                if (result != null && result.isSuccess()) {
                    publishProgress(TYPE_ALL, result.getData());
                    HistoryStore.saveSearchKeyword(activity, userId, keyword, 0);
                }
                return result;
            } else if (TYPE_USER.equals(searchType)) {
                ApiResult result = AccountApi.searchUser(activity, keyword);
                if (result != null && result.isSuccess()) {
                    publishProgress(TYPE_USER, result.getData());
                }

                return result;
            } else if (TYPE_MOVEMENT.equals(searchType)) {
                // not searched here
            } else if (TYPE_CIRCLE.equals(searchType)) {
                // not searched here
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            SearchCompositeActivity activity = activityRef.get();
            if (activity != null) {
                // Clearing searchTask lets the next startSearch run. A global result shows the
                // empty state only when hasItems is false; other successful data, a failed
                // response or a null result all show it as empty, and the last two also report the
                // error.
                activity.searchTask = null;
                if (result != null && result.isSuccess()) {
                    if (result.getData() instanceof GlobalSearchEntity) {
                        GlobalSearchEntity e = (GlobalSearchEntity) result.getData();
                        activity.stateHelper.showEmpty(!e.hasItems());
                    } else {
                        activity.stateHelper.showEmpty(true);
                    }
                } else {
                    activity.stateHelper.showEmpty(true);
                    ApiClient.showResultError(activity, result);
                }
            }
        }
    }

    /**
     * Replaces all three sections from one response, and a null section leaves its list empty. The
     * lists are cleared and refilled rather than replaced because the adapter holds these same
     * list objects.
     */
    private void applyResult(GlobalSearchEntity entity) {
        movements.clear();
        users.clear();
        circles.clear();

        if (entity.getMovements() != null) {
            movements.addAll(entity.getMovements());
        }

        if (entity.getUsers() != null) {
            users.addAll(entity.getUsers());
        }

        if (entity.getCircles() != null) {
            circles.addAll(entity.getCircles());
        }

        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Flattens the three lists into one list: per non-empty section a label row, its items, then a
     * "more" row, in the order movements, users, circles.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private final SearchCompositeActivity activity;
        private final List<Movement> movements;
        private final List<User> users;
        private final List<CircleInfo> circles;

        public SearchResultAdapter(SearchCompositeActivity activity,
                List<Movement> movements, List<User> users, List<CircleInfo> circles) {
            this.activity = activity;
            this.movements = movements;
            this.users = users;
            this.circles = circles;
        }

        @Override
        public int getCount() {
            // Each non-empty section adds its size plus two rows; 2 movements, 3 users and no
            // circles give 4 + 5 = 9 rows.
            int count = 0;
            // 影音
            if (!movements.isEmpty()) {
                count += 1; // More
                count += movements.size();
                count += 1; // Label
            }

            // 用户
            if (!users.isEmpty()) {
                count += 1; // More
                count += users.size();
                count += 1; // Label
            }

            // 圈子
            if (!circles.isEmpty()) {
                count += 1; // More
                count += circles.size();
                count += 1; // Label
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // 影音
            if (!movements.isEmpty()) {
                if (position == 0) {
                    return movements; // Label
                }
                position = position - 1; // 减去一个大的label标签
                if (position < movements.size()) {
                    return movements.get(position);
                }

                if (position == movements.size()) {
                    return TYPE_MOVEMENT; // More
                }
                position = position - 1 - movements.size();
            }

            // 用户
            if (!users.isEmpty()) {
                if (position == 0) {
                    return users; // Label
                }
                position = position - 1; // 减去一个大的label标签
                if (position < users.size()) {
                    return users.get(position);
                }

                if (position == users.size()) {
                    return TYPE_USER;// More
                }
                position = position - 1 - users.size();
            }

            // 圈子
            if (position == 0) {
                return circles; // Label
            }
            position = position - 1; // 减去一个大的label标签
            if (position < circles.size()) {
                return circles.get(position);
            }

            return TYPE_CIRCLE; // More
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Labels return a List and fall through to 0; the values 0 to 4 must stay in step with
         * getViewTypeCount so each recycled view is reused for its own layout.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Movement) {
                return 1;
            }

            if (item instanceof User) {
                return 2;
            }

            if (item instanceof CircleInfo) {
                return 3;
            }

            if (item instanceof String) {
                return 4; // more
            }

            return 0; // label
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public boolean isEnabled(int position) {
            // Label rows are not clickable; "more" rows stay enabled even when their more view is
            // hidden.
            return getItemViewType(position) != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof Movement) {
                Movement movement = (Movement) item;
                convertView = bindMovementView(convertView, movement);
            } else if (item instanceof User) {
                User user = (User) item;
                convertView = bindUserView(convertView, user);
            } else if (item instanceof CircleInfo) {
                CircleInfo circle = (CircleInfo) item;
                convertView = bindCircleView(convertView, circle);
            } else if (item instanceof String) { // more
                // Small sections still keep their more row in the list, but its more view is gone
                // unless the section reached MORE_THRESHOLD.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_search_more, null);
                }
                View more = convertView.findViewById(R.id.more);
                if (TYPE_MOVEMENT.equals(item)) {
                    more.setVisibility(movements.size() >= MORE_THRESHOLD ? View.VISIBLE : View.GONE);
                } else if (TYPE_USER.equals(item)) {
                    more.setVisibility(users.size() >= MORE_THRESHOLD ? View.VISIBLE : View.GONE);
                } else if (TYPE_CIRCLE.equals(item)) {
                    more.setVisibility(circles.size() >= MORE_THRESHOLD ? View.VISIBLE : View.GONE);
                }
            } else {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_search_title, null);
                }
                TextView nameView = (TextView) convertView.findViewById(R.id.name);
                // The label item is matched by identity against the three lists and titled with
                // that section's item count.
                nameView.setText(item == movements ? getString(R.string.search_movement_count, movements.size()) :
                        item == users ? getString(R.string.search_user_count, users.size()) :
                                item == circles ? getString(R.string.search_circle_count, circles.size()) : "");
            }

            return convertView;
        }

        /**
         * Because getItemViewType gives each layout its own type, a convertView passed here came
         * from a movement row, so its tag holds a MovementAdapter.ViewHolder.
         */
        private View bindMovementView(View convertView, Movement movement) {
            MovementAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity,
                        R.layout.item_movement_search, null);
                holder = new MovementAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MovementAdapter.ViewHolder) convertView.getTag();
            }

            MovementAdapter.bindSearch(activity, holder, movement,
                    SearchCompositeActivity.this.account);

            return convertView;
        }

        /**
         * A recycled view here came from a user row, so its tag holds a
         * UserListAdapter.ViewHolder.
         */
        private View bindUserView(View convertView, User user) {
            UserListAdapter.ViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_user_search,
                        null);
                holder = new UserListAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserListAdapter.ViewHolder) convertView.getTag();
            }

            UserListAdapter.bindSearchItem(activity, holder,
                    SearchCompositeActivity.this.account, user);
            return convertView;
        }

        /**
         * A recycled view here came from a circle row, so its tag holds a CircleViewHolder.
         */
        private View bindCircleView(View convertView, CircleInfo circle) {
            DetailedCircleListAdapter.CircleViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(activity,
                        R.layout.item_circle_search, null);
                holder = new DetailedCircleListAdapter.CircleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DetailedCircleListAdapter.CircleViewHolder) convertView.getTag();
            }

            DetailedCircleListAdapter.bindView(activity, holder, circle);

            return convertView;
        }
    }

}
