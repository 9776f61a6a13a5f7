/*
 * Holds client, device and push settings for a user session and converts them between three forms.
 * The Parcel form is used by Binder calls, the JSON form by the stored connections, and a
 * tab-and-newline text form is used for extParams inside both. writeToParcel and readFromParcel
 * must keep the same field order. equals and compareTo both go through compareParams, which looks
 * at only part of the fields, and hashCode uses appKey alone.
 */
package cc.velroro.im.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IUserParameter implements Parcelable, Comparable<IUserParameter> {

	private String resource;
	private String appKey;
	private String channelCode;
	private String versionName;
	private String deviceId;
	private String language;
	
	private String pushType;
	private String deviceToken;
	private String authToken;
	
	/**
	 * These start true from the no-argument constructor, but the JSON constructor gets false for
	 * either one when its key is absent.
	 */
	private boolean encryptEnabled;
	private boolean decryptEnabled;
	private HashMap<String, String> extParams;
	
	@Override
	public int compareTo(IUserParameter another) {
		return compareParams(another);
	}
	
	public IUserParameter() {
		encryptEnabled=true;
		decryptEnabled=true;
	}
	
	/**
	 * Keys must match writeToJson exactly, spelling included. optString turns a missing key into
	 * an empty string, and JSON put drops null values, so a null field comes back as "" after a
	 * JSON round trip.
	 */
	public IUserParameter(JSONObject json) {
		resource=json.optString("resouce");
		appKey=json.optString("appkKey");
		channelCode=json.optString("channelCode");
		versionName=json.optString("versionName");
		deviceId=json.optString("deviceid");
		language=json.optString("language");
		pushType=json.optString("pushType");
		deviceToken=json.optString("deviceToken");
		authToken=json.optString("authToken");
		encryptEnabled=json.optBoolean("encryptEnabled");
		decryptEnabled=json.optBoolean("decryptEnabled");
		parseExtParams(json.optString("extParams"));
	}
	
	private IUserParameter(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Order is six identity strings, three push strings, both flags as ints, then the extParams
	 * text; readFromParcel depends on this exact order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(resource);
		dest.writeString(appKey);
		dest.writeString(channelCode);
		dest.writeString(versionName);
		dest.writeString(deviceId);
		dest.writeString(language);
		
		dest.writeString(pushType);
		dest.writeString(deviceToken);
		dest.writeString(authToken);
		
		dest.writeInt(encryptEnabled?1:0);
		dest.writeInt(decryptEnabled?1:0);
		dest.writeString(serializeExtParams());
	}
	
	/**
	 * Each entry becomes key, tab, value, with entries joined by newlines; for example {a=1, b=2}
	 * gives "a\t1\nb\t2", in HashMap order. A null or empty map gives null, so JSON omits the key
	 * and the parcel carries a null string. Keys and values must not contain tab or newline, since
	 * those are the separators.
	 */
	private String serializeExtParams() {
		String s=null;
		if(null!=extParams&&0!=extParams.size()) {
			StringBuilder sb=new StringBuilder();
			for(Map.Entry<String, String> e:extParams.entrySet()) {
				if(sb.length()>0) {
					sb.append("\n");
				}
				sb.append(e.getKey()+"\t"+e.getValue());
			}
			s=sb.toString();
		}
		return s;
	}
	
	/**
	 * Empty or null text sets the map to null; otherwise an existing map is cleared and reused.
	 * With limit -1, "k\t" splits to ["k",""] and keeps an empty value. Lines without a tab are
	 * skipped, "a\tb\tc" maps a to b, and a repeated key keeps its last line.
	 */
	private void parseExtParams(String s) {
		if(TextUtils.isEmpty(s)) {
			extParams=null;
		}else {
			if(null==extParams) {
				extParams=new HashMap<String, String>();
			}else {
				extParams.clear();
			}
			String[] vs=s.split("\n");
			for(String vv:vs) {
				String[] kv=vv.split("\t", -1);
				if(kv.length<2) {
					continue;
				}
				extParams.put(kv[0], kv[1]);
			}
		}
	}
	
	protected void readFromParcel(Parcel in) {
		resource=in.readString();
		appKey=in.readString();
		channelCode=in.readString();
		versionName=in.readString();
		deviceId=in.readString();
		language=in.readString();
		
		pushType=in.readString();
		deviceToken=in.readString();
		authToken=in.readString();
		
		// Only the value 1 reads as true, matching writeToParcel's 1 or 0.
		encryptEnabled=in.readInt()==1;
		decryptEnabled=in.readInt()==1;
		String s=in.readString();
		parseExtParams(s);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Used by IConnector.Stub to rebuild the parameters from a transaction parcel.
	 */
	public static final Parcelable.Creator<IUserParameter> CREATOR=new Parcelable.Creator<IUserParameter>() {
		
		@Override
		public IUserParameter createFromParcel(Parcel in) {
			return new IUserParameter(in);
		}

		@Override
		public IUserParameter[] newArray(int size) {
			return new IUserParameter[size];
		}
		
	};

	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * @return the appKey
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * @param appKey the appKey to set
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	/**
	 * @return the encryptEnabled
	 */
	public boolean isEncryptEnabled() {
		return encryptEnabled;
	}

	/**
	 * @param encryptEnabled the encryptEnabled to set
	 */
	public void setEncryptEnabled(boolean encryptEnabled) {
		this.encryptEnabled = encryptEnabled;
	}

	/**
	 * @return the decryptEnabled
	 */
	public boolean isDecryptEnabled() {
		return decryptEnabled;
	}

	/**
	 * @param decryptEnabled the decryptEnabled to set
	 */
	public void setDecryptEnabled(boolean decryptEnabled) {
		this.decryptEnabled = decryptEnabled;
	}

	/**
	 * @return the pushType
	 */
	public String getPushType() {
		return pushType;
	}

	/**
	 * @param pushType the pushType to set
	 */
	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	/**
	 * @return the deviceToken
	 */
	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * @param deviceToken the deviceToken to set
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	public void setAuthToken(String token) {
		this.authToken=token;
	}
	
	public String getAuthToken() {
		return this.authToken;
	}
	
	public String getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
    public HashMap<String, String> getExtParams() {
    	return extParams;
    }
    
    public void setExtParams(HashMap<String, String> params) {
    	extParams=params;
    }

	@Override
	public boolean equals(Object o) {
		boolean equal;
		if(o==this){
			equal=true;
		}else {
			if(!(o instanceof IUserParameter)){
				equal=false;
			}else {
				IUserParameter p=(IUserParameter)o;
				equal=0==compareParams(p);
			}
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Objects that compare equal have equal appKey strings, so hashing only appKey keeps
		// hashCode consistent with equals.
		return appKey.hashCode();
	}
	
	/**
	 * 只比较appKey，resouce，versionName，channelCode，pushType，deviceToken字段
	 * */
	public int compareParams(IUserParameter o) {
		int result;
		if(o==this){
			result=0;
		}else {
			result=appKey.compareTo(o.appKey);
			if(0!=result){
			}else if(null!=resource||null==o.resource){
				result=null==resource?0:resource.compareTo(o.resource);
				if(0!=result){
				}else {
					int t;
					if(null==channelCode){
						if(null!=o.channelCode){
							return -1;
						}
					}else {
						t=channelCode.compareTo(o.channelCode);
						if(0!=t){
							return t;
						}
					}
					result=versionName.compareTo(o.versionName);
					if(0!=result){
					}else if(null!=pushType&&null==o.pushType){
						result=1;
					}else if(null==pushType&&null!=o.pushType) {
						result=-1;
					}else {
						if(null!=pushType){
							t=pushType.compareTo(o.pushType);
							if(0!=t){
								return t;
							}
						}
						if(null!=deviceToken&&null==o.deviceToken){
							result=1;
						}else if(null==deviceToken&&null!=o.deviceToken) {
							result=-1;
						}else if(null!=deviceToken){
							result=deviceToken.compareTo(o.deviceToken);
						}
					}
				}
			}else {
				result=-1;
			}
		}
		return result;
	}
	
	/**
	 * A null field is dropped by put rather than stored, and extParams is written only when the
	 * map is non-empty.
	 */
	public void writeToJson(JSONObject json)throws JSONException {
		json.put("resouce", resource);
		json.put("appkKey", appKey);
		json.put("channelCode", channelCode);
		json.put("versionName", versionName);
		json.put("deviceid", deviceId);
		json.put("language", language);
		
		json.put("pushType", pushType);
		json.put("deviceToken", deviceToken);
		
		json.put("encryptEnabled", encryptEnabled);
		json.put("decryptEnabled", decryptEnabled);
		String s=serializeExtParams();
		if(null!=s){
			json.put("extParams", s);
		}
	}
	
	/**
	 * Lists the same fields as writeToJson, leaving out extParams.
	 */
	@Override
	public String toString() {
		StringBuilder b=new StringBuilder();
		b.append("resouce="+resource);
		b.append(",appkKey="+appKey);
		b.append(",channelCode="+channelCode);
		b.append(",versionName="+versionName);
		b.append(",deviceid="+deviceId);
		b.append(",language="+language);
		
		b.append(",pushType="+pushType);
		b.append(",deviceToken="+deviceToken);

		b.append(",encryptEnabled="+encryptEnabled);
		b.append(",decryptEnabled="+decryptEnabled);
		return b.toString();
	}
	
}
