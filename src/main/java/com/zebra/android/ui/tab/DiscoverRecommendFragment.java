/*
 * Shows recommended content in four sections: a looping banner, recommended circles, rank cards
 * and level ranks, all filled from network requests. The four lists are fields shared with their
 * adapters. onCreate restores them from saved state or starts a load. onCreateView wires the
 * views. DiscoverLoadTask fetches each section in the background and hands every result to the
 * main thread through publishProgress, where the set methods replace the list contents in place
 * and notify the adapter. Loads come from first creation, a swipe refresh or a user event, and the
 * loadTask field lets only one run at a time.
 */
package com.zebra.android.ui.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.DiscoverRank;
import com.zebra.android.bo.DiscoverRotate;
import com.zebra.android.bo.LevelRank;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.circle.RecommendCircleActivity;
import com.zebra.android.integral.UserRankListActivity;
import com.zebra.android.match.MatchRankActivity;
import com.zebra.android.match.MatchRankListActivity;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.ui.WebActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.XCircleIndicator;
import com.zebra.android.view.BannerGallery;
import com.zebra.paoyou.R;

import app.api.CircleApi;
import app.api.DiscoverApi;
import app.api.LevelApi;
import app.api.RankApi;
import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverRecommendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, EventSubscriber {
	
	/**
	 * View fields are assigned in onCreateView. The set methods called from a load task use
	 * refreshLayout, indicator, banner and galleryView, so they rely on the view having been
	 * created by the time results arrive.
	 */
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView mainRecycler;
	private RecyclerView circleRecycler;
	private RecyclerView levelRecycler;
	private BannerAdapter bannerAdapter;
	private CircleAdapter circleAdapter;
	private LevelRankAdapter levelAdapter;
	private RankAdapter rankAdapter;
	private BannerGallery banner;
	private View galleryView;
	private XCircleIndicator indicator;
	/**
	 * These final lists are the single copies of the data. Each adapter keeps a reference to its
	 * list, so updates must clear and refill these instances rather than assign new lists.
	 */
	private final List<CircleInfo> circles = new ArrayList<CircleInfo>();
	private final List<DiscoverRotate> rotates = new ArrayList<DiscoverRotate>();
	private final List<DiscoverRank> ranks = new ArrayList<DiscoverRank>();
	private final List<LevelRank> levels = new ArrayList<LevelRank>();

	/**
	 * CircleAdapter.getItemCount caps the shown circles at this value. RankAdapter and
	 * LevelRankAdapter use the two limits below in the same way.
	 */
	private static final int MAX_CIRCLE_COUNT = 9;
	private static final int MAX_RANK_COUNT = 5;

	private static final int MAX_LEVEL_COUNT = 5;
	/**
	 * Read on the background thread for the user id, city and location, and on the main thread for
	 * the login check when a banner is tapped.
	 */
	private SettingsApi session;
	/**
	 * Non-null while a load is running. startLoad checks it, and it is cleared in onPostExecute
	 * when the task was not cancelled.
	 */
	private DiscoverLoadTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session is fetched before loadData below, because the load task reads it as soon as
		// it runs.
		session = Navigator.getSession(getActivity());
		// Restoring state here fills the lists before the adapters below are built around them.
		// When no state was saved, loadData fetches everything fresh instead. An empty or missing
		// list is skipped, matching onSaveInstanceState, which never writes empty lists.
		if (savedInstanceState != null) {
			List<CircleInfo> list = savedInstanceState.getParcelableArrayList("state_listdata");
			if (list != null && !list.isEmpty()) {
				circles.addAll(list);
			}

			List<DiscoverRotate> rotateList = savedInstanceState.getParcelableArrayList("state_listdata1");
			if (rotateList != null && !rotateList.isEmpty()) {
				rotates.addAll(rotateList);
			}

			List<DiscoverRank> rankList = savedInstanceState.getParcelableArrayList("state_listdata2");
			if (rankList != null && !rankList.isEmpty()) {
				ranks.addAll(rankList);
			}

			List<LevelRank> levelList = savedInstanceState.getParcelableArrayList("state_data2");
			if (levelList != null && !levelList.isEmpty()) {
				levels.addAll(levelList);
			}
		}
		// The adapters wrap the same list instances, so any restored items are already visible
		// when the views attach them.
		bannerAdapter = new BannerAdapter(getActivity(), rotates);
		circleAdapter = new CircleAdapter(getActivity(), circles);
		rankAdapter = new RankAdapter(getActivity(), ranks);
		levelAdapter = new LevelRankAdapter(getActivity(), levels);
		// When state was restored, no request is made, and the lists come only from the bundle
		// until a refresh or a user event.
		if (savedInstanceState == null) {
			// 首次加载，即启动加载
			loadData(false);
		}

		// Registration is paired with unregister in onDestroy, so user events reach
		// onEventMainThread for the whole life of the fragment, even while it has no view.
		EventPoster.getInstance().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty lists are not saved, so a restore finds no key and keeps the list empty. The casts
		// rely on the final fields being ArrayList instances.
		if (!circles.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList) circles);
		}
		if (!rotates.isEmpty()) {
			outState.putParcelableArrayList("state_listdata1", (ArrayList) rotates);
		}
		if (!ranks.isEmpty()) {
			outState.putParcelableArrayList("state_listdata2", (ArrayList) ranks);
		}
		if (!levels.isEmpty()) {
			outState.putParcelableArrayList("state_data2", (ArrayList) levels);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated without a parent, so the root's own layout params come from the
		// container that later adds it.
		View root = inflater.inflate(R.layout.fragment_discover2, null);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_layout);
		mainRecycler = (RecyclerView) root.findViewById(R.id.recyclerview);
		mainRecycler.setHasFixedSize(true);
		circleRecycler = (RecyclerView) root.findViewById(R.id.recyclerview_circle);
		circleRecycler.setHasFixedSize(true);
		levelRecycler = (RecyclerView) root.findViewById(R.id.recyclerview_level);
		levelRecycler.setHasFixedSize(true);

		banner = (BannerGallery) root.findViewById(R.id.banner);
		galleryView = root.findViewById(R.id.ll_gallery_view);
		indicator = (XCircleIndicator) root.findViewById(R.id.indicator);
		// The same screen width is used by the banner adapter and the item adapters, so the
		// gallery and its images match in size.
		int width = ToastUtil.getScreenWidth(getActivity());

		// The banner keeps a 480:232 aspect ratio at full screen width, e.g. 1080 px wide gives
		// 1080*232/480 = 522 px high. BannerAdapter sizes each image the same way.
		LinearLayout.LayoutParams lld = new LinearLayout.LayoutParams(width, width * 232 / 480);
		galleryView.setLayoutParams(lld);
		// This is done before the adapter is attached so that restored rotates show the banner at
		// once, and repeated after it.
		indicator.setPageCount(bannerAdapter.getCount(), 0);
		if (bannerAdapter.getCount() > 0) {
			indicator.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
		}

		banner.setAdapter(bannerAdapter);
		// Here the page count is the real number of rotates. The adapter count is
		// Integer.MAX_VALUE whenever rotates exist, so it is not a page count.
		indicator.setPageCount(rotates.size(), 0);
		if (bannerAdapter.getCount() > 0) {
			indicator.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
		}

		banner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The gallery hands out positions up to Integer.MAX_VALUE, so the page is folded
				// by modulo. With 4 rotates, position 10 lights page 2. This listener fires only
				// while the adapter reports items, so rotates is not empty here.
				int currentPage = position % rotates.size();
				indicator.setCurrentPage(currentPage);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A click resolves the item through the adapter, so the raw endless position is folded
		// back into the rotate list before the type is read.
		banner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A user who is not logged in only gets the login prompt, whatever the banner
				// type. The session is read at tap time, so a login made after the view was built
				// is seen.
				if (!Session.isLoggedIn(session)) {
					AccountFlow.promptLogin(getActivity());
				} else {
					// getItemAtPosition goes through BannerAdapter.getItem, which applies the
					// modulo. With 3 rotates, position 7 gives the rotate at index 1.
					DiscoverRotate rotate = (DiscoverRotate) parent.getItemAtPosition(position);
					// The rotate type selects the target screen
					if (rotate.getType() == 2) {
						// Type 2 opens a circle by its object id, type 1 a movement, type 4 a web
						// page with the link and description, and type 3 a match rank. Any other
						// type does nothing after login.
						CircleActivity.start(getActivity(), rotate.getObjectId());
					} else if (rotate.getType() == 1) {
						// The movement is built with only its activity id set from the rotate's
						// object id.
						Movement m = new Movement();
						m.setActivityId(rotate.getObjectId());
						MovementActivity.start(getActivity(), m);
					} else if (rotate.getType() == 4) {
						WebActivity.start(getActivity(), rotate.getLinkUrl(), rotate.getDescription());
					} else if (rotate.getType() == 3) {
						rotate.getRank();
						MatchRankActivity.start(getActivity(), rotate.getRank());
					}
				}
			}
		});

		// Each RecyclerView gets its own LinearLayoutManager, because a layout manager can be
		// attached to only one RecyclerView. All three scroll horizontally.
		LinearLayoutManager m1 = new LinearLayoutManager(getContext());
		m1.setOrientation(LinearLayoutManager.HORIZONTAL);
		circleRecycler.setLayoutManager(m1);
		LinearLayoutManager m2 = new LinearLayoutManager(getContext());
		m2.setOrientation(LinearLayoutManager.HORIZONTAL);
		mainRecycler.setLayoutManager(m2);

		mainRecycler.setAdapter(rankAdapter);
		circleRecycler.setAdapter(circleAdapter);

		LinearLayoutManager levelManager = new LinearLayoutManager(getContext());
		levelManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		levelRecycler.setLayoutManager(levelManager);
		levelRecycler.setAdapter(levelAdapter);

		// These two headers open the full lists through onClick, without a login check.
		root.findViewById(R.id.tv_recommendcircle).setOnClickListener(this);
		root.findViewById(R.id.tv_recommendrank).setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// One listener instance is added to all three recyclers, so the latest scroll event from
		// any of them sets whether the swipe refresh is enabled.
		RecyclerView.OnScrollListener onscrollListsner = new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

			}

			// Pull-to-refresh is only enabled while the first row is not scrolled away
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int scroll = 0;
				// A recycler with no children counts as not scrolled, so an empty section never
				// blocks pull-to-refresh.
				if (recyclerView == null || recyclerView.getChildCount() == 0) {
					scroll = 0;
				} else {
					View topRow = recyclerView.getChildAt(0);
					scroll = topRow.getTop();
				}

				// A negative top offset of the first child disables the refresh gesture, and zero
				// or positive enables it again.
				refreshLayout.setEnabled(scroll >= 0);
			}

		};
		mainRecycler.addOnScrollListener(onscrollListsner);
		circleRecycler.addOnScrollListener(onscrollListsner);
		levelRecycler.addOnScrollListener(onscrollListsner);

		return root;
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id, and clicks from any other view are ignored.
		if (v.getId() == R.id.tv_recommendcircle) {
			startActivity(new Intent(getActivity(), RecommendCircleActivity.class));
		} else if (v.getId() == R.id.tv_recommendrank) {
			startActivity(new Intent(getActivity(), MatchRankListActivity.class));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here stops event-driven loads once the fragment is destroyed. A task that
		// is already running is not cancelled.
		EventPoster.getInstance().unregister(this);
	}

	/**
	 * An inner, non-static class, so it reads the fragment's session and loadTask fields and calls
	 * the fragment's set methods from onProgressUpdate.
	 */
	class DiscoverLoadTask extends AsyncTask<Void, Object, ApiResult> {

		private static final int pageSize = 20;
		/**
		 * True for a swipe refresh, which skips the first group of requests in doInBackground.
		 */
		private final boolean refresh;
		/**
		 * Each tag pairs one published list with the set method that takes it in onProgressUpdate.
		 */
		private static final String CIRCLE_TAG = "CIECLE";
		private static final String ROTATE_TAG = "ROTATE";
		private static final String RANK_TAG = "RANK";
		private static final String LEVEL_TAG = "LEVEL";

		public DiscoverLoadTask(boolean refresh) {
			this.refresh = refresh;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values[0] is a tag and values[1] the list for that tag. The tag decides the cast, so
			// a tag must always be published with the matching list type. This runs on the main
			// thread, so the setters may touch views and adapters.
			if (CIRCLE_TAG.equals(values[0])) {
				List<CircleInfo> list = (List<CircleInfo>) values[1];
				setCircles(list);
			} else if (ROTATE_TAG.equals(values[0])) {
				List<DiscoverRotate> list = (List<DiscoverRotate>) values[1];
				setRotates(list);
			} else if (RANK_TAG.equals(values[0])) {
				List<DiscoverRank> list = (List<DiscoverRank>) values[1];
				setRanks(list);
			} else if (LEVEL_TAG.equals(values[0])) {
				List<LevelRank> list = (List<LevelRank>) values[1];
				setLevels(list);
			}
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			// The spinner is cleared whatever the outcome. loadTask is only released when the task
			// finished normally. A cancelled task is replaced by startLoad itself, so clearing it
			// here would drop the newer task.
			refreshLayout.setRefreshing(false);
			if (!isCancelled()) {
				loadTask = null;
			}
		}

		@Override
		protected ApiResult doInBackground(Void... arg0) {
			// The user id is read once here and used for both rank requests. The circle request
			// below reads it from the session again.
			String userId = Session.getUserId(session);
			// These requests are made only when the load is not a pull-to-refresh
			if (!refresh) {
				// In a full load every section may be published twice: first from these requests,
				// then from the city or user specific ones below. The later result replaces the
				// earlier one, so if a later request fails, the result from this block stays on
				// screen.
				ApiResult rotateResult = DiscoverApi.getRotateList(getActivity());
				if (rotateResult != null && rotateResult.isSuccess()) {
					publishProgress(ROTATE_TAG, rotateResult.getData());
				}

				ApiResult rankres = RankApi.getRankList(getActivity(), userId);
				if (rankres != null && rankres.isSuccess()) {
					publishProgress(RANK_TAG, rankres.getData());
				}

				// The first circle request takes only the activity. The later one adds user id,
				// location and city id.
				ApiResult b = CircleApi.getRecommendedCircles(getActivity());
				if (b != null && b.isSuccess()) {
					publishProgress(CIRCLE_TAG, b.getData());
				}

				// This level request uses a different LevelApi call than the one after the city
				// lookup. Both publish under LEVEL_TAG, so whichever succeeds last is shown.
				ApiResult time = LevelApi.getCachedLevelRankList(getActivity());
				if (time != null && time.isSuccess()) {
					publishProgress(LEVEL_TAG, time.getData());
				}

			}

			// The city id comes from the chosen city if there is one. Without a city it stays 0
			// when a location is known, and the location is then sent with the circle request.
			// With neither, the fixed fallback id is used and location stays null.
			DelimitedRecord location = null;
			int cityId = 0;
			City city = session.getCity();
			if (city != null) {
				cityId = city.getId();
			} else {
				location = session.getLocation();
				if (location == null) {
					cityId = 66;
				}
			}
			// This city-specific rotate list is the last one published in a run, so when it
			// succeeds it is what the banner shows.
			ApiResult rotateResult = DiscoverApi.getRotateListByCity(getActivity(), cityId);
			if (rotateResult != null && rotateResult.isSuccess()) {
				publishProgress(ROTATE_TAG, rotateResult.getData());
			}

			// The user rank list is always requested, also on refresh, and replaces any rank list
			// published earlier in the same run.
			ApiResult result = RankApi.getRankListForUser(getActivity(), userId);
			if (result != null && result.isSuccess()) {
				publishProgress(RANK_TAG, result.getData());
			}


			// Location and city id go together. When the session has a city, location stays null
			// and only the city id is sent.
			ApiResult b = CircleApi.getRecommendedCircles(getActivity(), Session.getUserId(session), location, cityId);
			if (b != null && b.isSuccess()) {
				publishProgress(CIRCLE_TAG, b.getData());
			}

			// On refresh this is the only level request, so a failure keeps whatever levels were
			// shown before.
			ApiResult time = LevelApi.fetchLevelRankList(getActivity());
			if (time != null && time.isSuccess()) {
				publishProgress(LEVEL_TAG, time.getData());
			}

			// The circle result is returned only to complete the task; onPostExecute ignores it
			// and only stops the spinner, so each section is shown through publishProgress as soon
			// as its own request succeeds.
			return b;
		}

	}

	/**
	 * The banner list is replaced in place because the adapter holds this same list. Page count
	 * and visibility are recomputed so an empty result hides the whole gallery area.
	 */
	private void setRotates(List<DiscoverRotate> list) {
		// The list must not be null, since addAll would throw. An empty list clears the banner and
		// leads to the hidden branches below.
		rotates.clear();
		rotates.addAll(list);
		bannerAdapter.notifyDataSetChanged();
		indicator.setPageCount(rotates.size(), 0);
		// Only setRotates changes galleryView's visibility. onCreateView hides the banner and
		// indicator but leaves the gallery area visible.
		if (bannerAdapter.getCount() <= 0) {
			galleryView.setVisibility(View.GONE);
		} else {
			galleryView.setVisibility(View.VISIBLE);
		}
		if (bannerAdapter.getCount() > 0) {
			indicator.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
		}
	}

	/**
	 * Circles, ranks and levels are replaced in place because each adapter holds the same list
	 * instance given in onCreate.
	 */
	private void setCircles(List<CircleInfo> list) {
		// Passing an empty list clears the section. Items beyond MAX_CIRCLE_COUNT are kept but not
		// shown.
		circles.clear();
		circles.addAll(list);
		circleAdapter.notifyDataSetChanged();
	}

	private void setRanks(List<DiscoverRank> list) {
		// The full list is kept, and RankAdapter shows at most MAX_RANK_COUNT of it.
		ranks.clear();
		ranks.addAll(list);
		rankAdapter.notifyDataSetChanged();
	}

	private void setLevels(List<LevelRank> list) {
		// As with the other sections, notifyDataSetChanged redraws the whole row.
		levels.clear();
		levels.addAll(list);
		levelAdapter.notifyDataSetChanged();
	}

	/**
	 * Called with false on first creation and for user events, and with true from onRefresh. It
	 * always passes false for cancelLoading, so a running load is never cancelled from here.
	 */
	private void loadData(boolean refresh) {
		startLoad(refresh, false);
	}

	private void startLoad(boolean refresh, boolean cancelLoading) {
		// Only one load runs at a time. Without cancelLoading a new request is dropped while one
		// is in flight, so a pull-to-refresh during the first load shows the spinner until that
		// load ends.
		if (loadTask != null) {
			if (cancelLoading) {
				// cancel(true) may interrupt the running background thread. The old task is then
				// replaced by the new one assigned below.
				loadTask.cancel(true);
			} else {
				return;
			}
		}
		// Before Honeycomb, execute() already runs in parallel, so only newer versions need the
		// shared pool. Otherwise tasks would be serialised behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// In both branches the new task is stored before it starts, so its onPostExecute finds
			// itself in loadTask and can release it.
			loadTask = new DiscoverLoadTask(refresh);
			loadTask.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			loadTask = new DiscoverLoadTask(refresh);
			loadTask.execute();
		}
	}

	/**
	 * Any user event reloads everything. If a load is already running, the new one is skipped.
	 * Errors are caught so one event cannot break the event delivery thread.
	 */
	@Override
	public void onEventMainThread(AppEvent e) {
		// Only user events trigger a reload. All other AppEvent types are ignored.
		if (e instanceof AppEvent.UserEvent) {
			try {
				loadData(false);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onRefresh() {
		// A refresh runs only the city and user specific requests. If another load is still
		// running, nothing new starts, and that load's onPostExecute stops the spinner.
		loadData(true);
	}

	/**
	 * A static class, so it keeps its own Activity reference and the same rotates list the
	 * fragment updates.
	 */
	private static class BannerAdapter extends BaseAdapter {

		private final List<DiscoverRotate> rotates;
		private final FrameLayout.LayoutParams params;
		private Activity context;

		public BannerAdapter(Activity context, List<DiscoverRotate> rotates) {
			this.rotates = rotates;
			this.context = context;
			int width = ToastUtil.getScreenWidth(context);
			// Same 480:232 ratio as the gallery area, e.g. 720 px wide gives 720*232/480 = 348 px
			// high.
			params = new FrameLayout.LayoutParams(width, width * 232 / 480);
		}

		// Endless banner: positions wrap around the list
		@Override
		public int getCount() {
			// Integer.MAX_VALUE lets the gallery scroll without end; every position is folded back
			// with modulo. An empty list reports 0 so no modulo by zero is reached through the
			// adapter.
			return rotates.isEmpty() ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			// Folds the raw position into the list, e.g. 4 rotates and position 9 give index 1.
			// The gallery asks only while getCount is non-zero, so the size is not zero here.
			int finalpos = position % rotates.size();
			return rotates.get(finalpos);
		}

		@Override
		public long getItemId(int position) {
			// The raw, unfolded position is used as the id, so the same rotate appears under many
			// ids as the banner loops.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled view is reused as it is. Only the tag, the image params and the image
				// are reset below.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_banner_layout, parent, false);
			}
			// Same wrap as getItem: the raw gallery position is folded into the list before it is
			// used as an index.
			position = position % rotates.size();
			DiscoverRotate info = rotates.get(position);
			convertView.setTag(info);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			iv.setLayoutParams(params);
			// The image is cleared to transparent before the new load, so a recycled view does not
			// show the previous rotate's picture while loading.
			iv.setImageResource(R.color.transparent);
			ImageDisplayHelper.displayActivityLoadingWithListener(context, iv, info.getImgUrl(), null);
			return convertView;
		}
	}

	/**
	 * A raw RecyclerView.Adapter, so onBindViewHolder casts to the holder type that createHolder
	 * always returns.
	 */
	private static class CircleAdapter extends RecyclerView.Adapter implements View.OnClickListener {

		/**
		 * One shared option set shows the same default background while loading, for an empty URL
		 * and on failure.
		 */
		private static final DisplayImageOptions displayOptions = ImageDisplayHelper.defaultOptionsBuilder().showImageOnLoading(R.drawable.discover_circle_default_background).showImageForEmptyUri(R.drawable.discover_circle_default_background).showImageOnFail(R.drawable.discover_circle_default_background)
				.build();

		private final Activity activity;
		private List<CircleInfo> circles;
		private final FrameLayout.LayoutParams itemParams;

		public CircleAdapter(Activity activity, List<CircleInfo> circles) {
			this.activity = activity;
			this.circles = circles;
			int w = ToastUtil.getScreenWidth(activity);
			this.itemParams = new FrameLayout.LayoutParams(w, w * 2 / 3);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createHolder(viewGroup, viewType);
		}

		public CircleViewHolder createHolder(ViewGroup viewGroup, int viewType) {
			// View.inflate is called with no parent, so the item's root layout params are filled
			// in by the RecyclerView when the view is added.
			View v = View.inflate(activity, R.layout.item_circle_discover, null);
			return new CircleViewHolder(v, itemParams);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((CircleViewHolder) holder, position);
		}

		public void bindHolder(CircleViewHolder holder, int position) {
			// Positions stay below getItemCount, which never exceeds the list size, so this index
			// is always within range.
			CircleInfo info = circles.get(position);
			holder.nameText.setText(info.getName());
			holder.rootView.setTag(info);
			// The adapter itself is the click listener for every row. The tag carries the item, so
			// onClick needs no position lookup.
			holder.rootView.setOnClickListener(this);
			ImageDisplayHelper.displayImage(activity, holder.portraitImage, info.getPortraitUrl(), displayOptions);
		}

		@Override
		public int getItemCount() {
			// At most MAX_CIRCLE_COUNT circles are shown. Any extra items stay in the list, and in
			// saved state, but are not displayed.
			return circles.size() <= MAX_CIRCLE_COUNT ? circles.size() : MAX_CIRCLE_COUNT;
		}

		@Override
		public void onClick(View v) {
			// The tag was set to the bound CircleInfo in bindHolder, so the cast matches as long
			// as only this adapter sets this listener.
			CircleInfo info = (CircleInfo) v.getTag();
			// The session is read again on each tap, so a login made after the adapter was built
			// is seen.
			if (Session.isLoggedIn(Navigator.getSession(activity))) {
				CircleActivity.start(activity, info);
			} else {
				AccountFlow.promptLogin(activity);
			}
		}

	}

	/**
	 * Used by both the circle and the level adapters. The views are looked up once when the holder
	 * is created, not on each bind.
	 */
	private static class CircleViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		ImageView portraitImage;
		TextView nameText;

		CircleViewHolder(View rootView, FrameLayout.LayoutParams itemParams) {
			super(rootView);
			this.rootView = rootView;
			nameText = (TextView) rootView.findViewById(R.id.tv_circle_name);
			portraitImage = (ImageView) rootView.findViewById(R.id.iv_circle_portrait);
		}
	}

	/**
	 * Reuses the circle item layout and holder, showing the rank name and icon. A tap opens the
	 * user rank list without a login check.
	 */
	private static class LevelRankAdapter extends RecyclerView.Adapter implements View.OnClickListener {

		private static final DisplayImageOptions displayOptions = ImageDisplayHelper.defaultOptionsBuilder().showImageOnLoading(R.drawable.discover_circle_default_background).showImageForEmptyUri(R.drawable.discover_circle_default_background).showImageOnFail(R.drawable.discover_circle_default_background)
				.build();

		private final Activity activity;
		private List<LevelRank> levels;
		private final FrameLayout.LayoutParams itemParams;

		public LevelRankAdapter(Activity activity, List<LevelRank> levels) {
			this.activity = activity;
			this.levels = levels;
			int w = ToastUtil.getScreenWidth(activity);
			this.itemParams = new FrameLayout.LayoutParams(w, w * 2 / 3);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createHolder(viewGroup, viewType);
		}

		public CircleViewHolder createHolder(ViewGroup viewGroup, int viewType) {
			View v = View.inflate(activity, R.layout.item_circle_discover, null);
			return new CircleViewHolder(v, itemParams);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((CircleViewHolder) holder, position);
		}

		public void bindHolder(CircleViewHolder holder, int position) {
			// The level list is shared with the fragment and refilled by setLevels, so positions
			// refer to the current contents.
			LevelRank info = levels.get(position);
			holder.nameText.setText(info.getRankName());
			holder.rootView.setTag(info);
			holder.rootView.setOnClickListener(this);
			ImageDisplayHelper.displayImage(activity, holder.portraitImage, info.getIconUrl(), displayOptions);
		}

		@Override
		public int getItemCount() {
			// At most MAX_LEVEL_COUNT levels are shown, e.g. 8 loaded gives 5 shown.
			return levels.size() <= MAX_LEVEL_COUNT ? levels.size() : MAX_LEVEL_COUNT;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the LevelRank set in bindHolder, which is passed straight to the rank
			// list screen.
			LevelRank info = (LevelRank) v.getTag();

			UserRankListActivity.start(activity, info);
		}

	}

	/**
	 * Each card shows a rank's name and up to its first three entries. A tap opens that rank with
	 * no login check.
	 */
	private static class RankAdapter extends RecyclerView.Adapter implements View.OnClickListener {

		private final Activity activity;
		private List<DiscoverRank> ranks;
		private final FrameLayout.LayoutParams itemParams;

		public RankAdapter(Activity activity, List<DiscoverRank> ranks) {
			this.activity = activity;
			this.ranks = ranks;
			int w = ToastUtil.getScreenWidth(activity);
			// Width and height are set at two thirds of the screen width, e.g. 1080 px gives 720
			// px.
			this.itemParams = new FrameLayout.LayoutParams(w, w * 2 / 3);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createHolder(viewGroup, viewType);
		}

		public RankViewHolder createHolder(ViewGroup viewGroup, int viewType) {
			View v = View.inflate(activity, R.layout.item_rank_discover, null);
			return new RankViewHolder(v, itemParams);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((RankViewHolder) holder, position);
		}

		/**
		 * Every visible field is set again on each bind, because holders are recycled between
		 * ranks of different types and lengths.
		 */
		public void bindHolder(RankViewHolder holder, int position) {
			DiscoverRank info = ranks.get(position);
			holder.rootView.setTag(info);
			holder.rootView.setOnClickListener(this);
			holder.nameText.setText(info.getRankListName());
			// The detail list must not be null, since its size is read below. Entries past the
			// third are not shown.
			List<RankDetail> contents = info.getDetailRankList();
			// Score icons and texts appear only for rank types above 1. For type 1 or lower they
			// are hidden, leaving only the names and portraits.
			if (info.getRankType() > 1) {
				holder.score1Image.setVisibility(View.VISIBLE);
				holder.score2Image.setVisibility(View.VISIBLE);
				holder.score3Image.setVisibility(View.VISIBLE);
				holder.score1Text.setVisibility(View.VISIBLE);
				holder.score2Text.setVisibility(View.VISIBLE);
				holder.score3Text.setVisibility(View.VISIBLE);
			} else {
				holder.score1Image.setVisibility(View.GONE);
				holder.score2Image.setVisibility(View.GONE);
				holder.score3Image.setVisibility(View.GONE);
				holder.score1Text.setVisibility(View.GONE);
				holder.score2Text.setVisibility(View.GONE);
				holder.score3Text.setVisibility(View.GONE);
			}
			// All three slots are hidden before filling, because recycled holders may still show
			// entries from an earlier rank that had more details. Slots beyond the number of
			// details stay invisible but keep their space.
			holder.list1Layout.setVisibility(View.INVISIBLE);
			holder.list2Layout.setVisibility(View.INVISIBLE);
			holder.list3Layout.setVisibility(View.INVISIBLE);
			if (contents.size() > 0) {
				RankDetail content = contents.get(0);
				holder.list1Layout.setVisibility(View.VISIBLE);
				holder.rank1NameText.setText(content.getName());
				holder.score1Text.setText(String.valueOf(content.getScore()));
				// The mark is set on every bind so that recycled holders always show the same mark
				// drawable.
				holder.portrait1Mark.setImageResource(R.drawable.icon_circle_mark_f1);
				// A detail of type 1 loads its image as an icon, and any other type as a portrait.
				if (content.getSubjectType() == 1) {
					ImageDisplayHelper.displayIcon(activity, holder.portrait1Icon, content.getIconUrl());
				} else {
					ImageDisplayHelper.displayPortrait(activity, holder.portrait1Icon, content.getIconUrl());
				}
			}

			// Same filling as the first slot, for the second entry. With 2 details, slots 1 and 2
			// become visible and slot 3 stays invisible.
			if (contents.size() > 1) {
				RankDetail content = contents.get(1);
				holder.list2Layout.setVisibility(View.VISIBLE);
				holder.rank2NameText.setText(content.getName());
				holder.score2Text.setText(String.valueOf(content.getScore()));
				holder.portrait2Mark.setImageResource(R.drawable.icon_circle_mark_f1);
				if (content.getSubjectType() == 1) {
					ImageDisplayHelper.displayIcon(activity, holder.portrait2Icon, content.getIconUrl());
				} else {
					ImageDisplayHelper.displayPortrait(activity, holder.portrait2Icon, content.getIconUrl());
				}
			}

			// The third slot is filled only when at least three details exist.
			if (contents.size() > 2) {
				RankDetail content = contents.get(2);
				holder.list3Layout.setVisibility(View.VISIBLE);
				holder.rank3NameText.setText(content.getName());
				holder.score3Text.setText(String.valueOf(content.getScore()));
				holder.portrait3Mark.setImageResource(R.drawable.icon_circle_mark_f1);
				if (content.getSubjectType() == 1) {
					ImageDisplayHelper.displayIcon(activity, holder.portrait3Icon, content.getIconUrl());
				} else {
					ImageDisplayHelper.displayPortrait(activity, holder.portrait3Icon, content.getIconUrl());
				}
			}
		}

		@Override
		public int getItemCount() {
			// At most MAX_RANK_COUNT ranks are shown, even if more were loaded.
			return ranks.size() <= MAX_RANK_COUNT ? ranks.size() : MAX_RANK_COUNT;
		}

		@Override
		public void onClick(View v) {
			// The tag is the DiscoverRank bound to this card, passed unchanged to the match rank
			// screen.
			DiscoverRank info = (DiscoverRank) v.getTag();
			MatchRankActivity.start(activity, info);
		}

	}

	/**
	 * All views are found once when the holder is created. bindHolder only changes their text,
	 * images and visibility.
	 */
	private static class RankViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		private TextView nameText;
		private TextView score1Text;
		private TextView score2Text;
		private TextView score3Text;
		private ImageView score1Image;
		private ImageView score2Image;
		private ImageView score3Image;
		private TextView rank1NameText;
		private TextView rank2NameText;
		private TextView rank3NameText;
		private ImageView portrait1Icon;
		private ImageView portrait2Icon;
		private ImageView portrait3Icon;
		private ImageView portrait1Mark;
		private ImageView portrait2Mark;
		private ImageView portrait3Mark;
		private View list1Layout;
		private View list2Layout;
		private View list3Layout;

		RankViewHolder(View rootView, FrameLayout.LayoutParams itemParams) {
			super(rootView);
			this.rootView = rootView;
			// The rank name, the three score texts and icons, and the three entry names are all
			// direct children found from the root.
			nameText = (TextView) rootView.findViewById(R.id.tv_name);
			score1Text = (TextView) rootView.findViewById(R.id.tv_rank_score1);
			score2Text = (TextView) rootView.findViewById(R.id.tv_rank_score2);
			score3Text = (TextView) rootView.findViewById(R.id.tv_rank_score3);
			score1Image = (ImageView) rootView.findViewById(R.id.iv_rank_score1);
			score2Image = (ImageView) rootView.findViewById(R.id.iv_rank_score2);
			score3Image = (ImageView) rootView.findViewById(R.id.iv_rank_score3);
			rank1NameText = (TextView) rootView.findViewById(R.id.tv_rank_name1);
			rank2NameText = (TextView) rootView.findViewById(R.id.tv_rank_name2);
			rank3NameText = (TextView) rootView.findViewById(R.id.tv_rank_name3);
			// Each portrait slot is an included view, so its icon and mark are found inside that
			// slot rather than in the root.
			portrait1Icon = (ImageView) rootView.findViewById(R.id.iv_portrait1).findViewById(R.id.iv_icon);
			portrait2Icon = (ImageView) rootView.findViewById(R.id.iv_portrait2).findViewById(R.id.iv_icon);
			portrait3Icon = (ImageView) rootView.findViewById(R.id.iv_portrait3).findViewById(R.id.iv_icon);
			portrait1Mark = (ImageView) rootView.findViewById(R.id.iv_portrait1).findViewById(R.id.iv_mark);
			portrait2Mark = (ImageView) rootView.findViewById(R.id.iv_portrait2).findViewById(R.id.iv_mark);
			portrait3Mark = (ImageView) rootView.findViewById(R.id.iv_portrait3).findViewById(R.id.iv_mark);
			// These three containers are the slots that bindHolder hides and shows by how many
			// details a rank has.
			list1Layout = rootView.findViewById(R.id.ll_rank_list1);
			list2Layout = rootView.findViewById(R.id.ll_rank_list2);
			list3Layout = rootView.findViewById(R.id.ll_rank_list3);
		}
	}
}
