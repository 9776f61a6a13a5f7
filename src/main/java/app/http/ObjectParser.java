/*
 * Adds to JsonParser a parseObject default that returns parse's result as an Object.
 */
package app.http;

import org.json.JSONException;
import org.json.JSONObject;

public interface ObjectParser<T extends JsonModel> extends JsonParser<T> {
    default Object parseObject(JSONObject json) throws JSONException {
        return parse(json);
    }
}
