/*
 * Profile data for one user, carried in three ways. fromJson and toJson read and write it as JSON,
 * writeToParcel and readFromParcel flatten it into an Android Parcel, and PARSER builds it from a
 * response by calling fromJson on a fresh instance. The four JSON and Parcel methods each handle
 * the same nineteen fields. A field added here needs a line in all four, and in UserInfo's copy
 * constructor and toUser. getBindingHint and getAreaParts derive display values from the stored
 * strings.
 */
package com.zebra.android.bo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zebra.paoyou.R;

import app.data.JsonSerializable;
import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 * 
 */
public class User implements Parcelable, JsonSerializable, JsonModel {

	private String userId;
	private String userName;
	private String telnumber;
	private String areaCode;
	private String userIconUrlSmall;
	private String userIconUrl;
	private String gender;
	private String area;
	private String interest;
	private String meData;
	private String userRealName;
	private String alipayAccount;
	private String weixinAccount;
	private String remark;
	private String userBgUrl;
	private String albumId;
	private int expLevel;
	private String inviteCode;
	/**
	 * Kept as a boolean here, although both the JSON and the Parcel carry it as an int.
	 */
	private boolean interestShow;

	// 是否显示兴趣标签，1是显示，0是不显示

	public String getUserBgUrl() {
		return userBgUrl;
	}

