/*
 * Lets the signed-in user fill in and publish a match. Each form row opens a picker, an editor or
 * a dialog, and the result is written into the shared Match object and shown in that row. onCreate
 * builds the Match from saved state, a stored draft or a blank, then applies the launch extras
 * once; onActivityResult and the date pickers edit it in place. Validation gates both publishing
 * and preview. Publishing runs PublishTask, which posts the match, records the returned id and
 * starts an upload service when images exist, while leaving unpublished offers to keep the form as
 * a per-user draft.
 */
package com.zebra.android.match;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.User;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.data.UserCache;
import com.zebra.android.movement.PostMovementEditActivity;
import com.zebra.android.movement.PostMovementIntroActivity;
import com.zebra.android.service.UploadMatchService;
import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.user.MyFriendActivity;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.BattleApi;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.AppPrefs;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布活动页面
 */
public class PostMatchActivity extends DialogActivityBase implements View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {
	/**
	 * Boolean extra read in onCreate; when true, a successful publish returns RESULT_OK to the
	 * caller instead of opening MyMatchActivity. Neither launcher in this class sets it.
	 */
	public static final String IS_MATCH_NEW_POST_EXTRA = "EXTRA_IS_MATCHNEWPOST";
	
	/**
	 * Opens the form with its target object fixed. The keys must match those read by
	 * applyLaunchData and onCreate: the id and name become the match object, subjectType goes
	 * under "contant_type", and battleType goes under "contant_index", which is taken as a sports
	 * type id when it is 0 or more. A non-null rankListId is later passed to
	 * BattleApi.createBattle.
	 */
	public static void launch(Context context, SettingsApi account, String objectId,
			String objectName, int battleType, int subjectType,String rankListId) {
		Intent i = new Intent(context, PostMatchActivity.class);
		i.putExtra("constant_id", objectId);
		i.putExtra("constant_name", objectName);
		i.putExtra("contant_type", subjectType);
		i.putExtra("contant_index", battleType);
		if(rankListId != null){
			i.putExtra("cloudconstant_id", rankListId);
		}
		context.startActivity(i);
	}

	/**
	 * Opens the form with no extras, so applyLaunchData changes nothing and the form shows the
	 * stored draft or a blank match.
	 */
	public static void launchNew(Context context, SettingsApi account) {
		Intent i = new Intent(context, PostMatchActivity.class);
		context.startActivity(i);
	}
	
	/**
	 * Request codes routed by onActivityResult. REQUEST_EDIT_THEME is shared by the theme,
	 * address-description and budget editors, and the editor's returned "contant_type" (1, 2 or 3)
	 * tells them apart.
	 */
	private static final int REQUEST_EDIT_THEME = 1;
	private static final int REQUEST_EDIT_TEXT = 2;
	private static final int REQUEST_LOCATION = 3;
	private static final int REQUEST_SPORTS_CLASS = 4;
	private static final int REQUEST_INTRODUCTION = 5;
	private static final int REQUEST_FRIEND = 6;
	private static final int REQUEST_CIRCLE = 7;
	
	static final String PREVIEW_MODE_EXTRA = "PREVIEW_MODE";
	
	// 活动对象 
	private Match match;
	// 活动类型
	private MatchSportsType sportsType;
	// 用户id
	private String userId;
	
	// 活动主题
	private ImageTextItemView themeItem;
	// 活动类型
	private ImageTextItemView classItem;
	// 活动参加者
	private ImageTextItemView participantsItem;
	// 活动开始时间
	private ImageTextItemView startItem;
	// 活动结束时间
	private ImageTextItemView endItem;
	// 活动报名截止时间
	private ImageTextItemView signEndItem;
	// 活动地址
	private ImageTextItemView addressItem;
	// 活动地址描述
	private ImageTextItemView addressDesItem;
	// 活动预算
	private ImageTextItemView budgetItem;
	// 活动详情
	private ImageTextItemView introItem;
	// 活动对象
	private ImageTextItemView objectItem;
	// 活动是否为新建的
	private boolean isNewPost = false;
	
	/**
	 * Session handle from Navigator, used for every Session and UserCache lookup in this class.
	 */
	private SettingsApi account;
	private TopTitleView titleBar;
	
