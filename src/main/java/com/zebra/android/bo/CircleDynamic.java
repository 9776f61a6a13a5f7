/*
 * Models one post in a circle feed: a photo with its description, time, praise and reply counts,
 * whether the current user praised it, an optional reply list, a tag line, a link and a poster
 * name. jsonCreator accepts several spellings for some keys and falls back from one to the next.
 * It fills replies from a nested array using the same rules as CircleDynamicReply. Parcelling
 * carries every field except replies. equals and hashCode use photoId alone, so two instances with
 * the same photoId count as one in sets and maps.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonModel;
import app.http.ObjectParser;

public class CircleDynamic implements Parcelable,JsonModel {
    private int photoId;
    private String albumId;
    private String userId;
    private Date createTime;
    private String photoUrl;
    private String photoUrlSmall;
    private String description;
    private int praiseCount;
    private boolean userPraised;
    private int replyCount;
    /**
     * Null unless the JSON had a reply_list key. It is not written to the parcel, so it is always
     * null on an instance rebuilt from a parcel.
     */
    private List<CircleDynamicReply> replies;
    /**
     * tagLine and linkUrl are never read from JSON; only the setters fill them, and both are
     * carried through the parcel.
     */
    private String tagLine;

    private String linkUrl;

    public static final ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            CircleDynamic obj = new CircleDynamic();

            // photoId is taken from the first key present among photoId, photo_id and id. If none
            // of them is present, optInt yields 0.
            if(jsonObject.has("photoId")){
                obj.photoId = jsonObject.optInt("photoId");
            }else if(jsonObject.has("photo_id")){
                obj.photoId = jsonObject.optInt("photo_id");
            }else {
                obj.photoId = jsonObject.optInt("id");
            }
            // The lowercase "albumid" key wins. Otherwise the "ablumId" key is used as spelled,
            // and if neither exists albumId becomes "".
            if(jsonObject.has("albumid")){
                obj.albumId = jsonObject.optString("albumid");
            }else{
                obj.albumId = jsonObject.optString("ablumId");
            }
            obj.userId = jsonObject.optString("userid");
            // The camelCase key is preferred, with the snake_case key as fallback. Both URLs end
            // up "" when neither key exists.
            if(jsonObject.has("photoUrl")){
                obj.photoUrl = jsonObject.optString("photoUrl");
            }else{
                obj.photoUrl = jsonObject.optString("photo_url");
            }
            if(jsonObject.has("photoUrlSmall")){
                obj.photoUrlSmall = jsonObject.optString("photoUrlSmall");
            }else{
                obj.photoUrlSmall = jsonObject.optString("photo_url_small");
            }
            obj.description = jsonObject.optString("description");
            // create_time is read as milliseconds since the epoch. A missing, zero or negative
            // value leaves createTime null. For example, 1000 gives a Date one second after the
            // epoch.
            long createTimeNum = jsonObject.optLong("create_time");
            if(createTimeNum>0){
                obj.createTime = new Date(createTimeNum);
            }
            obj.praiseCount = jsonObject.optInt("praise_count");
            obj.replyCount = jsonObject.optInt("reply_count");
            // Only a value of exactly 1 marks the post as praised; a missing key or any other
            // number gives false.
            obj.userPraised = jsonObject.optInt("user_praise_flag")==1;
            // The presence of reply_list switches on reply parsing. getJSONArray throws if the key
            // holds something other than an array. Each element must have reply_id, or getString
            // throws and the whole parse fails. An empty array gives an empty list, not null.
            if(jsonObject.has("reply_list")){
                List<CircleDynamicReply> replies = new ArrayList<CircleDynamicReply>();
                JSONArray jsonArr = jsonObject.getJSONArray("reply_list");
                if(jsonArr!=null && jsonArr.length()>0){
                    for(int i = 0;i<jsonArr.length();i++){
                        CircleDynamicReply reply = new CircleDynamicReply();
                        reply.setReplyId(jsonArr.getJSONObject(i).getString("reply_id"));
                        reply.setReplyUser(jsonArr.getJSONObject(i).optString("reply_user"));
                        reply.setReplyInfo(jsonArr.getJSONObject(i).optString("reply_info"));
                        // Same rule as create_time: only a positive reply_time sets a Date;
                        // otherwise replyTime stays null.
                        long replyTimeNum = jsonArr.getJSONObject(i).optLong("reply_time");
                        if(replyTimeNum>0){
                            reply.setReplyTime(new Date(replyTimeNum));
                        }
                        replies.add(reply);
                    }
                }
                obj.replies = replies;
            }
            return obj;
        }
    };

    public static final Parcelable.Creator<CircleDynamic> CREATOR = new Parcelable.Creator<CircleDynamic>() {

        @Override
        public CircleDynamic createFromParcel(Parcel source) {
            return new CircleDynamic(source);
        }

        @Override
        public CircleDynamic[] newArray(int size) {
            return new CircleDynamic[size];
        }
    };

    public CircleDynamic() {
    }

    /**
     * All field reading lives in readFromParcel, so the read order is kept in one place.
     */
    private CircleDynamic(Parcel source) {
        readFromParcel(source);
    }

    public List<CircleDynamicReply> getReplies() {
        return replies;
    }

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    public int getPhotoId() {
        return photoId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }


    public Date getCreateTime() {
        return createTime;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhotoUrlSmall() {
        return photoUrlSmall;
    }

    public String getDescription() {
        return description;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public boolean isUserPraised() {
        return userPraised;
    }

    public void setUserPraised(boolean userPraised) {
        this.userPraised = userPraised;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is photoId alone; descriptions, counts and replies are ignored. Two posts
        // parsed without any id key both get 0 and compare equal.
        if(this==obj){
            return true;
        }
        if(!(obj instanceof CircleDynamic)){
            return false;
        }
        CircleDynamic other = (CircleDynamic)obj;
        return photoId==other.photoId;
    }

    @Override
    public int hashCode() {
        // Returns photoId directly, which keeps it consistent with equals.
        return photoId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel field for field. replies are not written at all.
        dest.writeInt(photoId);
        dest.writeString(albumId);
        dest.writeString(userId);
        // A null createTime is written as 0, and readFromParcel turns anything not above 0 back
        // into null.
        dest.writeLong(createTime==null?0:createTime.getTime());
        dest.writeString(photoUrl);
        dest.writeString(photoUrlSmall);
        dest.writeString(description);
        dest.writeInt(praiseCount);
        dest.writeInt(userPraised?1:0);
        dest.writeInt(replyCount);
        dest.writeString(tagLine);
        dest.writeString(linkUrl);
        // userName is written last, after linkUrl, although the field is declared further down the
        // class.
        dest.writeString(userName);
    }

    private void readFromParcel(Parcel source){
        photoId = source.readInt();
        albumId = source.readString();
        userId = source.readString();
        long createTimeNum = source.readLong();
        // The mirror of the write side: 0 or below means no time. A createTime at or before the
        // epoch would also come back null.
        if(createTimeNum>0){
            this.createTime = new Date(createTimeNum);
        }else{
            this.createTime = null;
        }
        photoUrl = source.readString();
        photoUrlSmall = source.readString();
        description = source.readString();
        praiseCount = source.readInt();
        userPraised = source.readInt()==1;
        replyCount = source.readInt();
        tagLine = source.readString();
        linkUrl = source.readString();
        userName = source.readString();
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    /**
     * The poster's name, filled in locally for a dynamic the user has just posted.
     */
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
