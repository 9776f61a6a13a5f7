/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.location;

/**
 * Settings are stored but nothing reads them, unlike the SDK's option.
 */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    private LocationMode mode;
    private String coorType;
    private int scanSpan;
    private boolean needAddress, openGps, locationNotify, needDescribe, needPoiList, ignoreKillProcess, ignoreCacheException, enableSimulateGps;

    public void setLocationMode(LocationMode mode) { this.mode = mode; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setIsNeedAddress(boolean b) { needAddress = b; }
    public void setOpenGps(boolean b) { openGps = b; }
    public void setLocationNotify(boolean b) { locationNotify = b; }
    public void setIsNeedLocationDescribe(boolean b) { needDescribe = b; }
    public void setIsNeedLocationPoiList(boolean b) { needPoiList = b; }
    public void setIgnoreKillProcess(boolean b) { ignoreKillProcess = b; }
    public void SetIgnoreCacheException(boolean b) { ignoreCacheException = b; }
    public void setEnableSimulateGps(boolean b) { enableSimulateGps = b; }
}