	/**
	 * Taken from the "cloudconstant_id" extra set by launch; it stays null when absent and is
	 * forwarded as-is to createBattle.
	 */
	private String rankListId = null;
	
	
	/**
	 * The Match is chosen in priority order: the saved instance bundle on re-creation, otherwise
	 * the user's stored draft, otherwise a new Match seeded with the user's name and small icon.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_match);
		account = Navigator.getSession(this);
		
		User user = Session.getUser(account);
		// With no logged-in user the activity closes at once, and none of the fields or views are
		// set up.
		if (user == null) {
			finish();
			
		} else {
			isNewPost = getIntent().getBooleanExtra(IS_MATCH_NEW_POST_EXTRA,false);
			rankListId = getIntent().getStringExtra("cloudconstant_id");

			
			userId = user.getUserId();
			
			if(savedInstanceState != null){
				match = savedInstanceState.getParcelable("state_data");
				sportsType = savedInstanceState.getParcelable("state_data2");
			}else{
				match = AppPrefs.getDraftMatch(self,
						user.getUserId());
			}
			
			if (match == null) {
				match = newMatchFor(user);
			}
			
			// Views are bound before applyLaunchData because that method writes into several rows,
			// some of them without null checks.
			bindViews();
			// Launch extras apply only on first creation. After re-creation the restored Match
			// already holds them plus any later edits, and applying them again would overwrite
			// those edits.
			if(savedInstanceState == null){
				applyLaunchData(getIntent());
			}
			// sportsType comes from saved state or applyLaunchData; otherwise it is looked up from
			// match.getType(). The participant and object rows refuse to open while it is still
			// null.
			if(sportsType == null){
				sportsType = MatchDataAccess.getBattleType(PostMatchActivity.this,match.getType());
			}
			showMatchDetails();
			
			// Circle sync runs on the shared pool, off the main thread, and nothing here waits for
			// it to finish.
			if(Session.isLoggedIn(account)){
				ThreadPools.execute(new Runnable() {
					
					@Override
					public void run() {
						CircleActions.syncCircle(PostMatchActivity.this, Session.getUserId(account));
					}
				});
			}
			
		}
	}
	
	/**
	 * These keys must match those read in onCreate. A null field is simply not written: on restore
	 * a missing match becomes a new blank one (the draft is not consulted), and a missing
	 * sportsType is looked up again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(match != null){
			outState.putParcelable("state_data", match);
		}
		if(sportsType != null){
			outState.putParcelable("state_data2", sportsType);
		}
	}

	/**
	 * Only the publisher name and small icon are filled, so the form opens with every editable row
	 * unset.
	 */
	private Match newMatchFor(User user) {
		Match newMatch = new Match();
		newMatch.setPublisherIconUrl(user.getUserIconUrlSmall());
		newMatch.setPublisherName(user.getUserName());
		return newMatch;
	}

