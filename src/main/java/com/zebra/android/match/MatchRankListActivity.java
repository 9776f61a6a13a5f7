/*
 * Hosts two ranking tabs, arena (personal) and league (team), each a MatchRankListPage bound to
 * its own ViewStub. selectedTab, kept across recreation, decides which page is shown, how the tab
 * icons and colors look, which title appears and which page the search button opens. Search
 * screens return through onActivityResult with request codes 10 and 11, and the returned criteria
 * go to the matching page. Pages report loaded lists through searchListener, which stores each
 * list's name as its tab title. When logged in, onCreate also syncs circles and caches battle
 * types and states on a pool thread.
 */
package com.zebra.android.match;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.MatchFilter;
import com.zebra.android.bo.RankList;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

public class MatchRankListActivity extends ActivityBase implements View.OnClickListener {

    private TextView titleText;
    private LinearLayout arenaLayout;
    private LinearLayout leagueLayout;
    private ImageView arenaIcon;
    private TextView arenaText;
    private ImageView leagueIcon;
    private TextView leagueText;
    private SettingsApi user;
    /**
     * Both pages receive the saved state in their constructors and write into the same outState in
     * onSaveInstanceState.
     */
    private MatchRankListPage arenaPage;
    private MatchRankListPage leaguePage;
    // 1 is the arena tab, 2 the league tab.
    private int selectedTab = 1;
    /**
     * Last list name reported for each tab; it stays null until that tab's page reports a list,
     * and TextView shows null as empty text.
     */
    private String arenaTitle;
    private String leagueTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_rank);
        user = Navigator.getSession(this); 
        
        // Pages are built before initViews, which attaches their ViewStubs and shows the selected
        // one.
        arenaPage = new MatchRankListPage(this, user, savedInstanceState, searchListener, MatchRankListPage.TYPE_PERSONAL);
        leaguePage = new MatchRankListPage(this, user, savedInstanceState, searchListener, MatchRankListPage.TYPE_TEAM);
        
        if (savedInstanceState != null) {
            // Restores the tab; without saved state the default 1 selects the arena tab.
            selectedTab = savedInstanceState.getInt("state_state");
        }
        
        initViews(savedInstanceState);
        
        if (Session.isLoggedIn(user)) {
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    CircleActions.syncCircle(MatchRankListActivity.this, Session.getUserId(user));
                    
                    final ApiResult result = BattleApi.getBattleTypesCached(self);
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
    protected void onResume() {
        super.onResume();
    }
    
    private void initViews(Bundle savedInstanceState) {
        findViewById(R.id.bt_left).setOnClickListener(this);
        findViewById(R.id.tv_right).setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.tv_title);
        // Placeholder title until a page reports a loaded list.
        titleText.setText(R.string.no_rank_list);
        arenaLayout = (LinearLayout)findViewById(R.id.ll_arena_list);
        arenaLayout.setOnClickListener(this);
        leagueLayout = (LinearLayout)findViewById(R.id.ll_league_list);
        leagueLayout.setOnClickListener(this);
        arenaIcon = (ImageView)findViewById(R.id.iv_arena_list);
        arenaText = (TextView)findViewById(R.id.tv_arena_list);
        leagueIcon = (ImageView)findViewById(R.id.iv_league_list);
        leagueText = (TextView)findViewById(R.id.tv_league_list);
        
        ViewStub contentView = (ViewStub)findViewById(R.id.vs_first);
        ViewStub viewStub2 = (ViewStub)findViewById(R.id.vs_second);
        
        arenaPage.setViewStub(contentView);
        leaguePage.setViewStub(viewStub2);
        
        // Applies the initial or restored tab, which also shows its page.
        updateTab(selectedTab);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A RESULT_OK reply without data is ignored; otherwise the search criteria go to the
            // page that matches the request code.
            if (requestCode == REQUEST_SEARCH_ARENA && data != null) {
                MatchRankListPage.RankSearchData searchData = data.getParcelableExtra("constant_data");
                arenaPage.setSearchData(searchData);
            } else if (requestCode == REQUEST_SEARCH_LEAGUE && data != null) {
                MatchRankListPage.RankSearchData searchData = data.getParcelableExtra("constant_data");
                leaguePage.setSearchData(searchData);
            }           
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_state", selectedTab);
        arenaPage.saveState(outState);
        leaguePage.saveState(outState);
    }

    /**
     * A list with no rank list id names the league tab, and one with an id names the arena tab.
     * The title view always shows the latest reported name, whichever tab is selected. Any
     * exception here is printed and dropped.
     */
    private final MatchRankListPage.RankListListener searchListener = new MatchRankListPage.RankListListener() {
        @Override
        public void onRankListLoaded(RankList rankList) {
            try {
                titleText.setText(rankList.getRankListName());
                if (rankList.getRankListId() == null) {
                    leagueTitle = rankList.getRankListName();
                } else {
                    arenaTitle = rankList.getRankListName();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    
    private static final int REQUEST_SEARCH_ARENA = 10;
    private static final int REQUEST_SEARCH_LEAGUE = 11;
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_left) {
            finish();
        } else if (id == R.id.tv_right) {
            // The search opens for the current tab with that tab's own request code.
            if (1 == selectedTab) {
                arenaPage.openSearch(REQUEST_SEARCH_ARENA);
            } else if (2 == selectedTab) {
                leaguePage.openSearch(REQUEST_SEARCH_LEAGUE);
            }
        } else if (id == R.id.ll_arena_list) {
            selectTab(1);
        } else if (id == R.id.ll_league_list) {
            selectTab(2);
        }
    }
    
    /**
     * Selecting the tab already shown does nothing, so its page is not shown again.
     */
    private void selectTab(int tab) {
        if (selectedTab != tab) {
            selectedTab = tab;
            updateTab(tab);
        }
    }

    /**
     * Example: tabId 2 selects the league layout with icon_integral_down and green text, resets
     * arena to icon_cup_up and black text, shows leagueTitle, then shows the league page and hides
     * the arena page.
     */
    private void updateTab(int tabId) {
        if (1 == tabId) {
            arenaLayout.setSelected(true);
            arenaIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_cup_down));
            arenaText.setTextColor(getResources().getColor(R.color.text_color_green));
            
            leagueLayout.setSelected(false);
            leagueIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_integral_up));
            leagueText.setTextColor(getResources().getColor(R.color.text_color_black));
            this.titleText.setText(arenaTitle);
        } else if (2 == tabId) {
            arenaLayout.setSelected(false);
            arenaIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_cup_up));
            arenaText.setTextColor(getResources().getColor(R.color.text_color_black));
            
            leagueLayout.setSelected(true);
            leagueIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_integral_down));
            leagueText.setTextColor(getResources().getColor(R.color.text_color_green));
            this.titleText.setText(leagueTitle);
        }
        loadPages(tabId);
    }

    /**
     * A tabId other than 1 or 2 leaves both pages as they are.
     */
    private void loadPages(int tabId) {
        if (1 == tabId) {
            arenaPage.show();
            leaguePage.hide();
        } else if (2 == tabId) {
            arenaPage.hide();
            leaguePage.show();
        }
    }

}
