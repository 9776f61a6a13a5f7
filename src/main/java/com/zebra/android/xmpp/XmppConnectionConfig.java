/*
 * Builds the settings the IM client uses to log in and identify itself: host and port from system
 * properties, a connect parameter for the session's user, a user parameter with app, push, device
 * and language values, and a header map. getConnectParameter returns null when the session has no
 * user, so callers must check for it. getHeaders fills one shared map on its first call. Later
 * calls only refresh the token, and on the first locked path the language too, then return that
 * same map instance.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.data.session.Session;
import app.settings.SettingsApi;

import cc.velroro.im.core.IConnectParameter;
import cc.velroro.im.core.IUserParameter;

import com.zebra.android.bo.User;
import com.zebra.android.util.PushUtils;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.paoyou.R;

import app.util.ChannelUtil;
import app.util.DeviceIdUtil;
import app.util.ToastUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class XmppConnectionConfig {
	
	public static boolean enabled = true;
	
	/**
	 * Reads the host from a JVM system property and falls back to a fixed default; the Context
	 * argument is not read.
	 */
	public static String getHost(Context context) {
		return System.getProperty(com.zebra.android.util.ServerConfig.XMPP_HOST_SETTING, "api.service.example");
	}

	/**
	 * With no user in the session this returns null; otherwise the user's id becomes the IM id.
	 */
	public static IConnectParameter getConnectParameter(Context context, SettingsApi session) {
		User user = Session.getUser(session);
		if (user != null) {
			return buildConnectParameter(context, session, user.getUserId(), "1234");
		}
		return null;
	}
	
	public static IConnectParameter buildConnectParameter(Context context, SettingsApi session,
			String imId, String imPwd) {
		String host = getHost(context);
		// The same host is passed for both host arguments, on port 18888 unless the setting names one.
		return new IConnectParameter(imId, imPwd, host, host, Integer.getInteger(com.zebra.android.util.ServerConfig.XMPP_PORT_SETTING, 18888));
	}
	
	public static IUserParameter getUserParameter(Context context, SettingsApi session) {
		
		IUserParameter parameter = new IUserParameter();
		parameter.setDecryptEnabled(true);
		parameter.setEncryptEnabled(true);
		
		parameter.setAppKey("YOUR_APP_KEY");  //APPKEY
		parameter.setResource("Android");  //平台
		parameter.setVersionName(ToastUtil.getVersionName(context));  //应用版本
		parameter.setChannelCode(SystemAccountUtils.getMarketChannel(context));  //市场专区
		
		// A missing token is sent as an empty string, never as null.
		String token = Session.getToken(session);
		if(token == null) {
			token = "";
		}
		parameter.setAuthToken(token);  //账户登录成功获取到的token

		// The registration id is preferred and the session's device token is the fallback. The
		// push type is set only when one of them is non-empty, so with neither the type stays
		// null.
		String pushType = null;
		String pushToken = PushUtils.getRegId(context);
		if(TextUtils.isEmpty(pushToken)) {
			pushToken = session.getDeviceToken();
		}
		if(!TextUtils.isEmpty(pushToken)) {
			pushType = "mi";
		}
		parameter.setPushType(pushType);  //小米推送
		parameter.setDeviceToken(pushToken);  //推送Token
		
		//设备ID
		String deviceId = DeviceIdUtil.getDeviceId(context);
		// An empty device id leaves the parameter's device id unset.
		if(!TextUtils.isEmpty(deviceId)) {
			parameter.setDeviceId(deviceId);  
		}
		
		parameter.setLanguage(context.getString(R.string.language));
		return parameter;
	}
	
	/**
	 * Insertion-ordered map shared by every caller and returned by reference, so all callers hold
	 * the same mutable map.
	 */
	private final static Map<String, String> paramCache = new LinkedHashMap<String, String>();
	static Map<String, String> getHeaders(Context context) {
		// This fast path reads and writes the shared map under the same lock as the first build.
		synchronized (paramCache) {
		if(!paramCache.isEmpty()) {
			String token = Session.getToken(context);
			if(token == null) {
				token = "";
			}
			String tmp = paramCache.get("authtoken");
			// The token is rewritten only when it differs. For example, after login the cached
			// empty string is replaced by the new token.
			if(TextUtils.isEmpty(tmp) || !token.equals(tmp)) {
				paramCache.put("authtoken", token);
			}
			paramCache.put("language", context.getString(R.string.language));
			return paramCache;
		}
		}
		
		// The check repeats inside this block so only one caller builds the map; a caller that
		// arrives after another finished the build takes the refresh path here instead.
		synchronized (paramCache) {
			if(!paramCache.isEmpty()) {
				String token = Session.getToken(context);
				if(token == null) {
					token = "";
				}
				String tmp = paramCache.get("authtoken");
				if(TextUtils.isEmpty(tmp) || !token.equals(tmp)) {
					paramCache.put("authtoken", token);
				}
				return paramCache;
			}
			
			paramCache.put("appkey", "YOUR_APP_KEY");  //APPKEY
			String market = SystemAccountUtils.getMarketChannel(context);
			paramCache.put("marketed", market == null ? "" : market);  //市场专区
			paramCache.put("version", ToastUtil.getVersionName(context));   //应用版本
			paramCache.put("language", context.getString(R.string.language)); //语言选项
			String token = Session.getToken(context);
			if(token == null) {
				token = "";
			}
			paramCache.put("authtoken", token);  //账户登录成功获取到的token
			
			// Colons are stripped from the MAC, so aa:bb:cc becomes aabbcc. A non-empty device id
			// then replaces it entirely. If both are missing, string concatenation ends the agent
			// with "null".
			String mac = ChannelUtil.getMacAddress(context);
			if(mac != null) {
				mac = mac.replace(":", "");
			}
			
			//设备ID，获取到时代替mac
			String deviceId = DeviceIdUtil.getDeviceId(context);
			if(!TextUtils.isEmpty(deviceId)) {
				mac = deviceId;
			}
			paramCache.put("user-agent", "Messenger Client/"+ToastUtil.getVersionName(context)+" "+(Build.MODEL)+"/"+mac); //客户端标示  "ClientName/Version+空格+phone/mac"
		}
		return paramCache;
	}
}
