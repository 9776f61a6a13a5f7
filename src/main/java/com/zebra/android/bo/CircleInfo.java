/*
 * Holds one circle's settings, counts, location, album data, members and scores, and converts them
 * between three forms: server JSON read by fromJson and jsonCreator, JSON written by toJson, and
 * an Android Parcel written by writeToParcel and rebuilt by CREATOR. fromJson accepts two
 * spellings for many keys and derives some values when keys are missing. toJson writes the
 * spelling that fromJson tries first, so its output feeds back into fromJson. The Parcel path
 * writes and reads fields in one fixed order that both methods must share. Instances sort by name
 * through compareTo, and the member and score lists are created empty on first read.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.JsonSerializable;
import app.http.JsonModel;
import app.http.ObjectParser;
import app.util.JsonUtils;
import app.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The circle bo object, it implements {@link Parcelable} and {@link JsonModel}.
 */
public class CircleInfo implements Parcelable, JsonSerializable, JsonModel, Comparable {

	/**
	 * Local numeric id. The Parcel carries it, but JSON neither reads nor writes it.
	 */
	private int id;
	protected String circleId;
	protected String name;
	protected int memberCount;
	protected String updateTime;
	protected String createTime;
	protected String founderId;
	/**
	 * fromJson takes this from maxcount_flag. When that key is missing, it stores 1 if memberCount
	 * >= maxCount and 0 otherwise.
	 */
	private int maxCountFlag = 0;

	protected boolean allowAddMember;
	/**
	 * The initial 1 survives only on instances that never pass through fromJson, which stores 0
	 * when notification_flag is missing. dynamicFlag behaves the same way.
	 */
	protected int notificationFlag = 1;
	private int activeShare = 0;
	/***
	 * The URL of the circle portrait..
	 */
	protected String portraitUrl;
	/***
	 * The URL of the thumbnail of the circle portrait.
	 */
	protected String portraitThumbnailUrl;

	// latitude
	private double latitude;
	// longitude
	private double longitude;

	// the address of the circle
	private String address;

	// the circle type
	private int circleType;

	// the circle type name
	private String circleTypeName;

	/**
	 * Stays null until set. getDescription swaps null for an empty string, while toJson and the
	 * Parcel use whatever the field holds.
	 */
	private String description;

	// male count of the group
	// FemaleCount + MaleCount = MemberCount
	private int maleCount;

	// female count of the group
	private int femaleCount;

	// The album id of a circle.
	private String albumId;
	
	/**
	 * Read from album_update_time as a long, and 0 when that key is missing.
	 */
	private long albumUpdateTime;

	// The photo upload permit flag
	// FALSE,can NOT upload photo to CIRCLE's albums. TRUE, can
	private boolean photoPermit;

	/**
	 * dynamic push flag
	 */
	private int dynamicFlag = 1;

	/**
	 * current logined user's status, if has joined circle or not.
	 */
	private boolean isMember;

	/**
	 * Circle member max count.
	 */
	private int maxCount;

	/**
	 * Whether the location is visible to all members.
	 */
	private int locationVisible;

	/**
	 * Whether all the members' name can be seen by others.
	 */
	private boolean memberVisible;

	/**
	 * The web site.
	 */
	private String website;

	/**
	 * Distance.
	 */
	private String distance;

	/**
	 * The founder name of the group.
	 */
	private String userName;

	/**
	 * The experience level of the group.
	 */
	private int expLevel;

	/**
	 * The location name of the group.
	 */
	private String locationName;

	/**
	 * The circle members.
	 */
	private List<CircleMember> members;
	
	/**
	 * The circle scoreList, {@link CircleScore}
	 */
	private List<CircleScore> scores;
	
	/**
	 * Integer constants 0, 10 and 11 for callers. The literal 00 is octal zero.
	 */
	public final static class PermitLevel {
		public final static int levelNone = 00;
		public final static int levelTen = 10;
		public final static int levelEleven = 11;
	}

	@Override
	public int compareTo(Object another) {
		// The cast is unchecked, so comparing with anything that is not a CircleInfo throws
		// ClassCastException. The ordering itself comes from compareByName.
		return compareByName((CircleInfo) another);
	}

	public String getFounderId() {
		return founderId;
	}

