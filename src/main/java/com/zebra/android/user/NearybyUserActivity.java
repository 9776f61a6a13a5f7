/*
 * Lists nearby users in a refreshable list driven by the base list activity. loadInBackground may
 * publish a quick result and then a page chosen by the session's city or location, each through
 * the runner. onProgress takes each published UserPageListEntry as the current page and replaces
 * the whole users list, which the adapter shares. The page and list are saved and restored across
 * recreation, and a restored instance does not reload.
 */
package com.zebra.android.user;

import android.os.Bundle;
import android.widget.ListView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.FriendApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的陪友用户界面
 */
public class NearybyUserActivity extends RefreshListActivityBase {

    /**
     * Users requested per call.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Shared with UserListAdapter; changed in place, never reassigned.
     */
    private final List<User> users = new ArrayList<User>();
    /**
     * Last published page; its has-next flag turns load-more on.
     */
    private UserPageListEntry userPage;
    private UserListAdapter adapter;
    private SettingsApi session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);

        // On recreation the saved list and page are restored and no load starts; an absent or
        // empty list is skipped.
        if (savedInstanceState != null) {
            List<User> list = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            if (list != null && !list.isEmpty()) {
                users.addAll(list);
            }
            userPage = savedInstanceState.getParcelable("state_data");
        }

        initViews(savedInstanceState);

        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!users.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<User>) users);
        }

        if (null != userPage) {
            outState.putParcelable("state_data", userPage);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        ((TopTitleView) findView(R.id.title_bar)).setTitle(R.string.nearby_friend);
    }

    @Override
    protected void onStatusHelperReady(LoadingView helper) {
        helper.setTextResources(R.string.block_list_request, R.string.block_list_empty);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        // The adapter is created here, so setUsers relies on this hook having run first.
        adapter = new UserListAdapter(this, session, users, UserListAdapter.MODE_SEARCH);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean useLoadMore(){
        return (userPage != null && userPage.hasNext());
    }

    @Override
    protected boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Replaces rather than appends, so each published page becomes the whole list.
     */
    private void setUsers(List<User> users) {
        this.users.clear();
        this.users.addAll(users);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... values) {
        // Every published value is read as a UserPageListEntry and becomes the current page.
        userPage = (UserPageListEntry) values[0];
        setUsers(userPage.getUsers());
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean refresh, Object param) {
        String userId = Session.getUserId(session);

        //判断是否更新数据
        if (!refresh) {
            // Without the refresh flag, a request by user id alone is published before the located
            // page request below.
            ApiResult result = FriendApi.getNearbyFriends(this, userId, PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                runner.run(result.getData());
            }
        }

        // The city id comes from the session city if it is set. Otherwise the saved location is
        // sent with a city id of 0, and with neither the fixed city id 66 is sent.
        City city = session.getCity();
        DelimitedRecord location = null;
        int cityId = 0;
        if (city != null) {
            cityId = city.getId();
        } else {
            location = session.getLocation();
            if (location == null) {
                cityId = 66;
            }
        }

        // The offset is always 0 whatever the page, so each load fetches the first PAGE_SIZE
        // users. Only success is published, and the result returns to the base class.
        ApiResult result = FriendApi.getNearbyFriendsPage(this, userId, location, cityId, 0, PAGE_SIZE);
        if (null != result && result.isSuccess()) {
            runner.run((UserPageListEntry) result.getData());
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result != null && !result.isSuccess()) {

        }
    }
}
