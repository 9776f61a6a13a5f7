/*
 * Offers a picker for the movement an article is tied to, built on the shared search screen.
 * Besides the base search list it shows two extra sections, the user's own released movements and
 * the ones they joined. Each section previews up to three entries plus a "more" row.
 * loadInBackground fills the sections by posting tagged page results through the TaskRunner, and
 * onProgress copies them into the two lists that getExtraCount, getExtraItem and bindExtraTitle
 * turn into rows. A keyword search, a grid keyword and a "more" row all open another screen with
 * REQUEST_MOVEMENT, and a movement returned from there is passed back to the caller as this
 * screen's result.
 */
package com.zebra.android.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.api.ActivityApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.data.HistoryStore;
import com.zebra.android.movement.MovementSearchActivity;
import com.zebra.android.movement.MyMovementActivity;
import com.zebra.android.ui.SearchActivity;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 长文活动选择界面
 */
public class ArticleMovementSearchActivity extends SearchActivity {

    /**
     * Request code for the screens opened from here that return a chosen movement;
     * onActivityResult forwards their results unchanged.
     */
    private static final int REQUEST_MOVEMENT = 1003;

    /**
     * Four entries are fetched per section while only PREVIEW_LIMIT (three) are shown, so a
     * section holding more than three items gains the "more" row; with three or fewer fetched, no
     * such row appears.
     */
    private static final int PAGE_SIZE2 = 4;
    private static final int PREVIEW_LIMIT = 3;

    /**
     * These two values serve three roles: the tag passed to runner.run and checked in onProgress,
     * the "more" row item returned by getExtraItem, and the type handed to MyMovementActivity.
     */
    public static final String TYPE_JOIN = "JOIN";
    public static final String TYPE_SELF = "SELF";

    private SettingsApi session;
    /**
     * These list instances double as section-header items that bindExtraTitle matches by identity,
     * so they are only cleared and refilled, never replaced.
     */
    private final List<Movement> joinedMovements = new ArrayList<Movement>();
    private final List<Movement> selfMovements = new ArrayList<Movement>();

