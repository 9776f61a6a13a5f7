/*
 * Lists, page by page, the movements related to a user id passed in the intent, inside a
 * refreshable list screen. movements is shared with the adapter, and pageEntry holds the last page
 * loaded; both are saved and restored across recreation. Each successful request in
 * loadInBackground is handed through runner.run to onProgress and then appendPage. appendPage
 * stores the page, clears the list when it is page 1, and refreshes the adapter. Tapping an item
 * opens it one of three ways, depending on its activity status.
 */
package com.zebra.android.movement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.circle.CircleCreateActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

import app.api.ActivityApi;
import app.dialog.AlertDialogBuilder;
import app.http.ApiResult;
import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.task.TaskRunner;

public class UserMovementActivity extends RefreshListActivityBase
        implements AdapterView.OnItemClickListener,
        TopTitleView.OnTopTitleViewClickListener{

    private MovementPageListEntry pageEntry;
    private SettingsApi session;
    private String userId;
    private MovementAdapter adapter;
    /**
     * Used for movements with status 2 or 4, so that a RESULT_OK from them reloads page 1.
     */
    private final int REQUEST_CODE = 12;
    private final List<Movement> movements = new ArrayList<Movement>();
    /**
     * Also the threshold onResult uses to guess whether more pages exist.
     */
    private static final int PAGE_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userId = this.getIntent().getStringExtra(
                "cloudconstant_userid");
        this.session = Navigator.getSession(this);
        // Without a user id there is nothing to load, so the screen closes before any views are
        // set up.
        if (this.userId == null) {
            finish();
            return;
        }
        // On recreation the saved page and list are restored and no load starts; only a fresh
        // start loads page 1.
        if (savedInstanceState != null) {
            pageEntry = savedInstanceState
                    .getParcelable("state_data");
            ArrayList<Movement> cachedMovements = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            if (cachedMovements != null) {
                movements.addAll(cachedMovements);
            }
        }

        initViews(savedInstanceState);
        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!movements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata",
                    (ArrayList<? extends Parcelable>) movements);
        }
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            // The refresh flag makes loadInBackground skip the extra first request and fetch only
            // the paged list.
            loadPage(1, true);
        }
    }

    @Override
    protected void initViews(Bundle state) {
        super.initViews(state);
        TopTitleView title = (TopTitleView) this.findViewById(R.id.title_bar);
        title.setTitle(R.string.his_movement);
        title.setTopTitleViewClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        // The adapter is given the same list instance that appendPage changes, so
        // notifyDataSetChanged alone shows new rows.
        adapter = new MovementAdapter(this, movements);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        Movement movement = (Movement) adapter.getItemAtPosition(position);
        // Status 3 only shows a message. Statuses 2 and 4 open the movement expecting a result,
        // and any other status opens it plainly.
        if (movement.getActivityStatus() == 3) {
            AlertDialogBuilder dialog = new AlertDialogBuilder(this);
            dialog.setMessage(this.getString(R.string.is_block_movement));
            dialog.show();
            dialog.setPositiveText("");
        } else if (movement.getActivityStatus() == 4 ||
                movement.getActivityStatus() == 2) {
            MovementActivity.startForResult(this, movement, REQUEST_CODE);
        } else {
            MovementActivity.start(this, movement);
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleBar, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (index == TopTitleView.ACTION_RIGHT) {
            this.startActivity(new Intent(this, CircleCreateActivity.class));
        }
    }

    @Override
    protected boolean isEmpty() {
        return movements.isEmpty();
    }

    @Override
    protected int getLoadMorePage() {
        // For example, page 2 with a next page gives 3; no entry yet, or no next page, gives -1.
        return pageEntry != null && pageEntry.isHasNext() ? pageEntry
                .getPageNo() + 1 : -1;
    }

    /**
     * Page 1 replaces the list, and any other page is appended; a page with a null activity list
     * only updates pageEntry.
     */
    private void appendPage(MovementPageListEntry page) {
        pageEntry = page;
        int pageNo = pageEntry.getPageNo();
        if (pageNo == 1) {
            movements.clear();
        }
        if (pageEntry.getActivityList() != null) {
            movements.addAll(pageEntry.getActivityList());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(int page, Object param, Object... values) {
        // Only the first value is used, the page entry passed to runner.run.
        MovementPageListEntry item = (MovementPageListEntry) values[0];
        appendPage(item);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page,
            boolean refresh, Object extra) {
        // On the first non-refresh load, two results go through onProgress: first
        // getRelatedActivities, then page 1 of the paged call. If the first one reports page 1,
        // the second replaces its rows.
        if (page == 1 && !refresh) {
            ApiResult result = ActivityApi.getRelatedActivities(this,
                    userId);
            if (result != null && result.isSuccess()) {
                runner.run((MovementPageListEntry) result.getData());
            }
        }
        ApiResult result = ActivityApi.getRelatedActivitiesPage(
                this, userId, page, PAGE_SIZE);
        if (result != null && result.isSuccess()) {
            runner.run((MovementPageListEntry) result.getData());
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        // When the server says there is no next page, the flag is recomputed from the item count.
        // 20 items set it to true, so another page is tried; 13 items set it to false.
        if (result != null && result.isSuccess()) {
            MovementPageListEntry entry = (MovementPageListEntry) result.getData();
            if (!entry.isHasNext()) {
                entry.setHasNext(entry.getActivityList() != null && entry.getActivityList().size() >= PAGE_SIZE);
            }
        }
    }

}
