/*
 * Lists the movements the signed-in user has collected, in pages of PAGE_SIZE. Paging runs through
 * RefreshListActivityBase. loadInBackground posts a cached first page and then each network page.
 * onProgress passes each page to applyPage, which replaces the list on the first page and appends
 * on later ones. The adapter renders each movement with a collect toggle and removes an item from
 * the shared list when its collect state changes. A status event, or an OK result for request code
 * 1, reloads the first page from the network. The list and the last page are saved with the
 * instance state, so recreation skips the fetch.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CollectionStatus;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementCollectTask;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.MovementTextUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * description：我的收藏页面
 */

public class MyCollectActivity extends RefreshListActivityBase implements View.OnClickListener, AdapterView
        .OnItemClickListener, EventSubscriber {

    private static final int FIRST_PAGE = 1;
    /**
     * Number of movements asked for per request.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Shared by reference with the adapter, so this activity and the adapter both change the same
     * list.
     */
    private final List<Movement> movements = new ArrayList<>();
    /**
     * Last page received. It provides the has-next flag, the page number and the last id for the
     * next request.
     */
    private MovementPageListEntry pageEntry;
    private MovementAdapter adapter;
    private SettingsApi account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = Navigator.getSession(this);
        // The list is restored before the adapter is built, so the first draw shows the saved
        // items.
        if (savedInstanceState != null) {
            pageEntry = (MovementPageListEntry) savedInstanceState.getParcelable("state_data");
            ArrayList<Movement> listData = savedInstanceState.getParcelableArrayList("state_listdata");
            if (listData != null) {
                movements.addAll(listData);
            }
        }
        adapter = new MovementAdapter(this, account, movements);
        initViews(savedInstanceState);
        if (savedInstanceState == null) {
            // A fresh start loads without forcing, so a cached first page can appear before the
            // network page.
            loadPage(FIRST_PAGE, false);
        }
        // Paired with the unregister call in onDestroy, so events stop after the activity is
        // destroyed.
        EventPoster.getInstance().register(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
        titleView.setTitle(R.string.my_collect);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) movements);
        }
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {

    }

    @Override
    protected void onStatusHelperReady(LoadingView statusHelper) {
        // Sets the texts the status helper shows while loading and when there are no movements.
        statusHelper.setTextResources(R.string.common_loading, R.string.no_movement_yet);

    }


    @Override
    protected void onListViewReady(ListView listView) {
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
    }

    @Override
    protected boolean isEmpty() {
        return movements.isEmpty();
    }

    @Override
    protected int getLoadMorePage() {
        // Returns the next page number while more pages exist, otherwise -1. For example, after
        // page 2 with a next page, this returns 3.
        return pageEntry != null && pageEntry.isHasNext() ? pageEntry.getPageNo() + 1 : -1;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case 1:
                    // A forced reload refetches from offset 0 and skips the cache.
                    loadPage(FIRST_PAGE, true);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_find) {
            ZebraActivity.start(this, "TAG_TAB_MAIN", "MOVEMENT");
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Movement movement = (Movement) parent.getItemAtPosition(position);
        // Status 3 shows a message dialog that cannot be cancelled, and the movement is not
        // opened.
        if (movement.getActivityStatus() == 3) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(this);
            dialog.setMessage(getString(R.string.is_block_movement));
            dialog.setNoCancel();
            dialog.show();
            dialog.setTitle("");
        } else {
            MovementActivity.start(this, movement);
        }
    }

    private void applyPage(int pageNo, MovementPageListEntry page) {
        // Callers pass a non-null page, since the activity list is read from it right away.
        pageEntry = page;
        List<Movement> pageData = pageEntry.getActivityList();
        // The first page replaces the whole list, so a cached copy followed by the network copy
        // leaves no duplicates. Later pages are appended.
        if (pageNo == FIRST_PAGE) {
            movements.clear();
        }
        if (pageData != null) {
            movements.addAll(pageData);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(int pageNo, Object param, Object... values) {
        // instanceof is also false for null, so a missing page never reaches applyPage.
        if (values[0] instanceof MovementPageListEntry) {
            applyPage(pageNo, (MovementPageListEntry) values[0]);
            // Refreshes the base class state after the list has changed.
            super.refreshState(true);
        }


    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int pageNo, boolean force, Object extra) {
        String userId = Session.getUserId(account);
        // Only a non-forced first load posts the cached copy before the network request.
        if (pageNo == FIRST_PAGE && !force) {
            ApiResult cacheResult = ActivityApi.getCollectedActivitiesCached(this, userId);
            if (cacheResult != null && cacheResult.isSuccess()) {
                runner.run((MovementPageListEntry) cacheResult.getData());
            }
        }
        // A forced load, or a load before any page has arrived, starts at 0. Otherwise the request
        // continues after the last id of the previous page.
        ApiResult result = ActivityApi.getCollectedActivities(this, userId, force || pageEntry == null ? 0 : pageEntry
                .getLastId(), PAGE_SIZE);
        // Only a successful result is posted; the result is returned either way.
        if (result != null && result.isSuccess()) {
            runner.run((MovementPageListEntry) result.getData());
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        // Runs after each load and shows the empty layout only when no movements remain.
        findViewById(R.id.empty_layout).setVisibility(movements.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEventMainThread(AppEvent appEvent) {
        if (appEvent instanceof AppEvent.StatusEvent) {
            // Any status event forces a fresh first page, replacing the list.
            loadPage(FIRST_PAGE, true);
        }
    }

    /**
     * Renders rows from the activity's list and acts as the click listener for each row's collect
     * area.
     */
    private static class MovementAdapter extends MovementCollectTask.BaseCollectAdapter {

        private final List<Movement> movements;
        private final SettingsApi account;
        private final MyCollectActivity activity;

        public MovementAdapter(MyCollectActivity activity, SettingsApi account, List<Movement> movements) {
            super(activity);
            this.movements = movements;
            this.account = account;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return movements.size();
        }

        @Override
        public Object getItem(int position) {
            return movements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MovementViewHolder viewHolder;
            if (convertView == null) {
                // Inflates each row once and keeps its views in a holder, so recycled rows skip
                // findViewById.
                convertView = View.inflate(activity, R.layout.item_movement_collect, null);
                viewHolder = new MovementViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MovementViewHolder) convertView.getTag();
            }
            Movement movement = movements.get(position);
            Spanned feeString = MovementTextUtils.buildFullDescription(activity, movement);
            viewHolder.feeView.setText(feeString);
            Context context = activity.getBaseContext();
            long start = movement.getStartingTime();
            long end = movement.getEndTime();
            MatchTextFormatter.getMovementDateLabel(context, start, end);
            viewHolder.typeView.setText(movement.getActivityClassName());
            // When signed in, the icon follows the movement's collected flag, and the collect area
            // carries the movement with this adapter as its listener. When signed out, the icon
            // always shows as not collected and the listener and tag are removed, so a tap does
            // nothing.
            if (Session.isLoggedIn(account)) {
                if (movement.isCollected()) {
                    viewHolder.collectIcon.setImageResource(R.drawable.icon_collect_down);
                } else {
                    viewHolder.collectIcon.setImageResource(R.drawable.icon_collect_up);
                }
                viewHolder.collectLayout.setTag(movement);
                viewHolder.collectLayout.setOnClickListener(this);
            } else {
                viewHolder.collectIcon.setImageResource(R.drawable.icon_collect_up);
                viewHolder.collectLayout.setTag(null);
                viewHolder.collectLayout.setOnClickListener(null);
            }
            // Appending "" turns the numeric count into text.
            viewHolder.collectCountView.setText(movement.getCollectionTimes() + "");
            viewHolder.themeView.setText(movement.getTheme());
            viewHolder.messageView.setText(MovementTextUtils.buildDescriptionNoSignup(activity, movement));
            ImageDisplayHelper.displayActivityLoadingWithListener(activity, viewHolder.avatarView, movement
                    .getHomeImgUrl(), null);
            return convertView;
        }

        @Override
        public void onCollectChanged(Movement movement, int action, CollectionStatus status) {
            // The movement is removed whatever the action, so any collect change drops it from
            // this list. The activity's state is then refreshed to match.
            movements.remove(movement);
            notifyDataSetChanged();
            activity.refreshState(true);
        }

        static class MovementViewHolder {

            ImageView avatarView;
            TextView themeView;
            ImageView collectIcon;
            TextView collectCountView;
            TextView typeView;
            TextView feeView;
            TextView messageView;
            View collectLayout;

            public MovementViewHolder(View view) {
                this.typeView = (TextView) view.findViewById(R.id.tv_type);
                this.collectCountView = (TextView) view.findViewById(R.id.tv_collect);
                this.themeView = (TextView) view.findViewById(R.id.tv_theme);
                this.messageView = (TextView) view.findViewById(R.id.tv_movement_msg);
                this.feeView = (TextView) view.findViewById(R.id.tv_fee);
                this.collectIcon = (ImageView) view.findViewById(R.id.iv_collect);
                this.collectLayout = view.findViewById(R.id.ll_collect);
                this.avatarView = (ImageView) view.findViewById(R.id.iv);
            }
        }
    }
}
