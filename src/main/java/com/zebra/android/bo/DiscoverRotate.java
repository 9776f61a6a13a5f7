/*
 * Holds one item of the discover page carousel: a type, an object id, image and link URLs, a
 * description and, for rank items, a DiscoverRank. jsonCreator requires "type". Only when the type
 * equals TYPE_RANK does it build the rank, from the same JSON object, through
 * DiscoverRank.fillFromJson. The Parcel form writes the five plain fields and then the rank as a
 * nested Parcelable, which may be null.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现页面轮播区域的数据项。
 */
public class DiscoverRotate implements Parcelable, JsonModel {

    /**
     * 类型：特殊类。不是个链接。要根据子类型来判定是做什么事儿。
     */
    public static final int TYPE_SPECIAL = 1;
    /**
     * 类型：评论规则。
     */
    public static final int TYPE_COMMENT_RULE = 2;
    /**
     * 类型：排行榜。
     */
    public static final int TYPE_RANK = 3;
    public static final int TYPE_OTHER = 4;

    private int type;
    private String objectId;
    private String imgUrl;
    private String linkUrl;
    private String description;
    /**
     * Set only by jsonCreator when type is TYPE_RANK, and null for every other type.
     */
    private DiscoverRank rank;

    public int getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getDescription() {
        return description;
    }

    public DiscoverRank getRank() {
        return rank;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(objectId);
        dest.writeString(imgUrl);
        dest.writeString(linkUrl);
        dest.writeString(description);
        // writeParcelable also records the rank's class, or a null marker when rank is null, which
        // readParcelable needs to rebuild it.
        dest.writeParcelable(rank, flags);
    }

    private void readFromParcel(Parcel source) {
        type = source.readInt();
        objectId = source.readString();
        imgUrl = source.readString();
        linkUrl = source.readString();
        description = source.readString();
        // DiscoverRank's class loader resolves the recorded class. A null written by writeToParcel
        // reads back as null.
        rank = source.readParcelable(DiscoverRank.class.getClassLoader());
    }

    public static final Creator<DiscoverRotate> CREATOR = new Creator<DiscoverRotate>() {

        public DiscoverRotate createFromParcel(Parcel source) {
            DiscoverRotate rotate = new DiscoverRotate();
            rotate.readFromParcel(source);
            return rotate;
        }

        public DiscoverRotate[] newArray(int size) {
            return new DiscoverRotate[size];
        }

    };

    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            DiscoverRotate rotate = new DiscoverRotate();
            // getInt throws when "type" is missing, so the item fails to parse. The strings are
            // optional and default to null.
            rotate.type = json.getInt("type");
            rotate.objectId = json.optString("objectId", null);
            rotate.imgUrl = json.optString("imgUrl", null);
            rotate.linkUrl = json.optString("linkUrl", null);
            rotate.description = json.optString("description", null);
            // For example, type 3 builds a rank from this object's "objectId", "description",
            // "rankListType" and similar keys. Types 1, 2 and 4 leave rank null.
            if (rotate.type == TYPE_RANK) {
                rotate.rank = new DiscoverRank();
                rotate.rank.fillFromJson(json);
            }
            return rotate;
        }
    };
}
