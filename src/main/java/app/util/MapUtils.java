package app.util;

import java.util.Map;

/**
 * Reads from maps that may be null or lack a key.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /** The value under the key as text, or the fallback when the map or value is null. */
    public static String getString(Map<String, ?> map, String key, String fallback) {
        Object value = map != null ? map.get(key) : null;
        // A non-string value is turned into text, so 5 gives "5". A key mapped to null gives the
        // fallback.
        return value != null ? String.valueOf(value) : fallback;
    }
}
