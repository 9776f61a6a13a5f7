/*
 * Carries one page of an activity album: its id, photo total, paging numbers, update time and the
 * photos on that page. JSON_CREATOR builds it from a JSON object and parses each photo with
 * AlbumPhoto.JSON_PARSER. writeToParcel and the protected Parcel constructor move the same six
 * fields through a Parcel in one fixed order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动相册列表信息 MoventAlbumListResutlEntity
 */
public class MovementAlbumList implements Parcelable,JsonModel{

    public String albumId;
    /**
     * The photo total is kept as a string, not a number.
     */
    public String photoTotal;
    /**
     * pageNo and pageSize are private with accessors, while the other fields are public and can
     * also be set directly.
     */
    private int pageNo;
    private int pageSize;
    public String albumUpdateTime;
    public List<AlbumPhoto> photoList;
    public MovementAlbumList(){}
    public String getAlbumUpdateTime() {
        return albumUpdateTime;
    }

    public void setAlbumUpdateTime(String albumUpdateTime) {
        this.albumUpdateTime = albumUpdateTime;
    }

    public String getPhotoTotal() {
        return photoTotal;
    }

    public void setPhotoTotal(String photoTotal) {
        this.photoTotal = photoTotal;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public List<AlbumPhoto> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<AlbumPhoto> photoList) {
        this.photoList = photoList;
    }

    @Override
    public String toString() {
        return "MoventAlbumListResutlEntity{" +
                "albumId='" + albumId + '\'' +
                ", photoTotal='" + photoTotal + '\'' +
                ", albumUpdateTime='" + albumUpdateTime + '\'' +
                ", photoList=" + photoList +
                '}';
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }



    /**
     * Reads in the same order writeToParcel writes; a null photo list written there comes back as
     * null.
     */
    protected MovementAlbumList(Parcel in) {
        albumId = in.readString();
        photoTotal = in.readString();
        pageNo = in.readInt();
        pageSize = in.readInt();
        albumUpdateTime = in.readString();
        photoList = in.createTypedArrayList(AlbumPhoto.CREATOR);
    }

    public static final Creator<MovementAlbumList> CREATOR = new Creator<MovementAlbumList>() {
        @Override
        public MovementAlbumList createFromParcel(Parcel in) {
            return new MovementAlbumList(in);
        }

        @Override
        public MovementAlbumList[] newArray(int size) {
            return new MovementAlbumList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(albumId);
        dest.writeString(photoTotal);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        dest.writeString(albumUpdateTime);
        dest.writeTypedList(photoList);
    }

    //region JSON
    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public MovementAlbumList parse(JSONObject json) throws JSONException {
            // optString without a fallback returns "" for a missing key, so these strings are
            // never null after parsing, unlike photoList.
            MovementAlbumList albumList = new MovementAlbumList();
            albumList.albumId = json.optString("albumId");
            albumList.photoTotal = json.optString("photoTotal");
            albumList.pageNo = json.optInt("pageNo");
            albumList.pageSize = json.optInt("pageSize");
            albumList.albumUpdateTime = json.optString("albumUpdateTime");
            // photoList stays null when the key is missing or is not an array; an empty array
            // gives an empty list.
            JSONArray array = json.optJSONArray("photoList");
            if (array != null) {
                int length = array.length();
                albumList.photoList = new ArrayList<AlbumPhoto>(length);
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws JSONException when an element is not an object, which
                    // ends the whole parse.
                    JSONObject object = array.getJSONObject(i);
                    albumList.photoList.add((AlbumPhoto) AlbumPhoto.JSON_PARSER.parse(object));
                }
            }
            return albumList;
        }
    };
    //endregion
}
