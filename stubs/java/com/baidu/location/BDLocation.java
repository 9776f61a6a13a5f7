/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.location;

/** One location fix, as the stand-in's client makes it from the fix setting. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    int locType;
    double latitude, longitude;
    String province, cityCode, city, district;

    /**
     * No code here sets this, so it gives null; the SDK fills it in with the address.
     */
    public int getLocType() { return locType; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getProvince() { return province; }
    public String getCityCode() { return cityCode; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
}
