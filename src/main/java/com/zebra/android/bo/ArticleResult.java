/*
 * Holds the outcome of an article recognition step: the article id, a paragraph id, whether the
 * article is finished, and an image URL. Instances come only from jsonCreator or from a parcel,
 * since the no-arg constructor is private and there are no setters. The object is therefore
 * read-only once built.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.JsonModel;
import app.http.ObjectParser;

/**
 * 文章认知结果
 */
public class ArticleResult implements Parcelable,JsonModel {
    private String articleId;
    private int paragraphId;
    private boolean finish;
    private String imgUrl;

    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            ArticleResult obj = new ArticleResult();
            // Every key is optional: a missing string becomes "", a missing int 0, and a missing
            // flag false. The JSON key for the finished flag is "isFinish", not "finish".
            obj.articleId = jsonObject.optString("articleId");
            obj.paragraphId = jsonObject.optInt("paragraphId");
            obj.finish = jsonObject.optBoolean("isFinish");
            obj.imgUrl = jsonObject.optString("imgUrl");
            return obj;
        }
    };

    public static final Creator<ArticleResult> CREATOR = new Creator<ArticleResult>() {
        @Override
        public ArticleResult createFromParcel(Parcel source) {
            return new ArticleResult(source);
        }

        @Override
        public ArticleResult[] newArray(int size) {
            return new ArticleResult[size];
        }
    };

    private ArticleResult() {
    }

    /**
     * Reads in the order writeToParcel writes. finish travels as one byte, and any nonzero byte
     * reads as true.
     */
    protected ArticleResult(Parcel in) {
        articleId = in.readString();
        paragraphId = in.readInt();
        finish = in.readByte() != 0;
        imgUrl = in.readString();
    }

    public String getArticleId() {
        return articleId;
    }

    public int getParagraphId() {
        return paragraphId;
    }

    public boolean isFinish() {
        return finish;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(articleId);
        dest.writeInt(paragraphId);
        // The boolean is stored as a byte, 1 or 0, and must stay a byte to match readByte in the
        // Parcel constructor.
        dest.writeByte((byte) (finish?1:0));
        dest.writeString(imgUrl);
    }
}
