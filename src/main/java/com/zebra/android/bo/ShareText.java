/*
 * Pairs a numeric share-content id with its text. jsonParser builds instances from a JSON object,
 * and the Parcel constructor and writeToParcel carry the same two fields in the same order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareText implements Parcelable,JsonModel {
    /**
     *  分享内容ID
     */
    private int shareContentId;
    /**
     * 分享内容
     */
    private String shareContent;

    public ShareText() {

    }

    public ShareText(int shareContentId, String shareContent) {
        this.shareContentId = shareContentId;
        this.shareContent = shareContent;
    }

    /**
     * Reads the int and then the string, in the order writeToParcel writes them.
     */
    protected ShareText(Parcel in) {
        shareContentId = in.readInt();
        shareContent = in.readString();
    }

    public int getShareContentId() {
        return shareContentId;
    }

    public void setShareContentId(int shareContentId) {
        this.shareContentId = shareContentId;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    @Override
    public String toString() {
        return "ShareText{" +
                "shareContentId=" + shareContentId +
                ", shareContent='" + shareContent + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first and the text second; changing this order breaks the Parcel
        // constructor.
        dest.writeInt(shareContentId);
        dest.writeString(shareContent);
    }

    /**
     * A missing "shareContentId" gives 0 and a missing "shareContent" gives "".
     */
    public static ObjectParser jsonParser = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            ShareText shareText = new ShareText();
            shareText.shareContentId = jsonObject.optInt("shareContentId");
            shareText.shareContent = jsonObject.optString("shareContent");
            return shareText;
        }
    };

    /**
     * CREATOR rebuilds instances through the protected Parcel constructor; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<ShareText> CREATOR = new Creator<ShareText>() {
        @Override
        public ShareText createFromParcel(Parcel in) {
            return new ShareText(in);
        }

        @Override
        public ShareText[] newArray(int size) {
            return new ShareText[size];
        }
    };
}
