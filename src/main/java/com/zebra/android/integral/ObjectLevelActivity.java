/*
 * Shows the level, experience points and rank of a person (type 1) or a circle (type 2), plus a
 * paged log of experience gains, for an id passed in the launch intent. onCreate checks the
 * extras, then either restores the level entry and list from saved state or requests page 1.
 * loadInBackground calls the level API and hands successful data to the runner. Loaded entries
 * reach onProgress, and loadPageData then stores the entry, rebinds the header and fills the list
 * that the adapter reads. Personal pages listen for app events from onCreate to onDestroy, so a
 * reset event reloads page 1. The header progress bar is either set directly or filled step by
 * step by a message handler.
 */
package com.zebra.android.integral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zebra.android.bo.LevelExperience;
import com.zebra.android.bo.LevelRankPageListEntry;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.base.ListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.LevelApi;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.util.DateFormatUtil;
import app.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 社团或个人等级经验页 *
 */

public class ObjectLevelActivity extends ListActivityBase implements View.OnClickListener , TopTitleView.OnTopTitleViewClickListener , EventSubscriber{

	/**
	 * Number of log rows asked for in each API request.
	 */
	private final static int PAGE_SIZE=20;

	/**
	 * The adapter is given this same list object, so clearing it or adding to it here changes what
	 * the list shows once notifyDataSetChanged is called. Keeping the field final keeps the
	 * adapter's reference valid.
	 */
	private final List<LevelExperience> experienceList= new ArrayList<LevelExperience>() ;

	private ExperienceAdapter adapter;
	private TextView levelText;
	private SettingsApi account;

	private TextView scoreText;
	private TextView needScoreText;
	private TextView rankText;
	private ProgressBar scoreProgress;
	private View voucherLayout;
	private View levelLayout;
	/**
	 * 1 means a person and 2 means a circle. 0 means the extra was missing, and the activity then
	 * finishes.
	 */
	private int contentType;
	private String contentId;

	/**
	 * Holds the most recently loaded page: the header numbers, the hasNext flag and the lastId
	 * cursor used for the next page.
	 */
	private LevelRankPageListEntry levelEntry;
	/**
	 * Opens the page for a circle (type 2). The extra keys must match the ones read in onCreate
	 * exactly as spelled.
	 */
	public static void startCircleLevel(Activity activity,String circleId) {
		Intent intent= new Intent(activity,ObjectLevelActivity.class);
		intent.putExtra("contant_type", 2);
		intent.putExtra("constant_id", circleId);
		activity.startActivity(intent);
	}
	
	/**
	 * Same as startPersonalLevel, but the activity is started through the fragment.
	 */
	public static void startPersonalLevelFromFragment(Fragment fragment, String uid) {
		Intent intent = new Intent(fragment.getActivity(),ObjectLevelActivity.class);
		intent.putExtra("contant_type", 1);
	    intent.putExtra("constant_id", uid);
	    fragment.startActivity(intent);
	}

