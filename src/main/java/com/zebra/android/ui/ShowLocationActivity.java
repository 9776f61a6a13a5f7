/*
 * Shows one fixed point on a map. start() puts a latitude and longitude into the intent, and
 * onCreate reads them, sets up the MapView and drops a marker there at zoom 18. The MapView
 * follows the activity lifecycle through the forwarding in onPause, onResume and onDestroy.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

public class ShowLocationActivity extends ActivityBase {
    /**
     * start() and onCreate both use these keys, so callers that build their own intent must use
     * the same names.
     */
    public static final String LATITUDE_KEY = "EXTRA_LAT";
    public static final String LONGITUDE_KEY = "EXTRA_LNG";
    private MapView mapView;
    private BaiduMap baiduMap;
    private TopTitleView titleBar;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        // A missing extra reads as 0.0, so a caller that omits both extras gets a marker at
        // latitude 0, longitude 0.
        this.latitude = getIntent().getDoubleExtra(LATITUDE_KEY, 0.0);
        this.longitude = getIntent().getDoubleExtra(LONGITUDE_KEY, 0.0);
        this.initViews();
        // initMap must run before showLocationMarker, because the marker is added to the baiduMap
        // assigned here.
        this.initMap();
        this.showLocationMarker();
    }

    private void initViews() {
        this.titleBar = (TopTitleView) findView(R.id.title_bar);
    }

    private void initMap() {
        this.mapView = (MapView) findViewById(R.id.mapview);
        this.baiduMap = this.mapView.getMap();
        this.baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
    }

    @Override
    protected void onPause() {
        // The map is paused before super.onPause and resumed before super.onResume, keeping the
        // MapView in step with the activity.
        this.mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        this.mapView.onDestroy();
        super.onDestroy();
    }

    private void showLocationMarker() {
        // Any failure while adding the marker or moving the camera is printed and dropped, which
        // leaves the map without the marker or at its initial view.
        try {
            LatLng point = new LatLng(this.latitude, this.longitude);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
            MarkerOptions options = (new MarkerOptions()).position(point).icon(icon);

            this.baiduMap.addOverlay(options);
            // Centres the camera on the marker at zoom level 18.
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus((new MapStatus.Builder()).target(point).zoom(18.0F).build());
            this.baiduMap.setMapStatus(msu);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static void start(Activity self, double latitude, double longitude) {
        Intent intent = new Intent(self, ShowLocationActivity.class);
        intent.putExtra(LATITUDE_KEY, latitude);
        intent.putExtra(LONGITUDE_KEY, longitude);
        self.startActivity(intent);
    }
}
