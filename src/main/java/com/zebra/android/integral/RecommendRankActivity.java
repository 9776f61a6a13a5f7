/*
 * Shows a list of ranking boards, each as a card with up to three leading entries, and opens a
 * board's detail on tap. The activity keeps one ArrayList that the adapter reads directly, so
 * every change goes through setRankList, which refills that list in place and notifies the
 * adapter. Data reaches the screen through the refresh base: loadInBackground fetches lists and
 * hands each successful one to runner.run, onProgress swaps it in, and onResult updates the empty
 * layout and reports failures. The list survives recreation through the saved-state bundle, and a
 * fresh load runs only when nothing was restored.
 */
package com.zebra.android.integral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.RankApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.util.ToastUtil;

import com.zebra.android.bo.DiscoverRank;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.match.MatchRankActivity;
import com.zebra.android.match.MatchRankListActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class RecommendRankActivity extends RefreshListActivityBase implements
        TopTitleView.OnTopTitleViewClickListener {

    /**
     * Shared with the adapter by reference; it is cleared and refilled in place rather than
     * replaced, so the adapter never holds an old list. It is created as an ArrayList, so the cast
     * in onSaveInstanceState holds.
     */
    private final List<DiscoverRank> rankList = new ArrayList<DiscoverRank>();

    private RecommendRankAdapter adapter;
    private SettingsApi session;

    /**
     * Caches the views of one discover card: a title plus three fixed entry slots, each with a
     * row, name, score, score icon, portrait and mark. Portrait and mark are looked up inside each
     * slot's own portrait container, because the three containers hold children with the same ids,
     * iv_icon and iv_mark.
     */
    private static class RecommendRankViewHolder {
        View itemView;
        private TextView nameView;

        private TextView score1;
        private TextView score2;
        private TextView score3;

        private ImageView scoreIcon1;
        private ImageView scoreIcon2;
        private ImageView scoreIcon3;

        private TextView rankName1;
        private TextView rankName2;
        private TextView rankName3;

        private ImageView portrait1;
        private ImageView portrait2;
        private ImageView portrait3;
        private ImageView mark1;
        private ImageView mark2;
        private ImageView mark3;

        private View row1;
        private View row2;
        private View row3;

        RecommendRankViewHolder(View itemView, FrameLayout.LayoutParams params) {
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            score1 = (TextView) itemView.findViewById(R.id.tv_rank_score1);
            score2 = (TextView) itemView.findViewById(R.id.tv_rank_score2);
            score3 = (TextView) itemView.findViewById(R.id.tv_rank_score3);

            scoreIcon1 = (ImageView) itemView.findViewById(R.id.iv_rank_score1);
            scoreIcon2 = (ImageView) itemView.findViewById(R.id.iv_rank_score2);
            scoreIcon3 = (ImageView) itemView.findViewById(R.id.iv_rank_score3);

            rankName1 = (TextView) itemView.findViewById(R.id.tv_rank_name1);
            rankName2 = (TextView) itemView.findViewById(R.id.tv_rank_name2);
            rankName3 = (TextView) itemView.findViewById(R.id.tv_rank_name3);

            portrait1 = (ImageView) itemView.findViewById(R.id.iv_portrait1).
                    findViewById(R.id.iv_icon);
            portrait2 = (ImageView) itemView.findViewById(R.id.iv_portrait2).
                    findViewById(R.id.iv_icon);
            portrait3 = (ImageView) itemView.findViewById(R.id.iv_portrait3).
                    findViewById(R.id.iv_icon);
            mark1 = (ImageView) itemView.findViewById(R.id.iv_portrait1).
                    findViewById(R.id.iv_mark);
            mark2 = (ImageView) itemView.findViewById(R.id.iv_portrait2).
                    findViewById(R.id.iv_mark);
            mark3 = (ImageView) itemView.findViewById(R.id.iv_portrait3).
                    findViewById(R.id.iv_mark);

            row1 = itemView.findViewById(R.id.ll_rank_list1);
            row2 = itemView.findViewById(R.id.ll_rank_list2);
            row3 = itemView.findViewById(R.id.ll_rank_list3);
        }

    }

    /**
     * Adapter over the activity's list; each row binds one DiscoverRank into a card, and the
     * adapter itself is the click listener for every card.
     */
    private static class RecommendRankAdapter extends BaseAdapter implements View.OnClickListener {

        private final Activity activity;
        private final FrameLayout.LayoutParams itemLayoutParams;
        private List<DiscoverRank> rankList;

        /**
         * Computes a card size of full screen width by two thirds of that width; the multiply
         * comes before the integer divide, so a width of 1080 gives 720 and a width of 1000 gives
         * 666.
         */
        public RecommendRankAdapter(Activity activity, List<DiscoverRank> rankList) {
            this.activity = activity;
            this.rankList = rankList;

            int screenWidth = ToastUtil.getScreenWidth(activity);
            this.itemLayoutParams = new FrameLayout.LayoutParams(screenWidth,
                    screenWidth * 2 / 3);
        }

        /**
         * Fills a new or recycled card from one rank. The rank is stored as the view's plain tag
         * for onClick, separate from the keyed tag that holds this holder. Rank types above 1 show
         * the score texts and icons; type 1 or lower removes them with GONE, so the two branches
         * together reset every recycled card.
         */
        private void bindItem(RecommendRankViewHolder holder, DiscoverRank discoverRank) {
            holder.itemView.setTag(discoverRank);
            holder.itemView.setOnClickListener(this);

            holder.nameView.setText(discoverRank.getRankListName());
            List<RankDetail> rankDetailList = discoverRank.getDetailRankList();
            if (discoverRank.getRankType() > 1) {
                holder.scoreIcon1.setVisibility(View.VISIBLE);
                holder.scoreIcon2.setVisibility(View.VISIBLE);
                holder.scoreIcon3.setVisibility(View.VISIBLE);
                holder.score1.setVisibility(View.VISIBLE);
                holder.score2.setVisibility(View.VISIBLE);
                holder.score3.setVisibility(View.VISIBLE);
            } else {
                holder.scoreIcon1.setVisibility(View.GONE);
                holder.scoreIcon2.setVisibility(View.GONE);
                holder.scoreIcon3.setVisibility(View.GONE);
                holder.score1.setVisibility(View.GONE);
                holder.score2.setVisibility(View.GONE);
                holder.score3.setVisibility(View.GONE);
            }
            // All three rows are reset first because the view may be recycled from a card with
            // more entries; each row is then shown only if the detail list reaches that index.
            // With two details, rows 1 and 2 show and row 3 stays INVISIBLE, keeping its space so
            // cards keep one height; with none, all three are hidden. The detail list must be
            // non-null, since size() is called on it.
            holder.row1.setVisibility(View.INVISIBLE);
            holder.row2.setVisibility(View.INVISIBLE);
            holder.row3.setVisibility(View.INVISIBLE);
            if (rankDetailList.size() > 0) {
                RankDetail detail = rankDetailList.get(0);
                holder.row1.setVisibility(View.VISIBLE);
                holder.rankName1.setText(detail.getName());
                holder.score1.setText(String.valueOf(detail.getScore()));
                holder.mark1.setImageResource(R.drawable.icon_circle_mark_f1);
                // Circle subjects get the plain icon; any other subject type gets the bordered
                // portrait.
                if (detail.getSubjectType() == RankDetail.TYPE_CIRCLE) {
                    ImageDisplayHelper.displayIcon(activity, holder.portrait1, detail.getIconUrl());
                } else {
                    ImageDisplayHelper.displayBorderedPortrait(activity,
                            holder.portrait1, detail.getIconUrl());
                }
            }
            // Same binding as the first slot, using index 1; the third slot below uses index 2.
            if (rankDetailList.size() > 1) {
                RankDetail detail = rankDetailList.get(1);
                holder.row2.setVisibility(View.VISIBLE);
                holder.rankName2.setText(detail.getName());
                holder.score2.setText(String.valueOf(detail.getScore()));
                holder.mark2.setImageResource(R.drawable.icon_circle_mark_f1);
                if (detail.getSubjectType() == RankDetail.TYPE_CIRCLE) {
                    ImageDisplayHelper.displayIcon(activity, holder.portrait2, detail.getIconUrl());
                } else {
                    ImageDisplayHelper.displayBorderedPortrait(activity,
                            holder.portrait2, detail.getIconUrl());
                }
            }
            if (rankDetailList.size() > 2) {
                RankDetail detail = rankDetailList.get(2);
                holder.row3.setVisibility(View.VISIBLE);
                holder.rankName3.setText(detail.getName());
                holder.score3.setText(String.valueOf(detail.getScore()));
                holder.mark3.setImageResource(R.drawable.icon_circle_mark_f1);
                if (detail.getSubjectType() == RankDetail.TYPE_CIRCLE) {
                    ImageDisplayHelper.displayIcon(activity, holder.portrait3, detail.getIconUrl());
                } else {
                    ImageDisplayHelper.displayBorderedPortrait(activity,
                            holder.portrait3, detail.getIconUrl());
                }
            }
        }

        /**
         * Reads back the DiscoverRank that bindItem stored as the plain tag, so a reused card
         * always opens the rank it was last bound to.
         */
        @Override
        public void onClick(View view) {
            DiscoverRank rank = (DiscoverRank) view.getTag();
            MatchRankActivity.start(activity, rank);
        }

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the holder under the layout id as a keyed tag because bindItem takes the plain
         * tag of the same view for the rank; a plain setTag(holder) here would be overwritten on
         * every bind and the cast below would fail.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecommendRankViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_rank_discover, null);
                holder = new RecommendRankViewHolder(convertView, null);
                convertView.setTag(R.layout.item_rank_discover, holder);
            } else {
                holder = (RecommendRankViewHolder) convertView
                        .getTag(R.layout.item_rank_discover);
            }
            bindItem(holder, rankList.get(position));
            return convertView;
        }

    }

    /**
     * Restores the list before the adapter is built, so the first bind already sees saved rows.
     * The adapter is created before initViews, so it exists if the list view is handed over while
     * the views are being set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);
        if (savedInstanceState != null) {
            List<DiscoverRank> ranks = savedInstanceState
                    .getParcelableArrayList("state_listdata2");
            if (ranks != null && !ranks.isEmpty()) {
                rankList.addAll(ranks);
            }
        }
        this.adapter = new RecommendRankAdapter(this, rankList);
        this.initViews(savedInstanceState);
        // Loads page 1 when starting fresh or when the saved state held no ranks; a restored
        // non-empty list is shown without a request.
        if (savedInstanceState == null || this.rankList.isEmpty()) {
            this.loadPage(1, false);
        }

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The title bar reports both its button clicks to onTopTitleClick.
        TopTitleView titleBar = (TopTitleView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.rank_list);
        titleBar.setRightButtonText(R.string.more);
        titleBar.setTopTitleViewClickListener(this);
    }

    /**
     * Writes the list only when non-empty; on restore a missing key yields null, which onCreate
     * treats the same as an empty list. DiscoverRank must be Parcelable for this call to compile.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!this.rankList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2",
                    (ArrayList<DiscoverRank>) this.rankList);
        }
    }

    @Override
    protected void onListViewReady(ListView listView) {
        listView.setAdapter(adapter);
    }

    /**
     * Load-more is off, so only page 1 is requested and each result replaces the whole list.
     */
    @Override
    protected boolean useLoadMore() {
        return false;
    }

    /**
     * Read by onResult to decide whether the empty layout shows.
     */
    @Override
    protected boolean isEmpty() {
        return rankList.isEmpty();
    }

    /**
     * Refills the shared list in place and notifies the adapter; an empty input empties the list,
     * and the empty layout then appears on the next onResult.
     */
    private void setRankList(List<DiscoverRank> rankList) {
        this.rankList.clear();
        this.rankList.addAll(rankList);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResult(ApiResult result) {
        // The empty layout is made visible only when the list has no ranks to show.
        findViewById(R.id.empty_layout).setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
        // A null result counts as a failure and is still passed to showResultError.
        if (result == null || !result.isSuccess()) {
            ApiClient.showResultError(this, result);
        }
    }

    /**
     * The cast is unchecked; the data must be a List of DiscoverRank, or a ClassCastException
     * surfaces later when rows are bound.
     */
    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        // progress[0] is the data passed to runner.run in loadInBackground; it can arrive twice,
        // first from cache and then from the network.
        this.setRankList((List<DiscoverRank>) progress[0]);
    }

    /**
     * Returns only the user-specific call's result, so onResult reports on it even when the first
     * call succeeded; if it fails, the first call's list stays on screen. Each list reaches
     * runner.run only on success, so a failed call never clears what is shown.
     */
    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh,
            Object param) {
        String userId = Session.getUserId(session);
        // On the first load of page 1 (not a pull refresh) the stored list is shown first, then
        // it is replaced by the user-specific result.
        if (page == 1 && !isRefresh) {
            ApiResult cacheRs = RankApi.getRankList(this, userId);
            if (cacheRs != null && cacheRs.isSuccess()) {
                runner.run(cacheRs.getData());
            }
        }
        ApiResult result = RankApi.getRankListForUser(this, userId);
        if (result != null && result.isSuccess()) {
            runner.run(result.getData());
        }
        return result;
    }

    // ---------------------------------General-------------------------------------
    @Override
    public void onTopTitleClick(TopTitleView titleView, View v, int actionId) {
        // Action 1 opens the full rank list screen and action 0 closes this one; other ids are
        // ignored.
        if (actionId == 1) {
            startActivity(new Intent(this, MatchRankListActivity.class));
        } else if (actionId == 0) {
            finish();
        }
    }

}
