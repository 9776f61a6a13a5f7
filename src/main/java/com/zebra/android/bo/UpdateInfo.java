/*
 * Carries one offered update: its version name, description and download address. PARSER fills a
 * fresh instance from a JSON reply, and CREATOR rebuilds one from a Parcel so it can travel
 * between components. Both write the private fields directly, and nothing else sets them, so an
 * instance does not change after it is built.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest version of the app that getlatestversion.do offers, shown by UpdateDialog and
 * downloaded by DownloadService.
 */
public class UpdateInfo implements Parcelable, JsonModel {
    private String versionName;
    private String description;
    private String downloadUrl;

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as version name, description, download address; CREATOR must read in the same
        // order, or the fields swap.
        dest.writeString(versionName);
        dest.writeString(description);
        dest.writeString(downloadUrl);
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        public UpdateInfo createFromParcel(Parcel source) {
            UpdateInfo info = new UpdateInfo();
            info.versionName = source.readString();
            info.description = source.readString();
            info.downloadUrl = source.readString();
            return info;
        }

        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            UpdateInfo info = new UpdateInfo();
            // A missing key leaves the field null, so each getter, including the download address,
            // may return null.
            info.versionName = json.optString("versionName", null);
            info.description = json.optString("description", null);
            info.downloadUrl = json.optString("downloadUrl", null);
            return info;
        }
    };
}
