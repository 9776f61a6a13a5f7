/*
 * Shows five privacy check boxes for the logged-in user and keeps them in step with the server and
 * a per-user JSON string cached in the session. On create the boxes are filled from that cache,
 * then PrivacyLoadTask fetches the server values, rewrites the cache and applies them again. Each
 * change of a box starts a PrivacySaveTask that sends just that key and, on success, patches the
 * cached JSON. applyPrivacy detaches the listeners while it sets boxes, so loaded values are not
 * sent back as saves.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.VisibilityApi;
import app.api.VisibilityApi.VisibilityKey;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;

import org.json.JSONObject;

public class PrivacyActivity extends ActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TopTitleView titleBar;
	private CheckBox photoToggle, circleToggle, activityToggle, numberToggle, idToggle;
	/**
	 * Shared by the UI thread and both tasks for the user id and the cached privacy string.
	 */
	private SettingsApi session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy);
		
		session = Navigator.getSession(this);
		// Returning here skips view setup and the load task, so neither ever runs without a
		// session.
		if (!Session.isLoggedIn(session)) {
			finish();
			return;
		}
		
		setupViews();

		new PrivacyLoadTask().execute();
	}
	
	private void setupViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		View blockButton = findViewById(R.id.tb_blacklist);
		blockButton.setOnClickListener(this);
		
		String userId = Session.getUserId(session);
		// The load and save tasks build this same key from the user id; all three must stay
		// identical or the cache splits.
		String key = "privavy_" + userId;
		
		String json = session.getCustomSetting(key);
		
		photoToggle = (CheckBox) findViewById(R.id.tb_photo_toggle);
		circleToggle = (CheckBox) findViewById(R.id.tb_circle_toggle);
		activityToggle = (CheckBox) findViewById(R.id.tb_activity_toggle);
		numberToggle = (CheckBox) findViewById(R.id.tb_number_toggle);
		idToggle = (CheckBox) findViewById(R.id.tb_id_toggle);
		
		// With no cached string the boxes keep their layout defaults; a malformed string is
		// printed and ignored.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				applyPrivacy(obj);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		// Needed when no cache was applied; otherwise applyPrivacy has already attached them and
		// this repeats it.
		photoToggle.setOnCheckedChangeListener(this);
		circleToggle.setOnCheckedChangeListener(this);
		activityToggle.setOnCheckedChangeListener(this);
		numberToggle.setOnCheckedChangeListener(this);
		idToggle.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.tb_blacklist) {
			Intent intent = new Intent(this, BlackListActivity.class);
			startActivity(intent);
		}
	}
	
	private void applyPrivacy(JSONObject obj) {
		// Without detaching, each setChecked that changes a box would call onCheckedChanged and
		// start a save request.
		photoToggle.setOnCheckedChangeListener(null);
		circleToggle.setOnCheckedChangeListener(null);
		activityToggle.setOnCheckedChangeListener(null);
		numberToggle.setOnCheckedChangeListener(null);
		idToggle.setOnCheckedChangeListener(null);
		
		// optInt yields 0 for a missing or non-numeric value, and only 1 checks a box, so 0, 2 or
		// an absent key all show unchecked.
		int photoValue = obj.optInt(VisibilityKey.PHOTO.getKey());
		photoToggle.setChecked(photoValue == 1);
		
		int circleValue = obj.optInt(VisibilityKey.CIRCLE.getKey());
		circleToggle.setChecked(circleValue == 1);
		
		int activityValue = obj.optInt(VisibilityKey.ACTIVITY.getKey());
		activityToggle.setChecked(activityValue == 1);
		
		int numberValue = obj.optInt(VisibilityKey.NUM.getKey());
		numberToggle.setChecked(numberValue == 1);
		
		int idValue = obj.optInt(VisibilityKey.ID.getKey());
		idToggle.setChecked(idValue == 1);
		
		photoToggle.setOnCheckedChangeListener(this);
		circleToggle.setOnCheckedChangeListener(this);
		activityToggle.setOnCheckedChangeListener(this);
		numberToggle.setOnCheckedChangeListener(this);
		idToggle.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == photoToggle) {
			new PrivacySaveTask(VisibilityKey.PHOTO, isChecked).execute();
			
		} else if (buttonView == circleToggle) {
			new PrivacySaveTask(VisibilityKey.CIRCLE, isChecked).execute();
			
		} else if (buttonView == activityToggle) {
			new PrivacySaveTask(VisibilityKey.ACTIVITY, isChecked).execute();
			
		} else if (buttonView == numberToggle) {
			new PrivacySaveTask(VisibilityKey.NUM, isChecked).execute();
			
		} else if (buttonView == idToggle) {
			new PrivacySaveTask(VisibilityKey.ID, isChecked).execute();
			
		}
	}
	
	private class PrivacyLoadTask extends AsyncTask<Void, Object, ApiResult> {

		@Override
		protected ApiResult doInBackground(Void... params) {
			return loadRemote(params);
		}

		protected ApiResult loadRemote(Void... params) {
			String userId = Session.getUserId(session);
			
			ApiResult ret = VisibilityApi.getVisible(PrivacyActivity.this, userId);
			
			// Only a successful result rewrites the cache; on failure both the cache and the boxes
			// keep their earlier values.
			if (ret != null && ret.isSuccess()) {
				String userId2 = Session.getUserId(session);
				String key = "privavy_" + userId2;
				// Assumes the successful result's data is a JSONObject.
				JSONObject obj = (JSONObject) ret.getData();
				session.setCustomSetting(key, obj.toString());
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			handleLoadResult(result);
		}
		
		protected void handleLoadResult(ApiResult result) {
			// A failed load is silent; the boxes keep whatever the cache gave.
			if (result == null || !result.isSuccess()) {
				return;
			}
			
			JSONObject visibles = (JSONObject) result.getData();
			applyPrivacy(visibles);
			
		}
	}
	
	private class PrivacySaveTask extends AsyncTask<Void, Object, ApiResult> {
		
		private final VisibilityKey item;
		private final boolean value;
		
		private PrivacySaveTask(VisibilityKey item, boolean value) {
			this.item = item;
			this.value = value;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return saveRemote(params);
		}

		protected ApiResult saveRemote(Void... params) {
			String userId = Session.getUserId(session);
			
			ApiResult ret = VisibilityApi.setVisible(PrivacyActivity.this, userId, item, value);
			
			// The box is not reverted here when the save fails.
			if (ret != null && ret.isSuccess()) {
				String key = "privavy_" + userId;
				
				String json = session.getCustomSetting(key);
				// The cache is patched only if it already exists; with none, the change reaches it
				// at the next successful load.
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject obj = new JSONObject(json);
						// Stored as 1 or 0, matching the value applyPrivacy treats as checked.
						obj.put(item.getKey(), value ? 1 : 0);
						session.setCustomSetting(key, obj.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			handleSaveResult(result);
		}
		
		protected void handleSaveResult(ApiResult result) {
			super.onPostExecute(result);
			// Called for every save result, success included; what it shows is decided by
			// ApiClient.
			ApiClient.showResultError(PrivacyActivity.this, result);
		}
	}
}
