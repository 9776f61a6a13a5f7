/*
 * A tab screen with two sub-lists: a paged list of activities (the recommend tab) and a match
 * list, which is handed to MatchListHelper. A list load goes loadPage → startLoadTask →
 * MovementLoadTask. The task may publish a cached page for the current class, then publishes the
 * network page. Each published page reaches applyPage on the main thread, which fills the shared
 * movements list behind the adapter. onLoadFinished then sets the empty and load-more state. The
 * loadTask field allows one load at a time, and a ViewStub holds a one-time location-permission
 * prompt that covers the content until it is answered.
 */
package com.zebra.android.ui.tab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.data.MovementDao;
import com.zebra.android.match.MatchClassActivity;
import com.zebra.android.match.MatchListHelper;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.movement.MovementRecommendAdapter;
import com.zebra.android.movement.PostMovementActivity;
import com.zebra.android.ui.CityActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;

import app.dialog.AlertDialogBuilder;

import app.http.ApiResult;

import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.AppPrefs;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

import app.dialog.ConfirmDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动
 */
public class MovementTabFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EventSubscriber {

    /**
     * Tab identifiers kept in currentTab; updateTabUi and the click and result handlers branch
     * only on these two values.
     */
    private static final int TYPE_RECOMMEND = 1;
    private static final int TYPE_MATCH = 2;

    /**
     * Custom-setting key holding the wall-clock millis of the last onStart-triggered reload;
     * onStart compares it with the current time to throttle reloads to one per 30 seconds.
     */
    private static final String REFRESH_TIME_KEY = "movement_refresh_time";
    private View movementContainer;
    private View matchContainer;
    private MatchListHelper matchController;
    /**
     * Set after the first LocationEvent starts a load, so later location events never start
     * another one.
     */
    private boolean initialLoadRequested;
    private ViewStub locationStub;
    private LinearLayout contentLayout;
    private TextView recommendButton;
    private TextView cityButton;
    private TextView movementTab;
    private TextView matchTab;
    private View locationPermissionView;
    private Button agreeButton;
    private TextView locationFailText;
    private ListView listView;
    /**
     * Last page given to applyPage, or restored from saved state; null until then, and its hasNext
     * flag is what the load-more checker consults.
     */
    private MovementPageListEntry pageEntry;
    private City city;
    private LoadingView emptyStateView;
    private LoadMoreHelper loadMoreView;
    private MovementRecommendAdapter movementAdapter;
    private MovementClass movementClass;
    /**
     * Session settings; loadInBackground reads city and location from it on the worker thread and
     * writes the city back.
     */
    private SettingsApi dataManager;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Non-null exactly while a load is running; onLoadFinished clears it, and startLoadTask and
     * the pull-to-refresh handler use it as the single-load guard.
     */
    private MovementLoadTask loadTask;
    private TextView publishButton;
    /**
     * Request codes matched in onActivityResult for the city picker, class picker and match filter
     * screens.
     */
    private final int REQUEST_CITY_CODE = 2;
    private final int REQUEST_CLASS_CODE = 3;
    private final int REQUEST_MATCH_CODE = 4;
    /**
     * Backing list shared with movementAdapter; in this class it is filled only by the state
     * restore in onCreate and by applyPage.
     */
    private final List<Movement> movements = new ArrayList<Movement>();
    /**
     * True from launching the class picker until the next onStart, which skips its auto-refresh
     * once because the class result runs its own load.
     */
    private boolean classSelecting;
    private int currentTab = TYPE_RECOMMEND;

