/*
 * Runs API calls through HttpHelper and turns each JSON body into an ApiResult via ResponseParser,
 * stamping it with the request's tag and url. The synchronous get and getWithCache methods return
 * that result, or null when the body is null or any exception is thrown; getWithCache can also
 * store the raw body in CacheStore. The enqueue methods wrap the caller's BaseCallback in a
 * ResponseHandler. HttpHelper first asks that handler to answer from the cache, then hands it to
 * OkHttp for the network call. The handler parses the body and posts the outcome to the given
 * Handler, or to the main-thread handler when none is given. It uses onResult for a ResultCallback
 * and onRawResponse for a RawCallback.
 */
package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;

public class HttpConnector {
    private static final String TAG = "OKHttpConnector";

    private static final int DELAY_MS = 700;
    /**
     * Shared fallback that posts callbacks to the main thread when a caller passes no Handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ApiResult get(HttpRequest request) {
        return get(request, null);
    }

    /**
     * Fetches the url with no headers and parses one object with no root key; tag and url on the
     * result are cleared. Returns null when the body is null or anything throws, including the
     * parser.
     */
    public static ApiResult get(String url, final ObjectParser parser) {
        try {
            String text = HttpHelper.getString(url, null, null);
            if (text != null) {
                ApiResult result = ResponseParser.parseObject(text, parser, null);
                result.setTag(null);
                result.setUrl(null);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses only the request's url and headers, so its params, JSON, parts and extra headers are
     * never sent and the call is always a GET; the parse is nested under the request's root key.
     */
    public static ApiResult get(HttpRequest request, final ObjectParser parser) {
        try {
            String text = HttpHelper.getString(request.getUrl(), request.getHeaders(), null);
            if (text != null) {
                ApiResult result = ResponseParser.parseObject(text, parser, request.getRootKey());
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List variant: the array under listKey becomes the data; listKey is passed on as given, with
     * no default.
     */
    public static ApiResult get(HttpRequest request, ObjectParser parser, String listKey) {
        try {
            String text = HttpHelper.getString(request.getUrl(), request.getHeaders(), null);
            if (text != null) {
                ApiResult result = ResponseParser.parseList(text, parser, listKey);
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ApiResult getWithCache(Context context, HttpRequest request) {
        return getWithCache(context, request, null);
    }

    public static ApiResult getWithCache(Context context, HttpRequest request, JsonParser<?> parser) {
        return getWithCache(context, request, parser, null, false);
    }

    /**
     * Unlike get, the whole request goes through requestString, so a body turns it into a POST.
     * The cache is only written here, never read. The raw text is stored under the url and
     * cacheKey only when overwrite is set and the parsed result reports success, so a failed
     * response never replaces a stored body.
     */
    public static ApiResult getWithCache(Context context, HttpRequest request, JsonParser<?> parser, String cacheKey, boolean overwrite) {
        try {
            String text = HttpHelper.requestString(request);
            if (text != null) {
                ApiResult result = ResponseParser.parseObject(text, parser, request.getRootKey());
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                if (overwrite && result.isSuccess()) {
                    CacheStore.put(context, request.getUrl(), cacheKey, text);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ApiResult getWithCache(Context context, HttpRequest request, JsonParser<?> parser, final String listKey) {
        return getWithCache(context, request, parser, listKey, null, false);
    }

    /**
     * List counterpart of the method above, with the same cache-write rule.
     */
    public static ApiResult getWithCache(Context context, HttpRequest request, JsonParser<?> parser, final String listKey, String cacheKey, boolean overwrite) {
        try {
            String text = HttpHelper.requestString(request);
            if (text != null) {
                ApiResult result = ResponseParser.parseList(text, parser, listKey);
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                if (overwrite && result.isSuccess()) {
                    CacheStore.put(context, request.getUrl(), cacheKey, text);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void enqueue(Context context, HttpRequest request, Handler handler, BaseCallback callback) {
        enqueue(context, request, null, handler, callback, null, false, false);
    }

    public static void enqueue(Context context, HttpRequest request, JsonParser<?> parser, Handler handler, BaseCallback callback) {
        enqueue(context, request, parser, handler, callback, null, false, false);
    }

    /**
     * Object responses: the request's root key becomes the object key and no list key is set, so
     * ResponseHandler parses with parseObject.
     */
    public static void enqueue(Context context, HttpRequest request, JsonParser<?> parser, Handler handler, BaseCallback callback, String cacheKey, boolean getFirst, boolean overwrite) {
        HttpHelper.enqueue(context, request, null, new ResponseHandler(context, request, parser, request.getRootKey(), handler, callback, cacheKey, getFirst, overwrite));
    }

    public static void enqueue(Context context, HttpRequest request, JsonParser<?> parser, String listKey, Handler handler, BaseCallback callback) {
        enqueue(context, request, parser, listKey, handler, callback, null, false, false);
    }

    /**
     * A list key is always set on this path, so ResponseHandler parses with parseList and the root
     * key is not used.
     */
    public static void enqueue(Context context, HttpRequest request, JsonParser<?> parser, String listKey, Handler handler, BaseCallback callback, String cacheKey, boolean getFirst, boolean overwrite) {
        // The list key defaults to "list" when none is given.
        HttpHelper.enqueue(context, request, null, new ResponseHandler(context, request, parser, request.getRootKey(), handler, callback, listKey == null ? "list" : listKey, cacheKey, getFirst, overwrite));
    }

    /**
     * Carries one request's settings from enqueue to delivery. A non-null listKey selects list
     * parsing; otherwise objectKey nests the object parse.
     */
    private static class ResponseHandler implements Callback, HttpHelper.CacheFirst {
        private final Context context;
        private final HttpRequest request;
        private final JsonParser<?> parser;
        private final Handler handler;
        private final BaseCallback callback;
        private final String cacheKey;
        private final boolean getFirst;
        private final boolean overwrite;
        private final String listKey;
        private final String objectKey;

        private ResponseHandler(Context context, HttpRequest request, JsonParser<?> parser, String objectKey, Handler handler, BaseCallback callback, String cacheKey, boolean getFirst, boolean overwrite) {
            this(context, request, parser, objectKey, handler, callback, null, cacheKey, getFirst, overwrite);
        }

        private ResponseHandler(Context context, HttpRequest request, JsonParser<?> parser, String objectKey, Handler handler, BaseCallback callback, String listKey, String cacheKey, boolean getFirst, boolean overwrite) {
            this.context = context;
            this.request = request;
            this.handler = handler;
            this.callback = callback;
            this.parser = parser;
            this.listKey = listKey;
            this.cacheKey = cacheKey;
            this.getFirst = getFirst;
            this.overwrite = overwrite;
            this.objectKey = objectKey;
        }

        /**
         * Only acts when getFirst is set: a stored body for this url and cacheKey is delivered
         * with its stored date. Returning true makes HttpHelper skip the network. With overwrite
         * also set, it returns false, so the callback gets the cached result first and the network
         * result after it. Example: getFirst true, overwrite false and an entry found gives one
         * delivery and no call; the same with overwrite true gives two deliveries.
         */
        @Override
        public boolean deliverCached(Request okRequest) {
            if (getFirst) {
                CacheEntry entry = CacheStore.get(context);
                if (entry != null) {
                    CacheEntry.CacheData data = entry.get(request.getUrl(), cacheKey);
                    if (data != null) {
                        deliver(new String(data.data), data.date);
                        if (!overwrite) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Turns a network error into a result with message "failed", the exception text, and the
         * tag, url and payload, so a ResultCallback sees errors as results. A RawCallback gets
         * null, and any other BaseCallback type gets nothing.
         */
        @Override
        public void onFailure(Call call, final IOException e) {
            e.printStackTrace();
            final Handler handler = this.handler != null ? this.handler : HttpConnector.mainHandler;
            if (callback instanceof ResultCallback) {
                final ApiResult result = new ApiResult();
                result.setMessage("failed");
                result.setError(e != null ? e.getMessage() : null);
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                result.setPayload(request.getPayload());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ResultCallback) callback).onResult(result);
                    }
                });
            } else if (callback instanceof RawCallback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((RawCallback) callback).onRawResponse(null);
                    }
                });
            }
        }

        /**
         * Reads the whole body as text and passes a null date, which marks it as fresh network
         * data. The HTTP status is not checked, so error bodies are parsed the same way.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String text = response.body().string();
            deliver(text, null);
        }

        /**
         * Shared by the cache and network paths: date is the stored entry's date, or null for a
         * network body. Parsing runs on the current thread, which is the enqueuing thread for a
         * cache hit and an OkHttp thread otherwise; only the final callback is posted to the
         * handler.
         */
        private void deliver(final String text, Date date) {
            Handler handler = this.handler != null ? this.handler : HttpConnector.mainHandler;
            if (callback instanceof ResultCallback) {
                ApiResult result;
                if (listKey != null) {
                    result = ResponseParser.parseList(text, parser, listKey);
                } else {
                    result = ResponseParser.parseObject(text, parser, objectKey);
                }
                result.setTag(request.getTag());
                result.setUrl(request.getUrl());
                result.setPayload(request.getPayload());
                result.setDate(date);
                // onCacheable fires only for fresh, successful network results, so cached replays
                // never reach it. It is called directly on this thread, before onResult is posted.
                if (date == null && result.isSuccess() && callback instanceof CacheableCallback) {
                    ((CacheableCallback) callback).onCacheable(result);
                }
                final ApiResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ResultCallback) callback).onResult(finalResult);
                    }
                });
            } else if (callback instanceof RawCallback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((RawCallback) callback).onRawResponse(text);
                    }
                });
            }
        }
    }
}
