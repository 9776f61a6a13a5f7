/*
 * Describes one circle type, holding its name, icon, background URL and a list of CircleLabel
 * entries. Instances are built from JSON only through jsonCreator and are passed between
 * components as Parcels. No toJson exists, and labels can only be filled by the parser or by
 * readFromParcel. The parcel holds the five strings and then a label count, where -1 stands for a
 * null list, followed by the label array. readFromParcel reads these back in the same order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleType implements Parcelable, JsonModel {
    private String circleId;
    private String typeName;
    private String typeIcon;
    private String typeId;
    private String typeBgUrl;

    /**
     * Stays null until a "lablelist" array is parsed or a parcel with a count other than -1 is
     * read. getLabels returns this field itself, so callers can change it in place.
     */
    private List<CircleLabel> labels;

    public CircleType() {
    }

    /**
     * Only the id is set; every other field stays null.
     */
    public CircleType(String typeId) {
        this.typeId = typeId;
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public void setTypeIcon(String typeIcon) {
        this.typeIcon = typeIcon;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeBgUrl() {
        return typeBgUrl;
    }

    public void setTypeBgUrl(String typeBgUrl) {
        this.typeBgUrl = typeBgUrl;
    }

	public List<CircleLabel> getLabels() {
		return labels;
	}

	public static final ObjectParser jsonCreator = new ObjectParser() {

		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			CircleType ct = new CircleType();
			if (json.has("id")) {
				ct.setTypeId(json.getString("id"));
			}
			if (json.has("name")) {
				ct.setTypeName(json.getString("name"));
			}
			if (json.has("smalliconurl")) {
				ct.setTypeIcon(json.getString("smalliconurl"));
			}
			if(json.has("backgroundurl")){
				ct.setTypeBgUrl(json.getString("backgroundurl"));
			}
			// Each array element is parsed with CircleLabel.jsonCreator and cast. An element that
			// is not an object makes getJSONObject throw, and that fails the whole parse.
			if (json.has("lablelist")) {
				JSONArray vec = json.getJSONArray("lablelist");
				final int l = vec.length();
				ct.labels = new ArrayList<CircleLabel>(l);
				for (int i = 0; i < l; i++) {
					CircleLabel label = (CircleLabel) CircleLabel.jsonCreator.parse(vec
							.getJSONObject(i));
					ct.labels.add(label);
				}
			}
			return ct;
		}
	};

	@Override
	public String toString() {
		return "CircleType [circleId=" + circleId + ", typeName=" + typeName
				+ ", typeIcon=" + typeIcon + ", typeId=" + typeId
				+ ", typeBgUrl=" + typeBgUrl + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(circleId);
		dest.writeString(typeName);
		dest.writeString(typeIcon);
		dest.writeString(typeId);
		dest.writeString(typeBgUrl);
		// Writing -1 lets a null list come back as null, while an empty list writes 0 and comes
		// back empty. The count is written before the array, which also records its own length.
		if (labels == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(labels.size());
			// emptyLabels only gives toArray the element type, so toArray returns a CircleLabel[]
			// of the list's size.
			dest.writeParcelableArray(labels.toArray(emptyLabels), flags);
		}
	}

	private CircleType(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * This method is public and can refill an existing instance. If labels already exists, it is
	 * cleared and reused. The count is only checked against -1; the array that follows sets the
	 * real size.
	 */
	public void readFromParcel(Parcel in) {
		circleId = in.readString();
		typeName = in.readString();
		typeIcon = in.readString();
		typeId = in.readString();
		typeBgUrl = in.readString();

		int len = in.readInt();
		if (len == -1) {
			labels = null;
		} else {
			// CircleLabel's class loader lets the parcel create the label objects.
			List<Parcelable> vec = Arrays.asList(in
					.readParcelableArray(CircleLabel.class.getClassLoader()));
			if (labels == null) {
				labels = new ArrayList<CircleLabel>(vec.size());
			} else {
				labels.clear();
			}
			for (Parcelable p : vec) {
				labels.add((CircleLabel) p);
			}
		}
	}

	/**
	 * This zero-length array is shared by all writes. It has no slots, so no write ever changes
	 * it.
	 */
	private static final CircleLabel[] emptyLabels = new CircleLabel[0];

	public static final Creator<CircleType> CREATOR = new Creator<CircleType>() {

		@Override
		public CircleType[] newArray(int size) {
			return new CircleType[size];
		}

		@Override
		public CircleType createFromParcel(Parcel source) {
			// Calls the private Parcel constructor, which is reachable from this nested class.
			return new CircleType(source);
		}
	};

}
