/*
 * Drives the discover tab: the match and circle buttons, the friend panel and a cover-flow
 * carousel of top-ranked users. The constructor restores ranks from a Bundle and creates the
 * friend panel and the auto-scroll handler. bindViews wires the views and starts a RankLoadTask,
 * which loads rank lists on a background executor and publishes each one to updateRanks on the
 * main thread. updateRanks refills the shared rankList, refreshes or creates the adapter, jumps to
 * the first card and restarts a five-second auto-scroll. Touching the carousel stops the
 * scrolling, and a card reaching the top starts it again.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.integral.UserRankListActivity;
import com.zebra.android.match.RecommendMatchActivity;
import com.zebra.android.util.BlurUtil;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.coverflowview.CoverFlowAdapter;
import com.zebra.android.view.coverflowview.CoverFlowView;
import com.zebra.paoyou.R;

import app.api.LevelApi;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.concurrent.ThreadPools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiscoverPresenter implements View.OnClickListener {
    /**
     * The carousel is shown and its adapter built only when there are at least this many ranks;
     * with two ranks it stays hidden.
     */
    private static final int MIN_RANK_COUNT = 3;
    /**
     * Loaded lists are trimmed to this many entries in doInBackground before being published.
     */
    private static final int MAX_RANK_COUNT = 10;

    private final DiscoverFragment fragment;
    private DiscoverFriendPanel friendPanel; // 好友
    private View matchButton; // 匹配
    private View circleButton; // 圈子

    private final Activity activity;
    private final SettingsApi session;
    private CoverFlowView coverFlowView; // 用户排行
    /**
     * The same instance is given to RankCoverFlowAdapter, so it is always cleared and refilled in
     * place.
     */
    private final List<LevelRank> rankList = new ArrayList<LevelRank>(); // 排行数据
    private RankCoverFlowAdapter rankAdapter;

    /**
     * Non-null while a load is in flight; startRankLoad uses it to skip a second concurrent load.
     */
    private RankLoadTask rankLoadTask;
    private AutoScrollHandler autoScrollHandler; // 处理排行榜自动滚动


    DiscoverPresenter(DiscoverFragment fragment, SettingsApi session, Bundle savedInstanceState) {
        this.fragment = fragment;
        this.session = session;
        activity = fragment.getActivity();

        friendPanel = new DiscoverFriendPanel(activity, session, savedInstanceState);

        if (savedInstanceState != null) {
            // The key must match the one saveState writes.
            ArrayList<LevelRank> rankList = savedInstanceState.getParcelableArrayList("state_listdataDISHEADER");
            if (rankList != null) {
                this.rankList.addAll(rankList);
            }
        }
        // The no-argument Handler constructor binds to the current thread's Looper, so this
        // presenter must be created on the main thread for scrolling to touch views there.
        this.autoScrollHandler = new AutoScrollHandler(fragment, this);//排行榜滚动
    }

    void saveState(Bundle outState) {
        friendPanel.saveState(outState);
        if (!this.rankList.isEmpty())
            outState.putParcelableArrayList("state_listdataDISHEADER", (ArrayList<LevelRank>) this.rankList);
    }

    void release() {
    }

    void bindViews(View root) {

        this.matchButton = root.findViewById(R.id.iv_match);
        this.circleButton = root.findViewById(R.id.iv_circle);
        coverFlowView = (CoverFlowView) root.findViewById(R.id.ll_coverflow);

        matchButton.setOnClickListener(this);
        circleButton.setOnClickListener(this);
        friendPanel.bindViews(root);

        // Visible only with at least three ranks and a non-English language. For example, five
        // ranks in English leave it GONE, and two ranks in any language leave it GONE.
        coverFlowView.setVisibility(
                rankList.size() >= MIN_RANK_COUNT
                        && Language.fromContext(activity) != Language.EN ? View.VISIBLE : View.GONE);

        // Restored ranks are shown at once, before the network load finishes.
        if (!rankList.isEmpty())
            setupAdapter();//填充Adapter
        // With cachedOnly false the task first publishes the cached list, then the fetched one.
        loadRanks(false);

        // Any top card opens the same list, the user rank list with id "1" and type 1; position is
        // not used.
        coverFlowView.setOnTopViewClickListener(new CoverFlowView.OnTopViewClickListener() {
            @Override
            public void onTopViewClick(int position, View view) {
                LevelRank rank = new LevelRank();
                rank.setRankId("1");
                rank.setObjectType(1);
                rank.setRankName(activity.getString(R.string.good_rank_user));
                UserRankListActivity.start(activity, rank);
            }
        });
        coverFlowView.setOnViewOnTopListener(new CoverFlowView.OnViewOnTopListener() {
            @Override
            public void onViewOnTop(int position, View view) {
                // Each card arriving at the top re-arms the timer, so the next advance comes five
                // seconds after the last settle.
                autoScrollHandler.startAutoScroll();
            }
        });
        coverFlowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the carousel, so dragging still works while
                // auto-scroll is cancelled.
                autoScrollHandler.stopAutoScroll();
                return false;
            }
        });
    }

    void stopAutoScroll() {
        autoScrollHandler.stopAutoScroll();
    }

    // 加载用户排行
    private void loadRanks(boolean cachedOnly) {
        startRankLoad(cachedOnly, false);
    }

    /**
     * Without forceReload a running task wins and this call does nothing; with it the running task
     * is cancelled and replaced. loadRanks always passes false.
     */
    private void startRankLoad(boolean cachedOnly, boolean forceReload) {
        if (rankLoadTask != null) {
            if (forceReload) {
                rankLoadTask.cancel(true);
            } else {
                return;
            }
        }

        // From Honeycomb on, the task runs on the shared pool from ThreadPools; earlier versions
        // use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rankLoadTask = new RankLoadTask(cachedOnly);
            rankLoadTask.executeOnExecutor(ThreadPools.getExecutor());
        } else {
            rankLoadTask = new RankLoadTask(cachedOnly);
            rankLoadTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_match) {
            RecommendMatchActivity.start(activity);
        } else if (id == R.id.iv_circle) {
            LevelRank rank = new LevelRank();
            rank.setRankId("2");
            rank.setObjectType(2);
            rank.setRankName(activity.getString(R.string.good_circle));
            UserRankListActivity.start(activity, rank);
        } else if (id == R.id.ll_rank) {
            LevelRank rank = new LevelRank();
            rank.setRankId("1");
            rank.setObjectType(1);
            rank.setRankName(activity.getString(R.string.good_rank_user));
            UserRankListActivity.start(activity, rank);
        } else if (id == R.id.view1 || id == R.id.view2 || id == R.id.view3
                || id == R.id.view4) {
            LevelRank tag = (LevelRank) v.getTag();
            if (tag.getObjectType() == 1) {
                Navigator.openUserProfile(activity, session, tag.getRankId(), tag.getRankName());
            }
        }
    }

    private void setupAdapter() {
        // With fewer than three ranks rankAdapter stays null, so the next updateRanks tries again.
        if (rankList.size() >= MIN_RANK_COUNT) {
            rankAdapter = new RankCoverFlowAdapter(rankList);
            coverFlowView.setAdapter(rankAdapter);
        }
    }

    /**
     * Runs on the main thread from onProgressUpdate. Any failure while refreshing is printed and
     * swallowed, so a bad list never throws out of the task callback.
     */
    private void updateRanks(List<LevelRank> rankList) {
        try {
            this.rankList.clear();
            this.rankList.addAll(rankList);
            if (rankAdapter == null) {
                setupAdapter();
            } else {
                rankAdapter.notifyDataSetChanged();
            }
            // The jump is not animated, so a refreshed list always starts at its first card.
            coverFlowView.scrollToPosition(0, false);
            coverFlowView.setVisibility(this.rankList.size() >= MIN_RANK_COUNT && Language.fromContext(activity) != Language.EN ? View.VISIBLE : View.GONE);
            this.autoScrollHandler.startAutoScroll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends message 0 every 5000 ms to advance the carousel. It holds the fragment weakly and
     * stops ticking once the fragment is collected, but it holds the presenter strongly.
     */
    private static class AutoScrollHandler extends Handler {

        private final WeakReference<DiscoverFragment> fragmentRef;
        private final DiscoverPresenter presenter;

        AutoScrollHandler(DiscoverFragment fragment, DiscoverPresenter presenter) {
            super();
            this.fragmentRef = new WeakReference<DiscoverFragment>(fragment);
            this.presenter = presenter;
        }

        void startAutoScroll() {
            // Clearing any pending tick first keeps at most one message queued; two quick calls
            // leave a single tick five seconds after the latter.
            if (hasMessages(0)) {
                removeMessages(0);
            }
            sendEmptyMessageDelayed(0, 5000);
        }

        void stopAutoScroll() {
            if (hasMessages(0)) {
                removeMessages(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DiscoverFragment fragment = this.fragmentRef.get();
            if (fragment == null)
                return;

            if (msg.what == 0) {
                presenter.advanceCoverFlow();
                // The handler re-posts itself, so the loop runs until stopAutoScroll removes the
                // pending message.
                sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    private void fillRankView(LevelRank rank, View view) {
        // Forcing type 1 makes a tap on this view open a user profile in onClick.
        rank.setObjectType(1);
        view.setTag(rank);
        TextView rankId = (TextView) view.findViewById(R.id.tv_rank);
        TextView rankName = (TextView) view.findViewById(R.id.tv_name);
        TextView rankCount = (TextView) view.findViewById(R.id.tv_count);
        ImageView rankIcon = (ImageView) view.findViewById(R.id.iv_icon);

        rankId.setText(String.valueOf(rank.getRank()));
        rankName.setText(rank.getRankName());
        rankCount.setText(String.valueOf(rank.getExp()));
        ImageDisplayHelper.displayRoundPortrait(activity, rankIcon, rank.getSmallIconUrl());

    }

    private void advanceCoverFlow() {
        // Wraps to the start: with 10 ranks, top position 9 moves to 0 and position 4 moves to 5.
        int nextPosition = coverFlowView.getTopViewPosition();
        if (nextPosition < rankList.size() - 1) {
            nextPosition += 1;
        } else {
            nextPosition = 0;
        }
        coverFlowView.scrollToPosition(nextPosition, true);
    }

    private class RankCoverFlowAdapter extends CoverFlowAdapter {
        private final List<LevelRank> rankList;
        /**
         * Blurred backgrounds are stored by rank id, so rebinding a card reuses the blur instead
         * of computing it again.
         */
        private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024);
        private final ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // The tags are set by bindViewHolder only when no cached blur exists. Null tags,
                // from a cache hit or an empty URL, skip blurring here.
                final Object tag = view.getTag();
                final Object vh = view.getTag(R.id.image);
                if (tag != null && vh != null) {
                    LevelRank rank = (LevelRank) tag;
                    RankViewHolder holder = (RankViewHolder) vh;

                    // The loaded avatar is blurred with a radius of 10 to serve as the card
                    // background, then stored so later binds hit the cache.
                    Bitmap resultBgBmp = BlurUtil.blur(loadedImage, 10.0F);//高斯模糊背景图片

                    holder.bgImage.setImageBitmap(resultBgBmp);//设置背景图片
                    bitmapCache.put(rank.getRankId(), resultBgBmp);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        @Override
        public void onBindViewHolder(CoverFlowAdapter.ViewHolder t, int position) {
            bindViewHolder((RankViewHolder) t, position);
        }

        @Override
        public CoverFlowAdapter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return createViewHolder(parent);
        }

        public RankCoverFlowAdapter(List<LevelRank> rankList) {
            this.rankList = rankList;
        }

        @Override
        public int getCount() {
            return rankList.size();
        }

        public RankViewHolder createViewHolder(ViewGroup parent) {
            // View.inflate with a non-null root attaches the layout and returns that new
            // LinearLayout, so the holder's root is the wrapper; findViewById still reaches the
            // children.
            final View root = View.inflate(parent.getContext(), R.layout.item_discover_rankuser, new LinearLayout(parent.getContext()));
            RankViewHolder vh = new RankViewHolder(root);
            return vh;
        }

        public void bindViewHolder(RankViewHolder vh, int position) {
            LevelRank rank = rankList.get(position);
            // The crown is hidden first because holders are reused; only rank 1 shows it again.
            vh.crownImage.setVisibility(View.GONE);//隐藏皇冠
            // Ranks 1 to 3 show a medal image instead of the number, and every other rank shows
            // the number as text.
            if (rank.getRank() == 1) {
                vh.rankImage.setImageResource(R.drawable.icon_medal);
                vh.rankImage.setVisibility(View.VISIBLE);
                vh.crownImage.setVisibility(View.VISIBLE);//显示皇冠
                vh.rankText.setVisibility(View.GONE);//隐藏排名数字
            } else if (rank.getRank() == 2) {
                vh.rankImage.setImageResource(R.drawable.icon_medal2);
                vh.rankImage.setVisibility(View.VISIBLE);
                vh.rankText.setVisibility(View.GONE);//隐藏排名数字
            } else if (rank.getRank() == 3) {
                vh.rankImage.setImageResource(R.drawable.icon_medal3);
                vh.rankImage.setVisibility(View.VISIBLE);
                vh.rankText.setVisibility(View.GONE);//隐藏排名数字
            } else {
                vh.rankText.setVisibility(View.VISIBLE);
                vh.rankImage.setVisibility(View.GONE);
                vh.rankText.setText(String.valueOf(rank.getRank()));//排名
            }
            vh.nameText.setText(rank.getRankName());
            vh.countText.setText(String.valueOf(rank.getExp()) + activity.getString(R.string.exp));//经验
            Bitmap bitmap = null;
            // With no avatar URL the default background is used, and the tags are cleared so a
            // pending load from a reused holder cannot blur into this card.
            if (TextUtils.isEmpty(rank.getSmallIconUrl())) {//如果头像为空
                vh.bgImage.setImageResource(R.drawable.bg_rank_user);//设置背景图片
                vh.iconImage.setTag(null);
                vh.iconImage.setTag(R.id.image, null);
            } else {
                if ((bitmap = bitmapCache.get(rank.getRankId())) != null) {
                    vh.iconImage.setTag(null);
                    vh.iconImage.setTag(R.id.image, null);
                    vh.bgImage.setImageBitmap(bitmap);//设置背景图片
                } else {
                    vh.iconImage.setTag(rank);
                    vh.iconImage.setTag(R.id.image, vh);
                    vh.bgImage.setImageResource(R.drawable.bg_rank_user);//设置背景图片
                }
            }
            // The avatar is requested in every branch; the shared listener blurs it only when the
            // tags above were set.
            ImageDisplayHelper.displayRoundPortraitWithListener(activity, vh.iconImage, rank.getSmallIconUrl(), this.imageLoadListener);
        }
    }

    class RankViewHolder extends CoverFlowAdapter.ViewHolder {
        ImageView rankImage;
        ImageView crownImage;
        ImageView iconImage;
        ImageView bgImage;
        TextView rankText;
        TextView nameText;
        TextView countText;

        public RankViewHolder(View root) {
            super(root);
            rankText = (TextView) root.findViewById(R.id.tv_rank);
            nameText = (TextView) root.findViewById(R.id.tv_name);
            countText = (TextView) root.findViewById(R.id.tv_count);
            iconImage = (ImageView) root.findViewById(R.id.iv_icon);
            rankImage = (ImageView) root.findViewById(R.id.iv_rank);
            crownImage = (ImageView) root.findViewById(R.id.iv_crown);
            bgImage = (ImageView) root.findViewById(R.id.image);
        }
    }

    /**
     * Fetches rank lists in the background and hands each one to the main thread through
     * publishProgress. The running instance is kept in rankLoadTask until it finishes.
     */
    class RankLoadTask extends AsyncTask<Void, Object, ApiResult> {
        private static final String TYPE_FRIEND = "FRIEND";
        private static final String TYPE_RANK_USER = "RANKUSER";
        private static final int PAGE_LIMIT = 20;
        private static final int SIZE_LIMIT = 12;
        private final boolean cachedOnly;

        public RankLoadTask(boolean cachedOnly) {
            this.cachedOnly = cachedOnly;
        }

        @Override
        protected void onProgressUpdate(Object... vals) {
            super.onProgressUpdate(vals);
            if (TYPE_FRIEND.equals(vals[0])) {
                UserPageListEntry userList = (UserPageListEntry) vals[1];
                friendPanel.updateFriends(userList);
            } else if (TYPE_RANK_USER.equals(vals[0])) {
                List<LevelRank> rankList = (List<LevelRank>) vals[1];
                updateRanks(rankList);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            Session.getUserId(session);

            ApiResult result = null;
            // 先加载用户等级排行榜
            if (!cachedOnly) {
                // The cached list is read only when cachedOnly is false, and it is published
                // before the network fetch starts.
                result = LevelApi.getCachedRankListMembers(activity, "1");
                if (result != null && result.isSuccess()) {
                    List<LevelRank> rankList = (List<LevelRank>) result.getData();
                    if (rankList != null && !rankList.isEmpty()) {
                        // Trimming mutates the list that getData() returns, so the published
                        // payload is already limited to MAX_RANK_COUNT.
                        int size = rankList.size();
                        if (size > MAX_RANK_COUNT) {
                            for (int i = MAX_RANK_COUNT; i < size; i++) {
                                rankList.remove(MAX_RANK_COUNT);
                            }
                        }
                        publishProgress(TYPE_RANK_USER, result.getData());
                    }
                }
            }

            // The list is always fetched and published after any cached result, so the last
            // update shown comes from the network, and onPostExecute receives this result rather
            // than the cached one.
            result = LevelApi.fetchRankListMembers(activity, "1");
            if (result != null && result.isSuccess()) {
                List<LevelRank> rankList = (List<LevelRank>) result.getData();
                if (rankList != null && !rankList.isEmpty()) {
                    int size = rankList.size();
                    if (size > MAX_RANK_COUNT) {
                        for (int i = MAX_RANK_COUNT; i < size; i++) {
                            // The trim drops the entry at MAX_RANK_COUNT on every pass; with 12
                            // fetched entries two removals leave 10.
                            rankList.remove(MAX_RANK_COUNT);
                        }
                    }
                    publishProgress(TYPE_RANK_USER, result.getData());
                }
            }

            // A null or failed result still reaches onPostExecute, which clears rankLoadTask so
            // later loads are possible.
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            finishLoad(result);
        }

        protected void finishLoad(ApiResult result) {
            super.onPostExecute(result);
            // rankLoadTask is cleared only when this task was not cancelled, because a cancelled
            // task has already been replaced by the one that cancelled it.
            if (!isCancelled()) {
                rankLoadTask = null;
            }
        }
    }

}
