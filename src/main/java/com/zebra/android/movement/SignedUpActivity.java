/*
 * Lists the users signed up for one movement, loading them page by page through the refresh-list
 * base class and showing checked, unchecked and total counts. The movement comes from the intent,
 * and its embedded sign-up list fills the screen before the first request. Background loads pass
 * each result's data to runner.run; onProgress casts its first value to MovementSignUpPageList and
 * hands it to updatePageList, which replaces or extends the shared users list. The count header,
 * the title bar's right buttons and the adapter's extra flag are enabled only for the movement's
 * publisher or when the launch flag is set.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ActivityApi;
import app.http.ApiResult;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementSignUpPageList;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.user.PersonalInfoSetActivity;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class SignedUpActivity extends RefreshListActivityBase implements
		AdapterView.OnItemClickListener, TopTitleView.OnTopTitleViewClickListener {
	
	public static void start(Activity activity, Movement movement) {
		startWithFlag( activity, movement, false);
	}
	
	public static void startWithFlag(Activity activity, Movement movement, boolean flag) {
		Intent intent = new Intent(activity, SignedUpActivity.class);
		intent.putExtra("constant_data", movement);
		// The flag is stored only when true; onCreate reads it back with false as the default.
		if (flag){
			intent.putExtra("contant_flag", true);
		}
		activity.startActivity(intent);
	}
	
	private final static int PAGE_SIZE = 20;
	
	private SettingsApi userSession;
	
	private Movement movement;
	private MovementSignUpPageList pageList;
	private final List<MovementSignUpUser> users = new ArrayList<MovementSignUpUser>();
	private SignedUpAdapter adapter;
	
	private TextView checkedCountView;
	private TextView uncheckedCountView;
	private TextView signCountView;
	private boolean readOnly;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    userSession = Navigator.getSession(this);
			
		// get activity data
		movement = (Movement) getIntent().getParcelableExtra("constant_data");
		// Without a movement there is nothing to list, so the screen closes before any view setup.
		if (movement == null) {
			finish();
			return;
		}
		
		readOnly = getIntent().getBooleanExtra("contant_flag", false);
		// A first start seeds the list from the movement; a recreated screen uses the saved users
		// and page state instead.
		if (savedInstanceState == null) {
			if (movement.getSignUpUserList() != null) {
				this.users.addAll(movement.getSignUpUserList());
			}
			
		} else {
			List<MovementSignUpUser> users = savedInstanceState.getParcelableArrayList("state_listdata");
			if (users != null && !users.isEmpty()) {
				this.users.addAll(users);
			}
			
			pageList = savedInstanceState.getParcelable("state_data");
		}
		
		initViews(savedInstanceState);
		
		// After recreation no request is made here; the restored users and page list are shown as
		// they are.
		if (savedInstanceState == null) {
			// first exec
			loadPage(1, false);
		}
	}
	
	@Override
	protected int close() {
		return R.layout.activity_movement_user;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (!users.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) users);
		}
		if (pageList != null) {
			outState.putParcelable("state_data", pageList);
		}
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		TopTitleView viewTopTitle = (TopTitleView) findView(R.id.title_bar);
		viewTopTitle.setTopTitleViewClickListener(this);
		
		checkedCountView = (TextView) findView(R.id.checked_count);
		uncheckedCountView = (TextView) findView(R.id.unchecked_count);
		signCountView = (TextView) findView(R.id.sign_count);
		
		boolean sign = false;
		String userId = Session.getUserId(userSession);
		// sign stays false when the movement has no publisher id, even with readOnly set.
		// Otherwise it is true for readOnly or when the current user published the movement.
		if (movement.getPublisherUserId() != null) {
			sign = readOnly || movement.getPublisherUserId().equals(userId);
		}
		View llInfo = findViewById(R.id.ll_info);
		View lineTop = findViewById(R.id.line_top);
		llInfo.setVisibility(sign ? View.VISIBLE : View.GONE);
		lineTop.setVisibility(sign ? View.VISIBLE : View.GONE);
		if(!sign)
			viewTopTitle.hideRightButtons();
	}

	@Override
	protected void onListViewReady(ListView listView) {
		listView.setOnItemClickListener(this);
		boolean isMine = false;
		if (movement.getPublisherUserId() != null) {
			String userId = Session.getUserId(userSession);
			isMine = movement.getPublisherUserId().equals(userId);
		}
		// Same rule as sign in initViews: the adapter gets true for readOnly or for the publisher.
		adapter = new SignedUpAdapter(this, userSession, users, readOnly || isMine ? true:false);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		MovementSignUpUser item = (MovementSignUpUser) parent.getItemAtPosition(position);
		// Tapping your own entry opens profile editing; any other entry opens that user's info.
		if (item.getUserId().equals(Session.getUserId(userSession))) {
			startActivity(new Intent(this, PersonalInfoSetActivity.class));
		}else{
			Navigator.startUserInfoWithUser(this, item.toUser());
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView views, View view, int flag) {
		if (flag == TopTitleView.ACTION_LEFT) {
			finish();
		} else if (flag == TopTitleView.ACTION_RIGHT) {
			// Reloads page 1 as a refresh, so loadInBackground skips the extra full-list request.
			loadPage(1, true);
		}
	}
	
	@Override
	protected boolean isEmpty() {
		return users.isEmpty();
	}
	
	@Override
	protected int getLoadMorePage() {
		// -1 means there are no more pages; otherwise this is the page after the last one loaded,
		// for example 3 after page 2.
		return pageList == null || !pageList.getHasNext() ? -1 : pageList.getPageNo() + 1;
	}
	
	private void updatePageList(MovementSignUpPageList pageList) {
		this.pageList = pageList;
		// Page 1 replaces the list so a reload does not duplicate entries; later pages are
		// appended.
		if (pageList.getPageNo() == 1) {
			users.clear();
		}
		List<MovementSignUpUser> items = pageList.getSignUpUsers();
		if (items != null) {
			users.addAll(items);
		}

		adapter.notifyDataSetChanged();

		checkedCountView.setText(String.valueOf(pageList.getCheckedNumber()));
		uncheckedCountView.setText(String.valueOf(pageList.getNoCheckNumber()));
		signCountView.setText(String.valueOf(pageList.getTotalNumber()));
	}
	
	@Override
	protected void onProgress(final int page, final Object obj, final Object... values) {
		updatePageList((MovementSignUpPageList) values[0]);
	}
	
	@Override
	protected ApiResult loadInBackground(TaskRunner runner, final int page, boolean pullToRefresh, Object param) {
		String userId = Session.getUserId(userSession);
		ApiResult result;
		
		// Only a non-refresh load of page 1 also fetches the whole sign-up list before the paged
		// request; both results are passed to runner.run.
		if (page == 1 && !pullToRefresh) {
			result = ActivityApi.getSignUpList(self, movement.getActivityId());

			if (result != null && result.isSuccess()) {
				runner.run(result.getData());
			}
		}
		
		result = ActivityApi.getSignUpListPage(self, movement.getActivityId(), page, PAGE_SIZE);
		
		if (result != null && result.isSuccess()) {
			runner.run(result.getData());
		}
		
		return result;
	}
	
	@Override
	protected void onResult(ApiResult result) {
		if (result == null || !result.isSuccess()) {
			return;
		}
		
		MovementSignUpPageList pageList = (MovementSignUpPageList) result.getData();
		// When the server reports no next page, a full page still counts as having one. Example:
		// 20 users returned sets hasNext to true, and 13 sets it to false.
		if (!pageList.getHasNext()) {
			boolean hasNext = pageList.getSignUpUsers() != null && pageList.getSignUpUsers().size() >= PAGE_SIZE;
			pageList.setHasNext(hasNext);
		}
	}
	
}
