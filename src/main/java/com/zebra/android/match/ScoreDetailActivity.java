/*
 * Shows the score history of one subject: a header with its icon, name, total score and win, loss
 * and tie counts, followed by a paged list of per-match score entries. The subject type, id,
 * battle type and display name come from intent extras and are passed to
 * BattleApi.getBattleScoreList for each page. onProgress hands each fetched ScoreInfo to
 * showScoreInfo, which updates the header and replaces the list for page 1 or appends to it for
 * later pages. The list and the last ScoreInfo are kept in saved state, and getLoadMorePage uses
 * that ScoreInfo's page number and hasNext flag.
 */
package com.zebra.android.match;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleScore;
import com.zebra.android.bo.ScoreInfo;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.BattleApi;
import app.http.ApiResult;
import app.task.TaskRunner;
import app.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScoreDetailActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener{

	private static final int PAGE_SIZE = 20;
		
	/**
	 * Shared with ScoreAdapter, so it is only cleared and filled in place.
	 */
	private final List<CircleScore> scores = new ArrayList<CircleScore>();
	
	private ScoreInfo scoreInfo;
	
	private ScoreAdapter adapter;

	private int subjectType;
	private String subjectId;
	private int battleType;
	private String scoreName;
	
	private ImageView headIconView;
	private TextView headNameView;
	private TextView headScoreView;
	private TextView headWinView;
	private TextView headLostView;
	private TextView headTieView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadIntentExtras();
		
		if (savedInstanceState != null) {
			List<CircleScore> stateList = savedInstanceState.getParcelableArrayList("state_listdata");
			if (stateList != null && !stateList.isEmpty()) {
				scores.addAll(stateList);
			}

			scoreInfo = savedInstanceState.getParcelable("state_data");
		}

		initViews(savedInstanceState);
		
		// These write into the header views assigned in onListViewReady.
		if (scoreInfo != null) {
			showHeaderIcon();
			showTotals();
		}
		
		// A restored state with an empty list is reloaded here, like a fresh start.
		if (savedInstanceState == null || scores.isEmpty()) {
			loadPage(1, false);
		}
	}
	
	private void loadIntentExtras(){
		Intent intent = getIntent();		
		// Missing int extras default to 0, which also picks portrait display for the icons; the
		// string extras may be null.
		subjectType = intent.getIntExtra("subjectType", 0);
		subjectId = intent.getStringExtra("subjectId");
		battleType = intent.getIntExtra("battleType", 0);
		scoreName = intent.getStringExtra("scoreName");
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
	  	if (!scores.isEmpty()) {
	  		// The cast holds because the field is created as an ArrayList and is final.
	  		outState.putParcelableArrayList("state_listdata", (ArrayList<CircleScore>) scores);
	  	}
	  	if (this.scoreInfo != null) {
	  		outState.putParcelable("state_data", this.scoreInfo);
	  	}
	}

	@Override
	protected void initViews(Bundle savedInstanceState){
		super.initViews(savedInstanceState);
		
		TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.match_point_detail);
	}
	
	public static class ScoreViewHolder{		
		private ImageView iconView;
		private TextView nameView;
		private TextView resultView;
		private TextView dateView;
		private TextView scoreView;
	}
	
	/**
	 * 积分详情列表适配器
	 * 
	 */
	class ScoreAdapter extends BaseAdapter{
		private Context context;
		private List<CircleScore> scoreList;
				
		ScoreAdapter(Context context,List<CircleScore> scoreList){
			this.context = context;
			this.scoreList = scoreList;
		}
		
		@Override
		public int getCount() {
			return scoreList.size();
		}

		@Override
		public Object getItem(int position) {
			return scoreList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScoreViewHolder holder = null;
			
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_score, null);
				holder = new ScoreViewHolder();
				holder.iconView = (ImageView)convertView.findViewById(R.id.iv_item_icon).findViewById(R.id.iv_icon);
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_item_name);
				holder.resultView = (TextView)convertView.findViewById(R.id.tv_item_result);
				holder.dateView = (TextView)convertView.findViewById(R.id.tv_item_date);
				holder.scoreView = (TextView)convertView.findViewById(R.id.tv_item_score);
				convertView.setTag(holder);
			}else{
				holder = (ScoreViewHolder) convertView.getTag();
			}
			
			CircleScore score = scoreList.get(position);
			// Type 0 shows the opponent as a portrait, any other type as an icon, matching the
			// header rule in showHeaderIcon.
			if(subjectType == 0){
				ImageDisplayHelper.displayPortrait(context, holder.iconView, score.getObjectIconUrl());
			}else{
				ImageDisplayHelper.displayIcon(context, holder.iconView, score.getObjectIconUrl());
			}
			holder.nameView.setText(getString(R.string.match)+"  "+score.getObjectName());
			int battleResult = score.getBattleResult();
			// Result code 1 shows a win, 2 a loss and 3 a tie.
			if(battleResult == 1){
				holder.resultView.setText(R.string.match_win);
			}else if(battleResult == 2){
				holder.resultView.setText(R.string.match_lost);
			}else if(battleResult == 3){
				holder.resultView.setText(R.string.match_tie);
			}
			Date startingTime = new Date(score.getStartingTime());
			holder.dateView.setText(DateFormatUtil.formatDate(startingTime));
			// Zero is shown as "0" and any other score gets a plus sign, e.g. 3 shows "+3".
			if(score.getScore() == 0){
				holder.scoreView.setText(String.valueOf(score.getScore()));
			}else{
				holder.scoreView.setText("+"+score.getScore());
			}
			return convertView;
		}
		
	}

	@Override
	protected void onListViewReady(ListView listView) {
		
		//添加列表头
		View listHead = View.inflate(this, R.layout.item_score_header, null);
		// The icon is the iv_icon view nested inside the header's iv_head_icon container, the same
		// lookup the row layout uses.
		headIconView = (ImageView)listHead.findViewById(R.id.iv_head_icon).findViewById(R.id.iv_icon);
		headNameView = (TextView)listHead.findViewById(R.id.tv_head_name);
		headScoreView = (TextView)listHead.findViewById(R.id.tv_head_score);
		headWinView = (TextView)listHead.findViewById(R.id.tv_head_win);
		headLostView = (TextView)listHead.findViewById(R.id.tv_head_lost);
		headTieView = (TextView)listHead.findViewById(R.id.tv_head_tie);
		headNameView.setText(scoreName);
		// The header is added before setAdapter, and it shifts list positions by one relative to
		// the scores list.
		listView.addHeaderView(listHead);
		
		listView.setOnItemClickListener(this);
		// The adapter only exists from here on, and showScoreInfo notifies it.
		adapter = new ScoreAdapter(this, scores);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onStatusHelperReady(LoadingView statusHelper){
		statusHelper.setMessages(getString(R.string.common_loading),
				getString(R.string.match_no_history));
	}
	
	@Override
	protected boolean isEmpty() {
		return scores.isEmpty();
	}

	@Override
	protected int getLoadMorePage(){
		if(scoreInfo != null && scoreInfo.isHasNext()){
			// The next page is the last loaded page plus one, e.g. 3 after page 2 if it has more;
			// -1 means there are no more pages.
			return scoreInfo.getPageNo()+1;
		}
		return -1;
	}

	private void showHeaderIcon() {
		//头像
		if(subjectType == 0){
			ImageDisplayHelper.displayPortrait(ScoreDetailActivity.this, headIconView, 
					scoreInfo.getSubjectIconUrl());
		}else{
			ImageDisplayHelper.displayIcon(ScoreDetailActivity.this, headIconView, 
					scoreInfo.getSubjectIconUrl());
		}
	}

	private void showTotals() {
		//积分
		headScoreView.setText(String.valueOf(scoreInfo.getTotalScore()));
		//赢
		headWinView.setText(String.valueOf(scoreInfo.getWin()));
		//输
		headLostView.setText(String.valueOf(scoreInfo.getLost()));
		//平
		headTieView.setText(String.valueOf(scoreInfo.getTie()));
	}

	private void showScoreInfo(ScoreInfo paScoreInfo) {
		this.scoreInfo = paScoreInfo;
		// The icon is only refreshed on page 1, but the totals are rewritten from every page.
		if (scoreInfo.getPageNo() == 1) {
			showHeaderIcon();
		}
		showTotals();

		if (scoreInfo.getPageNo() == 1) {
			scores.clear();
		}
		if (scoreInfo.getScoreList() != null) {
			scores.addAll(scoreInfo.getScoreList());
		}

		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onProgress(int page, Object param,Object... progress) {
		showScoreInfo((ScoreInfo)progress[0]);
	}

	@Override
	protected ApiResult loadInBackground(TaskRunner runner,int page, boolean isRefresh, Object param) {
		ApiResult apiResult = BattleApi.getBattleScoreList(this,subjectType, subjectId, battleType, page, PAGE_SIZE);
		if(apiResult != null && apiResult.isSuccess()){
			// The fetched ScoreInfo is passed to the runner, which hands it on to onProgress.
			runner.run((ScoreInfo)apiResult.getData());
		}
		return apiResult;
	}

	@Override
	protected void onResult(ApiResult paApiResult) {
		if (paApiResult != null && paApiResult.isSuccess()) {
			ScoreInfo temScoreInfo = (ScoreInfo)paApiResult.getData();
			// When the server reports no next page, one is still assumed if a full page came back:
			// 20 entries give true, 7 give false. The result's ScoreInfo is edited in place.
			if(!temScoreInfo.isHasNext()){
				temScoreInfo.setHasNext(temScoreInfo.getScoreList() != null
						&& temScoreInfo.getScoreList().size() >= PAGE_SIZE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> paParent, View paView,
			int paPosition, long paId) {
		
	}
	

}
