/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/** The map's state: type, camera and markers. Moving the camera reports the new status at once. */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> overlays = new ArrayList<>();
    private OnMapStatusChangeListener listener;
    private MapStatus status;
    private int mapType;

    public void setMapType(int mapType) { this.mapType = mapType; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { this.listener = listener; }
    /**
     * Only stored and never drawn; unlike the SDK, no Overlay is returned.
     */
    public void addOverlay(MarkerOptions options) { overlays.add(options); }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        if (listener != null) {
            listener.onMapStatusChangeStart(status);
            listener.onMapStatusChange(status);
            listener.onMapStatusChangeFinish(status);
        }
    }
}
