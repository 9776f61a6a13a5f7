/*
 * Shows a paged, refreshable list of movements whose data source is picked by an int type carried
 * in the launching Intent. The static start helpers put that type and, where needed, a voucher or
 * a class id and key into the Intent; onCreate reads them back, restores the page entry and list
 * after a recreation and loads page 1 if nothing was restored. loadInBackground publishes cached
 * data for a first, non-refresh load, then queries the network, handing every successful payload
 * to task.run. onProgress casts its first value to MovementPageListEntry and applies it through
 * applyPage, which replaces or extends the shared movements list that backs the adapter.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ActivityApi;
import app.api.LevelApi;
import app.http.ApiResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.Voucher;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 活动列表页
 */
public class MovementListActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener {

    /**
     * 话题活动列表
     *
     * @see ActivityApi#getTopicActivities
     */
    public static final int TYPE_TOPIC = 1;

    /**
     * 猜你喜欢
     *
     * @see ActivityApi#getFavouriteActivities
     */
    public static final int TYPE_GUESS_FAVORITE = 2;

    /**
     * 同城最热
     *
     * @see ActivityApi#getCityHotActivities
     */
    public static final int TYPE_SAME_CITY = 3;

    /**
     * 斑马推荐
     *
     * @see ActivityApi#getRecommendedActivities
     */
    public static final int TYPE_RECOMMEND = 4;

    /**
     * 同类活动
     *
     * @see ActivityApi#getClassActivitiesCached
     */
    public static final int TYPE_SAME_CLASS = 5;

    /**
     * 凭证活动
     *
     * @see LevelApi#getVoucherActivityList
     */
    private static final int TYPE_VOUCHER = 0;

    /**
     * Number of items asked for per request, for both the cached and the network calls.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * @param activity 启动上下文
     * @param voucher  凭证数据
     */
    public static void startWithVoucher(Activity activity, Voucher voucher) {
        // Voucher mode needs the voucher itself, because the network call later reads its voucher
        // id; the type constant is private, so this helper is the only way to start that mode.
        Intent intent = new Intent(activity, MovementListActivity.class);
        intent.putExtra("constant_data", voucher);
        intent.putExtra("contant_type", TYPE_VOUCHER);
        activity.startActivity(intent);
    }

    /**
     * @param activity 启动上下文
     * @param funcType 功能类型参考
     */
    public static void startWithType(Activity activity, int funcType) {
        // funcType should be one of the public TYPE_ constants; a missing extra falls back to
        // TYPE_TOPIC in onCreate.
        Intent intent = new Intent(activity, MovementListActivity.class);
        intent.putExtra("contant_type", funcType);
        activity.startActivity(intent);
    }

    /**
     * 从fragment启动活动页
     *
     * @param fragment 启动的fragment
     * @param id       同类活动的id
     * @param key      同类活动中的某项key
     */
    public static void startFromFragment(Fragment fragment, int id, String key, int requestCode) {
        // Fixes the type to TYPE_SAME_CLASS; id selects the class to query and key is the activity
        // id to leave out of the results.
        Intent intent = new Intent(fragment.getActivity(), MovementListActivity.class);
        intent.putExtra("contant_type", TYPE_SAME_CLASS);
        intent.putExtra("constant_id", id);
        intent.putExtra("constant_key", key);
        fragment.startActivity(intent);
    }

    /**
     * Single list shared with the adapter: applyPage changes it in place, so the adapter never
     * needs a new list.
     */
    private final List<Movement> movements = new ArrayList<Movement>();

    private MovementRecommendAdapter adapter;

    /**
     * Last page received; its last id is the start id for the next page and its has-next flag
     * decides whether load-more is offered.
     */
    private MovementPageListEntry pageEntry;

    private SettingsApi account;

    private Voucher voucher;

    /**
     * One of the TYPE_ constants, read once in onCreate; every title and request branch depends on
     * it.
     */
    private int contentType;

    private int contentId;

    private String contentKey;

    // ---------------------------------------
    // @see Activity

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Session settings, used for the user id, city and location on each request.
        account = Navigator.getSession(this);

        final Intent intent = getIntent();
        voucher = intent.getParcelableExtra("constant_data");
        // Without a type extra the screen behaves as the topic list.
        contentType = intent.getIntExtra("contant_type", TYPE_TOPIC);
        contentId = intent.getIntExtra("constant_id", 0);
        contentKey = intent.getStringExtra("constant_key");

