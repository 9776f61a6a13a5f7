/*
 * Lets the user pick a nearby place on a Baidu map. The map starts at a coordinate passed in the
 * intent or, if none is given, at the device location from LocationHelper. Each time the map
 * settles on a new centre it is reverse-geocoded, and the POIs in the result fill the list.
 * Tapping a POI returns it under "constant_data". The search view opens SearchLocationActivity
 * with the last resolved city, and the POI it returns recentres the map through moveMapTo.
 */
package com.zebra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.LocationHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.poi.PoiListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener,
		OnGetGeoCoderResultListener, LocationHelper.LocationCallback {

	/**
	 * Optional starting coordinate; a value of 0 is treated as not provided.
	 */
	public static final String EXTRA_LAT = "EXTRA_LAT";
	public static final String EXTRA_LNG = "EXTRA_LNG";

	/**
	 * Request code for the search screen; onActivityResult accepts a result only when it carries
	 * this code.
	 */
	private int requestCode = 1;

	private MapView mapView;
	private BaiduMap baiduMap;
	private TopTitleView titleBar;
	private ListView listView;

	private PoiListAdapter poiAdapter;
	private GeoCoder geoCoder;

	private LocationHelper locationHelper;
	private ReverseGeoCodeResult.AddressComponent addressDetail;
	private String city;
	/**
	 * Set only by moveMapTo. The map-status listener compares against it to skip geocoding a
	 * centre that moveMapTo has already requested.
	 */
	private LatLng selectedLatLng;

	private TextView searchView;

	private List<PoiInfo> poiList = new ArrayList<PoiInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		initViews();
		initMap();
		initList();

		showInitialLocation();
	}

	private void showInitialLocation() {
		double latitude = getIntent().getDoubleExtra(EXTRA_LAT, 0);
		double longitude = getIntent().getDoubleExtra(EXTRA_LNG, 0);
		// If either coordinate is exactly 0, the device location is used instead. This branch does
		// not set selectedLatLng, so the listener may geocode again once the map settles.
		if (0 != latitude && 0 != longitude) {
			MapStatus ms = new MapStatus.Builder().target(new LatLng(latitude, longitude)).zoom(18).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			baiduMap.setMapStatus(u);
			reverseGeocode(ms.target.latitude, ms.target.longitude);
		} else {
			locationHelper.start();
		}
	}

	private void initViews() {
		listView = (ListView) findView(R.id.listview);
		titleBar = (TopTitleView) findView(R.id.title_bar);
		searchView = (TextView) findViewOnClick(R.id.tv_search, this);

		View emptyView = findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);

		View loadingIcon = findViewById(R.id.comm_iv_loading);
		loadingIcon.setVisibility(View.GONE);

		TextView loadingTV = (TextView) findView(R.id.comm_tv_loading_tips);
		loadingTV.setText(R.string.common_loading_empty);

		listView.setOnItemClickListener(this);
	}

	private void initList() {
		poiAdapter = new PoiListAdapter(this, poiList);
		listView.setAdapter(poiAdapter);
	}

	private void initMap() {
		// Created here, so initMap must run before showInitialLocation, which may call start().
		locationHelper = new LocationHelper(self);
		locationHelper.setCallback(this);

		mapView = (MapView) findViewById(R.id.mapview);
		baiduMap = mapView.getMap();

		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		baiduMap.getUiSettings().setAllGesturesEnabled(true);

		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeStart(MapStatus status) {
			}

			public void onMapStatusChangeFinish(MapStatus status) {
				// Exact double comparison: any pan that moves the centre at all triggers a new
				// reverse-geocode request.
				if (null == selectedLatLng || (status.target.latitude != selectedLatLng.latitude)
						|| (status.target.longitude != selectedLatLng.longitude))
					reverseGeocode(status.target.latitude, status.target.longitude);
			}

			public void onMapStatusChange(MapStatus arg0) {
			}
		});

		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
	}

	@Override
	protected void onPause() {
		// MapView must receive the activity's pause, resume and destroy events.
		mapView.onPause();
		super.onPause();
	}

	private void reverseGeocode(double latitude, double longitude) {
		ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
		reverseGeoCodeOption.location(new LatLng(latitude, longitude));
		geoCoder.reverseGeoCode(reverseGeoCodeOption);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Location updates stop whenever the activity is no longer visible.
		locationHelper.stop();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each release is wrapped separately, so a failure in the map does not prevent the
		// geocoder from being destroyed.
		try {
			mapView.onDestroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			geoCoder.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocation(final BDLocation location, boolean isSuccess, String province, String cityCode, String city, String district) {
		// Failed fixes are ignored and the map stays where it is. Successful ones are moved onto
		// the UI thread before touching the map.
		if (isSuccess) {
			runOnUiThread(new Runnable() {
				public void run() {
					moveMapTo(location.getLatitude(), location.getLongitude());
				}
			});
		}
	}

	private void moveMapTo(double latitude, double longitude) {
		// Recorded before the map moves, so when the resulting status change finishes the listener
		// sees a matching centre and does not issue a second request.
		selectedLatLng = new LatLng(latitude, longitude);
		LatLng point = new LatLng(latitude, longitude);
		MapStatus ms = new MapStatus.Builder().target(point).zoom(18).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		baiduMap.setMapStatus(u);
		reverseGeocode(latitude, longitude);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) {
		super.onActivityResult(arg0, arg1, data);
		if (arg1 == RESULT_OK && arg0 == requestCode) {
			// With RESULT_OK, the search screen is expected to return a PoiInfo under
			// "constant_data".
			PoiInfo poi = data.getParcelableExtra("constant_data");
			moveMapTo(poi.location.latitude, poi.location.longitude);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult result) {
		// Results without a POI list are dropped. The lists are replaced on the UI thread because
		// the adapter reads poiList directly.
		if (null != result && null != result.getPoiList()) {
			runOnUiThread(new Runnable() {
				public void run() {
					addressDetail = result.getAddressDetail();
					if (null != addressDetail)
						city = addressDetail.city;
					poiList.clear();
					poiList.addAll(result.getPoiList());
					poiAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bt_left) {
			finish();
		} else if (view.getId() == R.id.tv_search) {
			Intent intent = new Intent(self, SearchLocationActivity.class);
			intent.putExtra("city", city);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header, so position indexes poiList directly. The PoiInfo is returned as
		// a Parcelable extra.
		PoiInfo selected = (PoiInfo) parent.getItemAtPosition(position);
		Intent data = new Intent();
		data.putExtra("constant_data", selected);
		setResult(RESULT_OK, data);
		finish();
	}
}