    /**
     * Opens the picker for a result; the chosen movement comes back under "constant_data" in the
     * Intent that onActivityResult forwards.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ArticleMovementSearchActivity.class);
        intent.putExtra("contant_flag", true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is fetched before super.onCreate, which may already call loadInBackground or
        // restoreExtraState, and both of those use session.
        session = Navigator.getSession(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void restoreExtraState(Bundle savedInstanceState) {
        // addAll onto the existing lists keeps the instances that serve as header markers.
        List<Movement> movements = savedInstanceState.getParcelableArrayList("state_listdata");
        if (movements != null && !movements.isEmpty()) {
            joinedMovements.addAll(movements);
        }
        List<Movement> movements2 = savedInstanceState.getParcelableArrayList("state_listdata1");
        if (movements2 != null && !movements2.isEmpty()) {
            selfMovements.addAll(movements2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty lists are not saved, so restoreExtraState gets null for them and keeps its lists empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!joinedMovements.isEmpty()) {
            // The cast holds because both fields are created as ArrayList.
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) joinedMovements);
        }
        if (!selfMovements.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) selfMovements);
        }
    }

    @Override
    protected int close() {
        return R.layout.activity_search_global;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TextView view = (TextView) findViewById(R.id.tv_search);
        view.setHint(R.string.search_movement_hint);
    }

    @Override
    protected void onStatusHelperReady(LoadingView helper) {}

    @Override
    protected boolean isEmpty() {
        // The screen counts as empty only when the base list and both movement sections have
        // nothing.
        return super.isEmpty() && joinedMovements.isEmpty() && selfMovements.isEmpty();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored, leaving this screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MOVEMENT) {
                // A movement picked on any screen opened with REQUEST_MOVEMENT ends this screen
                // too, handing that same Intent back to the caller; without a movement extra
                // nothing happens.
                Movement movement = data.getParcelableExtra("constant_data");
                if (movement != null) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else if (requestCode == REQUEST_CODE) {
                // REQUEST_CODE comes from SearchActivity; the returned keyword is stored in the
                // user's search history and then used to open the movement search, whose pick
                // arrives back under REQUEST_MOVEMENT.
                String keyword = data.getStringExtra("constant_key");
                HistoryStore.saveSearchKeyword(this, Session.getUserId(session), keyword, 1);
                MovementSearchActivity.startForResult(this, keyword, REQUEST_MOVEMENT);
            }
        }
    }

    /**
     * Clearing first makes a newer page, such as the network result after the cached one, replace
     * rather than append; a null activity list leaves the section empty, which drops it from the
     * rows.
     */
    private void replaceMovements(List<Movement> toReplace, MovementPageListEntry newList) {
        toReplace.clear();
        if (newList.getActivityList() != null) {
            toReplace.addAll(newList.getActivityList());
        }
        refreshAdapter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // GridView rows hold plain keyword strings, so a click there skips the search input and
        // searches that keyword directly.
        if (parent instanceof GridView) {
            String keyword = (String) parent.getItemAtPosition(position);
            MovementSearchActivity.startForResult(this, keyword, REQUEST_MOVEMENT);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    protected boolean onExtraItemClick(View v, int position, Object item) {
        // Only the TYPE_JOIN and TYPE_SELF "more" rows are handled here; returning false leaves
        // movement rows and other items to the caller.
        boolean intercept = false;
        if (item instanceof String) {
            if (TYPE_JOIN.equals(item)) {
                MyMovementActivity.launchForResult(this, TYPE_JOIN, REQUEST_MOVEMENT);
                intercept = true;
            } else if (TYPE_SELF.equals(item)) {
                MyMovementActivity.launchForResult(this, TYPE_SELF, REQUEST_MOVEMENT);
                intercept = true;
            }
        }
        return intercept;
    }

    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        super.onProgress(page, param, progress);
        // progress[0] is the tag passed to runner.run, and progress[1] is the MovementPageListEntry
        // for that tag.
        if (TYPE_SELF.equals(progress[0])) {
            MovementPageListEntry newList = (MovementPageListEntry) progress[1];
            replaceMovements(selfMovements, newList);
        } else if (TYPE_JOIN.equals(progress[0])) {
            MovementPageListEntry newList = (MovementPageListEntry) progress[1];
            replaceMovements(joinedMovements, newList);
        }
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean force, Object lastItem) {
        String userId = Session.getUserId(session);

        ApiResult superResult = super.loadInBackground(runner, page, force, lastItem);
        // Cached pages are read only on non-forced loads while a section is still empty, so a
        // section restored from saved state is not refilled from cache.
        if (!force && selfMovements.isEmpty()) {
            ApiResult result = ActivityApi.getReleasedActivitiesCachedPage(this, userId, 1, PAGE_SIZE2);
            if (result != null && result.isSuccess()) {
                MovementPageListEntry list = (MovementPageListEntry) result.getData();
                runner.run(TYPE_SELF, list);
            }
        }
        if (!force && joinedMovements.isEmpty()) {
            ApiResult result = ActivityApi.getParticipateActivitiesCached(this, userId, 1, PAGE_SIZE2);
            if (result != null && result.isSuccess()) {
                MovementPageListEntry list = (MovementPageListEntry) result.getData();
                runner.run(TYPE_JOIN, list);
            }
        }

        // Network pages are fetched on a forced load or on the first page; posting them after the
        // cached ones makes onProgress replace cached data with current data, while later pages
        // skip this because the sections only show page 1.
        if (force || page == 1) {
            ApiResult result = ActivityApi.getParticipateActivityPageRequest(this, userId, 0, 1, 1, PAGE_SIZE2);
            if (result != null && result.isSuccess()) {
                MovementPageListEntry list = (MovementPageListEntry) result.getData();
                runner.run(TYPE_JOIN, list);
            }
            result = ActivityApi.getReleasedActivityPageRequest(this, userId, 0, 1, 1, PAGE_SIZE2);
            if (result != null && result.isSuccess()) {
                MovementPageListEntry list = (MovementPageListEntry) result.getData();
                runner.run(TYPE_SELF, list);
            }
        }
        // The base class's result is returned, so paging of the main list follows it and the
        // movement sections never affect it.
        return superResult;
    }

    @Override
    protected int getExtraCount() {
        // Each non-empty section counts one header, up to three movements, and one "more" row when
        // it holds more than three; e.g. 4 released and 2 joined give (1+3+1) + (1+2) = 8 rows.
        int count = 0;
        if (!selfMovements.isEmpty()) { // 我发布的活动
            if (selfMovements.size() > PREVIEW_LIMIT) {
                count += 1 + PREVIEW_LIMIT + 1;
            } else {
                count += 1 + selfMovements.size();
            }
        }
        if (!joinedMovements.isEmpty()) { // 我参与的活动
            count++;
            if (joinedMovements.size() > PREVIEW_LIMIT) {
                count += PREVIEW_LIMIT + 1;
            } else {
                count += joinedMovements.size();
            }
        }
        return count;
    }

    @Override
    protected Object getExtraItem(int position) {
        // Positions run through the released section first, then the joined one, with position
        // shifted past each section. With 4 released and 2 joined: 0 is the released header, 1 to
        // 3 its first three movements, 4 is TYPE_SELF, 5 the joined header (5−1−4 = 0), and 6 and
        // 7 the two joined movements.
        if (!selfMovements.isEmpty()) {
            if (position == 0) {
                // The list itself marks the header row and is recognised by identity in
                // bindExtraTitle.
                return selfMovements; // 活动标题
            }
            position--;
            if (selfMovements.size() > PREVIEW_LIMIT) {
                if (position < PREVIEW_LIMIT) {
                    return selfMovements.get(position);
                } else if (position == PREVIEW_LIMIT) {
                    return TYPE_SELF;
                } else {
                    position -= PREVIEW_LIMIT + 1;
                }
            } else if (position < selfMovements.size()) {
                return selfMovements.get(position);
            } else {
                position -= selfMovements.size();
            }
        }
        if (position == 0) {
            return joinedMovements; // 活动标题
        }
        position--;
        if (joinedMovements.size() > PREVIEW_LIMIT) {
            if (position < PREVIEW_LIMIT) {
                return joinedMovements.get(position);
            }
        } else if (position < joinedMovements.size()) {
            return joinedMovements.get(position);
        }
        // Reached when the joined section has more than three items and position equals
        // PREVIEW_LIMIT, giving its "more" row.
        return TYPE_JOIN; // Action item
    }

    @Override
    protected boolean bindExtraTitle(TextView text, Object item) {
        boolean handled = true;
        // Identity comparison against the header markers; any other item returns false so it is
        // not bound as a title.
        if (item == selfMovements) {
            text.setText(R.string.my_post_movement);
        } else if (item == joinedMovements) {
            text.setText(R.string.my_movement);
        } else {
            handled = false;
        }
        return handled;
    }

}
