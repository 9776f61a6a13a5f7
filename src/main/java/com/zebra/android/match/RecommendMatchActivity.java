/*
 * Shows a paged list of matches for the session user, restoring the list and the last page entry
 * from saved state or else loading page 1. In loadInBackground, a first non-refresh load of page 1
 * hands the result of BattleApi.searchBattles to the task runner, then hands over the filtered
 * search by city or location. onProgress casts its first progress value to a page and passes it to
 * showPage, which replaces the list for page 1 and appends for later pages. The title bar opens
 * the ranking or search screens or closes this one, and the post button needs a logged-in session.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchPageListEntry;
import com.zebra.android.integral.RecommendRankActivity;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class RecommendMatchActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener,TopTitleView.OnTopTitleViewClickListener {

	/**
	 * Rows asked for per request; showPage also uses it as the threshold for whether a next page
	 * exists.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * The adapter is built on this same list, so it is only cleared and filled in place, never
	 * replaced.
	 */
	private final List<Match> matches = new ArrayList<Match>();
    private SettingsApi user;

    private MatchListAdapter adapter;
	private MatchPageListEntry pageEntry;
	private ImageView postMatchView;


    /**
	 * Start activity.
	 */
	public static void start(Activity context) {
		Intent intent = new Intent(context, RecommendMatchActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);


        // Read before initViews because the post button handler and loadInBackground both use this
        // session.
        user = Navigator.getSession(this);
        if (state != null) {
            List<Match> localMatches = state.getParcelableArrayList("state_listdata");
            if (localMatches != null && !localMatches.isEmpty()) {
                matches.addAll(localMatches);
            }

            this.pageEntry = state.getParcelable("state_data");
        }

        adapter = new MatchListAdapter(this, matches);

        initViews(state);

		// Loads page 1 on a fresh start, and also when restored state held no rows.
		if (state == null || matches.isEmpty()) {
			loadPage(1, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!matches.isEmpty()) {
			// The cast holds because the field is created as an ArrayList and is final.
			outState.putParcelableArrayList("state_listdata", (ArrayList<Match>) matches);
		}
		if (this.pageEntry != null) {
			outState.putParcelable("state_data", this.pageEntry);
		}
	}

	@Override
	protected int close() {
		// Supplies R.layout.activity_match_list to the base class.
		return R.layout.activity_match_list;
	}

	@Override
	protected void initViews(Bundle state) {
		super.initViews(state);
		TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.discover_content_match);
		titleBar.setRightButtonDrawable(R.drawable.btn_list_green);
		titleBar.setRightButtonDrawable2(R.drawable.btn_search_green);
		titleBar.setTopTitleViewClickListener(this);

		postMatchView = (ImageView) findViewById(R.id.iv_post_match);
		postMatchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (Session.isLoggedIn(user)) {
					PostMatchActivity.launchNew(RecommendMatchActivity.this, user);
				} else {
					AccountFlow.promptLogin(RecommendMatchActivity.this);
				}
			}
		});
	}

	@Override
	protected void onListViewReady(ListView listView) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected boolean isEmpty() {
		return matches.isEmpty();
	}

    @Override
    protected boolean useLoadMore() {
        // Paging is offered only after a page was shown and showPage marked it as having a next
        // page.
        return pageEntry != null && pageEntry.isHasNext();
    }

    private void showPage(int pageNoRequested, MatchPageListEntry page) {
        this.pageEntry = page;
        // hasNext is derived from the entry's page size, not the number of matches returned: a
        // page size of 20 or more with a non-null list gives true, 12 gives false.
        if (pageEntry.getMatches() != null && pageEntry.getPageSize() >= PAGE_SIZE) {
            pageEntry.setHasNext(true);
        } else {
            pageEntry.setHasNext(false);
        }

        // Page 1 replaces the whole list; any later page is appended after the rows already held.
        if (pageNoRequested == 1) {
            matches.clear();
        }
        // Adds the matches only when the page carries a non-null match list.
        if (pageEntry.getMatches() != null) {
            matches.addAll(pageEntry.getMatches());
        }
        adapter.notifyDataSetChanged();

        if (pageEntry.getPageNo() == 1 && matches.size() > 0) {
        }
    }

	@Override
	protected void onProgress(int requestedPage, Object arg, Object... progress) {
        MatchPageListEntry state = (MatchPageListEntry) progress[0];
        showPage(requestedPage, state);
	}

	@Override
	protected ApiResult loadInBackground(TaskRunner taskRunner, int requestedPage, boolean isRefresh, Object arg) {
        ApiResult localResult = null;
        // Only the first non-refresh page-1 load runs this unfiltered search, so the list may be
        // drawn twice: once from this result and again from the filtered one below.
        if(requestedPage == 1 && !isRefresh) {
            localResult = BattleApi.searchBattles(this, null);

            if (localResult != null && localResult.isSuccess()) {
                MatchPageListEntry localPage = (MatchPageListEntry) localResult.getData();
                taskRunner.run(localPage);
            }
        }

		// A set city gives its id with no location; without a city the stored location is sent
		// with id 0, and with neither, the fixed id 66 is used.
		City city = this.user.getCity();
        int cityId =  0;
        DelimitedRecord location = null;
        if(city != null) {
            cityId = city.getId();
        } else {
            location = user.getLocation();
            if (location == null) {
                cityId = 66;
            }
        }

		ApiResult result = BattleApi.searchBattlesFiltered(this, location, null, null, null, cityId, requestedPage, PAGE_SIZE);

        if (result != null && result.isSuccess()) {
            MatchPageListEntry netPage = (MatchPageListEntry) result.getData();

            taskRunner.run(netPage);
        }

		// onResult does nothing with this result.
		return result;
	}


    @Override
    protected void onResult(ApiResult fetchResult) {

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition on the parent is used instead of the adapter, so the position is
		// resolved against any header rows the list view holds.
		Match match = (Match) parent.getItemAtPosition(position);
		MatchDetailActivity.start(this, match);
	}

	@Override
	public void onTopTitleClick(TopTitleView view, View titleView, int section) {
		// Section 1 opens the ranking screen, 2 opens match search and 0 finishes; other values do
		// nothing.
		if (section == 1) {
            Intent intent = new Intent(this, RecommendRankActivity.class);

            startActivity(intent);
        } else if (section == 2) {
			startActivity(new Intent(this, MatchSearchActivity.class));
		} else if (section == 0) {
			finish();
		}
	}

}
