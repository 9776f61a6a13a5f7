/*
 * Holds the tokens and profile fields of a user signed in through an outside platform, and carries
 * them between Android components as a Parcelable. writeToParcel writes the six strings in one
 * fixed order and readFromParcel reads them back in that same order. CREATOR rebuilds an instance
 * through the protected Parcel constructor, which hands the work to readFromParcel. No JSON
 * parsing happens here; callers fill the fields through the setters.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class PlatformUser implements Parcelable{

    public static final String PLATFORM_WECHAT = "wx";
    public static final String PLATFORM_FACEBOOK = "facebook";

    private String accessToken;
    private String refreshToken;
    private String openId;
    private String nickName;
    private String avatarUrl;
    private String unionId;

    public PlatformUser(){
    }

    /**
     * Filling goes through readFromParcel, so building from a Parcel and any later re-read share
     * one field order.
     */
    protected PlatformUser(Parcel in){
        readFromParcel(in);

    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel exactly: accessToken, refreshToken, openId, nickName,
        // avatarUrl, unionId. writeString accepts null, so unset fields come back as null.
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeString(openId);
        dest.writeString(nickName);
        dest.writeString(avatarUrl);
        dest.writeString(unionId);
    }

    /**
     * Reads the six strings in the order writeToParcel wrote them. Reordering one side without the
     * other shifts every value into the wrong field.
     */
    protected void readFromParcel(Parcel parcel){
        this.accessToken = parcel.readString();
        this.refreshToken = parcel.readString();
        this.openId = parcel.readString();
        this.nickName = parcel.readString();
        this.avatarUrl = parcel.readString();
        this.unionId = parcel.readString();
    }

    /**
     * Android looks up this static CREATOR field to unmarshal instances. newArray only allocates
     * an array of nulls.
     */
    public static final Parcelable.Creator<PlatformUser> CREATOR = new Creator<PlatformUser>() {

        @Override
        public PlatformUser createFromParcel(Parcel source) {
            return new PlatformUser(source);
        }

        @Override
        public PlatformUser[] newArray(int size) {
            return new PlatformUser[size];
        }

    };
}
