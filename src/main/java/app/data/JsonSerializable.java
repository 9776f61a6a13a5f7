package app.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that reads its fields from, and writes them to, a JSON object (lists of them are stored
 * as JSON arrays by the DAOs).
 */
public interface JsonSerializable {

    void fromJson(JSONObject json) throws JSONException;

    /**
     * Writes into the object it is given instead of returning a new one.
     */
    void toJson(JSONObject json) throws JSONException;
}
