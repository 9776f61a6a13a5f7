/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its listeners and options. A device stand-in: each requested fix, while started, is the
 * one the setting {@link #FIX_PROPERTY} holds ("latitude,longitude"), reported on the main thread
 * as a GPS fix with the region of the nearest place in PlaceList; with no setting no fix comes.
 */
public class LocationClient {
    /** The setting (a system property) that holds the device's position. */
    public static final String FIX_PROPERTY = "baidu.location.fix";

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    /**
     * Starting only sets a flag here, so no fix comes until requestLocation is called, and the
     * option is stored but never read, so its settings change nothing; the library begins locating
     * on start and calls its listeners without a separate request.
     */
    public void start() {
        started = true;
    }

    public void requestLocation() {
        String fix = System.getProperty(FIX_PROPERTY);
        if (!started || fix == null || !fix.contains(",")) {
            return;
        }
        final BDLocation location = new BDLocation();
        location.latitude = Double.parseDouble(fix.split(",")[0].trim());
        location.longitude = Double.parseDouble(fix.split(",")[1].trim());
        location.locType = BDLocation.TypeGpsLocation;
        String[] region = PlaceList.region(location.latitude, location.longitude);
        if (region != null) {
            location.city = region[0];
            location.province = region[1];
            location.district = region[2];
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (started) {
                    for (BDLocationListener listener : new ArrayList<>(listeners)) {
                        listener.onReceiveLocation(location);
                    }
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
