/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Holds its listeners and options; with no positioning service here, no fix is ever reported. */
public class LocationClient {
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

    public void start() {
        started = true;
    }

    public void requestLocation() {
    }

    public void stop() {
        started = false;
    }
}
