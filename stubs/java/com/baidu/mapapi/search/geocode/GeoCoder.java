/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/** Every lookup is answered, on the main thread, from the stand-in's place list (PlaceList): the places near the point and the nearest one's city; null where none is near. */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<PoiInfo> near = PlaceList.near(option.location.latitude, option.location.longitude);
                String[] region = PlaceList.region(option.location.latitude, option.location.longitude);
                ReverseGeoCodeResult.AddressComponent address = null;
                if (region != null) {
                    address = new ReverseGeoCodeResult.AddressComponent();
                    address.city = region[0];
                }
                if (listener != null) listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(near.isEmpty() ? null : near, address));
            }
        });
    }

    public void destroy() { listener = null; }
}
