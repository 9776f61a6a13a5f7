/*
 * Shows a dialog with two grids, sport types and match states, which MatchFilterPanel fills and
 * listens to; extras read from the starting intent decide which grids show and how a pick is
 * returned. readExtras must run before initViews, which sets visibility from the flags, and the
 * panel is built after initViews because it needs the grids. In post-match, choose-type or
 * choose-status mode, a pick returns "constant_data" at once. In home-match mode, picks are only
 * stored in classId and statusId, and the right title button returns them.
 */
package com.zebra.android.match;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchState;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.MyGridView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.settings.SettingsApi;

/**
 * 赛事选项处理页面
 */
public class MatchClassActivity extends DialogActivityBase implements MatchFilterPanel.SportsSelectListener, 
		MatchFilterPanel.StateSelectListener, TopTitleView.OnTopTitleViewClickListener {
	private String title;
	
	private boolean postMatch;

	private boolean homeMatch;

	private boolean chooseStatus;

	private boolean chooseType;

	private TopTitleView titleBar;
	
	private TextView classTitle, statusTitle;
	
	private MyGridView classGrid, statusGrid;
	
	private MatchFilterPanel selector;
	
	/**
	 * -1 means no sport type was picked; it is returned as -1 if the OK button is pressed first.
	 */
	private int classId = -1;
	
	/**
	 * -1 means no match state was picked, with the same meaning as classId.
	 */
	private int statusId = -1;
	
	private SettingsApi userSession;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_class);
		
		userSession = Navigator.getSession(this);
		
		readExtras();
		initViews();
		
		selector = new MatchFilterPanel(this, postMatch, classGrid, statusGrid);
		selector.setSportsListener(this);
		selector.setStateListener(this);
		selector.load();
	}
	
	private void readExtras() {
		Intent data = getIntent();
		if (data.hasExtra("cloudconstant_title")) {
			title = data.getStringExtra("cloudconstant_title");
		}
		postMatch = data.getBooleanExtra("cloudconstant_ispostmatch", false);
		
		if (data.hasExtra("IsHomeMatch")) {
			homeMatch = data.getBooleanExtra("IsHomeMatch", false);
		}
		
		if (data.hasExtra("chooseMatchStatus")) {
			chooseStatus = data.getBooleanExtra("chooseMatchStatus", false);
		}
		
		if (data.hasExtra("chooseMatchType")) {
			chooseType = data.getBooleanExtra("chooseMatchType", false);
		}
	}
	
	private void initViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		titleBar.setTitle(title);
		
		classTitle = (TextView) findViewById(R.id.match_class_title);
		classGrid = (MyGridView) findViewById(R.id.match_class_gridview);
		
		statusTitle = (TextView) findViewById(R.id.match_status_title);
		statusGrid = (MyGridView) findViewById(R.id.match_status_gridview);
		
		// The flags here only make grids visible; none of them hides one.
		if (postMatch) {
			classGrid.setVisibility(View.VISIBLE);
		}
		
		if (homeMatch) { //首页筛选赛事
			titleBar.setRightButtonText(R.string.common_ok);
			
			classTitle.setVisibility(View.VISIBLE);
			classGrid.setVisibility(View.VISIBLE);
			
			statusTitle.setVisibility(View.VISIBLE);
			statusGrid.setVisibility(View.VISIBLE);
		}
		
		if (chooseType) {
			classGrid.setVisibility(View.VISIBLE);
		}
		
		if (chooseStatus) {
			statusGrid.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onSportsSelected(MatchSportsType type) {
		// postMatch is checked first, so when it is set together with homeMatch, a pick returns at
		// once; only this branch saves the panel before returning.
		if (postMatch) { //发布 比赛
			selector.save();
			
			Intent data = new Intent();
			data.putExtra("constant_data", type);
			setResult(RESULT_OK, data);
			finish();
		} else if (homeMatch) {
			classId = type.getSportsId();
		} else if (chooseType) {
			Intent data = new Intent();
			data.putExtra("constant_data", type);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onStateSelected(MatchState type) {
		// State picks are ignored unless homeMatch or chooseStatus is set.
		if (homeMatch) {
			statusId = type.getStateId();
		} else if (chooseStatus) {
			Intent data = new Intent();
			data.putExtra("constant_data", type);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onTopTitleClick(TopTitleView view, View content, int which) {
		// Button 0 closes without a result; button 1 saves the panel and returns both ids, which
		// may still be -1.
		if (which == 0) {
			finish();
		} else if (which == 1) {
			selector.save();
			Intent data = new Intent();
			data.putExtra("ClassId", classId);
			data.putExtra("StatusId", statusId);
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
