/*
 * Shows one ranking list passed in as a DiscoverRank, with a challenge button on each row. The
 * list starts from saved state or from the ranks embedded in the DiscoverRank. loadInBackground
 * then fetches the public ranking and the user-specific one and hands each merged list to
 * runner.run; onProgress takes values[0] and replaces rankList with it. rankList is shared with
 * the adapter, so it is only changed in place and followed by notifyDataSetChanged. When logged
 * in, onCreate also syncs circles and caches battle types and match states on a pool thread.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.DiscoverRank;
import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.bo.RankList;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.api.RankApi;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MatchRankActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener, RankListAdapter.RankMatchClickListener {

    private DiscoverRank rank;
    private SettingsApi user;

    /**
     * Final and passed to the adapter by reference, so every update uses clear and addAll rather
     * than reassignment.
     */
    private final List<RankDetail> rankList = new ArrayList<RankDetail>();
    private RankListAdapter adapter;
    
    public static void start(Activity activity, DiscoverRank rank) {
        Intent intent = new Intent(activity, MatchRankActivity.class);
        intent.putExtra("constant_data", rank);
        activity.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        rank = intent.getParcelableExtra("constant_data");
        user = Navigator.getSession(this);
        // After recreation the saved rows are reused; a fresh start takes the rows embedded in the
        // DiscoverRank, if any.
        if (savedInstanceState != null) {
            List<RankDetail> data = savedInstanceState.getParcelableArrayList("state_listdata");
            if (data != null && !data.isEmpty()) {
                rankList.addAll(data);
            }
        } else {
            if (rank.getDetailRankList() != null) {
                rankList.addAll(rank.getDetailRankList());
            }
        }
        initViews(savedInstanceState);
        // Loads page 1 on a fresh start, and also after recreation when nothing was restored,
        // since onSaveInstanceState skips an empty list.
        if (savedInstanceState == null || rankList.isEmpty()) {
            loadPage(1, false);
        }
        if (Session.isLoggedIn(user)) {
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    CircleActions.syncCircle(MatchRankActivity.this, Session.getUserId(user));
                    
                    final ApiResult result = BattleApi.getBattleTypesCached(self);
                    // Battle types and match states are cached only for a non-null, successful
                    // result.
                    if (result != null && result.isSuccess()) {
                        MatchFilter data = (MatchFilter)result.getData(); 
                        MatchDataAccess.saveBattleTypes(self, data.getSportsTypes());
                        MatchDataAccess.saveMatchStates(self, data.getStates());
                    } 
                };
            });
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!rankList.isEmpty()) {
            // The cast holds because the field is created as an ArrayList; an empty list is not
            // stored.
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>)rankList);
        }
    }
    
    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TopTitleView titleView = (TopTitleView)findViewById(R.id.title_bar);
        titleView.setTitle(rank.getRankListName());
    }
    
    @Override
    protected void onListViewReady(ListView listView) {
        // The adapter gets the same rankList instance, the list's rank type, and this activity as
        // the challenge-button listener.
        adapter = new RankListAdapter(this, user, rankList, rank.getRankType(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
          
    @Override
    protected boolean isEmpty() {
        return rankList.isEmpty();
    }
    
    @Override
    protected boolean useLoadMore() {
        // The ranking is fetched whole, so the base class's load-more paging is turned off.
        return false;
    }
    
    private void updateList(final List<RankDetail> list) {
        rankList.clear();
        rankList.addAll(list);
        adapter.notifyDataSetChanged();
    };
            
    @Override
    public void onMatchButtonClick(View btMatch, RankDetail rank) {
        if (!Session.isLoggedIn(user)) {
            AccountFlow.promptLogin(this);
        } else {
            if (rank.getSubjectType() == RankDetail.TYPE_CIRCLE && !UserCache.hasCircleOfType(this, user, 6)) {
                ToastUtil.show(this, R.string.match_apply_battle_tips);
            } else {
                PostMatchActivity.launch(this, user, rank.getObjectId(), rank.getName(), this.rank.getBattleType(), rank.getSubjectType(), this.rank.getRankListId());
            }
        }
    }

    @Override
    protected void onProgress(int page, Object param, Object... values) {
        // values[0] is the merged list handed to runner.run in loadInBackground.
        @SuppressWarnings("unchecked")
        List<RankDetail> list = (List<RankDetail>) values[0];
        updateList(list);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner runner, int page, boolean isRefresh, Object param) {
        // Show the public ranking first, then reload it with the user's own data.
        if (!isRefresh) {
            ApiResult result = null;
            if (rank.getRankType() == 1) {
                result = RankApi.getContestRankList(this, rank.getBattleType(), rank.getSubjectType(), rank.getProvinceId(), rank.getCityId());
            } else {
                result = RankApi.getLeagueRankList(this, rank.getBattleType(), rank.getSubjectType(), rank.getLevel(), rank.getProvinceId());
            }
            if (result != null && result.isSuccess()) {
                runner.run(((RankList)result.getData()).mergeRanks()); 
            }
        }

        ApiResult result = null;
        String userId = Session.getUserId(user);
        if (rank.getRankType() == 1) {
            result = RankApi.getContestRankListForUser(this, userId, rank.getBattleType(), rank.getSubjectType(), rank.getProvinceId(), rank.getCityId());
        } else {
            result = RankApi.getLeagueRankListForUser(this, userId, rank.getBattleType(), rank.getSubjectType(), rank.getLevel(), rank.getProvinceId());
        }
        if (result != null && result.isSuccess()) {
            runner.run(((RankList)result.getData()).mergeRanks()); 
        }

        return result;
    }

    @Override
    protected void onDataLoaded() {
            
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RankDetail item = (RankDetail)parent.getItemAtPosition(position);
        // Subject type 0 rows open the user's profile; any other subject type opens the circle
        // page for the object id.
        if (item.getSubjectType() == 0) {
            Navigator.openUserProfile(this, user, item.getObjectId(), item.getName());
        } else {
            CircleActivity.start(this, item.getObjectId());
        }
    }
}
