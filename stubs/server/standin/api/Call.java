// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One received request: its path, its JSON parameters (the body, or the multipart "param" part),
 * its file parts and the caller's session token (from "http_headers.authtoken").
 */
public class Call {
    public final String path;
    public final JSONObject json;
    public final List<Upload> uploads;
    public final State state;

    Call(String path, JSONObject json, List<Upload> uploads, State state) {
        this.path = path;
        this.json = json;
        this.uploads = uploads != null ? uploads : new ArrayList<Upload>();
        this.state = state;
    }

    /** The token the client sent, "" when logged out. */
    public String token() {
        JSONObject headers = json.optJSONObject("http_headers");
        return headers == null ? "" : headers.optString("authtoken", "");
    }

    /** The user of the sent token, or null when no token was sent or it has no user yet. */
    public String userId() {
        return state.userOfToken(token());
    }

    /** The user of the sent token; refused when the caller is not logged in. */
    public String requireUser() throws ApiError {
        String userId = userId();
        if (userId == null) {
            throw new ApiError(ApiError.NOT_LOGGED_IN, "please log in first");
        }
        return userId;
    }

    /** A parameter that must be present and not empty. */
    public String param(String key) throws ApiError {
        String value = json.optString(key, "");
        if (value.length() == 0) {
            throw new ApiError(ApiError.MISSING_PARAM, "missing " + key);
        }
        return value;
    }

    public String opt(String key) {
        return json.optString(key, "");
    }

    /** Places nearer than this (in km) to the point a request sent count as near it, as on the map stand-in. */
    static final double NEAR_KM = 5;

    /**
     * Kilometres from the point the request sent ("latitude", "longitude") to the place's, or -1
     * when it sent none.
     */
    public double kmTo(JSONObject place) {
        if (!json.has("latitude") || !json.has("longitude")) {
            return -1;
        }
        double lat1 = Math.toRadians(json.optDouble("latitude", 0));
        double lat2 = Math.toRadians(place.optDouble("latitude", 0));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(place.optDouble("longitude", 0) - json.optDouble("longitude", 0));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The first file part under the given name that holds bytes, or null. */
    public Upload upload(String name) {
        for (Upload upload : uploads) {
            if (name.equals(upload.name) && upload.data.length > 0) {
                return upload;
            }
        }
        return null;
    }
}
