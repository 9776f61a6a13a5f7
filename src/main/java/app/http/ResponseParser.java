package app.http;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON response bodies into {@link ApiResult} instances.
 */
class ResponseParser {
    private static final String TAG = "HttpConnectorHelper";

    /**
     * Parse a single-object response. A body that does not start with "{"
     * yields a result with the message "failed".
     *
     * @param body      raw JSON text
     * @param parser    nullable; when null, the whole object is returned as data
     * @param objectKey nullable; when set, tried as nested object key before the
     *                  flat object is parsed
     */
    static <T> ApiResult parseObject(String body, JsonParser<T> parser, String objectKey) {
        // Callers always get a result object back; a JSONException is printed and leaves whatever
        // fields were set before the failure.
        ApiResult result = new ApiResult();
        try {
            // Only a body opening with "{" is parsed, so an empty body, an array or an HTML error
            // page yields the "failed" result instead of a parse exception.
            if (body.startsWith("{")) {
                JSONObject object = new JSONObject(body);
                result.setJson(object);
                if (result.isSuccess()) {
                    if (parser != null) {
                        // The nested object under objectKey wins when present; a missing or
                        // non-object value falls back to parsing the whole response.
                        JSONObject data = objectKey == null ? null : object.optJSONObject(objectKey);
                        if (data != null) {
                            result.setData(parser.parse(data));
                        } else {
                            result.setData(parser.parse(object));
                        }
                    } else {
                        result.setData(object);
                    }
                }
            } else {
                result.setMessage("failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parse a list response whose items sit in the array under {@code listKey}.
     * The payload is an {@link ArrayList} of parsed models (empty list when none).
     */
    static <T> ApiResult parseList(String body, JsonParser<T> parser, String listKey) {
        ApiResult result = new ApiResult();
        try {
            JSONObject object = new JSONObject(body);
            result.setJson(object);
            // Items are parsed only when the response itself reports success; otherwise the data
            // stays unset.
            if (result.isSuccess()) {
                if (parser != null) {
                    JSONArray array = object.optJSONArray(listKey);
                    if (array != null) {
                        List<T> items = new ArrayList<T>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            T model = parser.parse(array.getJSONObject(i));
                            // Items the parser rejects by returning null are dropped, so the list
                            // can be shorter than the JSON array.
                            if (model != null) {
                                items.add(model);
                            }
                        }
                        result.setData(items);
                    } else {
                        // A missing or non-array listKey gives an empty list rather than null, so
                        // callers can iterate without a check.
                        result.setData(new ArrayList(0));
                    }
                } else {
                    result.setData(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
