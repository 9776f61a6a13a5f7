/*
 * Shows a paged list of circles under a banner gallery of recommended circles, filtered by a
 * movement class that is kept in preferences and chosen through a picker screen. All loading goes
 * through one LoadTask held in loadTask: executeLoad starts it, its background work calls
 * CircleApi and publishes "RECOMMEND" results to updateBanner and "LIST" results to appendPage on
 * the main thread, and onLoaded clears loadTask and sets the empty, error and load-more states.
 * Loads are started on creation, retry, footer scroll, pull-to-refresh, a staleness check in
 * onStart, a picker result and a location event. Most of these triggers also store the current
 * time under REFRESH_TIME_KEY, which onStart compares against.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.circle.CircleCreateActivity;
import com.zebra.android.circle.DetailedCircleListAdapter;
import com.zebra.android.circle.CircleSearchActivity;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.XCircleIndicator;
import com.zebra.android.view.BannerGallery;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Session;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.settings.AppPrefs;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子列表tab
 */
public class CircleListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        EventSubscriber {

    /**
     * Request code passed to the class picker and matched in onActivityResult to apply the chosen
     * class.
     */
    private static final int REQUEST_SELECT_CLASS = 3;

    // 上次刷新时间
    private static final String REFRESH_TIME_KEY = "circle_refresh_time";

    private LoadingView listStateView;
    private LoadMoreHelper footerLoadView;

    private ListView listView;
    private PtrClassicFrameLayout pullToRefreshLayout;
    /**
     * Final list that is changed in place, so the list adapter, which is built on this same list,
     * sees each change after notifyDataSetChanged.
     */
    private final List<CircleInfo> circleList = new ArrayList<CircleInfo>();
    private DetailedCircleListAdapter circleAdapter;
    private BannerAdapter bannerAdapter;

    /**
     * Number of the last page appended; the footer asks for pageIndex + 1 next.
     */
    private int pageIndex;

    /**
     * Non-null while a load is running; loadPage, pull-to-refresh and checkCanDoRefresh use it as
     * a busy flag, and onLoaded clears it.
     */
    private LoadTask loadTask;
    private BannerGallery bannerGallery;
    private XCircleIndicator indicator;

    private TextView cityButton;
    private TextView recommendButton;
    private TextView createButton;

    private LinearLayout contentLayout;

    private MovementClass movementClass;

    private SettingsApi settings;

    private View galleryView;
    /**
     * Ensures a location event triggers at most one load over the fragment's life.
     */
    private boolean initialLoadDone;

    /**
     * 是否正在选择分类
     */
    private boolean classPickerOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = Navigator.getSession(getActivity());
        listStateView = new LoadingView(getActivity(), savedInstanceState);
        footerLoadView = new LoadMoreHelper(getActivity(), savedInstanceState);

        // When restoring, the saved rows and page index are reused and no load is started here.
        if (null != savedInstanceState) {

            final List<CircleInfo> restoredList = savedInstanceState.getParcelableArrayList("state_listdata");
            if (restoredList != null && !restoredList.isEmpty()) {
                circleList.addAll(restoredList);
            }

            // When no class is found in the saved state, the preference value is used, so
            // movementClass is non-null before onCreateView reads it.
            movementClass = savedInstanceState.getParcelable("state_data1");
            if (movementClass == null) {
                movementClass = AppPrefs.getCircleMovementClass(getActivity());
            }

            // Restoring the page index lets the footer continue from the next page instead of
            // starting again at page 1.
            pageIndex = savedInstanceState.getInt("state_pageIndex");
        } else {

            movementClass = AppPrefs.getCircleMovementClass(getActivity());
            // A fresh start shows the loading state and runs a non-background page-1 load, which
            // in loadInBackground first publishes quick results before the full request.
            listStateView.showLoading();
            loadPage(1, false);
            // 记录刷新时间
            settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
        }

        // The adapter is built after circleList has been filled, so restored rows show at once.
        circleAdapter = new DetailedCircleListAdapter(getActivity(), settings, circleList);
        bannerAdapter = new BannerAdapter(getActivity(), savedInstanceState);

        // Retry reloads page 1 as a background load, so the quick preload step is skipped.
        listStateView.setRetryListener(new LoadingView.RetryListener() {
            @Override
            public void onRetry() {
                listStateView.showLoading();
                loadPage(1, true);
                // 记录刷新时间
                settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
            }
        });

