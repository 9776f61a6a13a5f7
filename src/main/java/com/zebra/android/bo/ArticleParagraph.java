/*
 * Holds one article paragraph (text, full and small image URLs, order, note, extra text and a
 * flag) and moves it through Android parcels and JSON. The parcel path carries all eight fields in
 * one fixed order. The JSON path reads and writes only the id, the text and the two image URLs, so
 * order, note, extra and flag do not survive a trip through JSON. jsonCreator builds an empty
 * instance and fills it through fromJson, so both JSON entry points apply the same rules.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

/**
 * 文章段落
 */
public class ArticleParagraph implements Parcelable,JsonSerializable,JsonModel {
    private int paragraphId;
    private String paragraphText;
    private String paragraphImgUrl;
    private String paragraphSmallImgUrl;
    private int paragraphOrder;
    private String paragraphNote;
    private String paragraphExtra;
    private boolean paragraphFlag;

    /**
     * Parser hook for the JSON layer: it creates an instance with the public no-arg constructor
     * and delegates to fromJson. A JSONException from a missing or non-integer paragraphId
     * propagates to the caller instead of yielding a half-filled object.
     */
    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            ArticleParagraph obj = new ArticleParagraph();
            obj.fromJson(jsonObject);
            return obj;
        }
    };

    public static final Creator<ArticleParagraph> CREATOR = new Creator<ArticleParagraph>() {
        @Override
        public ArticleParagraph createFromParcel(Parcel source) {
            return new ArticleParagraph(source);
        }

        @Override
        public ArticleParagraph[] newArray(int size) {
            return new ArticleParagraph[size];
        }
    };

    public ArticleParagraph(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later field, so a string would be read where an int was written.
     */
    private ArticleParagraph(Parcel source){
        paragraphId = source.readInt();
        paragraphText = source.readString();
        paragraphImgUrl = source.readString();
        paragraphSmallImgUrl = source.readString();
        paragraphOrder = source.readInt();
        paragraphNote = source.readString();
        paragraphExtra = source.readString();
        // The flag travels as an int; only 1 reads back as true, matching the 1/0 written in
        // writeToParcel.
        paragraphFlag = source.readInt()==1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the contract with the private Parcel constructor; keep the two lists
        // identical.
        dest.writeInt(paragraphId);
        dest.writeString(paragraphText);
        dest.writeString(paragraphImgUrl);
        dest.writeString(paragraphSmallImgUrl);
        dest.writeInt(paragraphOrder);
        dest.writeString(paragraphNote);
        dest.writeString(paragraphExtra);
        dest.writeInt(paragraphFlag?1:0);
    }

    public int getParagraphId() {
        return paragraphId;
    }

    public void setParagraphId(int paragraphId) {
        this.paragraphId = paragraphId;
    }

    public String getParagraphText() {
        return paragraphText;
    }

    public void setParagraphText(String paragraphText) {
        this.paragraphText = paragraphText;
    }

    public String getParagraphImgUrl() {
        return paragraphImgUrl;
    }

    public void setParagraphImgUrl(String paragraphImgUrl) {
        this.paragraphImgUrl = paragraphImgUrl;
    }

    public void setParagraphSmallImgUrl(String paragraphSmallImgUrl) {
        this.paragraphSmallImgUrl = paragraphSmallImgUrl;
    }

    public String getParagraphSmallImgUrl() {
        return paragraphSmallImgUrl;
    }

    public String getParagraphNote() {
        return paragraphNote;
    }

    public void setParagraphNote(String paragraphNote) {
        this.paragraphNote = paragraphNote;
    }

    public String getParagraphExtra() {
        return paragraphExtra;
    }

    public void setParagraphExtra(String paragraphExtra) {
        this.paragraphExtra = paragraphExtra;
    }

    public boolean isParagraphFlag() {
        return paragraphFlag;
    }

    public void setParagraphFlag(boolean paragraphFlag) {
        this.paragraphFlag = paragraphFlag;
    }

    public int getParagraphOrder() {
        return paragraphOrder;
    }

    public void setParagraphOrder(int paragraphOrder) {
        this.paragraphOrder = paragraphOrder;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // paragraphId is mandatory: getInt throws when the key is absent or cannot be read as an
        // int. The other three use optString with a null fallback, so an absent key leaves the
        // field null instead of the empty string.
        paragraphId = jsonObject.getInt("paragraphId");
        paragraphText = jsonObject.optString("paragraphText",null);
        paragraphImgUrl = jsonObject.optString("paragraphImgUrl",null);
        paragraphSmallImgUrl = jsonObject.optString("paragraphSmallImgUrl",null);
    }

    @Override
    public void toJson(JSONObject jsonObject) throws JSONException {
        // Writes only the four fields fromJson reads. With org.json, putting a null value removes
        // the key, so a null text or URL is left out of the output rather than written as JSON
        // null.
        jsonObject.put("paragraphId",paragraphId);
        jsonObject.put("paragraphText",paragraphText);
        jsonObject.put("paragraphImgUrl",paragraphImgUrl);
        jsonObject.put("paragraphSmallImgUrl",paragraphSmallImgUrl);
    }
}
