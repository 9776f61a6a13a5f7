package app.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one JSON object of a response into a value.
 */
public interface JsonParser<T> {
    /**
     * Called once per object; a JSONException passes out to the caller.
     */
    T parse(JSONObject json) throws JSONException;
}