        // This always returns true and starts the next page; if a load is already running,
        // loadPage returns without starting a second one.
        footerLoadView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                loadPage(pageIndex + 1, true);
                // 记录刷新时间
                settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                return true;
            }
        });


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty list is saved; a missing key makes onCreate skip the restore.
        if (!circleList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) circleList);
        }
        if (null != movementClass)
            outState.putParcelable("state_data2", movementClass);

        listStateView.saveState(outState);
        footerLoadView.saveState(outState);

        outState.putInt("state_pageIndex", pageIndex);

        // The banner items are saved under their own key by the adapter.
        bannerAdapter.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes only when the class picker is not open, the view exists with rows, and the
        // list is at or near the top; position 0 is the header, so a value of 1 means the first
        // circle is visible.
        if(!classPickerOpen && listView != null && listView.getChildCount() > 0){
            // 如果和当前时间差大于30秒，则立即刷新数据
            if(listView.getFirstVisiblePosition() <= 1){
                String lastTime = settings.getCustomSetting(REFRESH_TIME_KEY);
                if(TextUtils.isEmpty(lastTime)) {
                    // 初始为空则刷新
                    loadPage(1, true);
                    // 记录刷新时间
                    settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                } else if (System.currentTimeMillis() - Long.parseLong(lastTime) > 30000L) {
                    // Example: a stored time 40000 ms ago is over the 30000 ms limit, so page 1
                    // reloads and the stored time is reset.
                    loadPage(1, true);
                    // 记录刷新时间
                    settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a running load after the fragment is gone; AsyncTask does not call
        // onPostExecute for a cancelled task, so onLoaded will not run for it.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent; the layout is returned as the fragment's root view.
        final View view = inflater.inflate(R.layout.fragment_circle, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);

        cityButton = (TextView) view.findViewById(R.id.bt_city);
        recommendButton = (TextView) view.findViewById(R.id.bt_recommand);
        recommendButton.setOnClickListener(this);
        // movementClass was set in onCreate, from saved state or preferences.
        recommendButton.setText(movementClass.getClassName());

        createButton = (TextView) view.findViewById(R.id.tv_create);
        createButton.setOnClickListener(this);

        setupHeader(view);

        placeholder();

        // Registers for app events; onDestroyView unregisters, so registration follows the view's
        // lifetime.
        EventPoster.getInstance().register(this);

        return view;
    }

    private void setupHeader(View view) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View header = inflater.inflate(R.layout.circle_list_header, null);

        final View searchView = header.findViewById(R.id.ll_search_view);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CircleSearchActivity.start(getActivity(), null);
            }
        });

        bannerGallery = (BannerGallery) header.findViewById(R.id.banner);
        indicator = (XCircleIndicator) header.findViewById(R.id.indicator);
        galleryView = header.findViewById(R.id.ll_gallery_view);

        int deviceMin = ToastUtil.getScreenWidth(getActivity());
        // The banner area is as wide as the screen and two thirds as tall, e.g. 1080 wide gives
        // 720 high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(deviceMin, 2 * deviceMin / 3);
        galleryView.setLayoutParams(lp);

        // The default class id comes from a string resource; only that class shows the banner
        // area.
        int defaultid = Integer.parseInt(getString(R.string.default_class_id));
        if (movementClass.getClassId() == defaultid) {
            galleryView.setVisibility(View.VISIBLE);
        } else {
            galleryView.setVisibility(View.GONE);
        }

        // listView初始化
        listView = (ListView) view.findViewById(R.id.listview);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        listView.addHeaderView(header);
        listView.setOnItemClickListener(this);
        pullToRefreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pulltorefresh_layout);

        // 状态页与底部加载更多初始化
        listStateView.attachViews(pullToRefreshLayout, view.findViewById(R.id.empty_layout));
        // The footer helper is attached to the list before the adapter is set.
        footerLoadView.attachListView(listView);

        listView.setAdapter(circleAdapter);
        bannerGallery.setAdapter(bannerAdapter);

        // indicator
        indicator.setPageCount(bannerAdapter.getCount(), 0);
        // Banner and indicator start visible only when the adapter holds restored items.
        if (bannerAdapter.getCount() > 0) {
            indicator.setVisibility(View.VISIBLE);
            bannerGallery.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
            bannerGallery.setVisibility(View.GONE);
        }

        bannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Keeps the page indicator in step with the gallery's selected item.
                indicator.setCurrentPage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int index, long id) {
                // Opening a circle needs a logged-in session; otherwise the login prompt is shown.
                if (!Session.isLoggedIn(settings)) {
                    AccountFlow.promptLogin(getActivity());
                } else {

                    // The gallery uses BannerAdapter, so the item at this position is a
                    // CircleInfo.
                    final CircleInfo circle = (CircleInfo) parent.getItemAtPosition(index);
                    CircleActivity.start(getActivity(), circle);
                }
            }
        });


        // 刷新操作
        pullToRefreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // If a load is already running, the refresh indicator is closed at once instead of
                // starting a second load.
                if (loadTask != null) {
                    pullToRefreshLayout.refreshComplete();
                } else {
                    loadPage(1, true);
                    // 记录刷新时间
                    settings.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // Pulling is disabled while a load runs; otherwise the default scroll check
                // decides.
                if (loadTask != null) {
                    return false;
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void placeholder() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter releases the list's reference to it when the view is destroyed.
        listView.setAdapter(null);
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared for every result, including a cancelled pick, so onStart can refresh
        // again.
        classPickerOpen = false;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_CLASS:
                    // On RESULT_OK the picker is expected to return the class under
                    // "movement_class".
                    movementClass = data.getParcelableExtra("movement_class");
                    final int defaultid = Integer.parseInt(getString(R.string.default_class_id));
                    if (movementClass.getClassId() == defaultid)
                        galleryView.setVisibility(View.VISIBLE);
                    else
                        galleryView.setVisibility(View.GONE);
                    // The choice is kept in preferences so the next fresh start uses it.
                    AppPrefs.setCircleMovementClass(getActivity(), movementClass);
                    recommendButton.setText(movementClass.getClassName());
                    // cancelRunning is true, so a load still running for the previous class is
                    // cancelled, and page 1 is loaded as a non-background load.
                    executeLoad(1, false, true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Creating a circle needs a logged-in session.
        if (id == R.id.tv_create) {
            if (!Session.isLoggedIn(settings)) {
                AccountFlow.promptLogin(getActivity());
                return;
            }
            Intent addIntent = new Intent(getActivity(), CircleCreateActivity.class);
            startActivity(addIntent);
        } else if (id == R.id.bt_recommand) {
            MovementClassActivity.launchSelectAllFromFragment(this, getString(R.string.select_class_title),
                    REQUEST_SELECT_CLASS);
            // Set after launching the picker so that onStart does not refresh while the picker is
            // open.
            classPickerOpen = true;
        }
    }


    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.LocationEvent) {
            // The first location event reloads only if nothing has been shown yet, cancelling any
            // load in progress.
            if (circleList.isEmpty() && !initialLoadDone) {
                executeLoad(1, false, true);
                initialLoadDone = true;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the header row, so the instanceof check skips any item that is not a
        // circle.
        Object itemObj = parent.getItemAtPosition(position);
        if (!Session.isLoggedIn(settings)) {
            AccountFlow.promptLogin(getActivity());
        } else if (itemObj != null && itemObj instanceof CircleInfo) {
            CircleInfo circleInfo = (CircleInfo) itemObj;
            CircleActivity.start(getActivity(), circleInfo);
        }
    }

    /**
     * Never cancels: if a load is running, the request is dropped.
     */
    private void loadPage(int pageNumber, boolean background) {
        executeLoad(pageNumber, background, false);

    }

    /**
     * With cancelRunning false, an existing task makes this return; with true, the old task is
     * cancelled and replaced, and since a cancelled task skips onLoaded, it cannot clear the new
     * reference.
     */
    private void executeLoad(int pageNumber, boolean background, boolean cancelRunning) {

        if (loadTask != null) {
            if (!cancelRunning)
                return;
            loadTask.cancel(true);
        }

        // From HONEYCOMB on, the task runs on the app's shared executor; older versions use the
        // default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask = new LoadTask(pageNumber, background);
            loadTask.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
        } else {
            loadTask = new LoadTask(pageNumber, background);
            loadTask.execute(new Void[0]);
        }

    }

    /**
     * Page 1 replaces the list and scrolls to the top; later pages append. Example: after page 2
     * with 20 items, a 20-row list grows to 40 and pageIndex becomes 2.
     */
    private void appendPage(int pageIndex, List<CircleInfo> items) {
        this.pageIndex = pageIndex;
        if (pageIndex == 1)
            circleList.clear();

        circleList.addAll(items);
        circleAdapter.notifyDataSetChanged();
        if (pageIndex == 1)
            listView.setSelection(0);
    }

    /**
     * Replaces the banner items and shows or hides the gallery area, banner and indicator based on
     * whether any items remain.
     */
    private void updateBanner(List<CircleInfo> items) {
        bannerAdapter.setItems(items);

        indicator.setPageCount(bannerAdapter.getCount(), 0);

        if (bannerAdapter.getCount() <= 0)
            galleryView.setVisibility(View.GONE);
        else
            galleryView.setVisibility(View.VISIBLE);

        if (bannerAdapter.getCount() > 0) {
            indicator.setVisibility(View.VISIBLE);
            bannerGallery.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
            bannerGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Raw AsyncTask whose progress values are pairs of a key string and a List of CircleInfo, and
     * whose result is the ApiResult of the list request.
     */
    class LoadTask extends AsyncTask {

        /**
         * A page of this size means the server may have more; a shorter page ends paging.
         */
        private static final int PAGE_SIZE = 20;
        private final int pageNumber;
        private final boolean refresh;
        private final int defaultClassId;

        public LoadTask(int pageNumber, boolean background) {
            this.pageNumber = pageNumber;
            // The background flag is stored as refresh; false marks a first load that publishes
            // quick results before the full request.
            this.refresh = background;
            // The resource is read here on the main thread, while the fragment is attached, rather
            // than in doInBackground.
            this.defaultClassId = Integer.parseInt(getString(R.string.default_class_id));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            String key = (String) values[0];
            // "RECOMMEND" updates the banner; every other key is treated as list rows for this
            // task's page.
            if ("RECOMMEND".equals(key)) {

                List<CircleInfo> items = (List<CircleInfo>) values[1];
                updateBanner(items);

            } else {
                List<CircleInfo> items = (List<CircleInfo>) values[1];
                // Page 1 may receive two "LIST" updates, the quick one and then the full one; the
                // second replaces the first because page 1 clears the list.
                appendPage(pageNumber, items);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((ApiResult) result);
        }

        protected void onLoaded(ApiResult result) {
            super.onPostExecute(result);

            // The pull-to-refresh indicator is closed after every load that reaches this point,
            // whatever its result.
            pullToRefreshLayout.refreshComplete();

            if (!isCancelled()) {
                loadTask = null;
                if (result != null && result.isSuccess()) {

                    final List<CircleInfo> items = (List<CircleInfo>) result.getData();

                    // For the default class, the empty state also depends on the banner, so banner
                    // items alone keep the empty view hidden.
                    if (movementClass.getClassId() == defaultClassId)
                        listStateView.showEmpty(bannerAdapter.getCount() == 0 && circleList.isEmpty());
                    else
                        listStateView.showEmpty(circleList.isEmpty());

                    // 底部加载更多
                    final boolean hasMore = items != null && items.size() >= PAGE_SIZE;
                    // Example: 20 items gives hasMore true; 7 items gives false.
                    footerLoadView.setHasMore(hasMore);
                } else {

                    // A failed first page turns paging off, while a failed later page only ends
                    // the footer's loading state so it can try again.
                    if (pageNumber == 1) {

                        footerLoadView.setHasMore(false);
                    } else {

                        footerLoadView.onLoadComplete();
                    }

                    // The error view appears only when there are no rows to show; otherwise
                    // existing rows stay visible.
                    if (circleList.isEmpty()) {

                        listStateView.showError();
                    } else {

                        listStateView.showEmpty(false);
                    }
                }
            }
        }

        protected ApiResult loadInBackground(Void... paramVarArgs) {

            ApiResult apiResult = null;

            // A first, non-background load of page 1 publishes quick results before the full
            // request: the default class gets recommended and nearby circles, and any other class
            // gets a cached search.
            if ((pageNumber == 1) && (refresh == false)) {
                if (movementClass.getClassId() == defaultClassId) {
                    ApiResult bannerResult = CircleApi.getRecommendedCircles(getActivity());
                    if (bannerResult != null && bannerResult.isSuccess())
                        publishProgress("RECOMMEND", bannerResult.getData());
                    ApiResult nearbyResult = CircleApi.getNearbyCircles(getActivity(), PAGE_SIZE);
                    if (nearbyResult != null && nearbyResult.isSuccess())
                        publishProgress("LIST", nearbyResult.getData());
                } else {
                    ApiResult cachedResult = CircleApi.searchCircleCached(getActivity(), movementClass.getClassId());
                    if (cachedResult != null && cachedResult.isSuccess())
                        publishProgress("LIST", cachedResult.getData());
                }
            }

            // Stops before the main requests if the task was cancelled during the preload.
            if (isCancelled())
                return apiResult;

            if (movementClass.getClassId() == defaultClassId) {

                // Location choice: a chosen city's id is used; without a city, the stored location
                // is used; without either, a fixed city id is sent.
                DelimitedRecord location = null;
                final City city = settings.getCity();
                int cityId = 0;

                if (city != null)
                    cityId = city.getId();
                else {
                    location = settings.getLocation();
                    if (location == null) {

                        cityId = 66;
                    }
                }
                // Banner results are shown only on success; a failure here does not affect the
                // returned result.
                ApiResult bannerResult = CircleApi.getRecommendedCircles(getActivity(), Session.getUserId(settings),
                        location, cityId);
                if (bannerResult != null && bannerResult.isSuccess())
                    publishProgress("RECOMMEND", bannerResult.getData());

                apiResult = CircleApi.getNearbyCircles(getActivity(), Session.getUserId(settings), location, cityId,
                        pageNumber, PAGE_SIZE);

                if (apiResult != null && apiResult.isSuccess())
                    publishProgress("LIST", apiResult.getData());

            } else {

                DelimitedRecord location = settings.getLocation();
                // For a non-default class, the stored location, which may be null, is passed with
                // the class id to the search.
                apiResult = CircleApi.searchCircles(getActivity(), Session.getUserId(settings), movementClass.getClassId(),
                        location, pageNumber, PAGE_SIZE);

                if (apiResult != null && apiResult.isSuccess())
                    publishProgress("LIST", apiResult.getData());
            }
            // Only the list request's result is returned, so onLoaded judges success and hasMore
            // by it alone.
            return apiResult;
        }
    }


    /**
     * Adapter for the banner gallery; it keeps its own copy of the items and saves them under a
     * separate key from the list's.
     */
    private static class BannerAdapter extends BaseAdapter {

        private final List<CircleInfo> items = new ArrayList<CircleInfo>();

        private Activity activity;
        private final FrameLayout.LayoutParams frameParams;
        private final RelativeLayout.LayoutParams relativeParams;
        private final Gallery.LayoutParams galleryParams;

        @SuppressWarnings("deprecation")
        public BannerAdapter(Activity activity, Bundle savedInstanceState) {
            super();
            this.activity = activity;
            if (savedInstanceState != null) {

                // Uses its own key, so banner items are restored apart from the list rows.
                final List<CircleInfo> restoredList = savedInstanceState.getParcelableArrayList("state_listdata1");
                if (restoredList != null && !restoredList.isEmpty()) {

                    items.addAll(restoredList);
                }
            }

            int deviceMin = ToastUtil.getScreenWidth(activity);

            // Layout params are built once at two thirds of screen width in height and reused for
            // every view.
            frameParams = new FrameLayout.LayoutParams(deviceMin, 2 * deviceMin / 3);
            galleryParams = new Gallery.LayoutParams(deviceMin, 2 * deviceMin / 3);
            relativeParams = new RelativeLayout.LayoutParams(deviceMin, 2 * deviceMin / 3);
        }

        public void saveState(Bundle outState) {

            if (items != null) {
                outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) items);
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {

            return items.get(position);
        }

        /**
         * Copies the given items into its own list, so later changes to the caller's list do not
         * affect the banner.
         */
        public void setItems(List<CircleInfo> items) {

            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a view only when there is none to reuse; reused views are filled in again
            // below.
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.circle_banner_layout, parent, false);
            }

            CircleInfo circle = items.get(position);
            // The view is tagged with its circle and, under a separate key, its position.
            convertView.setTag(circle);
            convertView.setTag(R.id.selected_view, position);

            ImageView img = (ImageView) convertView.findViewById(R.id.iv);
            img.setLayoutParams(frameParams);
            img.setImageResource(R.color.transparent);

            TextView nameText = (TextView) convertView.findViewById(R.id.tv_name);

            nameText.setText(circle.getName());

            return convertView;
        }
    }
}
