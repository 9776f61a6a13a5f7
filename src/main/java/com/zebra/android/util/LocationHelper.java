/*
 * Wraps a Baidu LocationClient: the constructor creates the client, registers an inner receiver
 * and applies high-accuracy options, and start then begins periodic fixes. Each fix reaches the
 * receiver, which forwards it to the single LocationCallback, if one is set, marking GPS and
 * network fixes as successful with their address fields and any other type as failed with empty
 * strings. The callback is read on each fix, so it can be set or replaced before or after start;
 * stop ends updates.
 */
package com.zebra.android.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

	/** 百度定位client */
	private LocationClient client = null;
	/** 百度定位接收 */
	private BDLocationListener receiver;
	/** 定位回调 */
	private LocationCallback callback;
	/** 定位回调 */
	public interface LocationCallback {

		/** 定位回调 */
		public void onLocation(BDLocation location,boolean isSuccess,String province,String cityCode,String city,String district);

	}
	
	/**
	 * 构造器
	 * @param context
	 */
	public LocationHelper(Context context) {
		this.receiver = new LocationReceiver();

		// The client is bound to the application context rather than the one passed in, so it does
		// not keep an Activity reachable.
		this.client = new LocationClient(context.getApplicationContext());

		this.client.registerLocationListener(receiver);

		this.configure();
	}

	/**
	 * 设置定位回调
	 */
	public void setCallback(LocationCallback callback){
		this.callback = callback;
	}

	/**
	 * 配置
	 */
	private void configure(){
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式  
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 使用gps
		option.setLocationNotify(true);// 可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果    
		option.setIsNeedLocationDescribe(true);// 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”  
		option.setIsNeedLocationPoiList(true);// 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到  
		option.setIgnoreKillProcess(false);// 可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死  
		option.SetIgnoreCacheException(false);// 可选，默认false，设置是否收集CRASH信息，默认收集  
		option.setEnableSimulateGps(false);// 可选，默认false，设置是否需要过滤GPS仿真结果，默认需要  
	
		this.client.setLocOption(option);
	}
	
	/**
	 * 设置扫描间隔
	 */
	public void setScanSpan(int scanSpan) {
		// This starts from the client's current options, so every setting made in configure is
		// kept; only the scan span changes.
		LocationClientOption option = this.client.getLocOption();
		option.setScanSpan(scanSpan);
		this.client.setLocOption(option);

	}
	
	/**
	 * 开启定位
	 */
	public void start(){
		this.client.start();
		// start begins the periodic requests and requestLocation asks for a fix at once; with the
		// 1000 ms scan span results then arrive about once a second until stop.
		this.client.requestLocation();

	}
	
	/**
	 * 关闭定位
	 */
	public void stop(){
		client.stop();
	}
	
	/**
	 * 百度接收
	 */
	public class LocationReceiver implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			// GPS and network types carry address data; any other type, such as a failed fix,
			// reports isSuccess false with empty strings in place of the address fields.
			switch (location.getLocType()) {
			case BDLocation.TypeGpsLocation: {
				if (callback != null) {
					callback.onLocation(location, true, location.getProvince(), location.getCityCode(), location.getCity(), location.getDistrict());
				}
			}
				break;
			case BDLocation.TypeNetWorkLocation: {
				if (callback != null) {
					callback.onLocation(location, true, location.getProvince(), location.getCityCode(), location.getCity(), location.getDistrict());
				}
			}
				break;
			default: {
				if (callback != null) {
					callback.onLocation(location, false, "", "", "", "");
				}
			}
				break;
			}
		}
		
	}
	
}
