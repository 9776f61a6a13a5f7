/*
 * Groups ranking results at four levels, country, province, city and store, each held as a list of
 * RankDetail. jsonCreator fills a new instance through readFromJson, which parses each list from
 * its own key with RankDetail.jsonParser, and the setters can replace any list afterwards. The
 * Parcel methods write and read the four lists in the order country, province, city, store, and
 * that order must match on both sides.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPageListEntry implements Parcelable, app.http.JsonModel {

    /**
     * Each list is null until it is parsed or set, and a null list keeps its null state across a
     * Parcel.
     */
    private List<RankDetail> countryRankList;
    private List<RankDetail> provinceRankList;
    private List<RankDetail> cityRankList;
    private List<RankDetail> storeRankList;

    public List<RankDetail> getCountryRankList() {
        return countryRankList;
    }

    public void setCountryRankList(List<RankDetail> countryRankList) {
        this.countryRankList = countryRankList;
    }

    public List<RankDetail> getProvinceRankList() {
        return provinceRankList;
    }

    public void setProvinceRankList(List<RankDetail> provinceRankList) {
        this.provinceRankList = provinceRankList;
    }

    public List<RankDetail> getCityRankList() {
        return cityRankList;
    }

    public void setCityRankList(List<RankDetail> cityRankList) {
        this.cityRankList = cityRankList;
    }

    public List<RankDetail> getStoreRankList() {
        return storeRankList;
    }

    public void setStoreRankList(List<RankDetail> storeRankList) {
        this.storeRankList = storeRankList;
    }


    public OrderPageListEntry() {

    }
    protected OrderPageListEntry(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<OrderPageListEntry> CREATOR = new Creator<OrderPageListEntry>() {
        @Override
        public OrderPageListEntry createFromParcel(Parcel in) {
            return new OrderPageListEntry(in);
        }

        @Override
        public OrderPageListEntry[] newArray(int size) {
            return new OrderPageListEntry[size];
        }
    };

    private void readFromParcel(Parcel in) {

        // These four reads follow the same country, province, city, store order that writeToParcel
        // writes.
        countryRankList = in.createTypedArrayList(RankDetail.CREATOR);
        provinceRankList = in.createTypedArrayList(RankDetail.CREATOR);
        cityRankList = in.createTypedArrayList(RankDetail.CREATOR);
        storeRankList = in.createTypedArrayList(RankDetail.CREATOR);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null lists are written as length -1 and come back as null from createTypedArrayList, so
        // each list keeps its null-or-empty state.
        dest.writeTypedList(countryRankList);
        dest.writeTypedList(provinceRankList);
        dest.writeTypedList(cityRankList);
        dest.writeTypedList(storeRankList);
    }

    public static app.http.ObjectParser jsonCreator = new app.http.ObjectParser<app.http.JsonModel>() {

        @Override
        public app.http.JsonModel parse(JSONObject jsonObject) throws JSONException {
            OrderPageListEntry entry = new OrderPageListEntry();
            entry.readFromJson(jsonObject);
            return entry;
        }
    };

    private void readFromJson(JSONObject jsonObject) throws JSONException {
        // Each block runs only when its key exists. A missing key leaves that list as it was,
        // which is null on a fresh instance, while a key whose value is not an array sets the list
        // to null. Example: {"cityRankList":"x"} passes has(), but optJSONArray returns null, so
        // cityRankList becomes null.
        if (jsonObject.has("cityRankList")) {
            JSONArray cityJsonArray = jsonObject.optJSONArray("cityRankList");
            if (cityJsonArray != null) {
                cityRankList = new ArrayList<>(cityJsonArray.length());
                for (int i = 0; i < cityJsonArray.length(); i++) {
                    // A non-object element makes getJSONObject throw, which abandons the parse
                    // with only the lists filled so far.
                    JSONObject json = cityJsonArray.getJSONObject(i);
                    RankDetail countryRankDetail = (RankDetail) RankDetail.jsonParser.parse(json);
                    // At each step i equals the current size, so add(i, ...) appends and keeps the
                    // server's order.
                    cityRankList.add(i, countryRankDetail);
                }
            } else {
                cityRankList = null;
            }
        }
        // The four blocks are independent of each other, so the order in which the keys are read
        // does not change the result.
        if (jsonObject.has("countryRankList")) {
            JSONArray countryJsonArray = jsonObject.optJSONArray("countryRankList");
            if (countryJsonArray != null) {
                countryRankList = new ArrayList<>(countryJsonArray.length());
                for (int i = 0; i < countryJsonArray.length(); i++) {
                    JSONObject json = countryJsonArray.getJSONObject(i);
                    RankDetail countryRankDetail = (RankDetail) RankDetail.jsonParser.parse(json);
                    countryRankList.add(i, countryRankDetail);
                }
            } else {
                countryRankList = null;
            }
        }
        if (jsonObject.has("provinceRankList")) {
            JSONArray provinceRankJsonArray = jsonObject.optJSONArray("provinceRankList");
            if (provinceRankJsonArray != null) {
                provinceRankList = new ArrayList<>(provinceRankJsonArray.length());
                for (int i = 0; i < provinceRankJsonArray.length(); i++) {
                    JSONObject json = provinceRankJsonArray.getJSONObject(i);
                    RankDetail provinceRankDetail = (RankDetail) RankDetail.jsonParser.parse(json);
                    provinceRankList.add(i, provinceRankDetail);
                }
            } else {
                provinceRankList = null;
            }
        }
        // Same pattern as the blocks above; storeRankList is set to null when the key holds
        // something other than an array.
        if (jsonObject.has("storeRankList")) {
            JSONArray storeJsonArray = jsonObject.optJSONArray("storeRankList");
            if (storeJsonArray != null) {
                storeRankList = new ArrayList<>(storeJsonArray.length());
                for (int i = 0; i < storeJsonArray.length(); i++) {
                    JSONObject json = storeJsonArray.getJSONObject(i);
                    RankDetail storeRankDetail = (RankDetail) RankDetail.jsonParser.parse(json);
                    storeRankList.add(i, storeRankDetail);
                }
            } else {
                storeRankList = null;
            }
        }
    }
}
