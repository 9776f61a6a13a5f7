/*
 * Shows a paged, pull-to-refresh list of circles for the movement class passed in the arguments.
 * The default class id loads circles near the stored location or city, and any other class
 * searches by class id. Every load goes through executeLoad, which lets only one LoadCirclesTask
 * run at a time through the loadTask field. The task publishes each result through
 * publishProgress, so appendCircles updates circleList on the UI thread; onPostExecute then clears
 * loadTask and updates the footer, the empty view and which of the two refresh layouts is visible.
 * circleList and pageIndex are kept across recreation in the saved-state bundle, and location or
 * city events trigger a reload of page 1.
 */
package com.zebra.android.circle;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.ui.lightui.LoadMoreHelper;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a list of circles: nearby circles for the default class, otherwise
 * the circles of the given class.
 */
public class CircleListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        EventSubscriber {

    /**
     * Obtained from Navigator in onCreate; it supplies login state, user id, location and city for
     * the requests and for the adapter.
     */
    private SettingsApi session;

    private ListView listView;
    private PtrClassicFrameLayout pullRefreshLayout;
    private PtrClassicFrameLayout emptyPullRefreshLayout;
    private DetailedCircleListAdapter adapter;

    private LoadingView emptyView;
    private LoadMoreHelper footerView;

    /**
     * Backing list passed to the adapter, so it is cleared and appended in place and each change
     * is followed by notifyDataSetChanged. It must stay an ArrayList because onSaveInstanceState
     * casts it.
     */
    private final List<CircleInfo> circleList = new ArrayList<CircleInfo>();
    /**
     * Last page appended to circleList. It is 0 until the first page arrives, so load-more always
     * asks for pageIndex + 1.
     */
    private int pageIndex;
    /**
     * Non-null while a load runs. It is the busy flag checked by executeLoad, by the load-more
     * path and by both pull-to-refresh callbacks.
     */
    private LoadCirclesTask loadTask;

    private MovementClass movementClass;
    /**
     * Set once a location event has triggered the first-page load, so later location events do not
     * reload again.
     */
    private boolean hasLoadedEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(getActivity());
        // This value is read only here. doInBackground compares its class id with the
        // default_class_id resource to choose between nearby and search requests.
        movementClass = getArguments().getParcelable("constant_data");

        // Both helpers receive the saved bundle so they can restore their own state, which
        // onSaveInstanceState writes back.
        emptyView = new LoadingView(getActivity(), savedInstanceState);
        footerView = new LoadMoreHelper(getActivity(), savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<CircleInfo> list = savedInstanceState.getParcelableArrayList("state_listdata");
            if (list != null)
                circleList.addAll(list);
            pageIndex = savedInstanceState.getInt("state_pageIndex");
        }

        adapter = new DetailedCircleListAdapter(getActivity(), session, circleList);

