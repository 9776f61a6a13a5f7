/*
 * Carries the discover page's banner image address and link, built by PARSER from a JSON reply and
 * passed between components as a Parcelable. PARSER and CREATOR each make a fresh instance and set
 * the private fields directly; nothing else writes them.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The advertisement banner of the discover page: a picture and the page it opens.
 */
public class DiscoverAdvertisement implements Parcelable, JsonModel {
    private String imageUrl;
    private String linkUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR: image address, then link.
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
    }

    public static final Creator<DiscoverAdvertisement> CREATOR = new Creator<DiscoverAdvertisement>() {
        public DiscoverAdvertisement createFromParcel(Parcel source) {
            DiscoverAdvertisement ad = new DiscoverAdvertisement();
            ad.imageUrl = source.readString();
            ad.linkUrl = source.readString();
            return ad;
        }

        public DiscoverAdvertisement[] newArray(int size) {
            return new DiscoverAdvertisement[size];
        }
    };

    /**
     * Reads "imgUrl" and "linkUrl" from the reply.
     */
    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            DiscoverAdvertisement ad = new DiscoverAdvertisement();
            // A missing key leaves the field null, so either getter may return null.
            ad.imageUrl = json.optString("imgUrl", null);
            ad.linkUrl = json.optString("linkUrl", null);
            return ad;
        }
    };
}
