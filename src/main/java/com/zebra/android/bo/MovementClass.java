/*
 * Holds one activity category: an integer id, a name and two icon URLs, one plain and one solid.
 * Instances come from JSON through the static jsonCreator, from a Parcel through CREATOR, or from
 * the constructors. Sorting uses compareTo, which orders by id and then by name, while equals
 * compares id, name and the plain icon URL.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MovementClass implements Parcelable, JsonModel, Comparable{
    /**
     * 活动类别Id,int
     */
    private int classId;
    /**
     * 活动类别图标，String
     */
    private String classIconUrl;
    /** 实心图标*/
    private String classIconSolidUrl;
    /**
     * 活动类别名称,String
     */
    private String className;

    /**
     * Reads a category from a server JSON object. optInt gives 0 and optString gives an empty
     * string for any missing key, so the parsed string fields are never null.
     */
    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementClass mc = new MovementClass();
            mc.classId = json.optInt("classId");
            // The plain and solid icon URLs come from the keys with the V31 suffix, and the keys
            // without that suffix are not read.
            mc.classIconUrl  = json.optString("classIconUrlV31");
            mc.classIconSolidUrl = json.optString("classIconUrlV31Solid");
            mc.className = json.optString("className");

            return mc;
        }
    };

    public MovementClass() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, plain icon, solid icon,
     * name. Changing one order without the other would shift every later field.
     */
    protected MovementClass(Parcel in) {
        classId = in.readInt();
        classIconUrl = in.readString();
        classIconSolidUrl = in.readString();
        className = in.readString();
    }

    /**
     * The arguments put the name before the two icon URLs, which differs from the field order.
     */
    public MovementClass(int classId, String className,String classIconUrl,String classIconSolidUrl) {
        this.classId = classId;
        this.classIconUrl = classIconUrl;
        this.classIconSolidUrl = classIconSolidUrl;
        this.className = className;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassIconUrl() {
        return classIconUrl;
    }

    public void setClassIconUrl(String classIconUrl) {
        this.classIconUrl = classIconUrl;
    }

    public void setClassIconSolidUrl(String classIconSolidUrl) {
        this.classIconSolidUrl = classIconSolidUrl;
    }

    public String getClassIconSolidUrl() {
        return classIconSolidUrl;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public static final Creator<MovementClass> CREATOR = new Creator<MovementClass>() {
        @Override
        public MovementClass createFromParcel(Parcel in) {
            return new MovementClass(in);
        }

        @Override
        public MovementClass[] newArray(int size) {
            return new MovementClass[size];
        }
    };

    /**
     * Casts the argument, so comparing against anything other than a MovementClass throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByIdThenName((MovementClass) o);
    }

    /**
     * Orders by classId ascending and breaks ties with the natural String order of className. For
     * example, id 3 against id 5 gives -1, and two entries with id 4 named "a" and "b" give a
     * negative value. When the ids match, this object's className must not be null.
     */
    public int compareByIdThenName(MovementClass o) {
        long ownId = classId;
        return ownId > o.classId? 1 : (ownId < o.classId ? -1 : className.compareTo(o.className));
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (int) (classId ^ (classId >>> 32));
        result = 31 * result + (int) (className.hashCode() ^ (className.hashCode() >>> 32));
        result = 31 * result + (int) (className.hashCode() ^ (className.hashCode() >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (this == o) {
            ret = true;
        } else {
            MovementClass c = (MovementClass)o;
            if (classId == c.getClassId() && className.equals(c.className)) {
                ret = true;
                // This branch and the next make the icon comparison tolerate null: null matches
                // only null, and a non-null URL must equal the other object's URL.
                if (classIconUrl == null && c.getClassIconUrl()!=null) {
                    ret = false;
                } else if (classIconUrl != null && !classIconUrl.equals(c.getClassIconUrl())) {
                    ret = false;
                }

            }

        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(classId);
        dest.writeString(classIconUrl);
        dest.writeString(classIconSolidUrl);
        dest.writeString(className);
    }

    @Override
    public String toString() {
        return "MovementClass{" +
                "classId=" + classId +
                ", classIconUrl='" + classIconUrl + '\'' +
                ", classIconSolidUrl='" + classIconSolidUrl + '\'' +
                ", className='" + className + '\'' +
                '}';
    }
}