    /**
     * Builds helpers and the adapter and either restores list state or starts the first load;
     * views do not exist yet at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = Navigator.getSession(getActivity());
        city = dataManager.getCity();
        emptyStateView = new LoadingView(getActivity(), savedInstanceState);
        loadMoreView = new LoadMoreHelper(getActivity(), savedInstanceState);

        // With saved state the rows, last page and class come back from the bundle and no load is
        // started here.
        if (savedInstanceState != null) {
            List<Movement> list = savedInstanceState.getParcelableArrayList("state_listdata");
            if (list != null && !list.isEmpty()) {
                movements.addAll(list);
            }
            pageEntry = savedInstanceState.getParcelable("state_data");
            movementClass = savedInstanceState.getParcelable("state_data1");
            // An older bundle without a class falls back to the class stored in preferences.
            if (movementClass == null) {
                movementClass = AppPrefs.getMovementClass(getActivity());
            }

        } else {
            movementClass = AppPrefs.getMovementClass(getActivity());
            emptyStateView.showLoading();
            // skipCache false, so a cached list for the stored class is shown before the network
            // page arrives.
            loadPage(1, false);
        }
        matchController = new MatchListHelper(getActivity(), dataManager, savedInstanceState);
        // The adapter holds the same movements list, so applyPage only has to call
        // notifyDataSetChanged after changing it.
        movementAdapter = new MovementRecommendAdapter(getActivity(), dataManager, null, movements, MovementRecommendAdapter.TYPE_RECOMMEND);
        // Retry from the error view asks for page 1 straight from the network, without the cached
        // list first.
        emptyStateView.setRetryListener(new LoadingView.RetryListener() {
            @Override
            public void onRetry() {
                emptyStateView.showLoading();
                loadPage(1, true);
            }
        });

        // The checker both decides and starts the next load: with pageEntry at page 2 and hasNext
        // true it loads page 3 and returns true; with no page yet it returns false and loads
        // nothing.
        loadMoreView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                boolean canLoadMore = pageEntry != null && pageEntry.isHasNext();
                if (canLoadMore) {
                    int pageNo = pageEntry.getPageNo() + 1;
                    loadPage(pageNo, true);

                }
                return canLoadMore;
            }
        });
    }


    /**
     * Writes the keys that onCreate reads back; empty or null values are left out, and onCreate
     * handles their absence.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!movements.isEmpty()) {
            // The cast holds because movements is always the ArrayList created at its declaration.
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) movements);
        }
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }
        if (movementClass != null) {
            outState.putParcelable("state_data1", movementClass);
        }
        emptyStateView.saveState(outState);
        loadMoreView.saveState(outState);
    }

    /**
     * Reloads page 1 when returning to a filled list scrolled to its top rows, at most once per 30
     * seconds. For example, a stored time of 1000 and a current time of 32000 give 31000 > 30000,
     * so a network-only reload starts and the time is re-stored.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!classSelecting && listView != null && listView.getChildCount() > 0 && listView.getFirstVisiblePosition() <= 1) {
            String refreshTime = dataManager.getCustomSetting(REFRESH_TIME_KEY);
            if (TextUtils.isEmpty(refreshTime)) {
                loadPage(1, true);
                dataManager.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
            } else {
                // Long.parseLong reads the stored value written by
                // String.valueOf(System.currentTimeMillis()) in this method.
                long refreshTimeLong = Long.parseLong(refreshTime);
                if (System.currentTimeMillis() - refreshTimeLong > 30 * 1000) {
                    loadPage(1, true);
                    dataManager.setCustomSetting(REFRESH_TIME_KEY, String.valueOf(System.currentTimeMillis()));
                }
            }
        }
        // Cleared on every start, so only the single start after the class picker is skipped.
        classSelecting = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout's own root is returned as the fragment view;
        // showContent removes the prompt view from this root.
        View v = inflater.inflate(R.layout.fragment_movement, null);
        locationStub = (ViewStub) v.findViewById(R.id.vs_location_pms);
        contentLayout = (LinearLayout) v.findViewById(R.id.ll_content);
        cityButton = (TextView) v.findViewById(R.id.bt_city);
        recommendButton = (TextView) v.findViewById(R.id.bt_recommand);
        recommendButton.setOnClickListener(this);
        // movementClass is always set by onCreate before this runs; updateTabUi at the end of this
        // method then writes the label for the current tab.
        recommendButton.setText(movementClass.getClassName());
        publishButton = (TextView) v.findViewById(R.id.tv_publish);
        locationFailText = (TextView) v.findViewById(R.id.tv_location_fail);
        cityButton.setOnClickListener(this);
        movementTab = (TextView) v.findViewById(R.id.tv_movement);
        movementTab.setOnClickListener(this);
        matchTab = (TextView) v.findViewById(R.id.tv_match);
        matchTab.setOnClickListener(this);
        movementContainer = v.findViewById(R.id.container_movement);
        matchContainer = v.findViewById(R.id.container_match);
        // The city name is shown only when present; otherwise the button keeps its layout text.
        if (city != null && !TextUtils.isEmpty(city.getCityName())) {
            cityButton.setText(city.getCityName());
        }
        publishButton.setOnClickListener(this);
        bindListView(v);
        setupHeader(v);
        checkLocationPermission();
        // The match helper binds its views from the same root, and the match container toggles
        // against the list container in updateTabUi.
        matchController.bindView(v);
        updateTabUi(currentTab);
        // Registration is paired with the unregister in onDestroyView, so location events reach
        // only a fragment that has a view.
        EventPoster.getInstance().register(this);
        return v;
    }

    /**
     * Wires the list, adapter, empty-state and load-more helpers and the pull-to-refresh handler
     * to the inflated layout.
     */
    private void bindListView(View v) {
        listView = (ListView) v.findViewById(R.id.listview);
        movementAdapter.setListView(listView);
        listView.setOnItemClickListener(this);
        refreshLayout = (PtrClassicFrameLayout) v.findViewById(R.id.pulltorefresh_layout_movement);
        // The empty-state helper switches between the pull-to-refresh list and the empty layout.
        emptyStateView.attachViews(refreshLayout, v.findViewById(R.id.empty_layout));
        loadMoreView.attachListView(listView);
        listView.setAdapter(movementAdapter);
        // While a load is running a pull is refused; if a refresh still begins, the indicator is
        // closed at once instead of queuing a second load.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (loadTask != null) {
                    refreshLayout.refreshComplete();
                } else {
                    loadPage(1, true);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                if (loadTask != null) {
                    return false;
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Empty; called from onCreateView.
     */
    private void setupHeader(View v) {

    }

    /**
     * With permission missing and the preference flag still set, the flag is cleared first and the
     * prompt is inflated with the content hidden, so the prompt appears at most once per flag.
     * Later calls without permission show the failure text and the content. With permission
     * granted the content is shown.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            boolean locationRequest = AppPrefs.isLocationRequest(getActivity());
            if (locationRequest) {
                AppPrefs.disableLocationRequest(getActivity());
                // A ViewStub can be inflated only once, and this branch only runs while the flag
                // is set.
                locationPermissionView = locationStub.inflate();
                contentLayout.setVisibility(View.GONE);
                agreeButton = (Button) locationPermissionView.findViewById(R.id.bt_agree);
                agreeButton.setOnClickListener(this);
            } else {
                locationFailText.setVisibility(View.VISIBLE);
                showContent();
            }
        } else {
            showContent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventPoster.getInstance().unregister(this);
    }

    /**
     * Makes the list area visible and removes the permission prompt from the fragment's root view
     * if it was inflated; the field keeps its reference afterwards.
     */
    private void showContent() {
        if (contentLayout.getVisibility() != View.VISIBLE) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        if (locationPermissionView != null) {
            ViewGroup vp = (ViewGroup) getView();
            vp.removeView(locationPermissionView);
        }
    }

    /**
     * Only RESULT_OK results are handled; cancelled pickers leave the list and city unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CITY_CODE) {
                // The chosen city arrives under the "constant_data" extra and reloads only the tab
                // now showing.
                showCity((City) data.getParcelableExtra("constant_data"));
                if (currentTab == TYPE_RECOMMEND) {
                    loadPage(1, false);
                } else if (currentTab == TYPE_MATCH) {
                    matchController.reload();
                }
            } else if (requestCode == REQUEST_CLASS_CODE) {
                // The chosen class is stored in preferences so later launches start with it, then
                // page 1 reloads with its cached list first.
                movementClass = (MovementClass) data.getParcelableExtra("movement_class");
                AppPrefs.setMovementClass(getActivity(), movementClass);
                recommendButton.setText(movementClass.getClassName());
                loadPage(1, false);
            } else if (requestCode == REQUEST_MATCH_CODE) {
                matchController.reload();
            }
        }
    }

    private void showCity(City city) {
        this.city = city;
        cityButton.setText(city.getCityName());
    }

    /**
     * Request code 124 is the one used in onClick; a grant re-runs the permission check, which now
     * reaches showContent, and a denial leaves the prompt as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 124) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission();
            }
        }
    }

    /**
     * A location update starts a network-only first load only if nothing has loaded or been
     * restored yet, and only once.
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.LocationEvent) {
            if (movements.isEmpty() && pageEntry == null) {
                if (!initialLoadRequested) {
                    loadPage(1, true);
                    initialLoadRequested = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_agree) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Android asks the system directly when no rationale is needed; otherwise this
                // dialog explains why location is needed and requests the permission once confirmed.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 124);
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                    builder.setMessage(getString(R.string.allow_to_location));
                    // No cancel button and a single confirm button, so dismissing by confirm
                    // always leads to the system permission request.
                    builder.getDialog().setCancelVisible(false);
                    builder.setTitle("");
                    builder.setSingleButton();
                    builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(final ConfirmDialog dlg) {
                            dlg.dismiss();
                            MovementTabFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 124);
                        }
                    });
                    builder.show();
                }
            } else {
                locationFailText.setVisibility(View.GONE);
                showContent();
            }
        } else if (id == R.id.bt_city) {
            Intent citiesIntent = new Intent(getActivity(), CityActivity.class);
            startActivityForResult(citiesIntent, REQUEST_CITY_CODE);
        } else if (id == R.id.tv_publish) {
            // Posting needs a logged-in user and no post still pending in MovementDao for that
            // user; otherwise a login prompt or an "is posting" toast is shown.
            if (!Session.isLoggedIn(dataManager)) {
                AccountFlow.promptLogin(getActivity());
            } else if(!MovementDao.hasPostingMovement(getActivity(), Session.getUserId(dataManager))){
                startActivity(new Intent(getActivity(), PostMovementActivity.class));
            } else {
                ToastUtil.show(getActivity(), R.string.is_posting);
            }

        } else if (id == R.id.bt_recommand) {
            // The same header button opens the class picker on the list tab and the match filter
            // on the match tab; their results come back as REQUEST_CLASS_CODE and
            // REQUEST_MATCH_CODE.
            if (currentTab == TYPE_RECOMMEND) {
                MovementClassActivity.launchFromFragment(this, getString(R.string.select_class_title), REQUEST_CLASS_CODE);
                classSelecting = true;
            } else if (currentTab == TYPE_MATCH) {
                Intent intent = new Intent(getActivity(), MatchClassActivity.class);
                intent.putExtra("cloudconstant_title", "筛选分类");
                intent.putExtra("IsHomeMatch", true);
                startActivityForResult(intent, REQUEST_MATCH_CODE);
            }
        } else if (id == R.id.tv_movement) {
            switchTab(TYPE_RECOMMEND);
        } else if (id == R.id.tv_match) {
            switchTab(TYPE_MATCH);
        }
    }

    /**
     * Selecting the tab already shown does nothing, so the match list is not reloaded by a
     * repeated tap.
     */
    public void switchTab(int movementType) {
        if (currentTab != movementType) {
            currentTab = movementType;
            updateTabUi(currentTab);
        }
    }

    /**
     * Sets the header label, tab highlight and container visibility for the given tab; any value
     * other than the two tab types changes nothing.
     */
    private void updateTabUi(int movementType) {
        if (TYPE_RECOMMEND == movementType) {
            recommendButton.setText(getResources().getString(R.string.recommond));
            movementTab.setSelected(true);
            movementTab.setTextColor(getResources().getColor(R.color.text_color_green));
            matchTab.setSelected(false);
            matchTab.setTextColor(getResources().getColor(R.color.text_color_black));

            movementContainer.setVisibility(View.VISIBLE);
            matchContainer.setVisibility(View.GONE);
        } else if (TYPE_MATCH == movementType) {
            recommendButton.setText(getResources().getString(R.string.match_sift));
            matchTab.setSelected(true);
            matchTab.setTextColor(getResources().getColor(R.color.text_color_green));
            movementTab.setSelected(false);
            movementTab.setTextColor(getResources().getColor(R.color.text_color_black));

            movementContainer.setVisibility(View.GONE);
            matchContainer.setVisibility(View.VISIBLE);

            // Every switch into the match tab reloads the match list.
            matchController.reload();
        }
    }

    private void loadPage(int pageNo, boolean skipCache) {
        startLoadTask(pageNo, skipCache);
    }

    /**
     * skipCache true means the cached category list is not read first. Only one load runs at a
     * time: while loadTask is non-null every call is dropped, including retries and
     * pull-to-refresh.
     */
    private void startLoadTask(int pageNo, boolean skipCache) {
        // The guard makes the call a no-op while a load runs, so callers such as the load-more
        // checker do not need to check themselves.
        if (loadTask == null) {
            int offset = movements.size();
            // Page 1 is a first-page load, so the offset resets to 0; any other value continues
            // after the rows already held, e.g. 40 loaded rows gives offset 40.
            if (pageNo == 1) {
                offset = 0;
            }
            // From Honeycomb on, the task runs on the shared executor from ThreadPools; older
            // versions use the plain execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadTask = new MovementLoadTask(pageNo, offset, skipCache);
                loadTask.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                loadTask = new MovementLoadTask(pageNo, offset, skipCache);
                loadTask.execute();
            }
        }

    }

    /**
     * An inner class, so it reads and writes the fragment's fields directly. It can publish up to
     * two pages, the cached one and the network one, each applied on the main thread through
     * applyPage, and ends in onLoadFinished.
     */
    class MovementLoadTask extends AsyncTask<Void, MovementPageListEntry, ApiResult> {
        /**
         * Sent as the request size and used as the threshold for more pages, both in
         * onLoadFinished and in applyPage.
         */
        private static final int PAGE_SIZE = 20;
        private final int pageNo;
        private final int offset;
        private final boolean skipCache;

        public MovementLoadTask(int pageNo, int offset, boolean skipCache) {
            this.pageNo = pageNo;
            this.offset = offset;
            this.skipCache = skipCache;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onProgressUpdate(MovementPageListEntry... values) {
            applyProgress(values);
        }

        /**
         * Each publishProgress call in this task passes exactly one page, so only values[0] is
         * read.
         */
        protected void applyProgress(MovementPageListEntry... values) {
            super.onProgressUpdate(values);
            MovementPageListEntry page = values[0];
            applyPage(pageNo, page);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            onLoadFinished(result);
        }

        /**
         * Runs after any published pages have been applied; it stops the pull indicator and clears
         * loadTask on every outcome.
         */
        protected void onLoadFinished(ApiResult apiResult) {
            super.onPostExecute(apiResult);
            refreshLayout.refreshComplete();
            loadTask = null;
            if (apiResult != null && apiResult.isSuccess()) {
                MovementPageListEntry result = (MovementPageListEntry) apiResult.getData();
                // The extra is the city loadInBackground read from the session; it is null when no
                // city was chosen, and then the button is left as it is.
                if (apiResult.getExtra() != null && apiResult.getExtra() instanceof City) {
                    City city = (City) apiResult.getExtra();
                    showCity(city);
                }
                emptyStateView.showEmpty(movements.isEmpty());
                // More pages are offered only when a full page came back: 20 rows gives true, 13
                // gives false.
                loadMoreView.setHasMore(result.getActivityList() != null && result.getActivityList().size() >= PAGE_SIZE);


            } else {
                // On failure, a failed first page turns load-more off, while a failed later page
                // only ends the load-more attempt.
                if (pageNo == 1) {
                    loadMoreView.setHasMore(false);
                } else {
                    loadMoreView.onLoadComplete();
                }
                // The error view replaces the list only when no rows are held; existing rows stay
                // visible.
                if (movements.isEmpty()) {
                    emptyStateView.showError();
                } else {
                    emptyStateView.showEmpty(false);
                }
            }
        }

        protected ApiResult loadInBackground(Void... params) {
            // On a first-page load without skipCache, the cached list for the current class is
            // published first so rows appear before the network reply; the network page then
            // replaces it, because applyPage clears the list for page 1.
            if (pageNo == 1) {
                if (!skipCache) {
                    ApiResult data = ActivityApi.getActivityListByCategory(getActivity(), movementClass.getClassId());
                    if (data != null && data.isSuccess()) {
                        publishProgress((MovementPageListEntry) data.getData());
                    }
                }
            }

            // With a chosen city its id is sent and no coordinates are
            // passed; without a city the stored location is sent, and if that is also null the
            // city id becomes 66.
            DelimitedRecord location = null;
            // A chosen city is sent by id with no coordinates; without one, the stored location is
            // sent with cityId 0, or, if that is also null, cityId 66 with no location.
            City city = dataManager.getCity();
            int cityId = 0;
            if (city != null) {
                cityId = city.getId();
            } else {
                location = dataManager.getLocation();
                if (location == null) {
                    cityId = 66;
                }

            }
            ApiResult apiResult = ActivityApi.getActivityList(getActivity(), Session.getUserId(dataManager), location, movementClass.getClassId(), cityId, pageNo, offset, PAGE_SIZE);
            if (apiResult != null && apiResult.isSuccess()) {
                MovementPageListEntry data = (MovementPageListEntry) apiResult.getData();
                // The city read at the start of the request is written back to the session even if
                // it is null.
                dataManager.setCity(city);
                apiResult.setExtra(city);

                // Publishing the network page makes applyPage run before onPostExecute, so the
                // list is already updated when onLoadFinished sets empty and load-more state.
                publishProgress(data);
            }
            return apiResult;
        }
    }

    /**
     * Stores the page, sets its hasNext flag and fills the list. The requested pageNo decides
     * whether the list is cleared first, while the page's own page number decides whether the list
     * scrolls to the top.
     */
    private void applyPage(int pageNo, MovementPageListEntry page) {
        pageEntry = page;
        // hasNext follows the page's reported size: a page size of 20 sets true, and 15 or a
        // missing activity list sets false.
        if (pageEntry.getActivityList() != null && pageEntry.getPageSize() >= MovementLoadTask.PAGE_SIZE) {
            pageEntry.setHasNext(true);
        } else {
            pageEntry.setHasNext(false);
        }
        if (pageNo == 1) {
            // Page 1 replaces the rows, which is also how the network page takes over from the
            // cached page published earlier.
            movements.clear();
        }
        if (pageEntry.getActivityList() != null) {
            movements.addAll(pageEntry.getActivityList());
        }
        movementAdapter.notifyDataSetChanged();
        if (page.getPageNo() == 1) {
            if (movements.size() > 0) {
                // After a first-page result with rows, the list jumps back to the first row.
                listView.setSelection(0);
            }
        }
    }

    /**
     * Only Movement items open the detail screen; any other item at that position is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object o = adapterView.getItemAtPosition(i);
        if (o != null && o instanceof Movement) {
            Movement movement = (Movement) o;
            MovementActivity.start(getActivity(), movement);

        }
    }
}
