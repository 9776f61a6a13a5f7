/*
 * A screen listing circles for either the logged-in user (no user id extra) or another user (user
 * id in the extra). It loads the whole list in one call through the refresh-list base class. It
 * moves circles founded by the target user to the front so CircleListAdapter can place its
 * created/joined headers. It adds a search header and a count footer. For the user's own list, it
 * reloads on membership events. In select mode a tapped circle is returned to the caller instead
 * of opened.
 */
package com.zebra.android.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.AppEvent;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class UserCircleActivity extends RefreshListActivityBase implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        TopTitleView.OnTopTitleViewClickListener, EventSubscriber {
    private final List<CircleInfo> circles = new ArrayList<CircleInfo>();
    private SettingsApi userSession;
    private CircleActions circleApi;

    /**
     * In select mode, a tap returns the circle as the activity result and finishes, instead of
     * opening it.
     */
    private boolean selectMode;
    public static final String selectCircleKey = "select_circle";
    private CircleListAdapter adapter;
    /**
     * Null means the logged-in user's own circles; this choice controls titles, buttons, event
     * registration and the status layout.
     */
    private String userId;
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // read user id from intent
        userId = getIntent().getStringExtra("cloudconstant_userid");
        // call super
        super.onCreate(savedInstanceState);

        selectMode = getIntent().getBooleanExtra(selectCircleKey, false);
        userSession = Navigator.getSession(this);
        // The own-list mode needs a logged-in user; another user's list can be viewed without one.
        if (userId == null && !Session.isLoggedIn(userSession)) {
            // prevent visiting this activity when not logged in.
            finish();
            return;
        }
        if (savedInstanceState != null) {
            ArrayList<CircleInfo> data = savedInstanceState.getParcelableArrayList("state_data");
            if (data != null) {
                circles.addAll(data);
            }
        }
        circleApi = new CircleActions(this, userSession);
        // Own-list headers are on for both modes, and showOwnCircles is set only when viewing
        // one's own circles.
        adapter = new CircleListAdapter(this, userSession, circles, userId, userId == null, true);
        initViews(savedInstanceState);
        // Reads footerView, which is assigned in onListViewReady, so it has to run after the views
        // are set up.
        updateFooter();
        // After recreation, the saved circles are shown without reloading.
        if (savedInstanceState == null) {
            loadPage(1, false);
        }
        // Only the own list reacts to join, leave and member events.
        if (userId == null) {
            EventPoster.getInstance().register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (circles.isEmpty())
            return;
        outState.putParcelableArrayList("state_data", (ArrayList<? extends Parcelable>) circles);
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {
        // The empty placeholder and find button are handled only for one's own list.
        if (userId == null) {
            // 隐藏无数据的View
            emptyView.setVisibility(View.GONE);

            // 为“查找圈子”按钮添加事件
            View btnFind = findViewById(R.id.bt_find);
            if (btnFind != null) {
                btnFind.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TopTitleView topTitleView = (TopTitleView) findView(R.id.title_bar);
        // Own list gets find and create buttons, which map to title positions 1 and 2 in
        // onTopTitleClick.
        if (userId == null) {
            topTitleView.setTitle(R.string.mycircle);
            topTitleView.setRightButtonText(R.string.circle_find);
            topTitleView.setRightButton2Text(getString(R.string.create));
        } else {
            topTitleView.setTitle(R.string.hiscircle);
        }
        topTitleView.setTopTitleViewClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);
        // The footer holds the circle count, is added as non-selectable with null data, and stays
        // hidden until updateFooter sees at least one circle.
        footerView = View.inflate(this, R.layout.item_circle_bottom, null);
        listView.addFooterView(footerView, null, false);
        footerView.setVisibility(View.GONE);
        listView.setAdapter(adapter);

        // The header takes list position 0, so list positions are offset by one from adapter
        // positions.
        View searchHeader = View.inflate(this, R.layout.header_search_text, null);
        searchHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show search activity.
                if (userId == null) {
                    MyCircleSearchActivity.start(UserCircleActivity.this, null);
                } else {
                    CircleSearchActivity.start(UserCircleActivity.this, null);
                }
            }
        });
        listView.addHeaderView(searchHeader);
    }

    @Override
    protected boolean shouldAutoLoad() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return circles.isEmpty();
    }

    @Override
    protected boolean useStatusLayout() {
        return userId != null; // only other people's circle screen use status view.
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
        if (userId == null) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    /**
     * Example: 3 circles shows the count text with 3 and makes the footer visible; 0 hides it.
     */
    private void updateFooter() {
        ((TextView) footerView.findViewById(R.id.tip))
                .setText(getString(R.string.cirlce_count, circles.size()));
        footerView.setVisibility(circles.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves circles founded by the target user to the front, keeping relative order in both
     * groups. Trace [X, Y(mine), Z, W(mine)]: at i=1 Y is inserted at 0 and its old copy (now at
     * 2) removed, giving [Y, X, Z, W]. At i=3 W is inserted at 1 and removed from 4, giving [Y, W,
     * X, Z].
     */
    private void updateCircles(List<CircleInfo> data) {
        circles.clear();
        circles.addAll(data);
        int createPosition = 0;//我创建的
        if (userId == null) {
            for (int i = 0; circles.size() > i; i++) {
                if (Session.getUserId(userSession).equals(circles.get(i).getFounderId())) {
                    // Inserting shifts the current item to i + 1, so that index removes the old
                    // copy; when i equals createPosition, the list is unchanged.
                    circles.add(createPosition, circles.get(i));
                    circles.remove(i + 1);
                    createPosition++;
                }
            }
        } else {
            for (int i = 0; circles.size() > i; i++) {
                if (userId.equals(circles.get(i).getFounderId())) {
                    circles.add(createPosition, circles.get(i));
                    circles.remove(i + 1);
                    createPosition++;
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateFooter();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_find) {
            Intent intent = new Intent(this, RecommendCircleActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onProgress(int page, Object anchor, Object[] items) {
        // The base class delivers the loaded list as the first progress item.
        List<CircleInfo> data = (List<CircleInfo>) items[0];
        updateCircles(data);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int pageNo, boolean forceReload, Object anchor) {
        // The first argument is always the logged-in id, and the second is whose circles to fetch:
        // the same id for one's own list.
        String currentId = Session.getUserId(userSession);
        return userId == null ? circleApi.refreshCircles(task, currentId, currentId) :
                circleApi.refreshCircles(task, currentId, userId);
    }

    @Override
    protected void onResult(ApiResult result) {
        // After every load result, the empty layout is made visible, including one hidden in
        // onEmptyViewCreated.
        findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header offset; header and footer rows yield null and
        // are ignored.
        CircleInfo circleInfo = (CircleInfo) parent.getItemAtPosition(position);
        if (circleInfo != null) {
            if (!selectMode) {
                // show circle information.
                if (Session.isLoggedIn(userSession) && userId == null) {
                    // Before opening, membership is set on the passed object. The list object
                    // is changed in place.
                    circleInfo.setMember(true);
                }
                CircleActivity.start(this, circleInfo);
            } else {
                // The chosen circle goes back under "cloudconstant_circleInfo" with RESULT_OK.
                Intent data = new Intent();
                data.putExtra("cloudconstant_circleInfo", circleInfo);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // Member and leave events reload only when they name a circle in the current list; a join
        // event always reloads, since the new circle is not listed yet.
        if (event instanceof AppEvent.MembersEvent) {
            final AppEvent.MembersEvent membersEvent = (AppEvent.MembersEvent)event;
            for (CircleInfo circle : circles) {
                if (circle.getCircleId().equals(membersEvent.getId())) {
                    loadPage(1, true);
                    break;
                }
            }
        } else if (event instanceof AppEvent.CircleLeaveEvent) {
            AppEvent.CircleLeaveEvent leaveEvent = (AppEvent.CircleLeaveEvent)event;
            for (CircleInfo circle : circles) {
                if (circle.getCircleId().equals(leaveEvent.getCircleId())) {
                    loadPage(1, true);
                    break;
                }
            }
        } else if (event instanceof AppEvent.CircleJoinEvent) {
            loadPage(1, true);
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View view, int position) {
        // Position 0 closes the screen, 1 opens recommendations and 2 opens circle creation.
        if (position == 0) {
            finish();
        } else if (position == 1) {
            Intent intent = new Intent(this, RecommendCircleActivity.class);
            startActivity(intent);
        } else if (position == 2) {
            Intent intent = new Intent(this, CircleCreateActivity.class);
            startActivity(intent);
        }
    }
}
