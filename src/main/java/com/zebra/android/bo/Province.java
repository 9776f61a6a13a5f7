/*
 * Describes a province by its id and its name in several scripts, and converts it both to and from
 * JSON and through a Parcel. fromJson and toJson cover the same five fields as the Parcel pair,
 * and the Parcel pair writes and reads them in the same order. jsonParser plugs the class into the
 * app's ObjectParser mechanism by creating an empty instance and calling fromJson on it.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Province implements Parcelable,JsonSerializable,JsonModel{
    /**
     * 省份id
     */
    private int provinceId;
    /**
     * 省份名称
     */
    private String provinceName;
    /**
     * 省份繁体名称
     */
    private String provinceNameTr;
    /**
     * 省份拼音
     */
    private String provinceNamePy;
    /**
     * 省份英文
     */
    private String provinceNameEn;

    public Province() {
    }

    /**
     * Reads the int id and then the four strings, mirroring writeToParcel; the two must change
     * together.
     */
    protected Province(Parcel in) {
        provinceId = in.readInt();
        provinceName = in.readString();
        provinceNameTr = in.readString();
        provinceNamePy = in.readString();
        provinceNameEn = in.readString();
    }

    /**
     * The pinyin name is not a parameter here, so it stays null until setProvinceNamePy is called.
     */
    public Province(int provinceId, String provinceName, String provinceNameTr, String provinceNameEn) {
        this.provinceId = provinceId;
        this.provinceName = provinceName;
        this.provinceNameTr = provinceNameTr;
        this.provinceNameEn = provinceNameEn;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getProvinceNameTr() {
        return provinceNameTr;
    }

    public void setProvinceNameTr(String provinceNameTr) {
        this.provinceNameTr = provinceNameTr;
    }

    public String getProvinceNamePy() {
        return provinceNamePy;
    }

    public void setProvinceNamePy(String provinceNamePy) {
        this.provinceNamePy = provinceNamePy;
    }

    public String getProvinceNameEn() {
        return provinceNameEn;
    }

    public void setProvinceNameEn(String provinceNameEn) {
        this.provinceNameEn = provinceNameEn;
    }

    /**
     * Only the id and the simplified name appear; the other three names are left out.
     */
    @Override
    public String toString() {
        return "Province{" +
                "provinceId=" + provinceId +
                ", provinceName='" + provinceName + '\'' +
                '}';
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, name, traditional, pinyin, English, matching the Parcel constructor.
        dest.writeInt(provinceId);
        dest.writeString(provinceName);
        dest.writeString(provinceNameTr);
        dest.writeString(provinceNamePy);
        dest.writeString(provinceNameEn);
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // optInt yields 0 for a missing or non-numeric id, and optString yields "" rather than
        // null for a missing key. For example, a Province with a null provinceNameEn goes through
        // toJson without that key and comes back from fromJson with "".
        this.provinceId = jsonObject.optInt("provinceId");
        this.provinceName = jsonObject.optString("provinceName");
        this.provinceNameTr = jsonObject.optString("provinceNameTr");
        this.provinceNamePy = jsonObject.optString("provinceNamePy");
        this.provinceNameEn = jsonObject.optString("provinceNameEn");
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        // In org.json, put with a null value removes the key instead of storing a JSON null, so
        // null names are omitted from the output.
        json.put("provinceId",provinceId);
        json.put("provinceName",provinceName);
        json.put("provinceNameTr",provinceNameTr);
        json.put("provinceNamePy",provinceNamePy);
        json.put("provinceNameEn",provinceNameEn);
    }

    public static final Parcelable.Creator<Province> CREATOR = new Creator<Province>() {

        @Override
        public Province createFromParcel(Parcel source) {
            return new Province(source);
        }

        @Override
        public Province[] newArray(int size) {
            return new Province[size];
        }

    };

    /**
     * Creates a fresh instance for each call, so parsed objects share no state.
     */
    public static ObjectParser jsonParser = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            Province province = new Province();
            province.fromJson(jsonObject);
            return province;
        }
    };

}
