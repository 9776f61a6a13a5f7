/*
 * Drives the header of the main tab's list: a width-scaled image carousel, a topic image and up to
 * two activity cards, and hands the list sections (classes, recommended, favourites, city hot) to
 * a MovementHomeTab presenter. Data arrives through MainLoadTask, which on a background thread
 * first publishes locally cached results (unless the refresh flag is set) and then network
 * results, each tagged with a string key. onProgressUpdate routes each key to the matching UI
 * update on the main thread. The banner list and the topic are kept in fields that are written to
 * and restored from a Bundle, so a recreated screen can show them without reloading. updateBanner
 * and updateTopic use the views that bindViews looks up.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.DiscoverRotate;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementTopicEntry;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.MovementDao;
import com.zebra.android.data.UserCache;
import com.zebra.android.match.MatchRankActivity;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementCollectTask;
import com.zebra.android.movement.MovementListActivity;
import com.zebra.android.movement.MovementRecommendAdapter;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.api.DiscoverApi;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.pager.PagerAdapterBase;

import app.concurrent.ThreadPools;

import app.util.ClassListComparator;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the topic image and both activity cards, and is passed to
 * bindRecommendView as the listener, which is why onClick also handles the collect control.
 */
class MainHeaderController implements View.OnClickListener {
    private final MainFragment fragment;
    private final Activity activity;
    private SettingsApi session;

    /**
     * Owns the class, recommended, favourite and city-hot sections; saved state, views, touches
     * and refresh calls are forwarded to it from here.
     */
    private MovementHomeTab movementPresenter;

    private View firstCardView;
    private View secondCardView;
    private View lineLayout;
    private ImageView topicImage;
    private View titleLayout;
    
    /**
     * Non-null while a load is running; startLoad checks it to avoid a second concurrent load, and
     * onLoadFinished clears it.
     */
    private MainLoadTask loadTask;

    /**
     * The same list object is handed to bannerAdapter, so replacing its contents in updateBanner
     * changes what the adapter shows without creating a new adapter.
     */
    private final List<DiscoverRotate> rotateList = new ArrayList<DiscoverRotate>();
    private RollPagerView bannerPager;
    private BannerAdapter bannerAdapter;
    /**
     * Appended to both Bundle keys used by saveState and the constructor; both sides must build
     * identical keys for a restore to find the data.
     */
    private static final String STATE_SUFFIX = "MAIN_HEADER";
    /**
     * The last topic shown; reload and bindViews redraw it, and saveState persists it.
     */
    private MovementTopicEntry topic;

    /**
     * Restores the banner list and topic when a saved Bundle is given; only a fresh start with a
     * null Bundle calls loadData, so after recreation the header shows the restored data until
     * loadData is called again.
     */
    MainHeaderController(MainFragment fragment, SettingsApi session, Bundle savedState) {
        this.fragment = fragment;
        this.session = session;
        activity = fragment.getActivity();
        movementPresenter = new MovementHomeTab(activity, session, savedState);
        if (savedState != null) {
            // A missing or empty list leaves rotateList empty, which later hides the banner.
            List<DiscoverRotate> previousRotates = savedState.getParcelableArrayList("state_listdata" + STATE_SUFFIX);
            if (previousRotates != null && !previousRotates.isEmpty()) {
                rotateList.addAll(previousRotates);
            }
            // Stays null when no topic was saved, which hides the topic image and both cards in
            // updateTopic.
            topic = (MovementTopicEntry) savedState.getParcelable("state_data3" + STATE_SUFFIX);
        }

        // Created after the restore, so its first getCount already reflects restored rotates.
        bannerAdapter = new BannerAdapter(activity, rotateList);
        if (savedState == null) {
            loadData(false);
        }
    }