	public void setUserBgUrl(String userBgUrl) {
		this.userBgUrl = userBgUrl;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public User() {
	}

	/**
	 * Fields are read back in exactly the order writeToParcel wrote them.
	 */
	protected User(Parcel in) {
		readFromParcel(in);
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTelnumber() {
		return telnumber;
	}

	public void setTelnumber(String telnumber) {
		this.telnumber = telnumber;
	}

	public String getUserIconUrlSmall() {
		return userIconUrlSmall;
	}

	public void setUserIconUrlSmall(String userIconUrlSmall) {
		this.userIconUrlSmall = userIconUrlSmall;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getArea() {
		return area;
	}

	public String[] getAreaParts() {
		// Splits on a single space, so "A B" gives {"A", "B"} and "A  B" with two spaces gives
		// {"A", "", "B"}. A null or empty area gives null rather than an empty array.
		return TextUtils.isEmpty(getArea()) ? null : getArea().split(" ");
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getMeData() {
		return meData;
	}

	public void setMeData(String meData) {
		this.meData = meData;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getAlipayAccount() {
		return alipayAccount;
	}

	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}

	public String getWeixinAccount() {
		return weixinAccount;
	}

	public void setWeixinAccount(String weixinAccount) {
		this.weixinAccount = weixinAccount;
	}

	public int getExpLevel() {
		return expLevel;
	}

	public void setExpLevel(int expLevel) {
		this.expLevel = expLevel;
	}

	public String getInviteCode() {

		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public boolean isInterestShow() {
		return interestShow;
	}

	public void setInterestShow(boolean show) {
		this.interestShow = show;
	}

	/**
	 * 获取支付宝和微信的绑定提示内容
	 * 
	 * @param context
	 *            上下文，用于取得文本
	 * @return 如果都未绑定，返回null;<br>
	 *         如果都绑定，返回 has_alipay_weixin 的文本;<br>
	 *         如果只绑定支付宝，返回 has_alipay 的文本;<br>
	 *         如果只绑定微信，返回 has_weixin 的文本;<br>
	 */
	public String getBindingHint(Context context) {
		String result = null;
		// TextUtils.isEmpty treats null and "" alike. This matters because fromJson stores "" when
		// alipayAccount or weixinAccount is missing, so a missing account counts as unbound.
		if (!TextUtils.isEmpty(alipayAccount) && !TextUtils.isEmpty(weixinAccount)) {
			result = context.getString(R.string.has_alipay_weixin);
		} else if (!TextUtils.isEmpty(alipayAccount) && TextUtils.isEmpty(weixinAccount)) {
			result = context.getString(R.string.has_alipay);
		} else if (TextUtils.isEmpty(alipayAccount) && !TextUtils.isEmpty(weixinAccount)) {
			result = context.getString(R.string.has_weixin);
		}
		return result;
	}

	@Override
	public String toString() {
		return "User{" + "userId='" + userId + '\'' + ", userName='" + userName + '\'' + ", telnumber='" + telnumber + '\''
				+ ", areaCode='" + areaCode + '\'' + ", userIconUrlSmall='" + userIconUrlSmall + '\'' + ", userIconUrl='"
				+ userIconUrl + '\'' + ", gender='" + gender + '\'' + ", area='" + area + '\'' + ", interest='" + interest
				+ '\'' + ", meData='" + meData + '\'' + ", userRealName='" + userRealName + '\'' + ", alipayAccount='"
				+ alipayAccount + '\'' + ", weixinAccount='" + weixinAccount + '\'' + ", remark='" + remark + '\''
				+ ", album_id='" + albumId + '\'' + '}';
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// Keys read with a null fallback become null when missing. Those read with the
		// one-argument optString become "" instead, so getters such as getGender or getAlbumId
		// return "" rather than null for a sparse object.
		setUserId(json.optString("userId", null));
		setUserName(json.optString("userName", null));
		setTelnumber(json.optString("telnumber", null));
		setAreaCode(json.optString("areaCode", null));
		setUserIconUrlSmall(json.optString("userIconUrlSmall", null));
		setUserIconUrl(json.optString("userIconUrl", null));

		setGender(json.optString("gender"));
		setArea(json.optString("area"));
		setInterest(json.optString("interest", null));
		setMeData(json.optString("meData", null));
		setUserRealName(json.optString("userRealName"));
		setAlipayAccount(json.optString("alipayAccount"));
		setWeixinAccount(json.optString("weixinAccount"));
		setAlbumId(json.optString("album_id"));
		setUserBgUrl(json.optString("userBgUrl"));
		setRemark(json.optString("remark", null));

		// optInt gives 0 when exp_level is absent or not numeric.
		setExpLevel(json.optInt("exp_level"));

		setInviteCode(json.optString("inviteCode"));
		// Only a value of exactly 1 sets interestShow. A 0, any other number or a missing key
		// gives false.
		setInterestShow(json.optInt(UserKeys.KEY_INTEREST_SHOW) == 1);

	}

	public String getAlbumId() {
		return albumId;
	}

	@Override
	public void toJson(JSONObject json) throws JSONException {
		// JSONObject.put with a null value removes the key rather than storing JSON null, so unset
		// fields are left out. A later fromJson turns them back into null or "", depending on the
		// fallback it uses for each key.
		json.put("userId", userId);
		json.put("userName", userName);
		json.put("telnumber", telnumber);
		json.put("areaCode", areaCode);
		json.put("userIconUrlSmall", userIconUrlSmall);
		json.put("userIconUrl", userIconUrl);
		json.put("gender", gender);
		json.put("area", area);
		json.put("interest", interest);
		json.put("meData", meData);
		json.put("userRealName", userRealName);
		json.put("alipayAccount", alipayAccount);
		json.put("weixinAccount", weixinAccount);
		json.put("album_id", albumId);
		json.put("userBgUrl", userBgUrl);
		json.put("remark", remark);

		json.put("exp_level", expLevel);
		json.put("inviteCode", inviteCode);
		json.put(UserKeys.KEY_INTEREST_SHOW, interestShow ? 1 : 0);

	}

	/**
	 * Builds a fresh User and fills it through fromJson, so parsed users get the same missing-key
	 * defaults. UserPageListEntry uses this for each list element.
	 */
	public static ObjectParser PARSER = new ObjectParser() {
		@Override
		public Object parse(JSONObject json) throws JSONException {
			return parseUser(json);
		}

		public JsonModel parseUser(JSONObject json) throws JSONException {
			User user = new User();
			user.fromJson(json);
			return user;
		}
	};

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read in exactly this order, since a Parcel holds values by position
		// only. Here remark comes before userBgUrl, unlike in toJson.
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(telnumber);
		dest.writeString(areaCode);
		dest.writeString(userIconUrlSmall);
		dest.writeString(userIconUrl);
		dest.writeString(gender);
		dest.writeString(area);
		dest.writeString(interest);
		dest.writeString(meData);
		dest.writeString(userRealName);
		dest.writeString(alipayAccount);
		dest.writeString(weixinAccount);
		dest.writeString(remark);
		dest.writeString(userBgUrl);
		dest.writeString(albumId);
		dest.writeInt(expLevel);
		dest.writeString(inviteCode);
		// The boolean is written as the int 1 or 0, and readFromParcel turns it back with == 1.
		dest.writeInt(interestShow ? 1 : 0);

	}

	/**
	 * Protected so UserInfo can call it first and then read its own collections from the same
	 * position in the Parcel.
	 */
	protected void readFromParcel(Parcel in) {
		userId = in.readString();
		userName = in.readString();
		telnumber = in.readString();
		areaCode = in.readString();
		userIconUrlSmall = in.readString();
		userIconUrl = in.readString();
		gender = in.readString();
		area = in.readString();
		interest = in.readString();
		meData = in.readString();
		userRealName = in.readString();
		alipayAccount = in.readString();
		weixinAccount = in.readString();
		remark = in.readString();
		userBgUrl = in.readString();
		albumId = in.readString();
		expLevel = in.readInt();
		inviteCode = in.readString();
		interestShow = in.readInt() == 1;
	}

	public static final class GenderCode {
		/**
		 * Two fixed gender strings. User stores gender as free text from JSON and never checks it
		 * against these.
		 */
		public static final String GENDER_VALUE_ONE = "男";
		public static final String GENDER_VALUE_TWO = "女";

	}

	public static final class UserKeys {
		/**
		 * Of these keys, User's own code uses only KEY_INTEREST_SHOW, as the JSON name for
		 * interestShow in both fromJson and toJson.
		 */
		public static final String KEY_USER_NAME = "userName";

		public static final String KEY_PORTRAIT = "portrait";
		public static final String KEY_BACKGROUND = "background";
		public static final String KEY_INTEREST_SHOW = "interestShow";
		public static final String KEY_START_ACTIVITY = "startActivity";
		public static final String KEY_GENDER = "gender";
		public static final String KEY_AREA = "area";

		public static final String KEY_ME_DATA = "meData";

		public static final String KEY_INTEREST = "interest";

	}
}