	public static void startPersonalLevel(Activity activity,String uid) {
		Intent intent= new Intent(activity,ObjectLevelActivity.class);
		intent.putExtra("contant_type", 1);
		intent.putExtra("constant_id", uid);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account=Navigator.getSession(this);


		// These keys must be spelled exactly as in the start methods, or the defaults make the
		// activity finish at once.
		contentType=getIntent().getIntExtra("contant_type", 0);
		contentId=getIntent().getStringExtra("constant_id");
		if(contentType==0 || contentId==null) {
			finish();
			return;
		}

		// Only personal pages subscribe, and onDestroy unsubscribes under the same condition.
		if(contentType==1) {
			EventPoster.getInstance().register(this);
		}
		// Restores the header entry and the already loaded rows so that they survive recreation
		// without a new request.
		if(savedInstanceState !=null) {
			levelEntry=savedInstanceState.getParcelable("state_data");
			ArrayList<LevelExperience> list=savedInstanceState.getParcelableArrayList("state_listdata");
			if(list !=null) {
				experienceList.addAll(list);
			}
		}

		// Runs after the restore so that bindViews can bind the header from the restored entry.
		initViews(savedInstanceState);

		// Only a fresh start fetches page 1. A recreated activity shows its saved data.
		if(savedInstanceState == null) {
			requestPage(1, false);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(contentType==1) {
			EventPoster.getInstance().unregister(this);
		}
	}
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_user_level;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each part is saved only when present. On restore, an absent key reads back as null,
		// which onCreate handles.
		if(levelEntry !=null) {
			outState.putParcelable("state_data", levelEntry);
		}
		if(!experienceList.isEmpty()) {
			// This cast works because the field is always an ArrayList.
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) experienceList);
		}
	}

	@Override
	protected boolean isListEmpty() {
		return experienceList.isEmpty();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		TopTitleView topView=(TopTitleView)findView(R.id.title_bar);
		if(contentType==1) {
			// The title reads "my level" only when the id matches the session's user id.
			if(contentId.equals(Session.getUserId(account))) {
				topView.setTitle(R.string.my_level);
			} else{
				topView.setTitle(R.string.user_level);
			}
		} else {
			topView.setTitle(R.string.my_circle_level);
		}

		topView.setRightButtonDrawable(R.drawable.btn_explain);
		topView.setTopTitleViewClickListener(this);
		bindViews();
	}


	private void bindViews(){
		levelText=(TextView)findViewById(R.id.tv_level);
		scoreText=(TextView)findViewById(R.id.tv_score);
		needScoreText=(TextView)findViewById(R.id.tv_need_score);
		rankText=(TextView)findViewById(R.id.tv_rank);
		scoreProgress=(ProgressBar)findViewById(R.id.pb_score);
		voucherLayout = findViewById(R.id.ll_voucher);
		levelLayout=findViewById(R.id.ll_level);
		// Sets the header height to screen width × 184 / 480, multiplying before dividing. For
		// example, a width of 1080 gives 1080*184/480 = 414.
		levelLayout.getLayoutParams().height=ToastUtil.getScreenWidth(this)*184/480;
		// The voucher entry is shown only on the user's own personal page.
		if (contentType == 1 && contentId.equals(Session.getUserId(account))) {
			voucherLayout.setVisibility(View.VISIBLE);
			voucherLayout.setOnClickListener(this);
		} else {
			voucherLayout.setVisibility(View.GONE);
		}
		// Binds the header only when an entry was restored. Otherwise loadPageData binds it later.
		if(levelEntry !=null) {
			bindLevelData(false);
		}
	}

	/**
	 * Only a page-1 load passes animate = true. Restored data is bound without animation.
	 */
	private void bindLevelData(boolean animate) {
		// Example: expOfLevel 500 and exp 120 give 380 points still needed.
		int needScore=levelEntry.getExpOfLevel()-levelEntry.getExp();
		scoreText.setText(getString(R.string.level_point_unit,levelEntry.getExp()));
		needScoreText.setText(getString(R.string.need_exp,needScore));
		String rankUnit="";
		if(contentType==1){
			rankUnit=getString(R.string.personal_rank);
		} else {
			rankUnit=getString(R.string.circle_rank);
		}
		// Ranks above 100 are shown as "100+".
		if(levelEntry.getRank()>100) {
			rankText.setText(rankUnit+"100+");
		} else {
			rankText.setText(rankUnit+levelEntry.getRank());
		}
		levelText.setText("Lv."+levelEntry.getLevel());
		
		// Level 0 is shown as Lv.1 with the level 1 background. Levels other than 0 to 4 keep
		// whatever background the view already has.
		if (levelEntry.getLevel() == 1 || levelEntry.getLevel() == 0) {
			levelText.setBackgroundResource(R.drawable.object_lv1);
			levelText.setText("Lv.1");
		} else if (levelEntry.getLevel() == 2) {
			levelText.setBackgroundResource(R.drawable.object_lv2);
		} else if (levelEntry.getLevel() == 3) {
			levelText.setBackgroundResource(R.drawable.object_lv3);
		} else if (levelEntry.getLevel() == 4) {
			levelText.setBackgroundResource(R.drawable.object_lv4);
		}
		// Checking that expOfLevel is positive keeps the division below from dividing by zero.
		// Example: 120*100/500 = 24. Integer division truncates, so 3*100/500 = 0, and anything
		// under 5 is set to 5 directly with no animation.
		if(levelEntry.getExpOfLevel()>0) {
			int progress=levelEntry.getExp()*100/levelEntry.getExpOfLevel();
			if(progress<5) {
				//达到最小百分比
				scoreProgress.setProgress(5);
			} else {
				if(animate) {
					new ProgressHandler(this).animateTo(progress);
				} else {
					scoreProgress.setProgress(progress);
				}
			}

		} else {
			// When expOfLevel is not positive, the needed-points text is hidden and the bar is
			// filled completely.
			needScoreText.setVisibility(View.INVISIBLE);
			if(animate) {
				//需要异步更新
				new ProgressHandler(this).animateToFull();
			} else {
				scoreProgress.setProgress(100);
			}
		}

	}


	@Override
	protected void onListViewReady(ListView listView) {
		// The adapter wraps experienceList itself, not a copy.
		adapter=new ExperienceAdapter(this,experienceList);
		listView.setAdapter(adapter);
	}



	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.ll_voucher) {
			UserCouponActivity.start(this);
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView view, View clickView, int clickType) {

		// clickType 0 closes the page. clickType 1 opens the rule page for the current type, whose
		// URL is the site base string followed by the rule path.
		if (clickType == 0) {
			finish();
		} else if (clickType == 1) {
			if(contentType==2) {
				WebActivity.start(this, getString(R.string.circle_exp_rule), getString(R.string.about_official_website_content).concat(getString(R.string.circle_exp_rule_help_url)));
			} else {
				WebActivity.start(this, getString(R.string.personal_exp_rule),getString(R.string.about_official_website_content).concat(getString(R.string.personal_exp_rule_help_url)));
			}

		}
	}

	@Override
	protected int getNextPage() {
		if(levelEntry !=null && levelEntry.getHasNext()) {
			return 2;
		}
		return -1;
	}


	private void loadPageData(int page,LevelRankPageListEntry pageEntry) {
		this.levelEntry=pageEntry;
		// Page 1 is a refresh: it animates the bar and clears the list before adding rows, so the
		// new page replaces the old one. Other pages append to the list.
		bindLevelData(page==1);
		if(page==1) {
			//刷新，清空列表
			experienceList.clear();
		}

		// A null log list adds nothing.
		if(pageEntry.getExpList() !=null) {
			experienceList.addAll(pageEntry.getExpList());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onProgress(int page, Object... values) {
		// The first value is the page entry. A null entry is ignored.
		LevelRankPageListEntry data=(LevelRankPageListEntry)values[0];
		if(data !=null) {
			loadPageData(page,data);
		}
	}
	@Override
	protected ApiResult loadInBackground(TaskRunner runner, int page,
			boolean isRefresh) {
		Session.getUserId(account);
		// Example: a refresh, or a load before any entry exists, sends lastId 0. Later pages send
		// the previous entry's lastId.
		long lastId=0;
		// lastId stays 0 for a refresh (page 1) or until an entry has been loaded. Otherwise, the
		// previous entry's last id is sent as the paging cursor.
		if(levelEntry !=null && page != 1) {
			lastId=levelEntry.getLastId();
		}
		ApiResult result;

		result = LevelApi.getLevelRankPage(this, contentType, contentId, lastId, PAGE_SIZE);
		// Only successful results hand their data on through the runner.
		if (result != null && result.isSuccess()) {
			runner.run(result.getData());
		}

		// Failed and null results are still returned to the caller.
		return result;
	}

	@Override
	protected void onDataLoaded(ApiResult data) {
		if (data != null && !data.isSuccess()) {
			
		}
	}

	@Override
	public void onEventMainThread(AppEvent e) {
		// A reset event reloads from page 1, which replaces the list.
		if(e instanceof AppEvent.ResetEvent) {
			requestPage(1, false);
		}
	}
	/**
	 * Fills the bar one point per message, with 20 ms between messages. The activity is held
	 * weakly, and queued messages are dropped once it has been collected. The no-argument Handler
	 * constructor binds to the creating thread's looper, which is the thread that calls
	 * bindLevelData.
	 */
	private static class ProgressHandler extends Handler{
		private static final int MSG_PROGRESS_TO=1;
		private static final int MSG_PROGRESS_FULL=2;
		private final WeakReference<ObjectLevelActivity> activityRef;
		ProgressHandler(ObjectLevelActivity activity) {
			activityRef=new WeakReference<ObjectLevelActivity>(activity);
		}
		public void animateTo(int progress) {
			// A fresh message has arg2 = 0, so the animation starts at 1.
			Message msg=obtainMessage(MSG_PROGRESS_TO);
			msg.arg1=progress;
			sendMessage(msg);
		}

		public void animateToFull() {
			sendMessage(obtainMessage(MSG_PROGRESS_FULL));
		}
		@Override
		public void handleMessage(Message msg) {
			ObjectLevelActivity activity=activityRef.get();
			if(activity==null) {
				return;
			}
			if(msg.what==MSG_PROGRESS_TO) {
				// arg1 carries the target and arg2 the last value set. Example: a target of 24
				// sets 1, 2, … 24 and then stops, about 24 × 20 ms. The bar's max also stops it
				// early.
				int targetProgress=msg.arg1;
				int progress=msg.arg2;
				progress=progress+1;
				activity.scoreProgress.setProgress(progress);

				
				if(progress < activity.scoreProgress.getMax() && progress < targetProgress) {
					Message nextMsg=obtainMessage(MSG_PROGRESS_TO);
					nextMsg.arg1=targetProgress;
					nextMsg.arg2=progress;
					sendMessageDelayed(nextMsg, 20);
				}

			} else if(msg.what==MSG_PROGRESS_FULL) {
				// Counts from 1 up to the bar's max with no other target.
				int progress=msg.arg2+1;
				activity.scoreProgress.setProgress(progress);
				if(progress < activity.scoreProgress.getMax() ) {
					Message nextMsg=obtainMessage(MSG_PROGRESS_FULL);
					nextMsg.arg2=progress;
					sendMessageDelayed(nextMsg, 20);
				}
			}
		}
	}
	/**
	 * Reads the activity's list directly. An item's id is just its position.
	 */
	private static class ExperienceAdapter extends BaseAdapter{

		private final List<LevelExperience> experiences;
		private Activity context;

		public ExperienceAdapter(Activity context,List<LevelExperience> data) {
			this.experiences=data;
			this.context=context;
		}
		@Override
		public int getCount() {
			return experiences.size();
		}

		@Override
		public Object getItem(int position) {
			return experiences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row view is inflated once, and its holder is cached in the view's tag for
			// reuse.
			if(convertView == null) {
				convertView=View.inflate(context, R.layout.item_exp_log, null);
				holder=new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder)convertView.getTag();
			}

			LevelExperience exp=experiences.get(position);
			holder.titleText.setText(exp.getText());
			// The entry's time is treated as milliseconds since the epoch.
			Date date=new Date(exp.getTime());
			holder.dateText.setText(DateFormatUtil.formatDate(date));
			// Each gain is shown with a leading "+".
			holder.scoreText.setText("+"+exp.getIncreasedExp());
			return convertView;
		}

		static class ViewHolder{
			private TextView titleText;
			private TextView dateText;
			private TextView scoreText;
			public ViewHolder(View convertView) {
				titleText=((TextView)convertView.findViewById(R.id.tv_content));
				dateText=((TextView)convertView.findViewById(R.id.tv_date));
				scoreText=((TextView)convertView.findViewById(R.id.tv_score));
			}
		}

	}

}
