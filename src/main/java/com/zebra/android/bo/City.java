/*
 * Holds one city with its province and alternate-language and pinyin names, and moves it through
 * JSON and Parcels. fromJson requires "id" and "cityName", and every other key is optional with a
 * null or 0 default. toJson leaves out empty province data. Cities sort only by the first
 * character of cityNamePySmal, through compareTo and compareInitials. Parcel writing and reading
 * follow one fixed order of eleven fields.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.data.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址。
 */
public class City implements Parcelable, JsonSerializable, JsonModel ,Comparable {

    private int id;
    private String cityName;
    private String cityNameTr;
    private String cityNamePy;
    private String cityNameEn;
    private String cityNamePySmal;
    private int provinceId;
    private String provinceName;
    private String provinceNameTr;
    private String provinceNameEn;
    private String topCity;


    @Override
    public int compareTo(Object another) {
        City c = (City)another;
        return this.compareInitials(c);
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityNameTr() {
        return cityNameTr;
    }

    public void setCityNameTr(String cityNameTr) {
        this.cityNameTr = cityNameTr;
    }
    public String getCityNamePy() {
        return cityNamePy;
    }

    public void setCityNamePy(String cityNamePy) {
        this.cityNamePy = cityNamePy;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public void setCityNameEn(String cityNameEn) {
        this.cityNameEn = cityNameEn;
    }

    public String getCityNamePySmal() {
        return cityNamePySmal;
    }

    /**
     * Takes the first character of the lower pinyin name, so "beijing" gives 'b'. A null or empty
     * value gives a space, which sorts before every letter and digit.
     */
    public char getInitial() {
        if (cityNamePySmal != null && cityNamePySmal.length() > 0) {
            return cityNamePySmal.charAt(0);
        }
        return ' ';
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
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
    public String getProvinceNameEn() {
        return provinceNameEn;
    }

    public void setProvinceNameEn(String provinceNameEn) {
        this.provinceNameEn = provinceNameEn;
    }

    public void setCityNamePySmal(String cityNamePySmal) {
        this.cityNamePySmal = cityNamePySmal;
    }

    public String getTopCity() {
        return topCity;
    }

    public void setTopCity(String topCity) {
        this.topCity = topCity;
    }

    /**
     * 热点城市的城市标识
     */
    public static final String TOP_CITY_KEY = "top";


    @Override
	public String toString() {
		// cityNameTr, provinceNameTr and provinceNameEn are left out of this text.
		return "City{" +
				"id='" + id + '\'' +
				", cityName='" + cityName + '\'' +
				", cityNamePy='" + cityNamePy + '\'' +
				", cityNameEn='" + cityNameEn + '\'' +
				", cityNamePySmal='" + cityNamePySmal + '\'' +
				", provinceId='" + provinceId + '\'' +
				", provinceName='" + provinceName + '\'' +
				", topCity='" + topCity + '\'' +
				'}';
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the protected Parcel constructor field for field.
        dest.writeInt(id);
        dest.writeString(cityName);
        dest.writeString(cityNameTr);
		dest.writeString(cityNamePy);
		dest.writeString(cityNameEn);
        dest.writeString(cityNamePySmal);

        dest.writeInt(provinceId);
        dest.writeString(provinceName);
        dest.writeString(provinceNameTr);
        dest.writeString(provinceNameEn);
        dest.writeString(topCity);
    }

    public City() {
    }

    protected City(Parcel in) {
        // Reads the same order writeToParcel writes: an int, five strings, an int, then four
        // strings.
        id = in.readInt();
        cityName = in.readString();
        cityNameTr = in.readString();
		cityNamePy = in.readString();
		cityNameEn = in.readString();
        cityNamePySmal = in.readString();

        provinceId = in.readInt();
        provinceName = in.readString();
        provinceNameTr = in.readString();
        provinceNameEn=in.readString();
        topCity = in.readString();
    }
    /**
     * Compares only single characters and returns -1, 0 or 1, not a difference. For example, 'b'
     * against 's' gives -1. Two cities that both start with 's' give 0 even when their names
     * differ, and a stable sort such as Collections.sort keeps them in their input order.
     */
    public int compareInitials(City c){

        int result=0;
        // Uses getInitial, so a city parsed without "cityNamePySmal" compares by a space.
        if( this.getInitial() > c.getInitial()  )
            result = 1;
        // Only one of the two tests can be true, so at most one assignment happens.
        if( this.getInitial() < c.getInitial()  )
            result = -1;

        return  result;
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        // getInt and getString throw JSONException when "id" or "cityName" is missing, and that
        // fails the whole parse. The other strings use an explicit null fallback, so absent keys
        // stay null instead of becoming empty strings. provinceId defaults to 0.
        id = json.getInt("id");
        cityName = json.getString("cityName");
        cityNameTr = json.optString("cityNameTr", null);
		cityNamePy = json.optString("cityNamePy", null);
		cityNameEn = json.optString("cityNameEn", null);
        cityNamePySmal = json.optString("cityNamePySmal", null);

        provinceId = json.optInt("provinceId");
        provinceName = json.optString("provinceName", null);
        provinceNameTr = json.optString("provinceNameTr", null);
        provinceNameEn=json.optString("provinceNameEn", null);
        topCity = json.optString("topCity", null);
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        // id and cityName are always written. The three pinyin and English name fields are put
        // without a check, and org.json drops a key whose value is null. provinceId is written
        // only when it is above 0. A 0 is left out and reads back as 0 through optInt, so the
        // value survives the round trip.
        json.put("id", id);
        json.put("cityName", cityName);
        if(cityNameTr !=null)
            json.put("cityNameTr",cityNameTr);
        json.put("cityNamePy", cityNamePy);
        json.put("cityNameEn", cityNameEn);
        json.put("cityNamePySmal", cityNamePySmal);
        if (provinceId > 0) {
            json.put("provinceId", provinceId);
        }
        if (provinceName != null) {
            json.put("provinceName", provinceName);
        }
        if(provinceNameTr!=null){
            json.put("provinceNameTr", provinceNameTr);
        }
        if(provinceNameEn!=null){
            json.put("provinceNameEn", provinceNameEn);
        }
        if (topCity != null) {
            json.put("topCity", topCity);
        }
    }

    /**
     * Parser hook that delegates to fromJson, so a missing id or cityName comes out of parse as a
     * JSONException.
     */
    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            City city = new City();
            city.fromJson(json);
            return city;
        }
    };



}
