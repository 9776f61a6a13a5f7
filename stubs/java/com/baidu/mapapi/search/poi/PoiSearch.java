/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/** Every search is answered, on the main thread, from the stand-in's place list (PlaceList); null places where it found none. */
public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() { return new PoiSearch(); }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) { this.listener = listener; }

    public void searchInCity(PoiCitySearchOption option) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<PoiInfo> found = PlaceList.search(option.keyword, option.city, option.pageCapacity > 0 ? option.pageCapacity : 10);
                if (listener != null) listener.onGetPoiResult(new PoiResult(found.isEmpty() ? null : found));
            }
        });
    }

    public void destroy() { listener = null; }
}
