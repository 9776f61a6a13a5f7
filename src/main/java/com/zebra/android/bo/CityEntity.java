/*
 * Parses a JSON object into a list of cities and a list of provinces, passing each element to that
 * type's own parser. PARSER builds both lists once, and they are then reachable only through the
 * getters.
 */
package com.zebra.android.bo;

import java.util.ArrayList;
import java.util.List;

import app.http.JsonModel;
import app.http.ObjectParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityEntity implements JsonModel {

    private List<City> cityList;

    private List<Province> provinceList;

    public List<Province> getProvinceList() {
        return provinceList;
    }

    public List<City> getCityList() {
        return cityList;
    }

    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            CityEntity cityEntity = new CityEntity();

            JSONArray cityJSON = json.optJSONArray("cityList");
            // When "cityList" is absent or not an array, cityList stays null rather than empty, so
            // callers must null-check it. An empty array gives an empty list.
            if (cityJSON != null) {
                int length = cityJSON.length();
                cityEntity.cityList = new ArrayList<City>(length);
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // aborts the whole parse.
                    JSONObject item = cityJSON.getJSONObject(i);
                    cityEntity.cityList.add((City) City.jsonCreator.parse(item));
                }
            }

            // Provinces come from the "pNameList" key and follow the same null-versus-empty rule
            // as cities.
            JSONArray provinceJson = json.optJSONArray("pNameList");
            if (provinceJson != null) {
                int length = provinceJson.length();
                cityEntity.provinceList = new ArrayList<Province>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject item = provinceJson.getJSONObject(i);
                    cityEntity.provinceList.add((Province) Province.jsonParser.parse(item));
                }
            }

            return cityEntity;
        }
    };

    @Override
    public String toString() {
        return "CityEntity{" +
                "cityList=" + cityList +
                ", provinceList=" + provinceList +
                '}';
    }
}
