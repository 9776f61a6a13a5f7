/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.location;

/** One location fix. This stand-in's client never produces one, since there is no positioning service. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private int locType;
    private double latitude, longitude;
    private String province, cityCode, city, district;

    public int getLocType() { return locType; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getProvince() { return province; }
    public String getCityCode() { return cityCode; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
}
