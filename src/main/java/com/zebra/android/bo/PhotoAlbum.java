/*
 * Reads one page of an album from JSON: its id, photo total, update time, paging numbers and the
 * photos on that page. PARSER creates an instance and delegates to fromJson, which fills every
 * field in one pass.
 */
package com.zebra.android.bo;

import java.util.ArrayList;
import java.util.List;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbum implements JsonSerializable, JsonModel {

    private String albumId;

    private String photoTotal;

    private List<AlbumPhoto> photos;

    private int pageNo;
    private int pageSize;
    private Long albumUpdateTime;

    /**
     * the id of album
     */
    public String getAlbumId() {
        return albumId;
    }

    public List<AlbumPhoto> getPhotos() {
        return photos;
    }

    /**
     * the total of photos
     */
    public String getPhotoTotal() {
        return photoTotal;
    }

    public Long getAlbumUpdateTime() {
        return albumUpdateTime;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        albumId = json.optString("albumId");
        // photoTotal is the only required key here, because getString throws JSONException when it
        // is missing. The other reads fall back to an empty string or 0.
        photoTotal = json.getString("photoTotal");
        // optLong returns 0 for a missing key, so albumUpdateTime is never null after fromJson
        // despite its boxed type.
        albumUpdateTime = json.optLong("albumUpdateTime");
        pageNo = json.optInt("pageNo");
        pageSize = json.optInt("pageSize");

        JSONArray jsonArray = json.optJSONArray("photoList");
        // Without "photoList", photos stays null. With it, each element is parsed in order by
        // AlbumPhoto.JSON_PARSER.
        if (jsonArray != null) {
            photos = new ArrayList<AlbumPhoto>();
            for (int i = 0; i < jsonArray.length(); i++) {
                AlbumPhoto photo = (AlbumPhoto) AlbumPhoto.JSON_PARSER.parse(jsonArray.getJSONObject(i));
                photos.add(photo);
            }
        }
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {

    }

    public static ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            PhotoAlbum photoAlbum = new PhotoAlbum();
            photoAlbum.fromJson(json);
            return photoAlbum;
        }
    };
}