        // A restored fragment keeps its saved rows and skips the initial load. More rows come from
        // load-more or pull-to-refresh.
        if (savedInstanceState == null) {
            loadPage(1, false);
        }
        // The checker starts loading the next page itself and always returns true. executeLoad
        // ignores the call while another load is running.
        footerView.setLoadMoreChecker(new LoadMoreHelper.LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                loadPage(pageIndex + 1, true);
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved only when it holds rows; on restore, a missing entry leaves circleList
        // empty. The cast holds because circleList is created as an ArrayList.
        if (!circleList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<CircleInfo>) circleList);
        }
        outState.putInt("state_pageIndex", pageIndex);

        emptyView.saveState(outState);
        footerView.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refresh_list_layout, null);

        pullRefreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.pulltorefresh_layout);
        emptyPullRefreshLayout = (PtrClassicFrameLayout) rootView
                .findViewById(R.id.pulltorefresh_layout_empty);
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        emptyView.attachViews(null, rootView.findViewById(R.id.empty_layout));

        footerView.attachListView(listView);

        // One handler serves both layouts. Only one layout is visible at a time, chosen here by
        // whether rows exist and chosen again after each load.
        pullRefreshLayout.setPtrHandler(refreshHandler);
        emptyPullRefreshLayout.setPtrHandler(refreshHandler);
        if (circleList.isEmpty()) {
            pullRefreshLayout.setVisibility(View.GONE);
            emptyPullRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            pullRefreshLayout.setVisibility(View.VISIBLE);
            emptyPullRefreshLayout.setVisibility(View.GONE);
        }

        // Registered here and unregistered in onDestroyView, so events that touch listView arrive
        // only while the views exist.
        EventPoster.getInstance().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter from the destroyed list. The adapter and circleList stay in the
        // fragment for the next onCreateView.
        listView.setAdapter(null);

        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        // Logged-out users get the login prompt instead of the circle. Any item that is not a
        // CircleInfo is ignored.
        if (!Session.isLoggedIn(session)) {
            AccountFlow.promptLogin(getActivity());
        } else if (selectedItem != null && selectedItem instanceof CircleInfo) {
            CircleInfo circleInfo = (CircleInfo) selectedItem;
            CircleActivity.start(getActivity(), circleInfo);
        }
    }

    /**
     * forceLoad becomes the task's refresh flag; true skips the quick first-page step in
     * doInBackground. This path never forces a restart, because force is passed as false.
     */
    private void loadPage(int page, boolean forceLoad) {
        executeLoad(page, forceLoad, false);
    }

    /**
     * While a load runs, a non-forced call returns and does nothing, and a forced call cancels the
     * running task and replaces it. On Honeycomb and later the task runs on the ThreadPools
     * executor; on older versions it uses execute().
     */
    private void executeLoad(int page, boolean refresh, boolean force) {
        if (loadTask != null) {
            if (force) {
                loadTask.cancel(true);
            }
            else {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask = new LoadCirclesTask(page, refresh);
            loadTask.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            loadTask = new LoadCirclesTask(page, refresh);
            loadTask.execute();
        }
    }

    private void appendCircles(int page, List<CircleInfo> circles) {
        // Page 1 replaces the list, so a quick first page published earlier is overwritten by the
        // later result. Other pages append: with 40 rows from pages 1 and 2, a page-3 result of 20
        // rows gives 60.
        pageIndex = page;
        if (pageIndex == 1) {
            circleList.clear();
        }
        circleList.addAll(circles);
        adapter.notifyDataSetChanged();

        if (pageIndex == 1) { // Scroll to top
            listView.setSelection(0);
        }
    }

    private final PtrHandler refreshHandler = new PtrHandler() {

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // A pull that starts while a load is running is ended at once instead of starting a
            // second load.
            if (loadTask != null) {
                pullRefreshLayout.refreshComplete();
            } else {
                loadPage(1, true);
            }
        }

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // Pulling is blocked while a load runs. Otherwise the library default allows it only
            // when the content can be pulled down.
            if (loadTask != null) {
                return false;
            } else {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

        }
    };

    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.LocationEvent) {
            // The first location event reloads page 1 once if no rows are shown yet, so the nearby
            // query can use the location.
            if (circleList.isEmpty() && !hasLoadedEmpty) {
                loadPage(1, false);
                hasLoadedEmpty = true;
            }
        } else if (event instanceof AppEvent.CityEvent) {
            // A city change reloads page 1 with refresh true. executeLoad drops the request if
            // another load is already running.
            loadPage(1, true);
        }
    }

    class LoadCirclesTask extends AsyncTask<Void, Object, ApiResult> {

        /**
         * Requested page size. A result with at least this many rows means another page may exist.
         */
        private static final int PAGE_SIZE = 20;

        private final int page;
        private final boolean refresh;

        public LoadCirclesTask(int page, boolean refresh) {
            this.page = page;
            this.refresh = refresh;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. values[0] is the data of a successful ApiResult and is cast
            // to a list of circles.
            List<CircleInfo> list = (List<CircleInfo>) values[0];
            appendCircles(page, list);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);

            pullRefreshLayout.refreshComplete();
            emptyPullRefreshLayout.refreshComplete();

            if (isCancelled())
                return;

            loadTask = null;
            List<CircleInfo> list = null;
            boolean isSuccessfully = result != null && result.isSuccess();
            // On failure, page 1 turns load-more off, while later pages only end the footer's
            // loading state. The error view appears only when no rows are shown, so a quick first
            // page already on screen hides it.
            if (!isSuccessfully) {
                if (page == 1) {
                    footerView.setHasMore(false);
                } else {
                    footerView.onLoadComplete();
                }
                if (circleList.isEmpty()) {
                    emptyView.showError();

                } else {
                    emptyView.showEmpty(false);
                }
            } else {
                // The footer offers more only for a full page: 20 rows keep load-more on, and 13
                // rows turn it off. The empty view shows when circleList is still empty after the
                // progress updates.
                list = (List<CircleInfo>) result.getData();
                emptyView.showEmpty(circleList.isEmpty());
                footerView.setHasMore(list != null && list.size() >= PAGE_SIZE);
            }

            // Keeps the visible layout in step with the data, using the same rule as onCreateView.
            if (circleList.isEmpty()) {
                pullRefreshLayout.setVisibility(View.GONE);
                emptyPullRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                pullRefreshLayout.setVisibility(View.VISIBLE);
                emptyPullRefreshLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = null;
            // The default class id comes from a string resource; a non-numeric value would throw
            // NumberFormatException here.
            int defaultClassId = Integer.parseInt(getString(R.string.default_class_id));
            // On an initial load (page 1, not a refresh), a quick result is published first, so
            // rows appear before the full request below returns. That result is nearby circles for
            // the default class, or a cached search for any other class.
            if (page == 1 && (refresh == false)) {
                if (movementClass.getClassId() == defaultClassId) {
                    result = CircleApi.getNearbyCircles(getActivity(), PAGE_SIZE);
                    if ((result != null && result.isSuccess())) {
                        publishProgress(result.getData());
                    }
                }
                else {
                    result = CircleApi.searchCircleCached(getActivity(), movementClass.getClassId());
                    if (result != null && result.isSuccess()) {
                        publishProgress(result.getData());
                    }
                }
            }

            // A task cancelled during the quick step stops before the second request and returns
            // null.
            if (isCancelled())
                return null;

            if (movementClass.getClassId() == defaultClassId) {
                // With a stored location, the city id passed is 0. Without one, the request uses
                // the session city, or 66 when no city is stored.
                DelimitedRecord locationData = session.getLocation();
                if (locationData != null) {
                    result = CircleApi.getNearbyCircles(getActivity(),
                            Session.getUserId(session), locationData, 0, page, PAGE_SIZE);
                } else { // Fallback
                    City city = session.getCity();
                    int cityId = city != null ? city.getId() : 66;
                    result = CircleApi.getNearbyCircles(getActivity(),
                            Session.getUserId(session), locationData, cityId, page, PAGE_SIZE);
                }

                if (result != null && result.isSuccess()) {
                    publishProgress(result.getData());
                }
            } else {
                DelimitedRecord locationData = session.getLocation();
                // Classes other than the default one are searched by class id, and the location is
                // passed even when it is null.
                result = CircleApi.searchCircles(getActivity(), Session.getUserId(session),
                        movementClass.getClassId(), locationData, page, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    publishProgress(result.getData());
                }
            }

            // Only the last request's result reaches onPostExecute, so a successful quick step
            // followed by a failed request counts as a failure.
            return result;
        }
    }
}