        // After recreation the saved page entry and list are restored, so paging continues from
        // the same last id.
        if (state != null) {
            pageEntry = state.getParcelable("state_data");
            List<Movement> list = state.getParcelableArrayList("state_listdata");
            if (list != null && !list.isEmpty()) {
                movements.addAll(list);
            }
        }

        // initViews runs after the extras are read because the title depends on contentType.
        initViews(state);

        // A restore that brought back no items still loads page 1; loading with isRefresh false
        // lets cached data show first.
        if (state == null || movements.isEmpty()) {
            loadPage(1, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-empty values are saved, which matches the null and empty checks in onCreate.
        super.onSaveInstanceState(outState);
        if (pageEntry != null) {
            outState.putParcelable("state_data", pageEntry);
        }
        if (!movements.isEmpty()) {
            // The cast holds because the field is always created as an ArrayList.
            outState.putParcelableArrayList("state_listdata", (ArrayList<Movement>) movements);
        }
    }

    // ---------------------------------------
    // @see RefreshListActivityBase

    @Override
    protected void initViews(Bundle state) {
        super.initViews(state);

        final TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
        // A type that matches none of these branches keeps whatever title the layout gives.
        if (contentType == TYPE_VOUCHER) {
            titleBar.setTitle(R.string.voucher_movement);
        } else if (contentType == TYPE_TOPIC) {
            titleBar.setTitle(R.string.movement_topic);
        } else if (contentType == TYPE_SAME_CITY) {
            titleBar.setTitle(R.string.same_city_hot);
        } else if (contentType == TYPE_GUESS_FAVORITE) {
            titleBar.setTitle(R.string.guess_favorite);
        } else if (contentType == TYPE_RECOMMEND) {
            titleBar.setTitle(R.string.zebra_recommend);
        } else if (contentType == TYPE_SAME_CLASS) {
            titleBar.setTitle(R.string.movement_same_class);
        }
    }

    @Override
    protected void onListViewReady(ListView listview) {
        // The adapter is built on the shared movements list, so notifyDataSetChanged in applyPage
        // is enough to show new items.
        adapter = new MovementRecommendAdapter(this, account, listview, movements, MovementRecommendAdapter.TYPE_RECOMMEND);
        listview.setOnItemClickListener(this);
        ImageLoader config = ImageDisplayHelper.getImageLoader(this);
        // The two true flags pause image loading while the list is scrolled and while it is flung.
        listview.setOnScrollListener(new PauseOnScrollListener(config, true, true));
        listview.setAdapter(adapter);
    }

    @Override
    protected boolean isEmpty() {
        // Tells the base class whether any item is loaded.
        return movements.isEmpty();
    }

    @Override
    protected boolean useLoadMore() {
        // Load-more is always enabled; whether a next page exists is decided in getLoadMorePage.
        return true;
    }

    @Override
    protected int getLoadMorePage() {
        // Every load-more asks for page 2, which applyPage treats as append; -1 is returned when
        // no entry is loaded yet or the last one has no next page.
        return pageEntry != null && pageEntry.isHasNext() ? 2 : -1;
    }

    /**
     * Page 1 replaces the list and any other page appends, so a first page delivered from cache
     * and then from the network ends as the network data alone; a null activity list adds nothing
     * but still replaces pageEntry.
     */
    private void applyPage(int page, MovementPageListEntry entry) {
        this.pageEntry = entry;
        if (page == 1) {
            movements.clear();
        }
        if (entry.getActivityList() != null) {
            movements.addAll(entry.getActivityList());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(int page, Object data, Object... values) {
        // Only values[0] is read and cast to MovementPageListEntry.
        applyPage(page, (MovementPageListEntry) values[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh, Object param) {

        // The user id is used as the token for the calls that take one.
        final String token = Session.getUserId(account);
        ApiResult result = null;

        // 首页缓存数据
        if (page == 1 && !isRefresh) {
            // The cached first page is published before the network request, so the list can fill
            // before the network answers; the voucher type has no cached branch.
            if (contentType == TYPE_TOPIC) {
                result = ActivityApi.getTopicActivitiesCached(this, token);
                if (result != null && result.isSuccess()) {
                    task.run(result.getData());
                }
            } else if (contentType == TYPE_GUESS_FAVORITE) {
                result = ActivityApi.getFavouriteActivitiesCached(this, token, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    task.run(result.getData());
                }
            } else if (contentType == TYPE_SAME_CITY) {
                result = ActivityApi.getCityHotActivitiesCached(this, token, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    task.run(result.getData());
                }
            } else if (contentType == TYPE_RECOMMEND) {
                // The recommended type reads its first page through a call that takes no token.
                result = ActivityApi.getRecommendedActivities(this, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    task.run(result.getData());
                }
            } else if (contentType == TYPE_SAME_CLASS) {
                result = ActivityApi.getClassActivitiesCached(this, contentId, PAGE_SIZE);
                if (result != null && result.isSuccess()) {
                    final MovementPageListEntry pageListEntry = (MovementPageListEntry) result.getData();
                    // 去除指定的活动
                    if (contentKey != null && pageListEntry.getActivityList() != null && pageListEntry.getActivityList().size() > 0) {
                        for (Iterator<Movement> it = pageListEntry.getActivityList().iterator(); it.hasNext(); ) {
                            Movement movement = it.next();
                            if (movement.getActivityId().equals(contentKey)) {
                                pageListEntry.getActivityList().remove(movement);
                                break;
                            }
                        }
                    }
                    task.run(pageListEntry);
                }
            }
        }

        // 总请求数据
        final long startId = isRefresh || pageEntry == null ? 0 : pageEntry.getLastId();
        if (contentType == TYPE_VOUCHER) {
            result = LevelApi.getVoucherActivityList(this, token, voucher.getVoucherId(), startId, PAGE_SIZE);
        } else {
            DelimitedRecord location = null;
            int cityId = 0;
            // With a city set, its id is sent and location stays null; with only a location, the
            // location is sent and cityId stays 0; with neither, the fixed fallback id below is
            // used.
            final City city = account.getCity();
            if (city != null) {
                cityId = city.getId();
            } else {
                location = account.getLocation();
                if (location == null) {
                    cityId = 66; // 默认城市ID
                }
            }

            if (contentType == TYPE_TOPIC) {
                result = ActivityApi.getTopicActivities(this, token, location, cityId, startId, PAGE_SIZE);
            } else if (contentType == TYPE_GUESS_FAVORITE) {
                result = ActivityApi.getFavouriteActivities(this, token, location, cityId, startId, PAGE_SIZE);
            } else if (contentType == TYPE_SAME_CITY) {
                result = ActivityApi.getCityHotActivities(this, token, location, cityId, startId, PAGE_SIZE);
            } else if (contentType == TYPE_RECOMMEND) {
                // The recommended list pages by offset instead of start id: page 1 sends 0, and a
                // load-more with 20 items already listed sends page 2 and offset 20.
                int size = movements.size();
                result = ActivityApi.getRecommendedActivityList(this, token, location, cityId, page, PAGE_SIZE, page == 1 ? 0 : size);
            } else if (contentType == TYPE_SAME_CLASS) {
                result = ActivityApi.getClassActivities(this, token, location, cityId, contentId, startId, PAGE_SIZE, true);
                if (result != null && result.isSuccess()) {
                    final MovementPageListEntry pageListEntry = (MovementPageListEntry) result.getData();
                    // 去除指定的活动
                    if (contentKey != null && pageListEntry.getActivityList() != null && pageListEntry.getActivityList().size() > 0) {
                        for (Iterator<Movement> it = pageListEntry.getActivityList().iterator(); it.hasNext(); ) {
                            Movement movement = it.next();
                            if (movement.getActivityId().equals(contentKey)) {
                                pageListEntry.getActivityList().remove(movement);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The network result overwrites the cached one, so a failed network call returns that
        // failure even when cached data was already shown.
        if (result != null && result.isSuccess()) {
            task.run(result.getData());
        }

        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item at this position is expected to be a Movement.
        Movement movement = (Movement) parent.getItemAtPosition(position);
        // 结束同类活动页
        if (contentType == TYPE_SAME_CLASS) {
            if (MovementActivity.currentActivity != null) {
                try {
                    MovementActivity.currentActivity.finish();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        MovementActivity.start(this, movement);
    }
}