    /**
     * An empty banner list and a null topic are not written, so on restore the constructor finds
     * null and keeps its defaults.
     */
    void saveState(Bundle outState) {
        movementPresenter.saveState(outState);

        if (!rotateList.isEmpty()) {
            // The cast holds because rotateList is created as an ArrayList and never reassigned.
            outState.putParcelableArrayList("state_listdata" + STATE_SUFFIX, (ArrayList<? extends Parcelable>) rotateList);
        }
        if (topic != null) {
            outState.putParcelable("state_data3" + STATE_SUFFIX, topic);
        }
    }

    /**
     * Looks up and wires the header views, then redraws the held topic; the current contents of
     * rotateList and topic are used, so restored data appears at once.
     */
    void bindViews(ListView listView, View headView) {
        //轮播图集合视图
        bannerPager = (RollPagerView) headView.findViewById(R.id.ll_gallery_view);
        //返回当前窗口的宽度的像素
        int width = ToastUtil.getScreenWidth(activity);
        //linearLayout布局设置
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(width,width * 200 / 375);
        // Height is width * 200 / 375 in integer math; for example, a 1080-pixel screen gives 576
        // pixels. The same params are reused for the topic image below.
        bannerPager.setLayoutParams(ratingParams);
        // Hidden while no rotates are known; updateBanner shows it once data arrives.
        if (bannerAdapter.getCount() > 0) {
            bannerPager.setVisibility(View.VISIBLE);
        } else {
            bannerPager.setVisibility(View.GONE);
        }
        //设置这个适配器
        bannerPager.setAdapter(bannerAdapter);
        //设置轮播图片点击事件监听器
        bannerPager.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // getRotate wraps the position with a modulo of the list size.
                DiscoverRotate rotate = bannerAdapter.getRotate(position);
                // The type code picks the destination. Type 2 opens a circle and type 1 an
                // activity, and both need an object id. Type 4 opens a web page titled with the
                // description and needs a link. Type 3 opens the rank screen. Any other type, or a
                // missing id or link, does nothing.
                if (rotate.getType() == 2 && !TextUtils.isEmpty(rotate.getObjectId())) {
                    CircleActivity.start(activity, rotate.getObjectId());
                } else if (rotate.getType() == 1 && !TextUtils.isEmpty(rotate.getObjectId())) {
                    Movement movement = new Movement();
                    movement.setActivityId(rotate.getObjectId());
                    MovementActivity.start(activity, movement);
                } else if (rotate.getType() == 4 && !TextUtils.isEmpty(rotate.getLinkUrl())) {
                    WebActivity.start(activity, rotate.getDescription(), rotate.getLinkUrl());
                } else if (rotate.getType() == 3) {
                    rotate.getRank();
                    MatchRankActivity.start(activity, rotate.getRank());
                }
            }
        });

        // Lets the presenter find its own views in the same header and list.
        movementPresenter.initView(headView, listView);

        topicImage = (ImageView) headView.findViewById(R.id.iv_topic);
        topicImage.setLayoutParams(ratingParams);
        topicImage.setOnClickListener(this);

        titleLayout = headView.findViewById(R.id.ll_title);
        lineLayout = headView.findViewById(R.id.ll_line);

        firstCardView = headView.findViewById(R.id.view1);//活动卡View
        secondCardView = headView.findViewById(R.id.view2);//活动卡View
        firstCardView.setOnClickListener(this);
        secondCardView.setOnClickListener(this);

        // Draws whatever topic is held now, restored or null, so the image and card visibility
        // match it.
        updateTopic(topic);
    }

    /**
     * Only the presenter is refreshed on resume; the banner and topic are not reloaded here.
     */
    void onResume() {
        movementPresenter.refreshAll();
    }

    /**
     * Passes resume as false, so a call made while a load is running is ignored rather than
     * restarting it.
     */
    void loadData(boolean refresh) {
        startLoad(refresh, false);
    }

    /**
     * With resume true, a running task is cancelled and replaced; with resume false, this call
     * returns without starting anything while a task is running.
     */
    private void startLoad(boolean refresh, boolean resume) {
        if (loadTask != null) {
            if (resume) {
                loadTask.cancel(true);
            } else {
                return;
            }
        }
        // On Honeycomb and later the task runs on the executor from ThreadPools; older versions
        // lack executeOnExecutor and use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask = new MainLoadTask(refresh);
            loadTask.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            loadTask = new MainLoadTask(refresh);
            loadTask.execute();
        }
    }

    /**
     * Replaces the shared list rather than appending to it, so each published rotate result
     * (cached, then per city) fully replaces the one before.
     */
    private void updateBanner(List<DiscoverRotate> rotates) {
        rotateList.clear();
        rotateList.addAll(rotates);
        // Must follow the list change, so the adapter's count is current before visibility is
        // decided.
        bannerAdapter.notifyDataSetChanged();
        //如果轮播图适配器的长度小于等于 0，那么就隐藏这个轮播图集合视图
        if (bannerAdapter.getCount() <= 0) {
            bannerPager.setVisibility(View.GONE);
        } else {
            //否则显示
            bannerPager.setVisibility(View.VISIBLE);
        }
        //判断轮播图数量是否大于0
        if (bannerAdapter.getCount() > 0) {
        }
    }

    /**
     * Stores the topic before drawing so reload and saveState see the latest one; a null topic or
     * an empty image URL hides the image.
     */
    private void updateTopic(MovementTopicEntry data) {
        topic = data;
        if (data != null && !TextUtils.isEmpty(data.getTopicActivityUrl())) {
            topicImage.setVisibility(View.VISIBLE);
            ImageDisplayHelper.displayActivityLoadingWithListener(activity, topicImage, data.getTopicActivityUrl(), null);
        } else {
            topicImage.setVisibility(View.GONE);
        }
        // A null topic hides both cards through updateMovements(null).
        if (data != null) {
            updateMovements(data.getMovements());
        } else {
            updateMovements(null);
        }
    }

    //是否显示title
    void setTitleVisible(boolean visible) {
        if (visible) {
            titleLayout.setVisibility(View.VISIBLE);
            lineLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.GONE);
            lineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one card per entry for at most two entries; further entries are ignored, and a null or
     * empty list hides both cards.
     */
    private void updateMovements(List<Movement> movements) {
        //判断推荐数据movements集合是否有长度
        if (movements != null && movements.size() > 0) {
            //通过判断推荐数据movements有活动卡片活动卡片可见
            firstCardView.setVisibility(View.VISIBLE);
            int width = ToastUtil.getScreenWidth(activity);
            // The cover height is half the width; for example, 1080 wide gives 540 high.
            FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(width, width * 176 / 352);

            MovementRecommendAdapter.ViewHolder hold = new MovementRecommendAdapter.ViewHolder(firstCardView, coverParams);
            MovementRecommendAdapter.bindRecommendView(activity, hold, movements.get(0),this,false);//绑定卡片中的控件UI
            // The tag carries the movement to onClick, which reads it back to open the activity.
            firstCardView.setTag(movements.get(0));
            // With exactly one movement, the second card is hidden so it does not keep an earlier
            // binding.
            if (movements.size() > 1) {
                secondCardView.setVisibility(View.VISIBLE);
                MovementRecommendAdapter.ViewHolder secondHolder = new MovementRecommendAdapter.ViewHolder(secondCardView, coverParams);
                MovementRecommendAdapter.bindRecommendView(activity, secondHolder, movements.get(1),this,false);//绑定卡片中的控件UI
                secondCardView.setTag(movements.get(1));
            } else {
                secondCardView.setVisibility(View.GONE);
            }
        } else {
            //活动卡片活动卡片不可见
            firstCardView.setVisibility(View.GONE);
            secondCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by view id; the card branches rely on the tags set in updateMovements.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_topic) {//专题图片点击事件
            MovementListActivity.startWithType(activity, MovementListActivity.TYPE_TOPIC);
        } else if (id == R.id.view1) {//活动卡片
            Movement movement = (Movement) v.getTag();
            MovementActivity.start(activity, movement);
        } else if (id == R.id.view2) {//活动卡片
            Movement movement = (Movement) v.getTag();
            MovementActivity.start(activity, movement);
        }else if(id== R.id.ll_collect){//收藏
            final Movement movement = (Movement) v.getTag();
            MovementCollectTask.toggleCollect(activity,movement,new MovementCollectTask.CollectCountUpdater(v));//更新收藏状态和数量
        }
    }

    /**
     * Forwards the raw touch event to the presenter.
     */
    public void handleTouch(MotionEvent e) {
        movementPresenter.stopPulse(e);
    }

    /**
     * Redraws the cards from the held topic without fetching, then asks the presenter to redraw
     * its adapters.
     */
    public void reload() {
        updateTopic(topic);
        movementPresenter.notifyAllAdapters();
    }

    /**
     * Copies the collected flag and count from data into the first topic movement with the same
     * activity id and redraws the cards; the presenter is updated whether or not a match was
     * found.
     */
    public void updateMovement(Movement data, int mode) {
        if (topic != null && topic.getMovements() != null && !topic.getMovements().isEmpty()) {
            for (Movement movement : topic.getMovements()) {
                // Compared with equals, so each topic movement needs a non-null activity id.
                if (movement.getActivityId().equals(data.getActivityId())) {
                    movement.setCollected(data.isCollected());
                    movement.setCollectionTimes(data.getCollectionTimes());
                    // Redraws once and stops at the first match.
                    updateMovements(topic.getMovements());
                    break;
                }
            }
        }
        movementPresenter.updateMovement(data, mode);

    }

    /**
     * Each publishProgress call sends a key and a payload, and onProgressUpdate casts the payload
     * according to the key on the main thread, so each key and its payload type must stay paired.
     */
    class MainLoadTask extends AsyncTask<Void, Object, ApiResult> {
        /**
         * Set from the constructor's refresh argument; when true, fetchInBackground skips the
         * first cached pass and goes straight to the network requests.
         */
        private final boolean cacheOnly;
        private static final String ROTATE_KEY = "ROTATE";
        private static final String CLASS_KEY = "CLASS";
        private static final int PAGE_SIZE = 20;
        private static final String TOPIC_KEY = "TOPIC";
        private static final String RECOMMEND_KEY = "RECOMMENDMOVEMENT";
        private static final String FAVORITE_KEY = "FAVORITEMOVEMENT";
        private static final String CITY_HOT_KEY = "CITYHOTMOVEMENT";

        /**
         * Page sizes for each section's request; the favourite list is later cut to six in
         * onProgressUpdate, although ten are requested.
         */
        private static final int RECOMMEND_PAGE_SIZE = 5;
        private static final int FAVORITE_PAGE_SIZE = 10;
        private static final int CITY_HOT_PAGE_SIZE = 8;

        public MainLoadTask(boolean refresh) {
            cacheOnly = refresh;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            onLoadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // values[0] is always one of the keys below; an unknown key is ignored.
            if (ROTATE_KEY.equals(values[0])) {
                @SuppressWarnings("unchecked") List<DiscoverRotate> rotates = (List<DiscoverRotate>) values[1];
                updateBanner(rotates);
            } else if (CLASS_KEY.equals(values[0])) {
                List classes = (List) values[1];
                movementPresenter.setClasses(classes);
            } else if (RECOMMEND_KEY.equals(values[0])) {
                MovementPageListEntry recommend = (MovementPageListEntry) values[1];
                movementPresenter.setRecommendData(recommend);
            } else if (FAVORITE_KEY.equals(values[0])) {
                MovementPageListEntry favorite = (MovementPageListEntry) values[1];
                // Called before the trimming below.
                ZebraActivity.setMovements(favorite.getActivityList());
                // Removes entries from the end until six remain; for example, ten entries lose the
                // last four. Lists of six or fewer are untouched. The payload list itself is
                // changed.
                while (favorite.getActivityList().size() > 6) {//显示控制
                    favorite.getActivityList().remove(favorite.getActivityList().size() - 1);
                }
                movementPresenter.setFavoriteData(favorite);
            } else if (CITY_HOT_KEY.equals(values[0])) {
                MovementPageListEntry cityHot = (MovementPageListEntry) values[1];
                movementPresenter.setCityHotData(cityHot);
            } else if (TOPIC_KEY.equals(values[0])) {
                MovementTopicEntry topic = (MovementTopicEntry) values[1];
                updateTopic(topic);
            }

        }

        /**
         * Called from onPostExecute; it clears loadTask only when this task was not cancelled, so
         * a cancelled task does not clear the reference to the replacement that startLoad created.
         */
        protected void onLoadFinished(ApiResult result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                loadTask = null;
            }
        }

        /**
         * Runs in two passes: an optional first pass that the code labels offline, then requests
         * for the current city. Results are published as they arrive, so a section can be updated
         * twice in one load. Returns the per-city rotate result.
         */
        protected ApiResult fetchInBackground(Void... params) {

            String userId = Session.getUserId(session);
            boolean localClass = false;
            List cachedClasses = null;
            // Skipped when the task was built with refresh true.
            if (!cacheOnly) {
                // offline
                cachedClasses = MovementDao.listMovementClasses(activity);
                //检查集合集合是否为空
                if (cachedClasses != null && !cachedClasses.isEmpty()) {
                    //更新集合数据
                    publishProgress(CLASS_KEY, cachedClasses);
                    localClass = true;
                }
                //获取banner图片列表
                ApiResult offlineResult = DiscoverApi.getRotateList(activity);
                //如果数据返回成功则更新轮播图数据
                if (offlineResult != null && offlineResult.isSuccess()) {
                    publishProgress(ROTATE_KEY, offlineResult.getData());
                }
                //获取推荐活动
                offlineResult = ActivityApi.getRecommendedActivities(activity, RECOMMEND_PAGE_SIZE);
                if (offlineResult != null && offlineResult.isSuccess()) {
                    publishProgress(RECOMMEND_KEY, offlineResult.getData());
                }
                //获取收藏活动
                offlineResult = ActivityApi.getFavouriteActivitiesCached(activity, userId, FAVORITE_PAGE_SIZE);
                if (offlineResult != null && offlineResult.isSuccess()) {
                    publishProgress(FAVORITE_KEY, offlineResult.getData());
                }
                //获取同城热门活动
                offlineResult = ActivityApi.getCityHotActivitiesCached(activity, userId, CITY_HOT_PAGE_SIZE);
                if (offlineResult != null && offlineResult.isSuccess()) {
                    publishProgress(CITY_HOT_KEY, offlineResult.getData());
                }
                offlineResult = ActivityApi.getHotActivityPitCached(activity, userId);
                if (offlineResult != null && offlineResult.isSuccess()) {
                    publishProgress(TOPIC_KEY, offlineResult.getData());
                }
            }

            City city = session.getCity();
            // A missing city sends id 0 to the class and rotate requests.
            int cityId = city != null ? city.getId() : 0;
            ApiResult result = ActivityApi.getActivityClasses(activity, cityId);

            if (result != null && result.isSuccess()) {
                MovementClassListEntry entry = (MovementClassListEntry) result.getData();
                if (entry != null) {
                    // Sorts locally unless the entry reports a custom sort order.
                    if (!entry.isCustomSort()) {
                        entry.sortClassList();
                    }
                    List classList = entry.getClassList();
                    // With a non-empty cache, the new list is published, saved and reloaded into
                    // UserCache only when it differs from the cached one. Without a cache, it is
                    // always saved and reloaded, and published unless localClass is set.
                    if (cachedClasses != null && !cachedClasses.isEmpty()) {
                        if (!ClassListComparator.isSame(classList, cachedClasses)) {
                            publishProgress(CLASS_KEY, classList);
                            MovementDao.saveMovementClasses(activity, classList);
                            UserCache.loadMovementClasses(activity);
                        }
                    } else {
                        if (!localClass) {
                            publishProgress(CLASS_KEY, classList);
                        }
                        MovementDao.saveMovementClasses(activity, classList);
                        UserCache.loadMovementClasses(activity);
                    }
                }
            }

            //按城市获取轮播图列表
            ApiResult rotateResult = DiscoverApi.getRotateListByCity(activity, cityId);
            if (rotateResult != null && rotateResult.isSuccess()) {
                publishProgress(ROTATE_KEY, rotateResult.getData());
            }

            // location stays null when a city is known, so the requests below go by city id.
            // Without a city, the saved location is sent, and only when that is also missing does
            // the id fall back to a fixed value.
            DelimitedRecord location = null;
            if (city == null) {
                location = session.getLocation();
                //无城市且无定位时使用默认城市
                if (location == null) {
                    cityId = 66;
                }
            }
            // A request that fails or returns null publishes nothing, so the section keeps
            // whatever the first pass showed.
            result = ActivityApi.getRecommendedActivityList(activity, userId, location, cityId, 1, RECOMMEND_PAGE_SIZE, 0);
            if (result != null && result.isSuccess()) {
                publishProgress(RECOMMEND_KEY, result.getData());
            }
            result = ActivityApi.getFavouriteActivities(activity, userId, location, cityId, 0L, FAVORITE_PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                publishProgress(FAVORITE_KEY, result.getData());
            }
            result = ActivityApi.getCityHotActivities(activity, userId, location, cityId, 0L, CITY_HOT_PAGE_SIZE);
            if (result != null && result.isSuccess()) {
                publishProgress(CITY_HOT_KEY, result.getData());
            }
            result = ActivityApi.getHotActivityPit(activity, userId, location, cityId);
            if (result != null && result.isSuccess()) {
                publishProgress(TOPIC_KEY, result.getData());
            }
            // Only the per-city rotate result is returned; onPostExecute passes it to
            // onLoadFinished, which does not read it.
            return rotateResult;
        }
    }

    /**
     * Shows rotateList in the carousel; positions beyond the list length wrap around by modulo.
     */
    private static class BannerAdapter extends PagerAdapterBase {

        /**
         * The same list object as the controller's rotateList, so it changes whenever updateBanner
         * runs.
         */
        private final List<DiscoverRotate> rotates;

        private final FrameLayout.LayoutParams itemParams;

        private Activity activity;

        public BannerAdapter(Activity activity, List<DiscoverRotate> rotates) {
            this.rotates = rotates;
            this.activity = activity;
            int width = ToastUtil.getScreenWidth(this.activity);
            // Uses the same 200/375 ratio as the pager, so each image fills the banner height.
            itemParams = new FrameLayout.LayoutParams(width, width * 200 / 375);
        }

        @Override
        public int getCount() {
            return rotates.size();
        }

        @Override
        public View createView(ViewGroup container, int position) {
            //加载布局并返回
            View root = View.inflate(activity, R.layout.circle_banner_layout, null);
            // For example, with 3 rotates, position 7 maps to index 1.
            int index = position % rotates.size();
            final DiscoverRotate rotate = rotates.get(index);
            root.setTag(rotate);
            ImageView banner = (ImageView) root.findViewById(R.id.iv);
            banner.setLayoutParams(itemParams);
            // Keeps the slot blank until the image from the URL loads.
            banner.setImageResource(R.color.transparent);
            String url = rotate.getImgUrl();
            //显示图片
            ImageDisplayHelper.displayActivityLoadingWithListener(activity, banner, url, null);
            return root;
        }

        /**
         * Uses the same modulo as createView, so a click position maps to the rotate drawn at that
         * position.
         */
        public DiscoverRotate getRotate(int position) {
            int index = position % rotates.size();
            return rotates.get(index);
        }

    }
}
