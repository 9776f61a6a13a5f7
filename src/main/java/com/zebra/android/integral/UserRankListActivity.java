/*
 * Shows the members of one ranking board passed in by the launching intent, with medal images for
 * the top three and either user or circle details on each row. The board object, read in onCreate,
 * is needed by the title, both fetches, the adapter and the click handler. loadInBackground may
 * deliver two lists through runner.run; each arrives in onProgress, which refills the ArrayList
 * the adapter shares. Tapping a row opens a user profile or a circle page depending on the board's
 * object type.
 */
package com.zebra.android.integral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.LevelApi;
import app.data.session.Navigator;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.http.ApiResult;

import com.zebra.android.bo.LevelRank;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class UserRankListActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Shared with UserRankAdapter; refilled in place, never replaced.
     */
    private final List<LevelRank> rankList = new ArrayList<LevelRank>();

    private UserRankAdapter adapter;
    private SettingsApi session;
    /**
     * The board being shown; it must be non-null, as initViews, loadInBackground, onItemClick and
     * the adapter all read it.
     */
    private LevelRank rank;

    /**
     * Passes the board as a parcelable extra under the key onCreate reads.
     */
    public static void start(Activity activity, LevelRank rank) {
        Intent intent = new Intent(activity, UserRankListActivity.class);
        intent.putExtra("constant_data", rank);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which needs it for the title.
        rank = (LevelRank) getIntent().getParcelableExtra("constant_data");
        session = Navigator.getSession(this);
        if (savedInstanceState != null) {
            List<LevelRank> levelRanks = savedInstanceState.getParcelableArrayList("state_listdata");
            if (levelRanks != null && !levelRanks.isEmpty()) {
                rankList.addAll(levelRanks);
            }
        }
        this.initViews(savedInstanceState);
        // A fresh start or an empty restored list triggers the page 1 load; otherwise the saved
        // members are shown as they are.
        if (savedInstanceState == null || rankList.isEmpty()) {
            this.loadPage(1, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!this.rankList.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<LevelRank>) this.rankList);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTitle(rank.getRankName());
    }

    @Override
    protected void onListViewReady(ListView listView) {
        // The adapter gets the board so each row can choose user or circle display from its object
        // type; it is built here, so refreshRanks needs this to have run first.
        adapter = new UserRankAdapter(this, session, rank, rankList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return rankList.isEmpty();
    }

    private void refreshRanks(List<LevelRank> ranks) {
        rankList.clear();
        rankList.addAll(ranks);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... progress) {
        this.refreshRanks((List<LevelRank>) progress[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh,
                                             Object param) {
        // Not a refresh (the first load, since load-more is off): shows the first result, then
        // replaces it with the second call's data.
        if (!isRefresh) {
            ApiResult cacheRs = LevelApi.getCachedRankListMembers(this, rank.getRankId());
            if (cacheRs != null && cacheRs.isSuccess()) {
                runner.run(cacheRs.getData());
            }
        }
        // Both calls use the board's id; only this result is returned, and a failure here leaves
        // the first list on screen.
        ApiResult result = LevelApi.fetchRankListMembers(this, rank.getRankId());
        if (result != null && result.isSuccess()) {
            runner.run(result.getData());
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        // Ignores the result, so a failed load shows no message from this screen.
        return;
    }

    // ---------------------------------General-------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The local rank is the tapped row and hides the field; this.rank is the board. Object
        // type 1 means rows are users, opened by the row's id and name; any other type opens the
        // row's id as a circle.
        LevelRank rank = (LevelRank) parent.getItemAtPosition(position);
        if (this.rank.getObjectType() == 1) {
            Navigator.openUserProfile(this, session, rank.getRankId(), rank.getRankName());
        } else {
            CircleActivity.start(this, rank.getRankId());
        }
    }

    /**
     * Row views looked up once; portrait is the iv_icon inside the iv_portrait container.
     */
    static class UserRankViewHolder {
        TextView rankNumber;
        TextView rankName;
        TextView score;
        TextView description;
        TextView exp;
        TextView circleNum;
        TextView circleNumMax;
        ImageView rankIcon;
        ImageView portrait;
        Button matchButton;
        LinearLayout scoreLayout;
        LinearLayout expLayout;
        LinearLayout circleNumLayout;
        ImageView sexIcon;

        public UserRankViewHolder(View view) {
            rankNumber = (TextView) view.findViewById(R.id.tv_rank);
            rankName = (TextView) view.findViewById(R.id.tv_rank_name);
            score = (TextView) view.findViewById(R.id.tv_rank_score);
            description = (TextView) view.findViewById(R.id.tv_rank_des);
            exp = (TextView) view.findViewById(R.id.tv_exp);
            circleNum = (TextView) view.findViewById(R.id.tv_circle_num);
            circleNumMax = (TextView) view.findViewById(R.id.tv_circle_num_max);
            rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
            portrait = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
            matchButton = (Button) view.findViewById(R.id.bt_match);
            scoreLayout = (LinearLayout) view.findViewById(R.id.ll_rank_score);
            expLayout = (LinearLayout) view.findViewById(R.id.ll_exp);
            circleNumLayout = (LinearLayout) view.findViewById(R.id.ll_circle_num);
            sexIcon = (ImageView) view.findViewById(R.id.iv_sex);
        }
    }

    /**
     * Inner class over the shared member list; levelRank is the board, whose object type chooses
     * how each row is styled.
     */
    class UserRankAdapter extends BaseAdapter {

        private final List<LevelRank> rankList;
        private final SettingsApi session;
        private final Activity activity;
        private final LevelRank levelRank;

        public UserRankAdapter(Activity activity, SettingsApi session, LevelRank levelRank, List<LevelRank> rankList) {
            this.rankList = rankList;
            this.session = session;
            this.activity = activity;
            this.levelRank = levelRank;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UserRankViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_rank, null);
                holder = new UserRankViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (UserRankViewHolder) convertView.getTag();
            }

            LevelRank rank = rankList.get(position);
            // Rows 0 to 2 show the gold, silver and copper images and hide the number; later rows
            // show the number. Both views change visibility on each bind since rows are recycled,
            // and INVISIBLE keeps the column width.
            if (position < 3) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                holder.rankNumber.setVisibility(View.INVISIBLE);
                if (position == 0) {
                    holder.rankIcon.setImageResource(R.drawable.gold);
                } else if (position == 1) {
                    holder.rankIcon.setImageResource(R.drawable.silver);
                } else if (position == 2) {
                    holder.rankIcon.setImageResource(R.drawable.copper);
                }
            } else {
                holder.rankNumber.setVisibility(View.VISIBLE);
                holder.rankIcon.setVisibility(View.INVISIBLE);
            }
            // These states are the same for every row: no match button and experience shown; the
            // score layout is hidden further down.
            holder.matchButton.setVisibility(View.INVISIBLE);
            holder.expLayout.setVisibility(View.VISIBLE);
            holder.exp.setText(rank.getExp() + "");
            // The number comes from getRank, not from the position, so a row at position 4 whose
            // rank is 5 shows 5.
            holder.rankNumber.setText(String.valueOf(rank.getRank()));
            // Board type 1 draws a bordered user portrait and hides the circle count; any other
            // type draws a plain icon and shows the member count next to the maximum.
            if (levelRank.getObjectType() == 1) {
                ImageDisplayHelper.displayBorderedPortrait(activity, holder.portrait, rank.
                        getSmallIconUrl());
                holder.circleNumLayout.setVisibility(View.GONE);
            } else {
                ImageDisplayHelper.displayIcon(activity, holder.portrait, rank.
                        getSmallIconUrl());
                holder.circleNumLayout.setVisibility(View.VISIBLE);
                holder.circleNum.setText(rank.getPeopleSum() + "");
                holder.circleNumMax.setText(rank.getMaxCount());
            }
            // TextUtils.isEmpty treats null and empty alike, so either one hides the description.
            if (TextUtils.isEmpty(rank.getDescription())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setText(rank.getDescription());
                holder.description.setVisibility(View.VISIBLE);
            }
            holder.scoreLayout.setVisibility(View.GONE);
            holder.rankName.setText(rank.getRankName());
            // A non-empty gender picks the female or male icon when it matches either of the two
            // spellings tested for each, and the generic icon otherwise; an empty or null gender
            // hides the icon. The null case is ruled out before equals is called on the value.
            if (!TextUtils.isEmpty(rank.getGender())) {
                if ("女".equals(rank.getGender()) ||
                    rank.getGender().equals("female")) {
                    holder.sexIcon.setImageResource(R.drawable.icon_female);
                } else if ("男".equals(rank.getGender()) ||
                    rank.getGender().equals("male")) {
                    holder.sexIcon.setImageResource(R.drawable.icon_male);
                } else {
                    holder.sexIcon.setImageResource(R.drawable.icon_mw);
                }
                holder.sexIcon.setVisibility(View.VISIBLE);
            } else {
                holder.sexIcon.setVisibility(View.GONE);
            }
            return convertView;

        }

    }

}
