/*
 * Base for the app's activities. On create, a logged-in user whose core service is not running
 * gets the system account ensured. onStart runs a daily sign-in check on every screen except the
 * splash and ad activities, and onResume and onPause report to StatisticsAgent. The daily check
 * compares the formatted last sign-in time with the current time and, when they differ, calls the
 * sign-in API on the thread pool. It stores the time on success or on code -412, and on success
 * shows the returned level info in a toast on the UI thread.
 */
package com.zebra.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.zebra.android.adv.AdvActivity;
import com.zebra.android.bo.LevelInfo;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.ui.SplashActivity;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import app.stats.StatisticsAgent;

import app.concurrent.ThreadPools;

import app.util.DateFormatUtil;
import app.util.ToastUtil;

import java.util.Date;

public abstract class ActivityBase extends FragmentActivity {

	/**
	 * Refers to this activity once onCreate has run; it is null before that.
	 */
	protected ActivityBase self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		if (Session.isLoggedIn(this)
				&& !ToastUtil.isServiceRunning(this,
						ZebraCoreService.class.getName())) {
			SystemAccountUtils.ensureSystemAccount(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(!(this instanceof SplashActivity) && !(this instanceof AdvActivity)){
			checkDailySignIn();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsAgent.onPause(this);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		return (T) findViewById(viewId);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findViewOnClick(int viewId,
			View.OnClickListener listener) {
		// An id not found in the layout gives null here, and the next line then throws a
		// NullPointerException.
		T v = findView(viewId);
		v.setOnClickListener(listener);
		return v;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findChildView(View parent, int viewId) {
		return (T) parent.findViewById(viewId);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findChildViewOnClick(View parent, int viewId,
			View.OnClickListener listener) {
		T v = findChildView(parent, viewId);
		v.setOnClickListener(listener);
		return v;
	}


	// ==================================EveryDaySign==============================================================
	private void checkDailySignIn(){
		final SettingsApi session = Navigator.getSession(this);
 		String userId = Session.getUserId(session);   
		// With no logged-in user id, no sign-in is attempted.
		if(userId != null){
			long lasttime = session.getLastSignInTime(userId);
			
			// A stored time of 0 means this user has no recorded sign-in, so the request goes out
			// at once.
			if(lasttime == 0){
				requestSignIn(userId);
			}else{
				Date lastSignInDate = new Date(lasttime);
				Date currentDate = new Date();
				String lastSignInDateStr = DateFormatUtil.formatDate(lastSignInDate);
				String currentDateStr = DateFormatUtil.formatDate(currentDate);
				// A request is sent whenever the two formatted strings differ, so the check is
				// only as fine as DateFormatUtil.formatDate's output.
				if(!lastSignInDateStr.equals(currentDateStr)){
					requestSignIn(userId);
				}
			}
		}
		
	}
	
	
	private void requestSignIn(final String userId){
		// The API call runs on the pool, off the UI thread.
		ThreadPools.execute(new Runnable() {
			
			@Override
			public void run() {
				final ApiResult result = AccountApi.signIn(ActivityBase.this, userId);
				if(result != null && result.isSuccess()){
					 final SettingsApi session = Navigator.getSession(ActivityBase.this);
					 // Storing the time means a later onStart that formats to the same date skips
					 // the request.
					 session.setLastSignInTime(userId, new Date().getTime());
					 final LevelInfo info = (LevelInfo)result.getData();
					 if (info != null){ 
							// The toast touches views, so it is posted back to the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Spanned msg = Html.fromHtml(getString(R.string.signin_notification, info.getDay(), info.getExp(), info.getNextExp()));
									ToastUtil.showSpannedToast(ActivityBase.this, msg);
								}
							});
					 }
				}else if(result != null && result.getCode() == -412){
					final SettingsApi session = Navigator.getSession(ActivityBase.this);
					session.setLastSignInTime(userId, new Date().getTime());
				}
			}
		});
	}
	// ==================================EveryDaySign==============================================================
}
