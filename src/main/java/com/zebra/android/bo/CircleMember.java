/*
 * Represents one member of a circle, passed between components as a Parcel and exchanged with the
 * server as JSON. The Parcel holds twelve values, covering identity, contact, portrait, selection
 * and time. The JSON form holds only the id, name, nickname, portraits, gender and create time.
 * Equality and hashing depend only on memberId, so two objects with the same member id are equal
 * whatever their other fields hold.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.JsonSerializable;
import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member of the circle group. It is a {@link Parcelable} object.
 */
public class CircleMember implements Parcelable, JsonSerializable, JsonModel {

	/** the id of the model */
	private int id;

	/** The id of the circle the member belongs to. */
	private String circleId;

	private String memberName;
	private String memberNumber;
	private String memberId;
	private String memberNickname;
	/**
	 * contactId and lookUpKey are set only through setters or the Parcel; JSON does not carry
	 * them.
	 */
	private long contactId;
	private String portraitUrl;
	private String portraitThumbnailUrl;
	private String gender;
	/**
	 * Selection state, false by default. It travels in the Parcel as 1 or 0 but is not part of
	 * JSON.
	 */
	private boolean checked = false;

	private String lookUpKey;

	/** Create time. */
	private long createTime;

	public CircleMember() {
		super();
	}

	/**
	 * Fills the fields straight from the Parcel; CREATOR uses this constructor.
	 */
	public CircleMember(Parcel source) {
		readFromParcel(source);
	}

	public CircleMember(String memberName, String memberNumber) {
		this.memberName = memberName;
		this.memberNumber = memberNumber;
	}

	public CircleMember(String memberName, String memberNumber,
			String memberNickname, boolean checked) {
		this.memberName = memberName;
		this.memberNumber = memberNumber;
		this.memberNickname = memberNickname;
		this.checked = checked;

	}

	public String getLookUpKey() {
		return lookUpKey;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String iconUrl) {
		this.portraitUrl = iconUrl;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String groupId) {
		this.circleId = groupId;
	}

	public String getPortraitThumbnailUrl() {
		return portraitThumbnailUrl;
	}

	public void setPortraitThumbnailUrl(String smallIconUrl) {
		this.portraitThumbnailUrl = smallIconUrl;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberNickname() {
		return memberNickname;
	}

	public void setMemberNickname(String memberNickname) {
		this.memberNickname = memberNickname;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || (o instanceof CircleMember == false)) {
			return false;
		}

		CircleMember another = (CircleMember) o;
		// Two members are equal when both memberIds are null or both are equal strings. Other
		// fields are ignored, so contains and remove on collections match by memberId alone.
		return memberId == null ? another.memberId == null
				: memberId.equals(another.memberId);
	}

	@Override
	public int hashCode() {
		// Returning 0 for a null memberId keeps hashCode consistent with equals.
		return memberId == null ? 0 : memberId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads these twelve values in this exact order and with these types.
		// Changing one side alone shifts every later field.
		dest.writeString(circleId);
		dest.writeString(memberId);
		dest.writeString(memberName);
		dest.writeString(memberNumber);
		dest.writeString(portraitUrl);
		dest.writeString(portraitThumbnailUrl);
		dest.writeInt(checked ? 1 : 0);
		dest.writeLong(contactId);
		dest.writeString(lookUpKey);
		dest.writeString(gender);
		dest.writeLong(createTime);
		dest.writeString(memberNickname);
	}

	// CHECKSTYLE:OFF
	public static final Parcelable.Creator<CircleMember> CREATOR = new Parcelable.Creator<CircleMember>() {

		@Override
		public CircleMember createFromParcel(Parcel source) {
			return new CircleMember(source);
		}

		@Override
		public CircleMember[] newArray(int size) {
			return new CircleMember[size];
		}
	};

	/**
	 * Called from the Parcel constructor. It mirrors the order of writeToParcel and restores
	 * checked from an int, with 1 meaning true.
	 */
	protected void readFromParcel(Parcel source) {
		this.circleId = source.readString();
		this.memberId = source.readString();
		this.memberName = source.readString();
		this.memberNumber = source.readString();
		this.portraitUrl = source.readString();
		this.portraitThumbnailUrl = source.readString();
		this.checked = source.readInt() == 1;
		this.contactId = source.readLong();
		this.lookUpKey = source.readString();
		this.gender = source.readString();
		this.createTime = source.readLong();
		this.memberNickname = source.readString();
	}

	@Override
	public String toString() {
		return "CircleMember [id=" + id + ", circleId=" + circleId
				+ ", memberName=" + memberName + ", memberNumber="
				+ memberNumber + ", memberId=" + memberId + ", memberNickname="
				+ memberNickname + ", contactId=" + contactId
				+ ", portraitUrl=" + portraitUrl + ", portraitThumbnailUrl="
				+ portraitThumbnailUrl + ", gender=" + gender + ", checked="
				+ checked + ", lookUpKey=" + lookUpKey + "]";
	}

	// ---------------------------------------------------------
	/** Json format fields */
	// ---------------------------------------------------------

	public static final ObjectParser jsonCreator = new ObjectParser() {

		@Override
		public Object parse(JSONObject jsonObject)
				throws JSONException {
			return create(jsonObject);
		}

		public JsonModel create(JSONObject jsonObject)
				throws JSONException {
			CircleMember model = new CircleMember();
			model.fromJson(jsonObject);
			return model;
		}
	};

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		// optString without a fallback turns a missing id into an empty string, while the other
		// string fields fall back to null. The JSON name goes to memberName, and member_name goes
		// to memberNickname.
		memberId = jsonObject.optString("id");
		memberName = jsonObject.optString("name", null);
		portraitThumbnailUrl = jsonObject.optString("smalliconurl", null);
		portraitUrl = jsonObject.optString("iconurl", null);
		gender = jsonObject.optString("gender", null);
		// A missing create_time becomes 0.
		createTime = jsonObject.optLong("create_time");
		setMemberNickname(jsonObject.optString("member_name", null));
	}

	@Override
	public void toJson(JSONObject jsonObject) throws JSONException {
		// Writes the same seven keys that fromJson reads, so the output parses back through
		// fromJson. org.json's put drops null values, so unset fields are left out.
		jsonObject.put("id", memberId);
		jsonObject.put("name", memberName);
		jsonObject.put("smalliconurl", portraitThumbnailUrl);
		jsonObject.put("iconurl", portraitUrl);
		jsonObject.put("gender", gender);
		jsonObject.put("create_time", createTime);
		jsonObject.put("member_name", memberNickname);
	}

	// CHECKSTYLE:ON
}
