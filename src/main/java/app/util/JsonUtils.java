package app.util;

import app.data.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts models that implement {@link JsonSerializable} to and from JSON text and arrays. Each
 * model class needs a public no-argument constructor.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** Returns null for a null list. */
    public static JSONArray toJsonArray(List<?> list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object item : list) {
            // An item that is not JsonSerializable throws ClassCastException, and a null item
            // throws too.
            JSONObject json = new JSONObject();
            ((JsonSerializable) item).toJson(json);
            array.put(json);
        }
        return array;
    }

    /** Returns null for a null array; entries that are not objects are skipped. */
    public static <T> List<T> parseList(JSONArray array, Class<T> type) throws JSONException {
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Non-object entries give null and are skipped, so the list can be shorter than the
            // array.
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(fromJson(type, json));
            }
        }
        return list;
    }

    public static <T> T fromJson(Class<T> type, String text) throws JSONException {
        // The text must be a single JSON object, not an array.
        return fromJson(type, new JSONObject(text));
    }

    public static String toJson(Object model) throws JSONException {
        // The model must implement JsonSerializable, or the cast throws.
        JSONObject json = new JSONObject();
        ((JsonSerializable) model).toJson(json);
        return json.toString();
    }

    private static <T> T fromJson(Class<T> type, JSONObject json) throws JSONException {
        T model;
        try {
            // A missing or non-public no-argument constructor ends up as a JSONException, not a
            // reflection error.
            model = type.newInstance();
        } catch (Exception e) {
            throw new JSONException("cannot create " + type.getName() + ": " + e);
        }
        ((JsonSerializable) model).fromJson(json);
        return model;
    }
}