	public void setFounderId(String founderId) {
		this.founderId = founderId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMemberCount() {
		// Prefers the server total and falls back to the gender sums when that total is zero or
		// negative. For example, memberCount 0, femaleCount 3 and maleCount 5 give 8.
		return memberCount > 0 ? memberCount : femaleCount + maleCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isAllowAddMember() {
		return allowAddMember;
	}

	public void setAllowAddMember(boolean allowAddMember) {
		this.allowAddMember = allowAddMember;
	}

	public int getNotificationFlag() {
		return notificationFlag;
	}

	public void setNotificationFlag(int notificationFlag) {
		this.notificationFlag = notificationFlag;
	}
	
	public int getActiveShare() {
		return activeShare;
	}

	public void setActiveShare(int activeShare) {
		this.activeShare = activeShare;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String iconUrl) {
		this.portraitUrl = iconUrl;
	}

	public String getPortraitThumbnailUrl() {
		return portraitThumbnailUrl;
	}

	public void setPortraitThumbnailUrl(String smallIconUrl) {
		this.portraitThumbnailUrl = smallIconUrl;
	}

	public int getDynamicFlag() {
		return dynamicFlag;
	}

	public void setDynamicFlag(int dynamicFlag) {
		this.dynamicFlag = dynamicFlag;
	}

	/** Whether the stored circle came from a full save (CircleDao's HASFULLMESSAGE). */
	private boolean hasFullMessage;

	public void setHasFullMessage(boolean hasFullMessage) {
		this.hasFullMessage = hasFullMessage;
	}

	public boolean isMember() {
		return isMember;
	}

	public void setMember(boolean isMember) {
		this.isMember = isMember;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getLocationVisible() {
		return locationVisible;
	}

	public void setLocationVisible(int locationVisible) {
		this.locationVisible = locationVisible;
	}

	public boolean isMemberVisible() {
		return memberVisible;
	}

	public void setMemberVisible(boolean memberVisible) {
		this.memberVisible = memberVisible;
	}

	public int getMaxCountFlag() {
		return maxCountFlag;
	}

	public void setMaxCountFlag(int maxCountFlag) {
		this.maxCountFlag = maxCountFlag;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		// Stores the empty string on first read, so later reads, and toJson after such a read, see
		// "" instead of null.
		if (description == null) {
			description = "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMaleCount() {
		return maleCount;
	}

	public void setMaleCount(int maleCount) {
		this.maleCount = maleCount;
	}

	public int getFemaleCount() {
		return femaleCount;
	}

	public void setFemaleCount(int femaleCount) {
		this.femaleCount = femaleCount;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public boolean isPhotoPermit() {
		return photoPermit;
	}

	public void setPhotoPermit(boolean photoPermit) {
		this.photoPermit = photoPermit;
	}

	public int getExpLevel() {
		return expLevel;
	}

	public void setExpLevel(int expLevel) {
		this.expLevel = expLevel;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public List<CircleMember> getMembers() {
		// Creates and keeps an empty list, so items a caller adds to the returned list stay on
		// this circle.
		if (members == null) {
			members = new ArrayList<CircleMember>();
		}
		return members;
	}

	public void setMembers(List<CircleMember> members) {
		this.members = members;
	}

	public List<CircleScore> getScores() {
		// Same lazy creation as getMembers, for the score list.
		if (scores == null) {
			scores = new ArrayList<CircleScore>();
		}
		return scores;
	}
	
	public void setScores(List<CircleScore> scores) {
		this.scores = scores;
	}

	public int getCircleType() {
		return circleType;
	}

	public void setCircleType(int circleType) {
		this.circleType = circleType;
	}

	public String getCircleTypeName() {
		return circleTypeName;
	}

	public void setCircleTypeName(String circleTypeName) {
		this.circleTypeName = circleTypeName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isFounderOrMember(String userId) {
		// A null userId never matches, even when isMember is true.
		if (userId == null) {
			return false;
		}
		// The founder matches by id. Any other non-null userId gets the stored isMember flag,
		// which is not compared against userId at all.
		if (founderId != null && founderId.equals(userId)) {
			return true;
		}
		return isMember;
	}
	
	public long getAlbumUpdateTime() {
		return albumUpdateTime;
	}
	
	public void setAlbumUpdateTime(long albumUpdateTime) {
		this.albumUpdateTime = albumUpdateTime;
	}

	/**
	 * Must read the same fields, in the same order and with the same types, as writeToParcel
	 * writes them; one mismatch shifts every later value. Booleans come back from ints, with 1
	 * meaning true. Fields not in the stream, such as createTime and hasFullMessage, keep their
	 * defaults.
	 */
	private void readFromParcel(Parcel in) {
		this.id = in.readInt();
		this.circleId = in.readString();
		this.name = in.readString();
		this.memberCount = in.readInt();
		this.updateTime = in.readString();
		this.founderId = in.readString();
		this.allowAddMember = in.readInt() == 1;
		this.notificationFlag = in.readInt();
		this.activeShare = in.readInt();
		this.portraitUrl = in.readString();
		this.portraitThumbnailUrl = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.locationName = in.readString();
		this.address = in.readString();
		this.circleType = in.readInt();
		this.circleTypeName = in.readString();
		this.description = in.readString();
		this.maleCount = in.readInt();
		this.femaleCount = in.readInt();
		this.albumId = in.readString();
		this.albumUpdateTime = in.readLong();
		this.photoPermit = in.readInt() == 1;

		this.distance = in.readString();
		this.userName = in.readString();
		this.maxCount = in.readInt();
		this.isMember = in.readInt() == 1;
		this.dynamicFlag = in.readInt();
		this.website = in.readString();
		this.maxCountFlag = in.readInt();
		this.locationVisible = in.readInt();
		this.memberVisible = in.readInt() == 1;
		this.flagged = in.readInt() == 1;
		// Both lists are rebuilt through their element type's CREATOR, in the order they were
		// written.
		this.members = in.createTypedArrayList(CircleMember.CREATOR);
		this.scores = in.createTypedArrayList(CircleScore.CREATOR);

		// expLevel comes last on both sides, after the two lists.
		this.expLevel = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the layout that readFromParcel replays. A new field must go at
		// the same position in both methods.
		dest.writeInt(id);
		dest.writeString(circleId);
		dest.writeString(name);
		dest.writeInt(memberCount);
		dest.writeString(updateTime);
		dest.writeString(founderId);
		// Booleans are written as 1 or 0, matching the == 1 tests on the read side.
		dest.writeInt(allowAddMember ? 1 : 0);
		dest.writeInt(notificationFlag);
		dest.writeInt(activeShare);
		dest.writeString(portraitUrl);
		dest.writeString(portraitThumbnailUrl);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(locationName);
		dest.writeString(address);
		dest.writeInt(circleType);
		dest.writeString(circleTypeName);
		dest.writeString(description);
		dest.writeInt(maleCount);
		dest.writeInt(femaleCount);
		dest.writeString(albumId);
		dest.writeLong(albumUpdateTime);
		dest.writeInt(photoPermit ? 1 : 0);
		dest.writeString(distance);
		dest.writeString(userName);
		dest.writeInt(maxCount);
		dest.writeInt(isMember ? 1 : 0);
		dest.writeInt(dynamicFlag);
		dest.writeString(website);
		dest.writeInt(maxCountFlag);
		dest.writeInt(locationVisible);
		dest.writeInt(memberVisible ? 1 : 0);
		dest.writeInt(flagged ? 1 : 0);
		dest.writeTypedList(members);

		// circle score {@link CircleScore}
		dest.writeTypedList(scores);
		
		dest.writeInt(expLevel);
 	}

	public static final Parcelable.Creator<CircleInfo> CREATOR = new Creator<CircleInfo>() {

		@Override
		public CircleInfo createFromParcel(Parcel source) {

			// Field initializers run first, then readFromParcel overwrites every parcelled field,
			// including notificationFlag and dynamicFlag.
			CircleInfo groupInfo = new CircleInfo();
			groupInfo.readFromParcel(source);
			return groupInfo;
		}

		@Override
		public CircleInfo[] newArray(int size) {
			return new CircleInfo[size];
		}
	};

	/**
	 * Find a member from this circle group with the specified userId.
	 * 
	 * @param memberId
	 *            The userId of the member.
	 * @return Null if not found, or the found member.
	 */
	public CircleMember findMember(String memberId) {
		// Returns null for a missing or empty list without creating one, unlike getMembers.
		if (members == null || members.isEmpty()) {
			return null;
		}
		for (CircleMember member : members) {
			// Linear scan in which the first member whose id equals memberId wins. A null memberId
			// matches nothing, because String.equals(null) is false.
			if (member.getMemberId().equals(memberId)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * Set only through setFlagged and the Parcel; JSON does not carry it.
	 */
	private boolean flagged;
	
	public static final ObjectParser jsonCreator = new ObjectParser() {

		@Override
		public Object parse(JSONObject jsonObject) throws JSONException {
			// Delegates to create, which builds a fresh CircleInfo and fills it through fromJson.
			return create(jsonObject);
		}

		public JsonModel create(JSONObject jsonObject) throws JSONException {
			CircleInfo model = new CircleInfo();
			model.fromJson(jsonObject);
			return model;
		}
	};

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// Many keys have two spellings. The form that toJson writes is tried first, then the
		// snake_case one. When both are missing, optString yields an empty string, not null.
		if (jsonObject.has("circleId")) {
			setCircleId(jsonObject.getString("circleId"));
		} else {
			setCircleId(jsonObject.optString("circle_id"));
		}

		if (jsonObject.has("circleName")) {
			setName(jsonObject.getString("circleName"));
		} else {
			setName(jsonObject.optString("circle_name"));
		}
		setWebsite(jsonObject.optString("website"));

		// Same two-spelling rule for the gender counts; each count is 0 when both of its keys are
		// missing.
		if (jsonObject.has("female_sum")) {
			setFemaleCount(jsonObject.optInt("female_sum"));
		} else {
			setFemaleCount(jsonObject.optInt("female_count"));
		}
		
		if (jsonObject.has("male_sum")) {
			setMaleCount(jsonObject.optInt("male_sum"));
		} else {
			setMaleCount(jsonObject.optInt("male_count"));
		}
		if (jsonObject.has("maxcount")) {
			this.maxCount = jsonObject.optInt("maxcount");
		} else {
			this.maxCount = jsonObject.optInt("max_count");
		}
		// Only peoplesum feeds memberCount. When it is missing, the count is 0 and getMemberCount
		// falls back to femaleCount plus maleCount.
		memberCount = jsonObject.optInt("peoplesum");
		if (jsonObject.has("maxcount_flag")) {
			setMaxCountFlag(jsonObject.getInt("maxcount_flag"));
		} else {
			// Example of the derived flag: peoplesum 50 with maxcount 50 gives 1, and peoplesum 20
			// with maxcount 50 gives 0. When both keys are missing, 0 >= 0 also gives 1.
			setMaxCountFlag(memberCount >= maxCount ? 1 : 0);
		}
		// The portrait URLs change only when one of their keys is present. Otherwise the current
		// value stays, which for a new instance is null.
		if (jsonObject.has("smalliconurl")) {
			setPortraitThumbnailUrl(jsonObject.getString("smalliconurl"));
		} else if (jsonObject.has("circle_small_icon")) {
			setPortraitThumbnailUrl(jsonObject.getString("circle_small_icon"));
		}

		if (jsonObject.has("iconurl")) {
			setPortraitUrl(jsonObject.getString("iconurl"));
		} else if (jsonObject.has("circle_icon_url")) {
			setPortraitUrl(jsonObject.getString("circle_icon_url"));
		}

		// optInt gives 0 for a missing key, replacing the field initializers of 1.
		setNotificationFlag(jsonObject.optInt("notification_flag"));
		setDynamicFlag(jsonObject.optInt("dynamic_flag"));
		setLocationVisible(jsonObject.optInt("location_visible"));

		// Only the integer 1 means visible, and a missing key resets the flag to false.
		if (jsonObject.has("member_visible")) {
			memberVisible = jsonObject.optInt("member_visible") == 1;
		} else {
			memberVisible = false;
		}
		// Accepts either 1 or true. When the key is missing, the current isMember value is left
		// unchanged.
		if (jsonObject.has("is_member")) {
			this.isMember = jsonObject.optInt("is_member") == 1 || jsonObject.optBoolean("is_member");
		}
		setUserName(jsonObject.optString("user_name"));
		if (jsonObject.has("userid")) {
			setFounderId(jsonObject.getString("userid"));
		} else {
			// The null fallback leaves founderId null rather than empty when neither key exists,
			// so the founder check in isFounderOrMember cannot match.
			setFounderId(jsonObject.optString("userId", null));
		}
		// These reads use a null fallback, so missing keys leave null instead of an empty string.
		setDistance(jsonObject.optString("distance", null));
		setCircleType(jsonObject.optInt("circle_type"));
		setCircleTypeName(jsonObject.optString("circle_type_name", null));
		setLocationName(jsonObject.optString("location_name", null));
		setDescription(jsonObject.optString("description", null));

		// Each permission is true only for the integer 1.
		allowAddMember = jsonObject.optInt("invite_permit") == 1;
		photoPermit = jsonObject.optInt("photo_permit") == 1;
		
		// A missing key reads as 0, the field default.
		setLatitude(jsonObject.optDouble("latitude", 0));
		// Together with the line above, a missing coordinate reads as 0.
		setLongitude(jsonObject.optDouble("longitude", 0));

		if (jsonObject.has("album_id")) {
			setAlbumId(jsonObject.getString("album_id"));
		} else {
			// album_id wins over albumId. When both are missing, albumId is null.
			setAlbumId(jsonObject.optString("albumId", null));
		}
		setAlbumUpdateTime(jsonObject.optLong("album_update_time"));
		
		//circle exp level
		expLevel = jsonObject.optInt("exp_level");

		// Both lists are replaced by whatever JsonUtils.parseList returns for the member and
		// scoreList arrays.
		this.members = JsonUtils.parseList(jsonObject.optJSONArray("member"), CircleMember.class);

		//circle score
		this.scores = JsonUtils.parseList(jsonObject.optJSONArray("scoreList"), CircleScore.class);
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		// Writes the keys that fromJson checks first, so this output parses back through fromJson.
		// org.json's put with a null value removes the key, so null fields are left out and read
		// back as their fallbacks.
		jsonObject.put("circleId", circleId);
		jsonObject.put("circleName", name);
		jsonObject.put("website", website);
		jsonObject.put("maxcount_flag", maxCountFlag);
		// Writes the stored gender counts and the raw memberCount rather than getMemberCount, so
		// the fallback sum is not written into peoplesum.
		jsonObject.put("female_sum", getFemaleCount());
		jsonObject.put("male_sum", getMaleCount());
		jsonObject.put("maxcount", maxCount);
		jsonObject.put("peoplesum", memberCount);
		jsonObject.put("smalliconurl", portraitThumbnailUrl);
		jsonObject.put("iconurl", portraitUrl);
		jsonObject.put("notification_flag", notificationFlag);
		jsonObject.put("dynamic_flag", dynamicFlag);
		jsonObject.put("location_visible", locationVisible);
		// Written as 1 or 0 because fromJson tests this key with == 1.
		jsonObject.put("member_visible", memberVisible ? 1 : 0);

		jsonObject.put("user_name", userName);
		jsonObject.put("userid", founderId);
		jsonObject.put("distance", distance);
		jsonObject.put("circle_type", circleType);
		jsonObject.put("circleId", circleId);
		jsonObject.put("circle_type_name", circleTypeName);
		jsonObject.put("location_name", locationName);
		jsonObject.put("description", description);

		// Both permissions are written as 1 or 0 to match fromJson's == 1 tests.
		jsonObject.put("invite_permit", allowAddMember ? 1 : 0);
		jsonObject.put("photo_permit", photoPermit ? 1 : 0);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		jsonObject.put("album_id", albumId);
		jsonObject.put("album_update_time", albumUpdateTime);

		jsonObject.put("circleId", circleId);
		// Written as 1 or 0, the integer form that fromJson accepts alongside a boolean.
		jsonObject.put("is_member", isMember ? 1 : 0);

		jsonObject.put("exp_level", expLevel);
		jsonObject.put("member", JsonUtils.toJsonArray(members));
		jsonObject.put("scoreList", JsonUtils.toJsonArray(scores));
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	// ---------------------------------------------------------
	/** For sort by name */
	// ---------------------------------------------------------
	public static int sortOrder = 1;

	/**
	 * A null argument returns -1, which places this circle first. Circles without a name sort
	 * before named ones, and two unnamed circles are ordered by circleId. For example, a named
	 * circle compared with an unnamed one returns 1.
	 */
	public int compareByName(CircleInfo another) {
		if (another == null) {
			return -1;
		} else {
			if (name == null && another.name == null) {
				return circleId.compareTo(another.circleId);
			} else if (name != null && another.name == null) {
				return 1;
			} else if (name == null && another.name != null) {
				return -1;
			}
			// Two named circles compare by the strings that PinyinUtil.toPinyin returns, using
			// String.compareTo.
			String nameRight = PinyinUtil.toPinyin(another.name);
			String nameLeft = PinyinUtil.toPinyin(name);
			return nameLeft.compareTo(nameRight);
		}
	}

	@Override
	public String toString() {
		// Includes only the identity, count, flag and portrait fields, not the location, album or
		// list data.
		return "CircleInfo [id=" + id + ", circleId=" + circleId + ", name="
				+ name + ", memberCount=" + memberCount + ", updateTime="
				+ updateTime + ", founderId=" + founderId
				+ ", isAllowAddMember=" + allowAddMember
				+ ", isMessageNotify=" + notificationFlag
				+ ", isActiveShare=" + activeShare + ", portraitUrl=" + portraitUrl
				+ ", portraitThumbnailUrl=" + portraitThumbnailUrl + "]";
	}

}
