/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/** The places and address found at a point; null where the search found none. */
public class ReverseGeoCodeResult {
    /**
     * Holds only the city here; the SDK's also holds province, district and street.
     */
    public static class AddressComponent {
        public String city;
    }

    private final List<PoiInfo> poiList;
    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(List<PoiInfo> poiList, AddressComponent addressDetail) {
        this.poiList = poiList;
        this.addressDetail = addressDetail;
    }

    public List<PoiInfo> getPoiList() { return poiList; }
    public AddressComponent getAddressDetail() { return addressDetail; }
}
