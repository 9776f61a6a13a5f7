/*
 * Shows one ranking list, personal or team according to rankType, inside a view stub that is
 * inflated lazily, with pull-to-refresh, a loading/empty/error view, and row taps that open a user
 * profile or a circle. show() inflates the stub once, and initViews wires the list and starts a
 * first load when no rows were restored. Loads run through at most one RankLoadTask at a time: it
 * fills in default search criteria if none exist, calls RankApi, and publishes each RankList to
 * updateList and the listener. When the task finishes it clears loadTask, ends both refresh
 * animations and shows whichever refresh layout matches the row count. saveState and the
 * constructor round-trip rows, criteria and list id through a Bundle under keys suffixed with
 * rankType.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.bo.MatchStore;
import com.zebra.android.bo.Province;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.bo.RankList;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.LocationRepository;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.ui.lightui.LoadingView;
import com.zebra.paoyou.R;

import app.api.RankApi;

import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;

import app.http.ApiResult;

import app.data.JsonSerializable;

import app.settings.SettingsApi;

import app.task.BaseTask;

import app.concurrent.ThreadPools;

import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MatchRankListPage implements AdapterView.OnItemClickListener, RankListAdapter.RankMatchClickListener {

	/**
	 * Any rankType other than TYPE_PERSONAL takes the league branches in RankLoadTask, so only
	 * these two values behave as intended.
	 */
	public static final int TYPE_TEAM = 2;
	public static final int TYPE_PERSONAL = 1;

	public interface RankListListener {
		public void onRankListLoaded(RankList rank);
	}

	/**
	 * Ranking search criteria, kept across configuration changes as a Parcelable and convertible
	 * to and from JSON.
	 */
	static class RankSearchData implements Parcelable, JsonSerializable {
		int battleType;
		int subjectType;
		Province province;
		City city;
		MatchStore store;

		RankSearchData() {

		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; reordering either side
		 * corrupts restored state.
		 */
		private RankSearchData(Parcel parcel) {
			this.battleType = parcel.readInt();
			this.subjectType = parcel.readInt();
			this.province = parcel.readParcelable(Province.class.getClassLoader());
			this.city = parcel.readParcelable(City.class.getClassLoader());
			this.store = parcel.readParcelable(MatchStore.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(this.battleType);
			parcel.writeInt(this.subjectType);
			parcel.writeParcelable(this.province, flags);
			parcel.writeParcelable(this.city, flags);
			parcel.writeParcelable(this.store, flags);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void fromJson(JSONObject jo) throws JSONException {
			// battleType and subjectType are required, and getInt throws JSONException if either
			// is absent; the location parts are optional and stay untouched when their keys are
			// missing.
			this.battleType = jo.getInt("battleType");
			this.subjectType = jo.getInt("subjectType");
			if (jo.has("province")) {
				JSONObject jsonObject = jo.getJSONObject("province");
				this.province = new Province();
				this.province.fromJson(jsonObject);
			}
			if (jo.has("city")) {
				JSONObject jsonObject = jo.getJSONObject("city");
				this.city = new City();
				this.city.fromJson(jsonObject);
			}
			if (jo.has("store")) {
				JSONObject jsonObject = jo.getJSONObject("store");
				this.store = new MatchStore();
				this.store.fromJson(jsonObject);
			}
		}

		@Override
		public void toJson(JSONObject jo) throws JSONException {
			jo.put("battleType", this.battleType);
			jo.put("subjectType", this.subjectType);
			// Null location parts are left out, matching the has() checks in fromJson.
			if (this.province != null) {
				JSONObject jsonObject = new JSONObject();
				this.province.toJson(jsonObject);
				jo.put("province", jsonObject);
			}
			if (this.city != null) {
				JSONObject jsonObject = new JSONObject();
				this.city.toJson(jsonObject);
				jo.put("city", jsonObject);
			}
			if (this.store != null) {
				JSONObject jsonObject = new JSONObject();
				this.store.toJson(jsonObject);
				jo.put("store", jsonObject);
			}
		}

		public static final Parcelable.Creator<RankSearchData> CREATOR
				= new Parcelable.Creator<RankSearchData>() {
			public RankSearchData createFromParcel(Parcel in) {
				return new RankSearchData(in);
			}

			public RankSearchData[] newArray(int size) {
				return new RankSearchData[size];
			}
		};
	}

	private static final int DEFAULT_PAGE_SIZE = 10;
	private static final int MAX_PAGE_SIZE = DEFAULT_PAGE_SIZE + 1;

	private final Activity activity;
	private final SettingsApi profile;
	private View contentView;
	private ViewStub listStub;
	private ListView listView;
	private PtrClassicFrameLayout refreshLayout;

	private PtrClassicFrameLayout emptyRefreshLayout;

	private LoadingView lightUi;
	private RankListAdapter adapter;
	private String rankListId;
	private final List<RankDetail> rankDetails = new ArrayList<RankDetail>();

	private RankSearchData searchData;
	private RankLoadTask loadTask;
	private RankListListener listener;
	private int rankType;
	private final String storeKey;

	/**
	 * Shared by both refresh layouts: while a load runs, pulling is refused, and a refresh that
	 * still begins is completed at once instead of starting a second task.
	 */
	private final PtrHandler ptrHandler = new PtrHandler() {
		@Override
		public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
			if (loadTask != null) {
				refreshLayout.refreshComplete();
			} else {
				reload();
			}
		}

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view2) {
			return loadTask != null ? false : PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view2);
		}
	};

	/**
	 * State keys carry rankType as a suffix, so a personal page and a team page can save into the
	 * same Bundle without overwriting each other; LoadingView gets rankType as its key too.
	 */
	public MatchRankListPage(Activity activity, SettingsApi profile,
							 Bundle savedInstanceState, RankListListener l, int rankType) {
		this.activity = activity;
		this.rankType = rankType;
		storeKey = "STORE_KEY_TYPE" + rankType;
		this.profile = profile;
		this.listener = l;
		if (null != savedInstanceState) {
			final ArrayList<RankDetail> data = savedInstanceState.getParcelableArrayList("state_listdata_RANK" + rankType);
			if (null != data) {
				rankDetails.addAll(data);
			}
			searchData = savedInstanceState.getParcelable("state_data_RANK" + rankType);
			rankListId = savedInstanceState.getString("state_data3_RANK" + rankType);
		}
		this.lightUi = new LoadingView(this.activity, savedInstanceState, String.valueOf(rankType));
	}

	public void saveState(Bundle state) {
		// An empty list, a null searchData or a null rankListId is not saved, so after restore
		// those stay empty or null and initViews triggers a fresh load.
		if (!rankDetails.isEmpty()) {
			// The cast holds because rankDetails is created as an ArrayList.
			state.putParcelableArrayList("state_listdata_RANK" + rankType, (ArrayList<? extends Parcelable>) rankDetails);
		}
		if (null != searchData) {
			state.putParcelable("state_data_RANK" + rankType, searchData);
		}
		if (rankListId != null) {
			state.putString("state_data3_RANK" + rankType, rankListId);
		}
		lightUi.saveState(state);
	}

	public void setViewStub(ViewStub listStub) {
		this.listStub = listStub;
	}

	public void hide() {
		if (contentView != null)
			contentView.setVisibility(View.GONE);
	}

	/**
	 * The first call inflates the stub, so setViewStub must be called before it; later calls only
	 * change visibility. hide() before the first show() does nothing.
	 */
	public void show() {
		if (contentView == null) {
			contentView = this.listStub.inflate();
			initViews();
		}
		contentView.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		this.listView = (ListView) contentView.findViewById(R.id.listview);
		this.listView.setDividerHeight(0);
		this.listView.setOnItemClickListener(this);
		refreshLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.pulltorefresh_layout);
		emptyRefreshLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.pulltorefresh_layout_empty);
		refreshLayout.setPtrHandler(ptrHandler);
		emptyRefreshLayout.setPtrHandler(ptrHandler);
		lightUi.attachViews(null, contentView.findViewById(R.id.empty_layout));
		lightUi.setRetryListener(new LoadingView.RetryListener() {
			@Override
			public void onRetry() {
				lightUi.showLoading();
				refresh(true, true);
			}
		});
		if (adapter == null) {
			// The adapter wraps the same rankDetails list that updateList mutates, so a
			// notifyDataSetChanged is enough to redraw.
			adapter = new RankListAdapter(activity, profile, rankDetails, rankType, this);
		}
		listView.setAdapter(adapter);

		// The empty layout has its own pull-to-refresh, so the user can still pull to reload when
		// there are no rows.
		if (rankDetails.isEmpty()) {
			refreshLayout.setVisibility(View.GONE);
			emptyRefreshLayout.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
			emptyRefreshLayout.setVisibility(View.GONE);
		}

		//加载战绩榜
		if (rankDetails.isEmpty()) {
			// Passing false makes the task fetch the general list and then the user-specific list.
			refresh(false, false);
		}
	}

	public void openSearch(int requestCode) {
		// Does nothing until show() has inflated the content.
		if (contentView != null) {

			MatchRankSearchActivity.launch(activity, rankType, searchData, requestCode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		RankDetail detail = (RankDetail) l.getItemAtPosition(position);
		// Subject type 0 opens the user profile; any other value opens the circle with that object
		// id.
		if (detail.getSubjectType() == 0) {
			Navigator.openUserProfile(activity, profile, detail.getObjectId(), detail.getName());
		} else {
			CircleActivity.start(activity, detail.getObjectId());
		}
	}

	/**
	 * scrollToTop is also handed to loadData as the fromCache flag, so a scrolling refresh skips
	 * the general fetch and only runs the user-specific one.
	 */
	private void refresh(boolean scrollToTop, boolean showMsgDlg) {
		if (scrollToTop && listView.getCount() > 0) {
			listView.setSelection(0);
		}
		loadData(scrollToTop, showMsgDlg);
	}

	public void reload() {
		refresh(true, false);
	}

	public void setSearchData(RankSearchData newData) {
		this.searchData = newData;
		refresh(true, true);
	}

	private void loadData(boolean fromCache, boolean showMsgDlg) {
		// A call while a task runs is dropped, not queued.
		if (loadTask == null) {
			loadTask = new RankLoadTask(fromCache, showMsgDlg);
			loadTask.executeOnExecutor(ThreadPools.getExecutor());
		}
	}

	/**
	 * Each published RankList fully replaces the shown rows, and its id becomes the rankListId
	 * passed on to PostMatchActivity.
	 */
	private void updateList(RankList rankList) {
		rankDetails.clear();
		rankDetails.addAll(rankList.getMergedRankList());
		rankListId = rankList.getRankListId();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMatchButtonClick(View v, RankDetail rankDetail) {
		if (!Session.isLoggedIn(profile)) {
			AccountFlow.promptLogin(activity);
			return;
		}
		// Circle rows need the user to have a circle matching hasCircleOfType with the fixed type
		// 6; otherwise a tip toast is shown and nothing is launched.
		if (rankDetail.getSubjectType() == RankDetail.TYPE_CIRCLE && !ContactRepository.hasCircleOfType(activity, profile, 6)) {
			ToastUtil.show(activity, R.string.match_apply_battle_tips);
			return;
		}
		// Passes the battle type from the current criteria and the id of the most recently
		// published list.
		PostMatchActivity.launch(activity, profile, rankDetail.getObjectId(), rankDetail.getName(), searchData.battleType, rankDetail.getSubjectType(), rankListId);
	}

	/**
	 * Runs the rank requests off the UI flow; each publishProgress call hands a RankList to
	 * onProgressUpdate, which notifies the listener and replaces the rows.
	 */
	class RankLoadTask extends BaseTask<Void, RankList, ApiResult> {

		private final boolean fromCache;

		public RankLoadTask(boolean fromCache, boolean showMsgDlg) {
			super(activity, null, showMsgDlg);
			this.fromCache = fromCache;
		}

		@Override
		protected void onProgressUpdate(RankList... values) {
			super.onProgressUpdate(values);
			// Only the first value is used; doInBackground publishes one list per call.
			RankList rankList = values[0];
			if (null != listener) {
				listener.onRankListLoaded(rankList);
			}
			updateList(rankList);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			refreshLayout.refreshComplete();
			emptyRefreshLayout.refreshComplete();
			// Clearing loadTask here lets loadData and the pull handler start the next load;
			// without it every later refresh would be refused.
			loadTask = null;
			if (null != result && result.isSuccess()) {
				lightUi.showEmpty(rankDetails.isEmpty());
			} else {
				if (rankDetails.isEmpty()) {
					lightUi.showError();
				} else {
					lightUi.showEmpty(false);
				}
			}
			if (rankDetails.isEmpty()) {
				refreshLayout.setVisibility(View.GONE);
				emptyRefreshLayout.setVisibility(View.VISIBLE);
			} else {
				refreshLayout.setVisibility(View.VISIBLE);
				emptyRefreshLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			// Default criteria are built once, when none were restored or set, and later loads
			// reuse them: battle type 1 unless a sports type is found by a fixed name, subject
			// type 0, and a location from the profile city, else from the profile's recorded
			// location.
			if (null == searchData) {
				String str = null;
				searchData = new RankSearchData();
				if (!TextUtils.isEmpty(str)) {
					try {
						JSONObject jo = new JSONObject(str);
						searchData.fromJson(jo);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				} else {
					searchData.battleType = 1;
					MatchSportsType matchSportsType = MatchDataAccess.findBattleTypeByName(activity, "羽毛球");
					if (matchSportsType != null) {
						searchData.battleType = matchSportsType.getSportsId();
					}
					searchData.subjectType = 0;
					City city = profile.getCity();
					if (city != null) {
						searchData.province = new Province(city.getProvinceId(), city.getProvinceName(), city.getProvinceNameTr(), city.getProvinceNameEn());
						searchData.city = city;
					} else {
						DelimitedRecord record = profile.getLocation();
						if (null != record && null != record.getCity()) {
							// Removes every occurrence of that character from the recorded city
							// name before looking the city up by name.
							String cityName = record.getCity().replace("市", "");
							city = LocationRepository.queryCityByName(activity, cityName);
							if (city != null) {
								searchData.province = new Province(city.getProvinceId(), city.getProvinceName(), city.getProvinceNameTr(), city.getProvinceNameEn());
								searchData.city = city;
							}
						}
					}

					// Team rankings also need a province: the repository is asked for id 908, and
					// if that fails one is built by hand.
					if (rankType == TYPE_TEAM) {
						if (searchData.province == null) {
							searchData.province = LocationRepository.queryProvinceById(activity, 908);
						}
						if (searchData.province == null) {
							searchData.province = new Province(908, "广东省", "廣東省", "Guangdong");
						}
					}

					// For both rank types, a missing city falls back to id 66 from the repository,
					// and failing that to a City built by hand.
					if (searchData.city == null) {
						searchData.city = LocationRepository.queryCityById(activity, 66);
					}

					if (searchData.city == null) {
						searchData.city = new City();
						searchData.city.setId(66);
						searchData.city.setCityName("广州");
						searchData.city.setCityNameTr("廣州");
					}
				}
			} else {
				try {
					JSONObject jo = new JSONObject();
					searchData.toJson(jo);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}

			// A missing city or province is sent as 0.
			int city_id = searchData.city == null ? 0 : searchData.city.getId();
			int province_id = searchData.province == null ? 0 : searchData.province.getProvinceId();
			// The general list is fetched only when fromCache is false; a successful result is
			// merged and published first, so rows can appear before the user-specific request
			// returns.
			if (!this.fromCache) {
				ApiResult result;
				if (rankType == TYPE_PERSONAL) {
					// Personal rankings filter by store, with 0 for none; the league call takes
					// the province instead.
					int store_id = searchData.store == null ? 0 : searchData.store.getStoreId();
					result = RankApi.getContestRankList(activity, searchData.battleType, searchData.subjectType, city_id, store_id);
				} else {
					result = RankApi.getLeagueRankList(activity, searchData.battleType, searchData.subjectType, province_id, city_id);
				}
				if (null != result && result.isSuccess()) {
					RankList rankList = (RankList) result.getData();
					rankList.mergeRanks();
					this.publishProgress(rankList);
				}
			}
			ApiResult result;
			// The user-specific request always runs; a successful list replaces whatever the
			// general fetch published, and its result is what onPostExecute judges.
			String userId = Session.getUserId(profile);
			if (rankType == TYPE_PERSONAL) {
				int store_id = searchData.store == null ? 0 : searchData.store.getStoreId();
				result = RankApi.getContestRankListForUser(activity, userId, searchData.battleType, searchData.subjectType, city_id, store_id);
			} else {
				result = RankApi.getLeagueRankListForUser(activity, userId, searchData.battleType, searchData.subjectType, province_id, city_id);
			}

			if (null != result && result.isSuccess()) {
				RankList rankList = (RankList) result.getData();
				rankList.mergeRanks();
				this.publishProgress(rankList);
			}
			return result;
		}
	}
}
