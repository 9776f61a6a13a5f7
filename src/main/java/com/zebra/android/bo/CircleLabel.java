/*
 * Holds one circle label: its id, its name and the circle it belongs to. jsonCreator fills it from
 * JSON, and CREATOR rebuilds it from a Parcel. Equality and hashing use the id when one is set and
 * fall back to the name otherwise.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 圈子标签
 * 
 */
public class CircleLabel implements Parcelable, JsonModel {

	/** 圈子 ID */
	private String circleId;

	/** 标签名称 */
	private String labelName;

	/** 标签ID，增加标签时，由服务器端返回。 */
	private String labelId;

	public CircleLabel() {
	};

	/**
	 * circleId stays null with this constructor.
	 */
	public CircleLabel(String name, String id) {
		labelName = name;
		labelId = id;
	}

	public CircleLabel(String groupId, String labelName, String labelId) {
		this.circleId = groupId;
		this.labelName = labelName;
		this.labelId = labelId;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CircleLabel))
			return false;
		CircleLabel label = (CircleLabel) o;
		// Equality follows this object's labelId. When it is set, the ids must match; when it is
		// null, the names are compared instead, which keeps equals consistent with hashCode.
		return labelId != null ? labelId.equals(label.labelId) : labelName
				.equals(label.labelName);
	}

	@Override
	public int hashCode() {
		return labelId != null ? labelId.hashCode() : labelName.hashCode();
	}

	@Override
	public String toString() {
		return "CircleLabel [circleId=" + circleId + ", labelName="
				+ labelName + ", labelId=" + labelId + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads labelId, labelName and circleId in this same order, so both sides
		// must change together.
		dest.writeString(labelId);
		dest.writeString(labelName);
		dest.writeString(circleId);
	}

	// CHECKSTYLE:OFF
	public static final Parcelable.Creator<CircleLabel> CREATOR = new Parcelable.Creator<CircleLabel>() {
		public CircleLabel createFromParcel(Parcel source) {
			CircleLabel model = new CircleLabel();
			model.setLabelId(source.readString());
			model.setLabelName(source.readString());
			model.setCircleId(source.readString());
			return model;
		}

		public CircleLabel[] newArray(int size) {
			return new CircleLabel[size];
		}
	};
	// CHECKSTYLE:ON

	public static final ObjectParser jsonCreator = new ObjectParser() {

		@Override
		public Object parse(JSONObject jsonObject) throws JSONException {
			return create(jsonObject);
		}

		public JsonModel create(JSONObject jsonObject) throws JSONException {
			CircleLabel model = new CircleLabel();
			// Only id and name are read, and getString throws JSONException when either is
			// missing. circleId stays null until setCircleId is called.
			model.setLabelId(jsonObject.getString("id"));
			model.setLabelName(jsonObject.getString("name"));
			return model;
		}
	};
}
