/*
 * Drives a home screen with four sections: a paged grid of movement classes, a horizontal
 * recommended list, a paged "favorite" strip and a paged same-city hot strip. Data arrives through
 * the setters or from a saved Bundle and is copied into four final lists. Each adapter is built
 * over one of those lists by reference, so a refresh only has to mutate the list and notify.
 * initView must run before any non-empty refresh of the recommend, favorite or city-hot sections,
 * because their first adapter is attached to views found there. Shared collect state is synced
 * across the three movement lists by updateMovement.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.settings.SettingsApi;
import app.pager.PagerAdapterBase;
import com.jude.rollviewpager.RollPagerView;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementCollectTask;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.movement.MovementListAdapter;
import com.zebra.android.movement.RecommendMovementListActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;
import app.util.ToastUtil;
import hk.taldazo.common.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

class MovementHomeTab implements View.OnClickListener {
    /**
     * Suffix shared by every Bundle key in saveState and the constructor, so both sides build
     * identical keys.
     */
    private static final String RECYCLE_TAG = "MAIN_RECYCLE";
    /**
     * Movement slots per city-hot page; HotCityHolder fills exactly this many view ids.
     */
    private static final int HOT_CITY_SPAN = 4;
    /**
     * Movement slots per favorite page; FavoriteHolder fills exactly this many view ids.
     */
    private static final int FAVORITE_SPAN = 3;
    /**
     * Class slots per grid page; ClassGridHolder looks up exactly this many view ids, view1 to
     * view8.
     */
    private static final int CLASS_GRID_SIZE = 8;

    private final Activity activity;
    private SettingsApi session;
    /**
     * These four lists are final and handed by reference to the adapters, so they must only be
     * cleared and refilled, never replaced, or the adapters would keep showing stale data.
     */
    private final List<MovementClass> classes = new ArrayList<>();
    private final List<Movement> recommendMovements = new ArrayList<>();
    private final List<Movement> favoriteMovements = new ArrayList<>();
    private final List<Movement> cityHotMovements = new ArrayList<>();

    private RollPagerView classPager;

    private View recommendLayout;
    private View recommendFrame;
    private RecyclerView recommendList;
    private MovementListAdapter recommendAdapter;

    private View favoriteLayout;
    private RollPagerView favoritePager;
    private FavoriteAdapter favoriteAdapter;

    private View cityHotLayout;
    private RollPagerView cityHotPager;
    private HotCityAdapter cityHotAdapter;

    private ListView parentList;

    /**
     * Restores any lists that saveState wrote; a missing key yields null and leaves that list
     * empty. The class adapter is created here rather than in initView so setClasses can notify it
     * even before the view exists.
     */
    MovementHomeTab(Activity activity, SettingsApi session, Bundle savedInstanceState) {
        this.activity = activity;
        this.session = session;
        if (savedInstanceState != null) {
            ArrayList<MovementClass> data = savedInstanceState.getParcelableArrayList("state_list" + "data" + RECYCLE_TAG);
            if (data != null) {
                classes.addAll(data);
            }

            ArrayList<Movement> data1 = savedInstanceState.getParcelableArrayList("state_list" + "data1" + RECYCLE_TAG);
            if (data1 != null) {
                recommendMovements.addAll(data1);
            }

            ArrayList<Movement> data2 = savedInstanceState.getParcelableArrayList("state_list" + "data2" + RECYCLE_TAG);
            if (data2 != null) {
                favoriteMovements.addAll(data2);
            }

            // This key uses the "state_" prefix rather than "state_list"; it matches saveState,
            // and both must change together.
            ArrayList<Movement> data3 = savedInstanceState.getParcelableArrayList("state_" + "data3" + RECYCLE_TAG);
            if (data3 != null) {
                cityHotMovements.addAll(data3);
            }
        }
        classGridAdapter = new ClassGridAdapter(activity, classes);
    }

    /**
     * Only non-empty lists are stored, which the constructor's null checks rely on. The casts
     * succeed because each field is created as an ArrayList.
     */
    void saveState(Bundle outState) {
        if (!this.classes.isEmpty()) {
            outState.putParcelableArrayList("state_list" + "data" + RECYCLE_TAG, (ArrayList<? extends Parcelable>) classes);

        }
        if (!this.recommendMovements.isEmpty()) {
            outState.putParcelableArrayList("state_list" + "data1" + RECYCLE_TAG, (ArrayList<? extends Parcelable>) recommendMovements);

        }
        if (!this.favoriteMovements.isEmpty()) {
            outState.putParcelableArrayList("state_list" + "data2" + RECYCLE_TAG, (ArrayList<? extends Parcelable>) favoriteMovements);
        }
        if (!this.cityHotMovements.isEmpty()) {
            outState.putParcelableArrayList("state_" + "data3" + RECYCLE_TAG, (ArrayList<? extends Parcelable>) cityHotMovements);
        }
    }

    /**
     * Empties the three movement lists and refreshes each, which hides their sections until new
     * data is set; the class grid is left untouched.
     */
    public void refreshAll() {
        recommendMovements.clear();
        refreshRecommend();
        favoriteMovements.clear();
        refreshFavorite();
        cityHotMovements.clear();
        refreshCityHot();
    }

    /**
     * Copies into the shared list so the adapter built in the constructor sees the new classes;
     * the grid has no visibility toggling.
     */
    void setClasses(List<MovementClass> classList) {
        this.classes.clear();
        this.classes.addAll(classList);
        this.classGridAdapter.notifyDataSetChanged();
    }

    /**
     * A null activity list is treated like an empty one, so the refresh hides the section.
     */
    void setRecommendData(MovementPageListEntry entry) {
        this.recommendMovements.clear();
        if (entry.getActivityList() != null) {
            this.recommendMovements.addAll(entry.getActivityList());
        }
        refreshRecommend();
    }

    void setFavoriteData(MovementPageListEntry entry) {
        this.favoriteMovements.clear();
        if (entry.getActivityList() != null) {
            this.favoriteMovements.addAll(entry.getActivityList());
        }
        refreshFavorite();
    }

    void setCityHotData(MovementPageListEntry entry) {
        this.cityHotMovements.clear();
        if (entry.getActivityList() != null) {
            this.cityHotMovements.addAll(entry.getActivityList());
        }
        refreshCityHot();
    }

    /**
     * Null checks let this run before initView; views that do not exist yet are skipped, and
     * initView calls it again later.
     */
    private void refreshRecommend() {
        if (recommendMovements.isEmpty()) {
            if (recommendLayout != null) {
                recommendLayout.setVisibility(View.GONE);
            }
            if (recommendFrame != null) {
                recommendFrame.setVisibility(View.GONE);
            }
            if (recommendList != null) {
                recommendList.setVisibility(View.GONE);
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        } else {
            if (recommendLayout != null) {
                recommendLayout.setVisibility(View.VISIBLE);
            }
            if (recommendFrame != null) {
                recommendFrame.setVisibility(View.VISIBLE);
            }
            if (recommendList != null) {
                recommendList.setVisibility(View.VISIBLE);
            }
            // The adapter is created lazily on the first non-empty data and then only notified;
            // this branch dereferences recommendList, so initView must already have run.
            if (recommendAdapter == null) {
                recommendAdapter = new MovementListAdapter(activity, session, recommendMovements, true, true, MovementListAdapter.MODE_SECOND);
                recommendList.setAdapter(this.recommendAdapter);
            } else {
                recommendAdapter.notifyDataSetChanged();
            }
            // Jumps to position Integer.MAX_VALUE / 2, that is 1073741823, on every non-empty
            // refresh.
            recommendList.scrollToPosition(Integer.MAX_VALUE / 2);
        }
    }

    /**
     * Same pattern as refreshRecommend: hide on empty, otherwise show and either create the pager
     * adapter once or notify it.
     */
    private void refreshFavorite() {
        if (favoriteMovements.isEmpty()) {
            if (favoriteLayout != null) {
                favoriteLayout.setVisibility(View.GONE);
            }
            if (favoritePager != null) {
                favoritePager.setVisibility(View.GONE);
            }
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
        } else {
            if (favoriteLayout != null) {
                favoriteLayout.setVisibility(View.VISIBLE);
            }
            if (favoritePager != null) {
                favoritePager.setVisibility(View.VISIBLE);
            }
            if (favoriteAdapter == null) {
                favoriteAdapter = new FavoriteAdapter(activity, favoriteMovements);
                // favoritePager is used without a null check here, so this path needs initView to
                // have run first.
                favoritePager.setAdapter(favoriteAdapter);
            } else {
                favoriteAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Mirrors refreshFavorite for the same-city section, using HotCityAdapter over
     * cityHotMovements.
     */
    private void refreshCityHot() {
        if (cityHotMovements.isEmpty()) {
            if (cityHotLayout != null) {
                cityHotLayout.setVisibility(View.GONE);
            }
            if (cityHotPager != null) {
                cityHotPager.setVisibility(View.GONE);
            }
            if (cityHotAdapter != null) {
                cityHotAdapter.notifyDataSetChanged();
            }
        } else {
            if (cityHotLayout != null) {
                cityHotLayout.setVisibility(View.VISIBLE);
            }
            if (cityHotPager != null) {
                cityHotPager.setVisibility(View.VISIBLE);
            }

            if (cityHotAdapter == null) {
                cityHotAdapter = new HotCityAdapter(activity, cityHotMovements);
                // cityHotPager must already be set by initView when data first arrives here.
                cityHotPager.setAdapter(cityHotAdapter);
            } else {
                cityHotAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds and configures each section's views and then refreshes it, so data set before the view
     * existed is shown now. parentList is kept for the visibility check in startPulse.
     */
    void initView(View rootView, ListView parentList) {
        this.parentList = parentList;
        classPager = (RollPagerView) rootView.findViewById(R.id.ll_class);
        int screenWidth = ToastUtil.getScreenWidth(activity);
        // Class pager height keeps a 375:160 ratio to screen width; for example 1080 px wide gives
        // 1080 * 160 / 375 = 460 px, with integer division dropping the fraction.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth * 160 / 375);
        classPager.setLayoutParams(params);
        classPager.setPlayDelay(0);
        classPager.setAdapter(classGridAdapter);

        recommendLayout = rootView.findViewById(R.id.rl_recommend);
        recommendFrame = rootView.findViewById(R.id.fl_recommend);
        rootView.findViewById(R.id.tv_recommend).setOnClickListener(this);
        recommendList = (RecyclerView) rootView.findViewById(R.id.recyclerview_recommend);
        recommendList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendList.setLayoutManager(layoutManager);
        // Snapping makes a horizontal fling settle with an item aligned instead of stopping
        // between items.
        LinearSnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(recommendList);
        refreshRecommend();

        favoriteLayout = rootView.findViewById(R.id.rl_favorite);
        rootView.findViewById(R.id.tv_favorite).setOnClickListener(this);
        favoritePager = (RollPagerView) rootView.findViewById(R.id.ll_favorite);
        favoritePager.setPlayDelay(0);
        refreshFavorite();

        cityHotLayout = rootView.findViewById(R.id.rl_cityhot);
        rootView.findViewById(R.id.tv_cityhot).setOnClickListener(this);
        cityHotPager = (RollPagerView) rootView.findViewById(R.id.ll_cityhot);
        cityHotPager.setPlayDelay(0);
        refreshCityHot();
    }

    /**
     * Each section's title text opens the full list screen with the matching type constant.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_recommend:
            MovementListActivity.startWithType(activity, MovementListActivity.TYPE_RECOMMEND);
            break;
        case R.id.tv_favorite:
            MovementListActivity.startWithType(activity, MovementListActivity.TYPE_GUESS_FAVORITE);
            break;
        case R.id.tv_cityhot:
            MovementListActivity.startWithType(activity, MovementListActivity.TYPE_SAME_CITY);
            break;
        }
    }

    /**
     * Assigned in the constructor; declared here, after its first use, which Java allows for
     * fields.
     */
    private ClassGridAdapter classGridAdapter;

    /**
     * Holds the eight slot views of one class-grid page, each with its own title and icon
     * children.
     */
    private static class ClassGridHolder extends RecyclerView.ViewHolder {
        private View[] views = new View[CLASS_GRID_SIZE];
        private TextView[] titles = new TextView[CLASS_GRID_SIZE];
        private ImageView[] icons = new ImageView[CLASS_GRID_SIZE];
        View root;

        ClassGridHolder(View root) {
            super(root);
            this.root = root;
            views[0] = root.findViewById(R.id.view1);
            views[1] = root.findViewById(R.id.view2);
            views[2] = root.findViewById(R.id.view3);
            views[3] = root.findViewById(R.id.view4);
            views[4] = root.findViewById(R.id.view5);
            views[5] = root.findViewById(R.id.view6);
            views[6] = root.findViewById(R.id.view7);
            views[7] = root.findViewById(R.id.view8);
            for (int i = 0; i < CLASS_GRID_SIZE; i++) {
                titles[i] = (TextView) views[i].findViewById(R.id.tv_title);
                icons[i] = (ImageView) views[i].findViewById(R.id.iv_icon);
            }
        }
    }

    /**
     * Pages the class list CLASS_GRID_SIZE at a time. It shares the outer classes list and one
     * layout-params object that makes every page as wide as the screen.
     */
    private static class ClassGridAdapter extends PagerAdapterBase implements View.OnClickListener {
        private final Activity activity;
        private List<MovementClass> classes;
        private final TableLayout.LayoutParams itemParams;

        public ClassGridAdapter(Activity activity, List<MovementClass> classes) {
            this.activity = activity;
            this.classes = classes;
            int screenWidth = ToastUtil.getScreenWidth(activity);
            itemParams = new TableLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            View view = View.inflate(activity, R.layout.item_movement_class_grid, null);
            view.setLayoutParams(itemParams);
            ClassGridHolder holder = new ClassGridHolder(view);
            for (int i = 0; i < CLASS_GRID_SIZE; i++) {
                holder.views[i].setOnClickListener(this);
            }
            bindItem(holder, position);
            return view;
        }

        /**
         * Maps page p to classes p*8 to p*8+7. Filled slots are always contiguous from index 0, so
         * k, the count of filled slots, is also the first slot to hide. For example, 10 classes
         * give gridCount (10 + 1) / 8 + 1 = 2; page 1 covers loc 8 to 15, fills slots 0 and 1, and
         * hides slots 2 to 7.
         */
        private void bindItem(ClassGridHolder holder, int position) {
            int gridCount = (classes.size() + 1) / CLASS_GRID_SIZE + 1;
            // Reduces the page index modulo gridCount before computing item locations.
            position = position % gridCount;
            int k = 0;
            for (int i = 0; i < CLASS_GRID_SIZE; i++) {
                int loc = position * CLASS_GRID_SIZE + i;
                if (loc < classes.size()) {
                    MovementClass movementClass = classes.get(loc);
                    holder.titles[i].setText(movementClass.getClassName());
                    ImageDisplayHelper.displayDefault(activity, holder.icons[i], movementClass.getClassIconUrl());
                    holder.views[i].setTag(movementClass);
                    holder.views[i].setVisibility(View.VISIBLE);
                    k++;
                }
            }
            // Hidden slots get INVISIBLE, not GONE, so they still take up space and the grid
            // layout stays fixed; their tags are cleared so no stale class lingers.
            if (k < CLASS_GRID_SIZE) {
                for (; k < CLASS_GRID_SIZE; k++) {
                    holder.views[k].setVisibility(View.INVISIBLE);
                    holder.views[k].setTag(null);
                }
            }
        }

        @Override
        public int getCount() {
            // Ceiling division: 16 classes give 2 pages, 17 give 3, and 0 give 0.
            int gridCount = classes.size() / CLASS_GRID_SIZE + (classes.size() % CLASS_GRID_SIZE == 0 ? 0 : 1);
            return gridCount;
        }

        @Override
        public void onClick(View v) {
            // The tag set in bindItem identifies the tapped class; the whole class list is passed
            // along with it.
            MovementClass sub = (MovementClass) v.getTag();
            RecommendMovementListActivity.start(activity, sub, classes);
        }
    }


    /**
     * Tracks whether a drag moved the list and, when scrolling stops, works out the middle visible
     * item; a new drag cancels the pulse animation.
     */
    @SuppressWarnings("unused")
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Set by any horizontal movement and cleared once the list becomes idle, so the idle
        // handling runs once per drag.
        boolean dragged = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LogUtil.d("OnScrollListener", "dx=" + dx);
            if (dx != 0) {
                dragged = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LogUtil.d("OnScrollListener", "newState=" + newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && dragged) {
                dragged = false;
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisible = manager.findLastVisibleItemPosition();
                int firstVisible = manager.findFirstVisibleItemPosition();
                // Middle of the visible range; for example, first 3 and last 7 give (7 - 3) / 2 +
                // 3 = 5.
                int centerPos = (lastVisible - firstVisible) / 2 + firstVisible;
                View view = manager.findViewByPosition(centerPos);
                if (view != null && view instanceof RelativeLayout) {
                }
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // pulseAnimation is created lazily in startPulse, so it can still be null here.
                if (pulseAnimation != null) {
                    try {
                        pulseAnimation.cancel();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Three slot views per favorite page, each wrapped in a MovementItemViewHolder that
     * fillMovementViews populates.
     */
    private static class FavoriteHolder {
        private View[] views = new View[FAVORITE_SPAN];
        private MovementListAdapter.MovementItemViewHolder[] itemHolders = new MovementListAdapter.MovementItemViewHolder[FAVORITE_SPAN];
        View root;

        FavoriteHolder(View root) {
            this.root = root;
            views[0] = root.findViewById(R.id.view1);
            views[1] = root.findViewById(R.id.view2);
            views[2] = root.findViewById(R.id.view3);

            for (int i = 0; i < FAVORITE_SPAN; i++) {
                itemHolders[i] = new MovementListAdapter.MovementItemViewHolder(views[i], null);
            }
        }
    }

    /**
     * Pages favoriteMovements FAVORITE_SPAN at a time at full screen width; its list is the outer
     * field itself.
     */
    private static class FavoriteAdapter extends MovementCollectTask.CollectClickAdapter {

        private final Activity activity;
        private List<Movement> movements;

        private final TableLayout.LayoutParams itemParams;

        public FavoriteAdapter(Activity activity, List<Movement> movements) {
            super(activity);
            this.activity = activity;
            this.movements = movements;
            int screenWidth = ToastUtil.getScreenWidth(activity);
            itemParams = new TableLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            View root = View.inflate(activity, R.layout.item_movement_favorite, null);
            root.setLayoutParams(itemParams);
            FavoriteHolder holder = new FavoriteHolder(root);
            for (int i = 0; i < FAVORITE_SPAN; i++) {
                holder.views[i].setOnClickListener(this);
            }
            fillItem(holder, position);
            return root;
        }

        /**
         * Page p shows movements p*3 to p*3+2. The loop stops at the first missing index, and the
         * tail loop hides the rest. For example, with 7 movements, page 2 fills slot 0 with
         * movement 6 and hides slots 1 and 2.
         */
        private void fillItem(FavoriteHolder holder, int position) {
            int i;
            int count = position * FAVORITE_SPAN;
            for (i = 0; i < FAVORITE_SPAN; i++) {
                int loc = count + i;
                if (loc < movements.size()) {
                    Movement movement = movements.get(loc);
                    holder.views[i].setTag(movement);
                    holder.views[i].setVisibility(View.VISIBLE);
                    // MODE_PRICE is passed here, while the city-hot strip uses MODE_DEFAULT.
                    MovementListAdapter.fillMovementViews(activity, holder.itemHolders[i], movement, this, true, MovementListAdapter.MODE_PRICE);

                } else {
                    break;
                }
            }
            if (i < FAVORITE_SPAN) {
                for (; i < FAVORITE_SPAN; i++) {
                    holder.views[i].setTag(null);
                    holder.views[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getCount() {
            // Ceiling division of the movement count by 3; 7 movements give 2 + 1 = 3 pages.
            int count = movements.size() / FAVORITE_SPAN + (movements.size() % FAVORITE_SPAN == 0 ? 0
                    : 1);
            return count;
        }

        @Override
        protected void onOtherClick(View v) {
            Movement movement = (Movement) v.getTag();
            MovementActivity.start(activity, movement);
        }

    }

    /**
     * Four slot views per city-hot page, each with a MovementItemViewHolder built over it.
     */
    private static class HotCityHolder {
        private View[] views = new View[HOT_CITY_SPAN];
        private MovementListAdapter.MovementItemViewHolder[] itemHolders = new MovementListAdapter.MovementItemViewHolder[HOT_CITY_SPAN];
        View root;

        HotCityHolder(View root) {
            this.root = root;
            views[0] = root.findViewById(R.id.view1);
            views[1] = root.findViewById(R.id.view2);
            views[2] = root.findViewById(R.id.view3);
            views[3] = root.findViewById(R.id.view4);

            for (int i = 0; i < HOT_CITY_SPAN; i++) {
                itemHolders[i] = new MovementListAdapter.MovementItemViewHolder(views[i], null);
            }
        }
    }

    /**
     * Pages cityHotMovements HOT_CITY_SPAN at a time; unlike the other two adapters, it sets no
     * explicit layout params on its pages.
     */
    private static class HotCityAdapter extends MovementCollectTask.CollectClickAdapter {
        private final Activity activity;
        private List<Movement> movements;

        public HotCityAdapter(Activity activity, List<Movement> movements) {
            super(activity);
            this.activity = activity;
            this.movements = movements;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            View root = View.inflate(activity, R.layout.item_movement_hotcity, null);
            HotCityHolder holder = new HotCityHolder(root);
            for (int i = 0; i < HOT_CITY_SPAN; i++) {
                holder.views[i].setOnClickListener(this);
            }
            fillItem(holder, position);
            return root;
        }

        /**
         * Page p shows movements p*4 to p*4+3. For example, with 9 movements, page 2 fills slot 0
         * with movement 8 and hides slots 1 to 3.
         */
        private void fillItem(HotCityHolder holder, int position) {
            int i;
            int count = position * HOT_CITY_SPAN;
            for (i = 0; i < HOT_CITY_SPAN; i++) {
                int loc = count + i;
                if (loc < movements.size()) {
                    Movement movement = movements.get(loc);
                    holder.views[i].setTag(movement);
                    holder.views[i].setVisibility(View.VISIBLE);
                    MovementListAdapter.fillMovementViews(activity, holder.itemHolders[i], movement, this, true, MovementListAdapter.MODE_DEFAULT);

                } else {
                    break;
                }
            }
            if (i < HOT_CITY_SPAN) {
                for (; i < HOT_CITY_SPAN; i++) {
                    holder.views[i].setTag(null);
                    holder.views[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getCount() {
            // Ceiling division by 4; 9 movements give 2 + 1 = 3 pages, and 8 give exactly 2.
            int count = movements.size() / HOT_CITY_SPAN + (movements.size() % HOT_CITY_SPAN == 0 ? 0
                    : 1);
            return count;
        }

        @Override
        protected void onOtherClick(View v) {
            Movement movement = (Movement) v.getTag();
            MovementActivity.start(activity, movement);

        }
    }

    /**
     * A single animation instance is shared by every pulsed view, so starting one pulse takes over
     * any pulse that is still running.
     */
    private ScaleAnimation pulseAnimation;

    /**
     * Pulses the view only if it and parentList are both on screen and the view's bottom edge sits
     * above the list's bottom edge; otherwise it returns without animating.
     */
    private void startPulse(View view) {
        Rect rect = new Rect();
        Rect parent = new Rect();
        if (!view.getGlobalVisibleRect(rect) || !parentList.getGlobalVisibleRect(parent) || rect.bottom >= parent.bottom) {
            return;
        }
        if (pulseAnimation == null) {
            // Scales from 99.5% to 101% around the view's centre, linearly over 300 ms.
            pulseAnimation = new ScaleAnimation(0.995f, 1.01f, 0.995f, 1.01f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f);
            pulseAnimation.setInterpolator(new LinearInterpolator());
            pulseAnimation.setDuration(300);
        }
        // A started animation is cancelled and reset so the next startAnimation plays it from the
        // beginning.
        if (pulseAnimation.hasStarted()) {
            try {
                pulseAnimation.cancel();
                pulseAnimation.reset();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            view.startAnimation(pulseAnimation);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The event argument is not read; any call cancels the shared pulse if it exists.
     */
    public void stopPulse(MotionEvent event) {
        if (pulseAnimation != null) {
            try {
                this.pulseAnimation.cancel();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notifies each movement adapter that exists, for when items changed in place without going
     * through the setters.
     */
    public void notifyAllAdapters() {
        if (recommendAdapter != null) {

            recommendAdapter.notifyDataSetChanged();
        }

        if (favoriteAdapter != null) {

            favoriteAdapter.notifyDataSetChanged();
        }

        if (cityHotAdapter != null) {

            cityHotAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the collected flag and collection count from the given movement to the first other
     * object with the same activity id in each list. The identity check skips the object that
     * already holds the new state. The position argument is not read. For example, collecting an
     * item in the favorite strip also updates its copy in the recommend list and notifies that
     * adapter.
     */
    public void updateMovement(Movement movement, int position) {
        for (Movement mv : recommendMovements) {
            if (mv != movement && mv.getActivityId().equals(movement.getActivityId())) {
                mv.setCollected(movement.isCollected());
                mv.setCollectionTimes(movement.getCollectionTimes());
                if (recommendAdapter != null) {
                    recommendAdapter.notifyDataSetChanged();
                }
                // Stops after the first match in this list, so duplicates of the same id within
                // one list are not all updated.
                break;
            }
        }
        for (Movement mv : favoriteMovements) {
            if (mv != movement && mv.getActivityId().equals(movement.getActivityId())) {
                mv.setCollected(movement.isCollected());
                mv.setCollectionTimes(movement.getCollectionTimes());
                if (favoriteAdapter != null) {
                    favoriteAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
        for (Movement mv : cityHotMovements) {
            if (mv != movement && mv.getActivityId().equals(movement.getActivityId())) {
                mv.setCollected(movement.isCollected());
                mv.setCollectionTimes(movement.getCollectionTimes());
                if (cityHotAdapter != null) {
                    cityHotAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
