/*
 * Shows a paged list of movements for one movement class, optionally filtered by search data, with
 * pull to refresh and load more. loadPage starts at most one PageLoadTask at a time. Its
 * background fetch publishes one or two page entries, first a cached page 1 and then the network
 * result, and each is appended on the main thread by appendPage; handleResult then settles the
 * loading, empty and refresh views. The loadTask field acts as both lock and staleness check:
 * callbacks from a task that is no longer loadTask do nothing. Location and city events trigger
 * silent page-1 reloads, and applySearch resets the list and reloads with new filters.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ActivityApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementSearchData;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;
import app.concurrent.ThreadPools;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class MovementListFragment extends BaseFragment implements AdapterView.OnItemClickListener, EventSubscriber {

    /**
     * The adapter holds this same instance; it is changed in place and then announced with
     * notifyDataSetChanged. The ArrayList cast in onSaveInstanceState relies on its concrete type.
     */
    private final List<Movement> movements = new ArrayList<Movement>();
    private PtrClassicFrameLayout refreshLayout;
    private PtrClassicFrameLayout emptyRefreshLayout;
    private MovementRecommendAdapter adapter;
    private PageLoadTask loadTask;
    private LoadingView stateView;
    private SettingsApi session;
    private ListView listView;
    /**
     * The page most recently appended; load more reads its hasNext flag, page number and last id
     * from it.
     */
    private MovementPageListEntry lastPage;
    /**
     * Ensures a location event triggers at most one automatic load.
     */
    private boolean autoRefreshed;
    /**
     * Null means a plain category listing paged by page number and offset; non-null means a
     * filtered listing paged by the last id of the previous page.
     */
    private MovementSearchData searchData;
    private LoadMoreHelper loadMoreView;
    private MovementClass movementClass;
    /**
     * Shared by both pull layouts, so either can start a refresh.
     */
    private final PtrHandler refreshHandler = new PtrHandler() {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
            // Pulling is refused while a load is running, since startLoad would ignore the
            // request.
            return loadTask != null ? false : PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
            // Covers a load starting between the pull check and the refresh, so the indicator does
            // not spin with nothing behind it.
            if (loadTask != null) {
                refreshLayout.refreshComplete();
            } else {
                // A silent page-1 load skips the cached first-page fetch in fetchPage and goes
                // straight to the network.
                loadPage(1, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = Navigator.getSession(getActivity());
        Bundle args = getArguments();
        // fetchPage dereferences this without a null check, so the arguments must carry it.
        movementClass = args.getParcelable("constant_data");
        stateView = new LoadingView(getActivity(), savedInstanceState);
        loadMoreView = new LoadMoreHelper(getActivity(), savedInstanceState);

        if (savedInstanceState != null) {
            List<Movement> dataList = savedInstanceState.getParcelableArrayList("state_listdata");
            if (dataList != null) {
                movements.addAll(dataList);
            }
            lastPage = savedInstanceState.getParcelable("state_data");
            searchData = savedInstanceState.getParcelable("state_data1");
        } else {
            // Read from the arguments only on first creation; after a restore, the saved value
            // wins, including one set later by applySearch.
            searchData = args.getParcelable("constant_key");
        }

        adapter = new MovementRecommendAdapter(getActivity(), session, null, movements, MovementRecommendAdapter.TYPE_COLLECT);
        if (savedInstanceState == null) {
            // Only a fresh creation loads on its own; a restored fragment shows the saved list.
            loadPage(1, false);
        }

        loadMoreView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                // Filtered listings always request page 2, because fetchPage pages them by
                // lastPage's last id for any page above 1. Unfiltered ones go up by page number,
                // e.g. from page 3 to 4. It returns true whenever another page exists, even if a
                // load is already running and startLoad ignores the call.
                if (lastPage != null && lastPage.isHasNext()) {
                    if (searchData != null) {
                        loadPage(2, false);
                    } else {
                        int page = lastPage.getPageNo();
                        int nextPage = page + 1;
                        loadPage(nextPage, true);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty list is not saved, so a restore then starts from an empty list.
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Movement>) movements);
        }
        if (lastPage != null) {
            outState.putParcelable("state_data", lastPage);
        }
        if (searchData != null) {
            outState.putParcelable("state_data1", searchData);
        }
        stateView.saveState(outState);
        loadMoreView.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.refresh_list_layout, null);
        contentView.setBackgroundResource(R.color.white);

        refreshLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.pulltorefresh_layout);
        emptyRefreshLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.pulltorefresh_layout_empty);

        listView = (ListView) contentView.findViewById(R.id.listview);

        adapter.setListView(listView);
        ImageLoader imageLoader = ImageDisplayHelper.getImageLoader(getActivity());
        // The image loader pauses during both scrolling and flinging.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        stateView.setTextResources(0, R.string.common_loading_empty_class);

        stateView.attachViews(null, contentView.findViewById(R.id.empty_layout));
        loadMoreView.attachListView(listView);

        refreshLayout.setPtrHandler(refreshHandler);
        emptyRefreshLayout.setPtrHandler(refreshHandler);

        // Exactly one of the two pull layouts is visible: the list one when there are movements,
        // the empty one otherwise. handleResult keeps this rule after every load.
        if (movements.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyRefreshLayout.setVisibility(View.GONE);
        }

        // Pairs with the unregister in onDestroyView.
        EventPoster.getInstance().register(this);
        return contentView;
    }

    /**
     * Setting loadTask to null drops any request in flight, so a new page-1 load can start. A
     * dropped task is cancelled and its results are ignored.
     */
    public void applySearch(MovementSearchData data) {
        searchData = data;
        try {
            movements.clear();
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = null;
            adapter.notifyDataSetChanged();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Clearing and reloading are guarded separately, so a failure in the first block does not
        // stop the reload.
        try {
            refreshLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
            loadMoreView.setHasMore(false);
            // The load starts only while attached, because fetchPage returns nothing without an
            // activity.
            if (getActivity() != null && isAdded()) {
                loadPage(1, false);
                stateView.showLoading();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter so the list no longer refers to it once the view is gone.
        listView.setAdapter(null);
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // getItemAtPosition may return something other than a Movement, which is ignored.
        if (obj != null && obj instanceof Movement) {
            Movement movement = (Movement) obj;
            MovementActivity.start(getActivity(), movement);
        }
    }

    private void loadPage(int page, boolean silent) {
        startLoad(page, silent);
    }

    /**
     * Does nothing while a task is running. Page 1 resets the offset to 0 because the list will be
     * replaced; otherwise the current size is passed, e.g. 40 loaded movements give an offset of
     * 40.
     */
    private void startLoad(int page, boolean silent) {
        if (loadTask == null) {
            int lastCount = movements.size();
            if (page == 1) {
                lastCount = 0;
            }
            // From API 11 the task runs on the shared executor from ThreadPools; older versions
            // use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadTask = new PageLoadTask(page, lastCount, silent);
                loadTask.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
            } else {
                loadTask = new PageLoadTask(page, lastCount, silent);
                loadTask.execute(new Void[0]);
            }
        }
    }

    /**
     * May run twice for one page-1 load, first with the cached entry and then with the network
     * entry; page 1 clears the list each time, so the second replaces the first. For unfiltered
     * listings hasNext is set here: a full page of PAGE_SIZE (20) items gives true and fewer gives
     * false. Filtered listings keep the flag from the response.
     */
    private void appendPage(int page, MovementPageListEntry entry) {
        lastPage = entry;
        if (searchData == null) {
            if (lastPage.getActivityList() != null && lastPage.getActivityList().size() >= PageLoadTask.PAGE_SIZE) {
                lastPage.setHasNext(true);
            } else {
                lastPage.setHasNext(false);
            }
        }
        if (page == 1) {
            movements.clear();
        }
        if (lastPage.getActivityList() != null) {
            movements.addAll(lastPage.getActivityList());
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the top based on the entry's own page number, not the page that was
        // requested.
        if (entry.getPageNo() == 1) {
            if (movements.size() > 0) {
                listView.setSelection(0);
            }
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.LocationEvent) {
            // A location event loads only when nothing has loaded yet and no automatic load has
            // happened; a city event always reloads.
            if (movements.isEmpty() && lastPage == null && !autoRefreshed) {
                loadPage(1, true);
                autoRefreshed = true;
            }
        } else if (event instanceof AppEvent.CityEvent) {
            loadPage(1, true);
        }
    }

    class PageLoadTask extends AsyncTask<Void, MovementPageListEntry, ApiResult> {

        /**
         * Page size requested from every API call; appendPage also uses it as the threshold for
         * hasNext.
         */
        private static final int PAGE_SIZE = 20;
        private final int page;
        /**
         * Passed to getActivityList as the count of movements already loaded.
         */
        private final int loadedCount;
        private final boolean silent;

        public PageLoadTask(int page, int offset, boolean silentLoad) {
            this.page = page;
            this.loadedCount = offset;
            this.silent = silentLoad;
        }

        @Override
        protected void onProgressUpdate(MovementPageListEntry... arguments) {
            onPageProgress(arguments);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        @Override
        protected ApiResult doInBackground(Void... arguments) {
            return fetchPage(arguments);
        }

        protected void onPageProgress(MovementPageListEntry... entries) {
            // Drops entries from a task that applySearch replaced or that is no longer current.
            if (loadTask != this) {
                return;
            }
            super.onProgressUpdate(entries);
            MovementPageListEntry entry = entries[0];
            // Uses the requested page rather than the entry's page number, so any page-1 load
            // replaces the list.
            appendPage(page, entry);
        }

        protected void handleResult(ApiResult result) {
            if (loadTask != this) {
                return;
            }
            super.onPostExecute(result);
            // Both pull layouts are completed because the refresh may have begun from either one.
            refreshLayout.refreshComplete();
            emptyRefreshLayout.refreshComplete();
            Activity activity = getActivity();
            // Without an activity, the remaining updates are skipped.
            if (activity != null) {
                loadTask = null;
                if ((result == null || !result.isSuccess())) {
                    // After a failed page 1 the load-more footer is turned off; a failed later
                    // page only ends its pending load. The error view appears only when there is
                    // nothing to show.
                    if (page == 1) {
                        loadMoreView.setHasMore(false);
                    } else {
                        loadMoreView.onLoadComplete();
                    }
                    if (movements.isEmpty()) {
                        stateView.showError();
                    } else {
                        stateView.showEmpty(false);
                    }
                } else {
                    // This is the same object that appendPage received, so for unfiltered listings
                    // its hasNext is the one derived there from the page size.
                    MovementPageListEntry entry = (MovementPageListEntry) result.getData();
                    stateView.showEmpty(movements.isEmpty());
                    loadMoreView.setHasMore(entry.isHasNext());
                }
                if (movements.isEmpty()) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyRefreshLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Runs on a background thread and returns null when the fragment has no activity.
         */
        protected ApiResult fetchPage(Void... arguments) {
            ApiResult result = null;
            if (getActivity() == null) {
                return result;
            }
            String userId = Session.getUserId(session);
            // A non-silent page-1 load first publishes a quick result: the category list when
            // unfiltered, or the cached chosen list when every filter field is zero. The network
            // fetch below always follows and, being page 1 too, replaces it.
            if (page == 1 && !silent) {
                if (searchData != null) {
                    if (searchData.timeType == 0 && searchData.paymentType == 0 && searchData.minPrice == 0 && searchData.maxPrice == 0) {
                        result = ActivityApi.getChosenActivitiesCached(getActivity(), userId, movementClass.getClassId(), searchData.orderType, PAGE_SIZE);
                        if (result != null && result.isSuccess()) {
                            publishProgress((MovementPageListEntry) result.getData());
                        }
                    }
                } else {
                    result = ActivityApi.getActivityListByCategory(getActivity(), movementClass.getClassId());
                    if (result != null && result.isSuccess()) {
                        publishProgress((MovementPageListEntry) result.getData());
                    }
                }
            }
            DelimitedRecord pos = null;
            int cityId = 0;
            // A selected city's id wins; otherwise the stored location is sent with cityId 0.
            City city = session.getCity();
            if (city != null) {
                cityId = city.getId();
            } else {
                pos = session.getLocation();
                if (pos == null) {
                    // default city when neither a city nor a location is known
                    cityId = 66;
                }
            }
            if (searchData != null) {
                // Token 0 asks for the first page; later pages continue after the last id of the
                // previous page.
                long pageToken = 0;
                if (page > 1) {
                    if (lastPage != null) {
                        pageToken = lastPage.getLastId();
                    }
                }
                result = ActivityApi.chooseActivities(getActivity(), userId, pos, cityId, movementClass.getClassId(), searchData.orderType,
                        searchData.timeType, searchData.paymentType, searchData.minPrice, searchData.maxPrice, pageToken, PAGE_SIZE);
            } else {
                result = ActivityApi.getActivityList(getActivity(), userId, pos, movementClass.getClassId(), cityId, page, loadedCount,
                        PAGE_SIZE);
            }
            // publishProgress hands the entry to onPageProgress on the main thread; the returned
            // result then reaches handleResult.
            if (result != null && result.isSuccess()) {
                publishProgress((MovementPageListEntry) result.getData());
            }
            return result;
        }
    }
}