	/**
	 * Every row except the title bar sends clicks to onClick, which dispatches on view id; the
	 * title bar reports to onTopTitleClick.
	 */
	private void bindViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		
		themeItem = (ImageTextItemView) findViewOnClick(R.id.match_theme, this);
		classItem = (ImageTextItemView) findViewOnClick(R.id.match_class, this);
		participantsItem = (ImageTextItemView) findViewOnClick(R.id.match_participants, this);
		startItem = (ImageTextItemView) findViewOnClick(R.id.match_start, this);
		endItem = (ImageTextItemView) findViewOnClick(R.id.match_end, this);
		signEndItem = (ImageTextItemView) findViewOnClick(R.id.match_sign_end, this);
		addressItem = (ImageTextItemView) findViewOnClick(R.id.match_address, this);
		addressDesItem = (ImageTextItemView) findViewOnClick(R.id.match_address_des, this);
		budgetItem = (ImageTextItemView) findViewOnClick(R.id.match_budget, this);
		introItem = (ImageTextItemView) findViewOnClick(R.id.match_introduction, this);
		objectItem = (ImageTextItemView) findViewOnClick(R.id.match_object, this);
	}
	
	/**
	 * Copies only the fields that are set into their rows, so unset rows keep their layout text.
	 * Times print only when positive, and the budget is cut to an int, so 120.9 shows as "120".
	 */
	private void showMatchDetails(){
		if(!TextUtils.isEmpty(match.getTheme())){
			themeItem.setText(match.getTheme());
		}
		
		// Participants show only when a type name exists. Subject type 0 shows the fixed personal
		// label instead of the stored subject name.
		if(!TextUtils.isEmpty(match.getTypeName())){
			classItem.setText(match.getTypeName());
			if(!TextUtils.isEmpty(match.getSubjectName())){
				if(match.getSubjectType() == 0){
					participantsItem.setText(getString(R.string.match_participants_personal));
				}else{
					participantsItem.setText(match.getSubjectName());
				}
			}

		}
		
		if(match.getStartingTime() > 0){
			startItem.setText(MatchTextFormatter.formatCnDateTime(match.getStartingTime()));
		}
		
		if(match.getEndTime() > 0){
			endItem.setText(MatchTextFormatter.formatCnDateTime(match.getEndTime()));
		}
		
		if(match.getCloseTime() > 0){
			signEndItem.setText(MatchTextFormatter.formatCnDateTime(match.getCloseTime()));
		}
		
		if(!TextUtils.isEmpty(match.getArea())){
			addressItem.setText(match.getArea());
		}
		
		if(!TextUtils.isEmpty(match.getAddress())){
			addressDesItem.setText(match.getAddress());
		}
		
		if(match.getBudget() > 0 && !TextUtils.isEmpty(String.valueOf(match.getBudget()))){
			budgetItem.setText(String.valueOf((int)match.getBudget()));
		}
		
		if(!TextUtils.isEmpty(match.getIntroduction())){
			introItem.setText(match.getIntroduction());
		}
		
		if(!TextUtils.isEmpty(match.getObjectName())){
			objectItem.setText(match.getObjectName());
		}
	}
	
	/**
	 * 验证发布信息有效性，并提示用户
	 */
	private boolean isInputValid() {
		
		// Checks run in form order and stop at the first failure, so the user sees a single toast
		// naming the first missing field.
		if (TextUtils.isEmpty(match.getTheme())) {
			ToastUtil.show(self, R.string.match_theme_empty);
			return false;
		}
		
		if (TextUtils.isEmpty(match.getTypeName())) {
			ToastUtil.show(self, R.string.request_select_battletype);
			return false;
		}
		
		if (TextUtils.isEmpty(match.getSubjectName())) {
			ToastUtil.show(self, R.string.mactch_subject_request);
			return false;
		}
		
		if(match.getStartingTime() <= 0){
			ToastUtil.show(self, R.string.start_empty);
			return false;
		}
		
		if(match.getEndTime() <= 0){
			ToastUtil.show(self, R.string.end_empty);
			return false;
		}
		
		if(match.getCloseTime() <= 0){
			ToastUtil.show(self, R.string.sign_end_empty);
			return false;
		}
		
		if (TextUtils.isEmpty(match.getArea())) {
			ToastUtil.show(self, R.string.match_address_empty);
			return false;
		}
		
		// The introduction text may be empty as long as at least one image is attached.
		if (TextUtils.isEmpty(match.getIntroduction()) && (match.getImageList() == null || match.getImageList().isEmpty())) {
			ToastUtil.show(self, R.string.match_intro_empty);
			return false;
		}
		
		// Rejects a match whose object is its own subject. With a circle subject (type 1) that
		// means picking the same circle as the object; with a personal subject (type 0) it means
		// picking the user themself.
		if (match.getSubjectType() == 1
				&& match.getObjectId() != null && match.getObjectId().equals(match.getSubjectId())) {
			ToastUtil.show(self, R.string.match_cant_beself);
			return false;
		}
		
		if (match.getSubjectType() == 0 && userId.equals(match.getObjectId())) {
			ToastUtil.show(self, R.string.match_cant_beself);
			return false;
		}

		return true;
	}

	/**
	 * Used by onBackPressed to decide whether to offer a draft save. Any single set field counts
	 * as input, including a sports type id above 0 or any positive time.
	 */
	public boolean hasInput() {
		return !TextUtils.isEmpty(match.getTheme())
				|| !TextUtils.isEmpty(match.getIntroduction())
				|| (match.getImageList() != null && match.getImageList().size() > 0)
				|| match.getType() > 0
				|| !TextUtils.isEmpty(match.getSubjectId())
				|| !TextUtils.isEmpty(match.getObjectId())
				|| (match.getBudget()>0 && !TextUtils.isEmpty(String
						.valueOf(match.getBudget())))
				|| !TextUtils.isEmpty(match.getArea())
				|| !TextUtils.isEmpty(match.getAddress()) || match.getStartingTime() > 0 || match.getEndTime() > 0 || match.getCloseTime() > 0;
	}

	/**
	 * Cancelled results are ignored and leave the match unchanged. Each branch writes the picked
	 * value into match before showing it, so the row and the object stay in step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			String text;
			if(requestCode == REQUEST_LOCATION){
				// The picked point's name becomes the area and its coordinates are stored; the
				// address description is a separate free-text row.
				PoiInfo poiInfo = data.getParcelableExtra("constant_data");
				match.setArea(poiInfo.name);
				match.setLatitude(poiInfo.location.latitude);
				match.setLongitude(poiInfo.location.longitude);
				addressItem.setText(match.getArea());
			}else if(requestCode == REQUEST_EDIT_THEME){
				int type = data.getIntExtra("contant_type", 0);
				String content = data.getStringExtra("contant_value");
				// Type 0 means the editor reported no field, so nothing changes.
				if(type != 0){
					switch (type) {
					case 1:
						themeItem.setText(content);
						match.setTheme(content);
						break;

						
					case 2:
						addressDesItem.setText(content);
						match.setAddress(content);
						break;
						
					case 3:
						// An emptied budget is stored as 0 instead of passing an empty string to
						// Double.valueOf. showMatchDetails and hasInput then treat it as unset
						// because both require a budget above 0.
						if(TextUtils.isEmpty(content)){
							content = "0";
						}
						budgetItem.setText(content);
						match.setBudget(Double.valueOf(content));
						break;

					}
				}
			}else if(requestCode == REQUEST_SPORTS_CLASS){
				MatchSportsType type = data.getParcelableExtra("constant_data");
				sportsType = type;
				match.setType(type.getSportsId());
				match.setTypeName(type.getSportsName());
				classItem.setText(type.getSportsName());
				
				// A circle-only sports type cannot keep a personal subject, so a personal one is
				// cleared and the participants row must be picked again. A circle subject and the
				// chosen object are kept.
				if(type.isCircleOnly()){
					if(match.getSubjectType() == 0){
						match.setSubjectId(null);
						match.setSubjectName(null);
						match.setSubjectIconUrl(null);
						match.setSubjectSmallIconUrl(null);
						
						if (participantsItem != null) {
							participantsItem.setText("");
						}
					}
				}
			}else if(requestCode == REQUEST_INTRODUCTION){
				// Both values are replaced with whatever the editor returned; either may be null
				// if the editor left its extra out.
				text = data.getStringExtra("cloudconstant_CONTENT");
				ArrayList images = data.getParcelableArrayListExtra("cloudconstant_data");
				match.setImageList(images);
				match.setIntroduction(text);
				introItem.setText(text);
				
			}else if(requestCode == REQUEST_CIRCLE){
				// Circle and friend results both fill the object fields. Which picker was opened
				// depends on the subject type checked in onClick.
				CircleInfo circle = data.getParcelableExtra("constant_data");
				match.setObjectId(circle.getCircleId());
				match.setObjectName(circle.getName());
				objectItem.setText(circle.getName());
			}else if(requestCode == REQUEST_FRIEND){
				User f = data.getParcelableExtra("constant_data");
				match.setObjectId(f.getUserId());
				match.setObjectName(f.getUserName());
				objectItem.setText(f.getUserName());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Handles three launch forms. A User parcelable makes that friend the object and the user the
	 * personal subject. A CircleInfo parcelable makes that circle the object and sets a circle
	 * subject, which is not chosen yet. Otherwise the id and name extras from launch are used, and
	 * the rows they fill are locked.
	 */
	private void applyLaunchData(final Intent i) {
		Parcelable data = i.getParcelableExtra("constant_data");
		if (data != null) {
			if (data instanceof User) {
				User f = (User) data;
				match.setObjectId(f.getUserId());
				match.setObjectName(f.getUserName());
				
				if(objectItem != null){
					objectItem.setText(f.getUserName());
				}
				
				// 属主为个人，默认为个人参与
				User self = Session.getUser(account);
				match.setSubjectId(self.getUserId());
				match.setSubjectIconUrl(self.getUserIconUrl());
				match.setSubjectSmallIconUrl(self.getUserIconUrlSmall());
				match.setSubjectName(self.getUserName());
				
				if(participantsItem != null){
					participantsItem.setText(getString(R.string.match_participants_personal));
				}
				
				match.setSubjectType(0);
			} else if (data instanceof CircleInfo) {
				CircleInfo f = (CircleInfo) data;
				match.setObjectId(f.getCircleId());
				match.setObjectName(f.getName());

				// A personal subject left over from the draft is cleared, so the participants row
				// must be filled again before validation passes.
				if(match.getSubjectType() == 0){
					match.setSubjectId(null);
					match.setSubjectName(null);
					match.setSubjectIconUrl(null);
					match.setSubjectSmallIconUrl(null);
					
					if(participantsItem != null){
						participantsItem.setText(null);
					}
				}
				
				if(objectItem != null){
					objectItem.setText(f.getName());
				}
				
				match.setSubjectType(1);
			}

		} else if (i.hasExtra("constant_id")) {
			String objectId = i.getStringExtra("constant_id");
			String objectName = i.getStringExtra("constant_name");
			match.setObjectId(objectId);
			match.setObjectName(objectName);

			int type = i.getIntExtra("contant_type", 0);
			match.setSubjectType(type);
			
			// The default -1 marks a missing extra. Values of 0 and above are stored as the sports
			// type, looked up for a name, and the class row is disabled. For example, battleType 3
			// sets type 3 and shows the name found for it.
			int index = i.getIntExtra("contant_index", -1);
			if(index >= 0){
				match.setType(index);
				MatchSportsType sportsType = MatchDataAccess.getBattleType(PostMatchActivity.this,match.getType());
				if(sportsType != null){
					match.setTypeName(sportsType.getSportsName());
					classItem.setText(sportsType.getSportsName());
				}
				classItem.setEnabled(false);
				// The local lookup shadows the field, so it is copied here; a failed lookup stores
				// null.
				this.sportsType = sportsType;
			}

			
			// Type 1 leaves the participants row open for a circle choice. Type 0 fixes the user
			// as the subject and disables the row. Any other value changes neither.
			if(type == 1){
				match.setSubjectId(null);
				match.setSubjectName(null);
				match.setSubjectIconUrl(null);
				match.setSubjectSmallIconUrl(null);
				
				participantsItem.setText("");
				
			}else if(type == 0){
				User u = Session.getUser(account);
				match.setSubjectId(u.getUserId());
				match.setSubjectName(u.getUserName());
				match.setSubjectIconUrl(u.getUserIconUrl());
				match.setSubjectSmallIconUrl(u.getUserIconUrlSmall());
				
				participantsItem.setText(getString(R.string.match_participants_personal));
				participantsItem.setEnabled(false);
			}
			
			match.setSubjectType(type);

			objectItem.setText(objectName);
			objectItem.setEnabled(false);

		}

	}

	/**
	 * Dispatches on the clicked row id. Text rows open editor activities whose results come back
	 * through onActivityResult; the time rows open date pickers whose listeners write the match
	 * directly.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.match_theme) {
			Intent i = new Intent(self, PostMovementEditActivity.class);
			i.putExtra("cloudconstant_ispostmatch", true);
			i.putExtra("contant_type", 1);
			// The current value is sent only when it is non-empty, so the editor opens blank for a
			// new field.
			if(!TextUtils.isEmpty(match.getTheme())){
				i.putExtra("contant_value", match.getTheme());
			}
			startActivityForResult(i, REQUEST_EDIT_THEME);
		} else if (id == R.id.match_class) {
			Intent i = new Intent(this, MatchClassActivity.class);
			i.putExtra("cloudconstant_title", getString(R.string.select_class_title));
			i.putExtra("cloudconstant_ispostmatch", true);
			startActivityForResult(i, REQUEST_SPORTS_CLASS);
		} else if (id == R.id.match_participants) {
			// Participants need a sports type first, because the participant list depends on
			// whether that type is circle-only.
			if(sportsType == null){
				ToastUtil.show(this, R.string.request_select_battletype);
			}else{
				showParticipantPicker();
			}
		} else if (id == R.id.match_start) {
			// With an end time set, that end is passed as maxDate, and a start on the end's
			// calendar day or later is refused. For example, with the end at day D 18:00, a start
			// at D 09:00 is refused as same-day, while D-1 09:00 is stored.
			if(match.getEndTime() > 0){
				showDateTimePicker(new SlideDateTimeListener() {
					
					@Override
					public void a(Date date) {
						if (MatchTextFormatter.isSameDay(
								match.getEndTime(), date.getTime())
								|| date.getTime() > match.getEndTime()) {
							ToastUtil.show(PostMatchActivity.this, getString(R.string.un_start_time_1));
						} else {
							match.setStartingTime(date.getTime());
							startItem.setText(MatchTextFormatter.formatCnDateTime(date));
						}
					}
				}, null, new Date(match.getEndTime()));
			}else{
				// With no end time set, the chosen start is stored without checks.
				showDateTimePicker(new SlideDateTimeListener() {
					
					@Override
					public void a(Date date) {
						match.setStartingTime(date.getTime());
						startItem.setText(MatchTextFormatter.formatCnDateTime(date));
					}
				},null,null);
			}
		} else if (id == R.id.match_end) {
			// The floor for the end picker comes from the start time or the close time. The three
			// outer conditions exclude one another (start > close, close > start, both unset), so
			// one tap opens at most one picker.
			if(match.getStartingTime() > 0){
				// 开始时间大于报名截止时间以及系统当前时间，判定开始时间为最小时间
				if(match.getStartingTime() > match.getCloseTime() && match.getStartingTime() > System.currentTimeMillis()){
					showDateTimePicker(new SlideDateTimeListener() {
						
						@Override
						public void a(Date date) {
							// A same-day end is refused. With the start at D 10:00, an end at D
							// 20:00 gets un_end_time_2, and D+1 08:00 is stored.
							if (MatchTextFormatter.isSameDay(
									match.getStartingTime(), date.getTime())
									|| date.getTime() < match.getStartingTime()) {
								ToastUtil.show(PostMatchActivity.this, getString(R.string.un_end_time_2));
							} else {
								match.setEndTime(date.getTime());
								endItem.setText(MatchTextFormatter.formatCnDateTime(date));
							}
						}
					}, new Date(match.getStartingTime()), null);
					
				// 开始时间大于报名截止时间以及小于系统当前时间，判定系统当前时间为最小时间
				}else if(match.getStartingTime() > match.getCloseTime() && match.getStartingTime() < System.currentTimeMillis()){
					showDateTimePicker(new SlideDateTimeListener() {
						
						@Override
						public void a(Date date) {
							// Here the floor is now rather than the past start, so an end today or
							// earlier is refused.
							if (MatchTextFormatter.isSameDay(
									System.currentTimeMillis(), date.getTime())
									|| date.getTime() < System.currentTimeMillis()) {
								ToastUtil.show(PostMatchActivity.this, getString(R.string.un_end_time_1));
							} else {
								match.setEndTime(date.getTime());
								endItem.setText(MatchTextFormatter.formatCnDateTime(date));
							}
						}
					}, new Date(System.currentTimeMillis()), null);
				}
			}
			
			if(match.getCloseTime() > 0){
				// 报名截止时间大于开始时间并且大于系统当前时间，判定报名截止时间为最小时间
				if(match.getCloseTime() > match.getStartingTime() && match.getCloseTime() > System.currentTimeMillis()){
					showDateTimePicker(new SlideDateTimeListener() {
						
						@Override
						public void a(Date date) {
							// An end on the close time's day snaps to the close time itself rather
							// than the picked hour. For example, with close at D 12:00, picking D
							// 18:00 stores D 12:00.
							if (MatchTextFormatter.isSameDay(
									match.getCloseTime(), date.getTime())) {
								match.setEndTime(match.getCloseTime());
								endItem.setText(MatchTextFormatter.formatCnDateTime(match.getCloseTime()));
							} else if(date.getTime() < match.getCloseTime()){
								ToastUtil.show(PostMatchActivity.this, getString(R.string.un_end_time_3));
							} else {
								match.setEndTime(date.getTime());
								endItem.setText(MatchTextFormatter.formatCnDateTime(date));
							}
						}
					}, new Date(match.getCloseTime()), null);
					
				// 报名截止时间大于开始时间并且小于系统当前时间，判定系统当前时间为最小时间
				}else if(match.getCloseTime() > match.getStartingTime() && match.getCloseTime() < System.currentTimeMillis()){
					showDateTimePicker(new SlideDateTimeListener() {
						
						@Override
						public void a(Date date) {
							if (MatchTextFormatter.isSameDay(
									System.currentTimeMillis(), date.getTime())
									|| date.getTime() < System.currentTimeMillis()) {
								ToastUtil.show(PostMatchActivity.this, getString(R.string.un_end_time_1));
							} else {
								match.setEndTime(date.getTime());
								endItem.setText(MatchTextFormatter.formatCnDateTime(date));
							}
						}
					}, new Date(System.currentTimeMillis()), null);
				}
			}
			
			// 开始时间和报名截止时间均没有填写时，判定系统当前时间为最小时间
			if(match.getStartingTime() <= 0 && match.getCloseTime() <= 0){
				showDateTimePicker(new SlideDateTimeListener() {
					
					@Override
					public void a(Date date) {
						if (MatchTextFormatter.isSameDay(
								System.currentTimeMillis(), date.getTime())
								|| date.getTime() < System.currentTimeMillis()) {
							ToastUtil.show(PostMatchActivity.this, getString(R.string.un_end_time_1));
						} else {
							match.setEndTime(date.getTime());
							endItem.setText(MatchTextFormatter.formatCnDateTime(date));
						}
					}
				}, new Date(System.currentTimeMillis()), null);
			}
		} else if (id == R.id.match_sign_end) {
			// The close time must fall after today. When an end time is set it also caps the
			// close: a pick on the end's day snaps to the end time itself, and a later pick is
			// refused. For example, with the end at D 18:00, picking D 09:00 stores D 18:00, and
			// D-1 09:00 is stored as picked.
			if(match.getEndTime() > 0){
				showDateTimePicker(new SlideDateTimeListener() {
					
					@Override
					public void a(Date date) {
						// 报名截止时间小于系统当前时间 提示重新选择时间
						if (MatchTextFormatter.isSameDay(
								System.currentTimeMillis(), date.getTime())
								|| date.getTime() < System.currentTimeMillis()) {
							ToastUtil.show(PostMatchActivity.this, getString(R.string.un_close_time_1));
						} else {
							if(MatchTextFormatter.isSameDay(match.getEndTime(), date.getTime())){
								match.setCloseTime(match.getEndTime());
								signEndItem.setText(MatchTextFormatter.formatCnDateTime(match.getEndTime()));
							}else if (date.getTime() > match.getEndTime()) {
								ToastUtil.show(PostMatchActivity.this, getString(R.string.un_close_time_2));
							} else {
								match.setCloseTime(date.getTime());
								signEndItem.setText(MatchTextFormatter.formatCnDateTime(date));
							}
						}
					}
				}, new Date(System.currentTimeMillis()), new Date(match.getEndTime()));
			}else{
				showDateTimePicker(new SlideDateTimeListener() {
					
					@Override
					public void a(Date date) {
						// 报名截止时间小于系统当前时间 提示重新选择时间
						if (MatchTextFormatter.isSameDay(
								System.currentTimeMillis(), date.getTime())
								|| date.getTime() < System.currentTimeMillis()) {
							ToastUtil.show(PostMatchActivity.this, getString(R.string.un_close_time_1));
						} else {
							match.setCloseTime(date.getTime());
							signEndItem.setText(MatchTextFormatter.formatCnDateTime(date));
						}
					}
				},new Date(System.currentTimeMillis()),null);
			}
		} else if (id == R.id.match_address) {
			// The current coordinates go out with the request, and the reply comes back as a
			// PoiInfo under "constant_data".
			Intent i = new Intent(self, LocationActivity.class);
			i.putExtra("EXTRA_LAT", match.getLatitude());
			i.putExtra("EXTRA_LNG", match.getLongitude());
			startActivityForResult(i, REQUEST_LOCATION);
		} else if (id == R.id.match_address_des) {
			Intent i = new Intent(self, PostMovementEditActivity.class);
			i.putExtra("contant_type", 2);
			if(!TextUtils.isEmpty(match.getAddress())){
				i.putExtra("contant_value", match.getAddress());
			}
			startActivityForResult(i, REQUEST_EDIT_THEME);
		} else if (id == R.id.match_budget) {
			// The stored budget is sent as an int string, dropping any fraction. The match is
			// marked with 1 through setOnLineOrTheLine before the editor opens, whether or not the
			// edit is later confirmed.
			Intent i = new Intent(self, PostMovementEditActivity.class);
			i.putExtra("contant_type", 3);
			if(match.getBudget() > 0 && !TextUtils.isEmpty(String.valueOf(match.getBudget()))){
				i.putExtra("contant_value", String.valueOf((int)match.getBudget()));
			}
			i.putExtra("EXTRA_IS_ONLINE", false);
			i.putExtra("cloudconstant_ispostmatch", true);
			match.setOnLineOrTheLine(1);
			startActivityForResult(i, REQUEST_EDIT_THEME);
		} else if (id == R.id.match_introduction) {
			Intent i = new Intent(self, PostMovementIntroActivity.class);
			i.putExtra("cloudconstant_ispostmatch", true);
			if(match.getImageList() != null){
				// getImageList must hold an ArrayList here; any other List type makes the cast
				// throw ClassCastException.
				i.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<? extends Parcelable>) match.getImageList());
			}
			if(!TextUtils.isEmpty(match.getIntroduction())){
				i.putExtra("cloudconstant_CONTENT", match.getIntroduction());
			}
			startActivityForResult(i, REQUEST_INTRODUCTION);
		} else if (id == R.id.match_object) {
			// The object picker needs a sports type and a chosen subject, so the order is class,
			// then participants, then object.
			if(sportsType == null){
				ToastUtil.show(this, R.string.request_select_battletype);
			}else{
				if(match.getSubjectId() == null){
					ToastUtil.show(this, R.string.mactch_subject_request);
				}else{
					// The picker follows the subject type: a personal subject chooses a friend and
					// a circle subject chooses a circle. Their results arrive as REQUEST_FRIEND or
					// REQUEST_CIRCLE.
					if(match.getSubjectType() == 0){
						Intent intent = new Intent(this,MyFriendActivity.class);
						intent.putExtra("cloudconstant_ispostmatch", true);
						startActivityForResult(intent, REQUEST_FRIEND);
					}else{
						Intent intent = new Intent(this,MatchCircleActivity.class);
						startActivityForResult(intent, REQUEST_CIRCLE);
					}
				}
				
			}
		}
	}

	/**
	 * 展示参加人选择对话框
	 * （选择个人或者一个圈子）
	 */
	private void showParticipantPicker() {
		// Lists the circles UserCache returns for this account through a ParticipantAdapter. For a
		// circle-only sports type with no such circles, a tip is shown instead of the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.match_participants);

		List<CircleInfo> circles = UserCache.getCirclesOfType(
				this, account, 6);
		if(sportsType != null && sportsType.isCircleOnly() && (circles == null || circles.isEmpty())){
			ToastUtil.show(this, R.string.match_apply_battle_tips);
			return;
		}else{
			builder.setAdapter(new ParticipantAdapter(circles,sportsType), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clicked index maps differently per layout. For circle-only types it
					// indexes circles directly; otherwise row 0 is the personal choice and row n
					// is circles[n-1]. For example, with circles [A, B] and a type that is not
					// circle-only, which 2 picks B.
					User self = Session.getUser(account);
					if(sportsType != null && sportsType.isCircleOnly()){
						// Switching between a personal and a circle subject clears the object,
						// because the object is a friend in one case and a circle in the other.
						if(match.getSubjectType() == 0){
							match.setObjectId(null);
							match.setObjectName(null);
							objectItem.setText("");
						}
						
						match.setSubjectType(1);
						match.setSubjectName(circles.get(which).getName());
						match.setSubjectId(circles.get(which).getCircleId());
						match.setSubjectIconUrl(self.getUserIconUrl());
						match.setSubjectSmallIconUrl(self.getUserIconUrlSmall());
						participantsItem.setText(circles.get(which).getName());
					}else{
						if(which == 0){
							if(match.getSubjectType() == 1){
								match.setObjectId(null);
								match.setObjectName(null);
								objectItem.setText("");
							}
							
							match.setSubjectType(0);
							match.setSubjectName(self.getUserName());
							match.setSubjectId(self.getUserId());
							match.setSubjectIconUrl(self.getUserIconUrl());
							match.setSubjectSmallIconUrl(self.getUserIconUrlSmall());
							
							participantsItem.setText(getString(R.string.match_participants_personal));
						}else{
							if(match.getSubjectType() == 0){
								match.setObjectId(null);
								match.setObjectName(null);
								objectItem.setText("");
							}
							
							CircleInfo circle = circles.get(which - 1);
							match.setSubjectType(1);
							match.setSubjectName(circle.getName());
							match.setSubjectId(circle.getCircleId());
							match.setSubjectIconUrl(circle.getPortraitUrl());
							match.setSubjectSmallIconUrl(circle.getPortraitThumbnailUrl());
							
							participantsItem.setText(circles.get(which - 1).getName());
						}
					}
					
				}
			});
			
			builder.show();
		}
	}

	/**
	 * Every date picker in this class goes through here. The listener and both bound dates, either
	 * of which may be null, are handed to the builder along with the current date and the main
	 * colour.
	 */
	private void showDateTimePicker(SlideDateTimeListener listener, Date minDate, Date maxDate) {
		new SlideDateTimePicker.Builder(self.getSupportFragmentManager())
		.a(listener)
		.a(new Date())
		.b(getResources().getColor(R.color.main_color))
		.b(minDate)
		.c(maxDate)
		.a()
		.a();
	}

	/**
	 * A match that already has an activity id leaves without touching the draft. Otherwise, a form
	 * with any input asks whether to keep it: confirming saves the draft under the user's id for
	 * onCreate to reload, and declining deletes it. An empty form deletes the stored draft and
	 * closes.
	 */
	@Override
	public void onBackPressed() {
		if (!TextUtils.isEmpty(match.getActivityId())) {
			super.onBackPressed();
		} else if (hasInput()) {
			AlertDialogBuilder builder = new AlertDialogBuilder(self);
			builder.setMessage(getString(R.string.match_need_draft));
			builder.create();
			builder.setTitle("");
			
			builder.getDialog().setPositiveListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					AppPrefs.saveDraftMatch(self, userId, match);
					finish();
				}
			});
			
			builder.getDialog().setNegativeListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					AppPrefs.clearDraftMatch(self, userId);
					finish();
				}
			});
			
		} else {
			AppPrefs.clearDraftMatch(self, userId);
			finish();
		}
	}
	
	/**
	 * From Honeycomb on, the task runs on the shared pool executor; older releases use the plain
	 * execute path.
	 */
	private void submitMatch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new PublishTask(match).executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new PublishTask(match).execute();
		}
	}
	
	/**
	 * In new-post mode the caller receives RESULT_OK. Otherwise MyMatchActivity opens on its post
	 * tab, flagged as a new post, and this form closes.
	 */
	private void finishPosting(String matchId) {
		if(isNewPost){
			setResult(RESULT_OK);
			finish();
		}else{
			Intent intent = new Intent(self, MyMatchActivity.class);
            intent.putExtra("show_post_tab", true);
            intent.putExtra("isnew_post", true);
            startActivity(intent);
			finish();
		}
		finish();
	}

	/**
	 * Holds the same Match instance as the activity, so the id set in postMatch is also visible to
	 * the activity. postMatch runs from doInBackground, and handleResult runs from onPostExecute.
	 */
	private class PublishTask extends BaseTask<Void, Object, ApiResult> {
		private final Match match;
		
		public PublishTask(Match match) {
			super(PostMatchActivity.this);
			this.match = match;
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			// 提交到服务器
			return postMatch(params);
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			// 后续处理
			handleResult(result);
		}
		
		
		/**
		 * Images go to UploadMatchService only after the server call succeeded, so the service
		 * receives a match that already carries the new id.
		 */
		protected void handleResult(ApiResult result) {
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				// 有图片时启动后台上传
				if(match.getImageList() != null && !match.getImageList().isEmpty()){
					Intent intent = new Intent(self, UploadMatchService.class);
					intent.putExtra("cloudconstant_data", match);
					intent.putParcelableArrayListExtra("EXTRA_LIST", (ArrayList<? extends Parcelable>) match.getImageList());
					startService(intent);
				}
				
				// 关闭发布界面
				finishPosting(match.getActivityId());
			} else {
				// A null or failed result is shown through ApiClient, and the form stays open for
				// another try.
				ApiClient.showResultError(self, result);
			}
		}
		
		protected ApiResult postMatch(Void... params) {
			// 调用接口
			String matchId;
			
			ApiResult result = BattleApi.createBattle(self, userId, match,rankListId);
			if (result != null && result.isSuccess()) {
				// On success, the result data is cast to String and used as the new match id.
				matchId = (String) result.getData();
				// 清除草稿箱
				if(TextUtils.isEmpty(match.getActivityId())){
					AppPrefs.clearDraftMatch(self, userId);
				}
				
				// The previous id is kept so a locally stored copy can be updated under its old
				// key. Without one, the match is added as new.
				String oldMatchId = match.getActivityId();
				match.setActivityId(matchId);
				
				// 有多媒体上传，先保存动态
				if(match.getImageList() != null && !match.getImageList().isEmpty()){
					match.setPostStatus(ActivityObject.PostStatus.POSTING);
					if(oldMatchId != null){
						MatchDataAccess.saveMatch(PostMatchActivity.this, userId, oldMatchId, match);
					}else{
						MatchDataAccess.addMatch(PostMatchActivity.this, userId, match);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Row layout must agree with the click handler in showParticipantPicker. For circle-only types
	 * the rows are just the circles; otherwise a personal row sits at position 0 and shifts the
	 * circles down by one, so two circles give two or three rows.
	 */
	private class ParticipantAdapter extends BaseAdapter{
		private final List<CircleInfo> items;
		private MatchSportsType sportsType;
		
		public ParticipantAdapter(List<CircleInfo> items,MatchSportsType sportsType){
			this.items = items;
			this.sportsType = sportsType;
		}
		
		@Override
		public int getCount() {
			if(sportsType.isCircleOnly()){
				return items.size();
			}else{
				// A null list still yields the single personal row.
				return items == null ? 1 : items.size() + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			if(sportsType.isCircleOnly()){
				return items.get(position);
			}else{
				return position == 0 ? null : items.get(position - 1);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(PostMatchActivity.this, R.layout.item_text, null);
			}
			
			TextView name = (TextView) convertView.findViewById(R.id.tv_name);
			if(sportsType.isCircleOnly()){
				name.setText(items.get(position).getName());
				name.setTextColor(getResources().getColor(R.color.text_color_black));
			}else{
				// The personal row is shown in green, and circle rows in black.
				if(position == 0){
					name.setText(R.string.match_participants_personal);
					name.setTextColor(getResources().getColor(R.color.text_color_green));
				}else{
					name.setText(items.get(position - 1).getName());
					name.setTextColor(getResources().getColor(R.color.text_color_black));
				}
			}
			return convertView;
		}
		
	}

	/**
	 * Index 0 acts as back, with its draft prompt. Index 1 publishes after validation and a
	 * confirmation dialog. Index 2 opens a preview of the unsaved match after the same validation.
	 */
	@Override
	public void onTopTitleClick(TopTitleView view, View clickView, int clickIndex) {
		if(clickIndex == 0){
			onBackPressed();
		}else if(clickIndex == 1){
			if(isInputValid()){
				// 发布
				AlertDialogBuilder builder = new AlertDialogBuilder(self);
				builder.setMessage(getString(R.string.match_publish_tip));
				builder.create();
				builder.setTitle("");
				
				// Publishing starts only from the positive button; no negative listener is set
				// here, so declining does nothing to the match.
				builder.getDialog().setPositiveListener(new ConfirmDialog.ConfirmListener() {
					
					@Override
					public void onConfirm(ConfirmDialog dialog) {
						submitMatch();
					}
				});
			}
		}else if(clickIndex == 2){
			if(isInputValid()){
				// 预览
				MatchDetailActivity.start(this, match, true);
			}
		}
	}
}
