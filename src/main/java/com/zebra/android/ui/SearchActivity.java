/*
 * Search start screen that shows a grid of hot keywords in the list header, a section of hot
 * activities and a section of the user's movement history. When the "contant_flag" extra is true
 * (pick mode), a chosen keyword or movement is returned to the caller as a result instead of
 * opening another screen. loadInBackground fetches each piece and passes it to taskRunner.run with
 * a tag ("HOTSEARCH", "HOTKEY", "MOVEMENT"). onProgress sends each tag to an update method, which
 * refills the lists that the two adapters share. MovementAdapter flattens any subclass extra rows,
 * the hot list and the history into one list, using the list objects themselves as section titles.
 * Movement events received through EventPoster, registered in onCreate and unregistered in
 * onDestroy, move the affected movement to the top of the history.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.data.HistoryStore;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementCollectTask;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.SearchApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.dialog.AlertDialogBuilder;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends RefreshListActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, EventSubscriber {
    /**
     * Used when search history is opened for a result in pick mode. onActivityResult forwards only
     * results that carry this code.
     */
    protected static int REQUEST_CODE = 100;
    private final List<Movement> movements = new ArrayList<Movement>();
    private final List<Movement> hotMovements = new ArrayList<Movement>();
    private final List<String> hotKeys = new ArrayList<String>();
    /**
     * Serves both as the row limit for the history query and as the threshold that decides
     * hasMore.
     */
    private static final int PAGE_SIZE = 50;
    private MovementAdapter movementAdapter;
    private HotKeyAdapter hotKeyAdapter;
    private View hotKeyHeader;
    private GridView hotKeyGrid;
    /**
     * True when the caller wants a movement or keyword returned rather than opened.
     */
    private boolean pickMode;
    private boolean hasMore = false;
    private SettingsApi prefs;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Navigator.getSession(this);
        pickMode = getIntent().getBooleanExtra("contant_flag", false);
        // Each list is restored only if it was saved non-empty. restoreExtraState is an empty hook
        // for subclasses to restore their own state.
        if (savedInstanceState != null) {
            List<Movement> list = savedInstanceState.getParcelableArrayList("state_listdata");
            if (list != null && !list.isEmpty()) {
                movements.addAll(list);
            }
            List<Movement> list1 = savedInstanceState.getParcelableArrayList("state_listdata1");
            if (list1 != null && !list1.isEmpty()) {
                hotMovements.addAll(list1);
            }

            List<String> list2 = savedInstanceState.getStringArrayList("state_listdata2");
            if (list2 != null && !list2.isEmpty()) {
                hotKeys.addAll(list2);
            }
            hasMore = savedInstanceState.getBoolean("state_state");
            restoreExtraState(savedInstanceState);
        }
        hotKeyAdapter = new HotKeyAdapter(this, hotKeys);
        initViews(savedInstanceState);
        // Only a fresh start triggers the first page load. After any restore, nothing loads here,
        // even if the saved lists were empty.
        if (null == savedInstanceState) {
            loadPage(1, false);
        }
        setupViews();

        EventPoster.getInstance().register(this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }


    protected void restoreExtraState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty movement lists are left out. hotKeys is a final, non-null field, so the key list
        // is always saved, even when empty. The casts hold because all three fields are created as
        // ArrayList.
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Movement>) movements);
        }
        if (!hotMovements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", (ArrayList<Movement>) hotMovements);
        }
        if (hotKeys != null) {
            outState.putStringArrayList("state_listdata2", (ArrayList<String>) hotKeys);
        }
        outState.putBoolean("state_state", hasMore);
    }

    @Override
    protected int close() {
        return R.layout.activity_search_global;
    }

    /**
     * Only a successful result for REQUEST_CODE is handed on to this screen's caller, which also
     * closes this screen. Other results are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        findViewById(R.id.ll_search).setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStatusHelperReady(LoadingView statusHelper) {


    }

    /**
     * The header holding the keyword grid is added before setAdapter, which older Android versions
     * require. Because it is a header, it occupies list position 0 and returns no data item, so
     * onItemClick does nothing for it.
     */
    @Override
    protected void onListViewReady(ListView listView) {
        View headerView = View.inflate(this, R.layout.item_search_header, null);
        listView.addHeaderView(headerView);
        hotKeyGrid = (GridView) headerView.findViewById(R.id.gridview);
        hotKeyHeader = headerView.findViewById(R.id.ll_title);
        movementAdapter = new MovementAdapter(this, prefs, movements, hotMovements);
        listView.setAdapter(movementAdapter);
        listView.setOnItemClickListener(this);
        hotKeyGrid.setOnItemClickListener(this);
        hotKeyGrid.setAdapter(hotKeyAdapter);
        // The "hot keys" title stays hidden until at least one key exists.
        hotKeyHeader.setVisibility(hotKeys.isEmpty() ? View.GONE : View.VISIBLE);


    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        // The screen counts as empty only when the history, the hot activities and the hot keys
        // are all empty.
        return movements.isEmpty() && hotMovements.isEmpty() && hotKeys.isEmpty();
    }


    /**
     * The contents are replaced in place because MovementAdapter holds this same list object.
     */
    private void updateMovements(List<Movement> movements) {
        this.movements.clear();
        this.movements.addAll(movements);
        this.movementAdapter.notifyDataSetChanged();

    }

    /**
     * Refills the shared key list, then sizes the grid to fit every row, since the grid sits
     * inside the scrolling list header.
     */
    private void updateHotKeys(List<String> hotKeys) {
        this.hotKeys.clear();
        this.hotKeys.addAll(hotKeys);
        this.hotKeyAdapter.notifyDataSetChanged();
        hotKeyHeader.setVisibility(this.hotKeys.isEmpty() ? View.GONE : View.VISIBLE);
        if (!this.hotKeys.isEmpty()) {
            // 每行4个关键词，按行数计算网格高度
            ViewGroup.LayoutParams params = hotKeyGrid.getLayoutParams();
            // This cast assumes the grid's parent is a LinearLayout.
            LinearLayout.LayoutParams linearLayout = (LinearLayout.LayoutParams) params;
            // The row count is rounded up. For example, 9 keys give 9 / 4 = 2 with a remainder, so
            // 3 rows × 45dp; 8 keys give exactly 2 rows.
            int height = this.hotKeys.size() / 4;
            if (this.hotKeys.size() % 4 != 0) {
                linearLayout.height = (height + 1) * ToastUtil.dpToPx(this, 45);
            } else {
                linearLayout.height = height * ToastUtil.dpToPx(this, 45);
            }
            hotKeyGrid.setLayoutParams(linearLayout);
        }
    }

    private void updateHotMovements(List<Movement> movements) {
        this.hotMovements.clear();
        this.hotMovements.addAll(movements);
        this.movementAdapter.notifyDataSetChanged();
    }


    private void setupViews() {

    }

    @Override
    protected void onProgress(int page, Object param, Object... values) {
        if ("HOTSEARCH".equals(values[0])) {
            updateHotMovements((List<Movement>) values[1]);
        } else if ("HOTKEY".equals(values[0])) {
            updateHotKeys((List<String>) values[1]);
        } else if ("MOVEMENT".equals(values[0])) {
            // A null page keeps the current history but still refreshes the state and sets hasMore
            // to false.
            List<Movement> movements = (List<Movement>) values[1];
            if (movements != null) {
                updateMovements(movements);
            }
            super.refreshState(true);
            // A page shorter than PAGE_SIZE (50) means there are no more pages.
            if (movements == null || movements.size() < PAGE_SIZE) {
                hasMore = false;
            } else {
                hasMore = true;
            }
        }

    }

    @Override
    protected ApiResult loadInBackground(TaskRunner taskRunner, int page, boolean isRefresh, Object param) {
        ApiResult result = null;
        String userId = Session.getUserId(prefs);
        // Hot activities are fetched on any non-refresh load while none are held, not only on page
        // 1.
        if (!isRefresh && hotMovements.isEmpty()) {
            ApiResult partialResult = SearchApi.getHotActivities(this);
            if (partialResult != null && partialResult.isSuccess()) {
                taskRunner.run("HOTSEARCH", partialResult.getData());
            }
        }
        if (page == 1 && !isRefresh && hotKeys.isEmpty()) {
            ApiResult partialResult = SearchApi.getHotKeyWords(this);
            if (partialResult != null && partialResult.isSuccess()) {
                taskRunner.run("HOTKEY", partialResult.getData());
            }
        }

        // Page 1 and a refresh use newer = 0. Later pages continue from the sort time of the last
        // movement already shown.
        long newer = 0;
        if (page != 1 && !isRefresh) {
            if (!movements.isEmpty()) {
                // For example, if the last shown movement has sort time T, the next page is
                // queried from T.
                newer = movements.get(movements.size() - 1).getSortTime();
            }
        }
        List<Movement> data = HistoryStore.queryMovements(this, userId, newer, PAGE_SIZE);
        taskRunner.run("MOVEMENT", data);
        // The sync keyword request is made after the movement page, on a refresh or whenever no
        // keys are held, so it can fire again on the same pass as the page-1 request above.
        if (isRefresh || hotKeys.isEmpty()) {
            ApiResult partialResult = SearchApi.fetchHotKeyWordsSync(this);
            if (partialResult != null && partialResult.isSuccess()) {
                taskRunner.run("HOTKEY", partialResult.getData());
            }
        }

        // The nearby request is made only on page 1 or a refresh. Its result becomes this method's
        // return value.
        if (isRefresh || page == 1) {
            City city = prefs.getCity();
            DelimitedRecord location;
            int cityId;
            // A saved city sends its id with no location. Otherwise a saved location is sent with
            // city id 0, and with neither, city id 66 is sent.
            if (city != null) {
                cityId = city.getId();
                location = null;
            } else {
                location = prefs.getLocation();
                if (location != null) {
                    cityId = 0;
                } else {
                    cityId = 66;
                }
            }
            result = SearchApi.getHotActivitiesNearby(this, userId, location, cityId);
            if (result != null && result.isSuccess()) {
                taskRunner.run("HOTSEARCH", result.getData());
            }
        } else if (data != null) {
            result = new ApiResult();
            result.setMessage("success");
        }

        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result == null) {

        } else if (result.isSuccess()) {

        } else {

        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.tv_cancle) {
            finish();
        } else if (vid == R.id.ll_search) {
            if (pickMode) {
                SearchHistoryActivity.startSearchHistoryForResult(this, REQUEST_CODE);
            } else {
                SearchHistoryActivity.startSearchHistory(this);
            }
        } else if (vid == R.id.view1 || vid == R.id.view2 || vid == R.id.view3) {
            Movement movement = (Movement) v.getTag();
            if (pickMode) {
                Intent data = new Intent();
                data.putExtra("constant_data", movement);
                setResult(RESULT_OK, data);
                finish();
            } else {
                MovementActivity.start(this, movement);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == hotKeyGrid) {
            String key = (String) parent.getItemAtPosition(position);
            if (pickMode) {
                Intent data = new Intent();
                data.putExtra("constant_key", key);
                setResult(RESULT_OK, data);
            } else {
                SearchCompositeActivity.start(this, key);
            }
            finish();
        } else {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof Movement) {
                Movement movement = (Movement) item;
                if (pickMode) {
                    // In pick mode, a movement whose activity status is 3 is not returned. The
                    // is_block_movement dialog is shown, and the method returns before the
                    // extra-click hook runs.
                    if (movement.getActivityStatus() == 3) {
                        AlertDialogBuilder ab = new AlertDialogBuilder(SearchActivity.this);
                        ab.setMessage(getString(R.string.is_block_movement));
                        ab.show();
                        ab.create();
                        ab.setTitle("");
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra("constant_data", movement);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    MovementActivity.start(this, movement);
                }
            }
            // Every non-grid click that reaches this point, including Movement clicks already
            // handled above, is also offered to the subclass hook.
            if (!onExtraItemClick(view, position, item)) {
                if (item instanceof String) {
                }
            }
        }
    }

    /**
     * These four hooks let subclasses put extra rows ahead of the hot and history sections. The
     * defaults add none.
     */
    protected boolean onExtraItemClick(View view, int position, Object object) {
        return false;
    }

    protected int getExtraCount() {
        return 0;
    }

    protected Object getExtraItem(int position) {
        return null;
    }

    protected boolean bindExtraTitle(TextView titleView, Object title) {
        return false;
    }

    protected void refreshAdapter() {
        movementAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.MovementEvent) {
            AppEvent.MovementEvent movementEvent = (AppEvent.MovementEvent) event;

            if (!movements.isEmpty()) {
                for (Movement myMovement : movements) {
                    if (myMovement.getActivityId().equals(movementEvent.getMovement().getActivityId())) {
                        movements.remove(myMovement);
                        break;
                    }
                }
            }
            movements.add(0, movementEvent.getMovement());
            movementAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flattens the rows in this order: extra rows, then the hot title and hot rows, then the
     * history title and history rows. A section and its title appear only when its list is
     * non-empty. For example, with no extras, 2 hot and 3 history entries, the count is 7:
     * position 0 is the hot title, 1–2 are hot rows, 3 is the history title and 4–6 are history
     * rows.
     */
    private static class MovementAdapter extends MovementCollectTask.BaseCollectAdapter {
        private final List<Movement> movements;
        private final List<Movement> hotMovements;
        private final SearchActivity activity;
        private final SettingsApi prefs;
        private final int viewMode;

        MovementAdapter(SearchActivity s, SettingsApi prefs, List<Movement> l, List<Movement> l2) {
            super(s);
            this.activity = s;
            this.movements = l;
            this.hotMovements = l2;
            this.viewMode = 0;
            this.prefs = prefs;
        }

        @Override
        public int getCount() {
            int extraCount = activity.getExtraCount();
            if (!hotMovements.isEmpty()) {
                extraCount += 1 + hotMovements.size();
            }
            if (!movements.isEmpty()) {
                extraCount += 1 + movements.size();
            }
            return extraCount;
        }

        @Override
        public Object getItem(int position) {
            // 列表本身作为分组标题项返回
            Object result = null;
            // Extra positions whose hook returns null fall through and are counted again from the
            // hot section after extraCount is subtracted.
            int extraCount = activity.getExtraCount();
            if (position < extraCount) {
                result = activity.getExtraItem(position);
                if (result != null) {
                    return result;
                }
            }
            position -= extraCount;
            if (!hotMovements.isEmpty()) {
                if (position == 0) {
                    return hotMovements;
                }
                position--;
                if (position < hotMovements.size()) {
                    return hotMovements.get(position);
                } else {
                    position -= hotMovements.size();
                }
            }
            if (position == 0) {
                result = movements;
            } else {
                position--;
                result = movements.get(position);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * There are three view types: 0 for section titles, which are the ArrayList objects, 1 for
         * movements and 2 for String rows, which can come only from getExtraItem.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof ArrayList<?>) {
                return 0;
            } else if (item instanceof String) {
                return 2;
            }
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            Object item = getItem(position);
            // Title rows are disabled, so they cannot be clicked.
            if (item instanceof ArrayList<?>) {
                return false;
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof ArrayList<?>) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_search_title2, null);
                }
                TextView titleView = (TextView) convertView.findViewById(R.id.name);
                // A subclass can bind its own title text. Otherwise, identity with hotMovements
                // chooses between the hot and history titles.
                if (!activity.bindExtraTitle(titleView, item)) {
                    if (item == hotMovements) {
                        titleView.setText(R.string.search_hot_movement);
                    } else {
                        titleView.setText(R.string.search_movement_history);
                    }
                }
            } else if (item instanceof String) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_search_more, null);
                }
            } else {
                Movement movement = (Movement) item;
                com.zebra.android.movement.MovementAdapter.ViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_movement_search, null);
                    holder = new com.zebra.android.movement.MovementAdapter.ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (com.zebra.android.movement.MovementAdapter.ViewHolder) convertView.getTag();
                }
                com.zebra.android.movement.MovementAdapter.bindSearch(activity, holder, movement, null);
                // The position is compared against the hot rows, after the extra rows and the hot
                // title.
                int hotStart = activity.getExtraCount() + 1;
                if (!activity.pickMode && (position >= hotStart && position < hotStart + hotMovements.size())) {
                    holder.ivCollect.setVisibility(View.VISIBLE);
                    if (Session.isLoggedIn(Navigator.getSession(activity))) {
                        if (movement.isCollected()) {
                            holder.ivCollect.setImageResource(R.drawable.icon_collect_down);
                        } else {
                            holder.ivCollect.setImageResource(R.drawable.icon_no_collect);
                        }

                        holder.ivCollect.setTag(R.id.iv_collect, movement);
                        // The adapter itself handles the click and reads the movement back from
                        // the tag on iv_collect.
                        holder.ivCollect.setOnClickListener(this);
                    } else {
                        holder.ivCollect.setImageResource(R.drawable.icon_no_collect);
                        // The tag and listener are cleared whenever the icon is inactive, so a
                        // recycled row never toggles a movement it no longer shows.
                        holder.ivCollect.setTag(R.id.iv_collect, null);
                        holder.ivCollect.setOnClickListener(null);
                    }
                } else {
                    holder.ivCollect.setVisibility(View.GONE);
                    holder.ivCollect.setTag(R.id.iv_collect, null);
                    holder.ivCollect.setOnClickListener(null);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_collect) {
                Movement m = (Movement) v.getTag(R.id.iv_collect);
                if (m != null) {
                    // Hands the movement and this adapter to MovementCollectTask.toggleCollect.
                    MovementCollectTask.toggleCollect(activity, m, this);
                }
            }
        }

    }

    /**
     * Shows one text cell for each entry of the shared hotKeys list, which updateHotKeys refills
     * in place.
     */
    private static class HotKeyAdapter extends BaseAdapter {
        private final SearchActivity activity;
        private final List<String> hotKeys;

        public HotKeyAdapter(SearchActivity s, List<String> keys) {
            this.activity = s;
            this.hotKeys = keys;
        }

        @Override
        public int getCount() {
            return hotKeys.size();
        }

        @Override
        public Object getItem(int position) {
            return hotKeys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_city_name, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.name);
            text.setText(hotKeys.get(position));
            return convertView;
        }
    }
}
