package app.http;

import android.content.Context;

import java.io.File;

/**
 * Stores the raw text of successful responses (HttpConnector.getWithCache with overwrite) and
 * replays them, parsed like a fresh reply, without a network call.
 */
public final class CacheStore {
    private CacheStore() {
    }

    public static CacheEntry get(Context context) {
        // A new entry over cacheDir/http on each call; no state is kept between calls.
        return new CacheEntry(new File(context.getCacheDir(), "http"));
    }

    public static void put(Context context, String url, String key, String text) {
        get(context).put(url, key, text.getBytes());
    }

    /**
     * The stored reply for url and key, parsed as a list under listKey, or as one object when
     * listKey is null; null when none is stored.
     */
    public static ApiResult get(Context context, String url, JsonParser<?> parser, String listKey, String key) {
        CacheEntry.CacheData data = get(context).get(url, key);
        if (data == null) {
            return null;
        }
        String text = new String(data.data);
        // A null listKey parses one object; otherwise the list under listKey is parsed.
        ApiResult result = listKey == null ? ResponseParser.parseObject(text, parser, null) : ResponseParser.parseList(text, parser, listKey);
        result.setUrl(url);
        // The time the response was stored, so callers can tell how old the replay is.
        result.setDate(data.date);
        return result;
    }

    public static ApiResult getWithKey(Context context, String url, JsonParser<?> parser, String listKey, String key) {
        return get(context, url, parser, listKey, key);
    }
}
