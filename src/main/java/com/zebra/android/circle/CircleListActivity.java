/*
 * Shows a list of circles whose kind, nearby or good, comes from the launch intent; only the
 * nearby kind loads any data here. loadInBackground passes each list to runner.run, and onProgress
 * takes the first progress value as the whole list, refilling circleList and refreshing the
 * adapter. onResult then derives hasMore from the page size. For the first load that is not a
 * refresh, a cached nearby list is delivered before the network page. The list and hasMore survive
 * recreation through saved state, and tapping an item opens CircleActivity.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class CircleListActivity extends RefreshListActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TYPE_NEARBY = "NEARBY";
    public static final String TYPE_GOOD = "GOOD";
    /**
     * Used both as the request size and as the hasMore threshold: a page holding 20 or more
     * circles means more may follow.
     */
    private static final int PAGE_SIZE = 20;

    private SettingsApi session;

    private CircleListAdapter adapter;

    private final List<CircleInfo> circleList = new ArrayList<>();

    private boolean hasMore;

    private String contentType;

    /**
     * Callers pass TYPE_NEARBY or TYPE_GOOD; onCreate reads it back under the same contant_type
     * key.
     */
    public static void start(Activity activity, String type) {
        Intent intent = new Intent(activity, CircleListActivity.class);
        intent.putExtra("contant_type", type);
        activity.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = Navigator.getSession(this);

        contentType = getIntent().getStringExtra("contant_type");

        // A restored list replaces the initial load, which only runs when there is no saved state.
        if (savedInstanceState != null) {
            ArrayList<CircleInfo> circles = savedInstanceState.getParcelableArrayList("state_data");
            if (circles != null) {
                circleList.addAll(circles);
            }

            hasMore = savedInstanceState.getBoolean("state_state");
        }

        adapter = new CircleListAdapter(this, session, circleList, null, false, false);

        initViews(savedInstanceState);

        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not saved, so after recreation the screen starts empty and, because
        // saved state exists, makes no first load.
        if (!circleList.isEmpty()) {
            outState.putParcelableArrayList("state_data", (ArrayList<? extends Parcelable>)
                    circleList);
        }

        outState.putBoolean("state_state", hasMore);
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
        if (TYPE_NEARBY.equals(contentType)) {
            titleView.setTitle(R.string.nearby_circle);
        } else if (TYPE_GOOD.equals(contentType)) {
            titleView.setTitle(R.string.good_circle);
        }
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
    }

    /**
     * Loading is started by onCreate's own loadPage call.
     */
    @Override
    protected boolean shouldAutoLoad() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return circleList.isEmpty();
    }

    @Override
    protected boolean useStatusLayout() {
        return true;
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces rather than appends, so each delivered list, whether cached or from the network,
     * becomes the whole content shown.
     */
    private void updateList(List<CircleInfo> list) {
        circleList.clear();
        circleList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_find) {
            startActivity(new Intent(this, RecommendCircleActivity.class));
        }
    }

    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        updateList((List<CircleInfo>) progress[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int pageIndex, boolean isRefresh, Object param) {
        String userId = Session.getUserId(session);
        // 从缓存加载
        if (pageIndex == 1 && !isRefresh) {
            if (TYPE_NEARBY.equals(contentType)) {
                ApiResult localResult = CircleApi.getNearbyCircles(this, PAGE_SIZE);
                if (localResult != null && localResult.isSuccess()) {
                    runner.run(localResult.getData());
                }
            } else if (TYPE_GOOD.equals(contentType)) {
            }
        }

        if (TYPE_NEARBY.equals(contentType)) {
            // 本地位置
            final ApiResult pageResult;
            DelimitedRecord location = session.getLocation();
            // With a stored location the city id sent is 0. Without one, a null location is sent
            // with the session city's id, or with a fixed fallback id when no city is set.
            if (location != null) {
                pageResult = CircleApi.getNearbyCircles(this, Session.getUserId(session), location, 0, pageIndex, PAGE_SIZE);
            } else {
                City city = session.getCity();
                int cityId = city != null ? city.getId() : 66;
                pageResult = CircleApi.getNearbyCircles(this, Session.getUserId(session), location, cityId, pageIndex, PAGE_SIZE);
            }
            if (pageResult != null && pageResult.isSuccess()) {
                runner.run(pageResult.getData());
            }
            return pageResult;
        }

        // Types other than nearby return null, which onResult treats as a failure and hands to
        // showResultError.
        return null;
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result != null && result.isSuccess()) {
            List<CircleInfo> list = (List<CircleInfo>) result.getData();
            // For example, a page of 20 circles sets hasMore to true and a page of 7 sets it to
            // false.
            hasMore = list != null && list.size() >= PAGE_SIZE;
        } else {
            hasMore = false;
            ApiClient.showResultError(this, result);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CircleInfo item = (CircleInfo) parent.getItemAtPosition(position);
        if (item != null) {
            // Only a guest gets the member flag cleared before opening; a logged-in user keeps the
            // list's membership value.
            if (!Session.isLoggedIn(session)) {
                item.setMember(false);
            }
            CircleActivity.start(this, item);
        }
    }
}
