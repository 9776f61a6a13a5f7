/*
 * Builds OkHttp requests either from HttpRequest objects or from a url and header maps, and runs
 * them synchronously or through OkHttp's queue. Two shared clients are used: client for reads and
 * HttpRequest calls, and slowClient, with longer timeouts, for the post helpers. Header maps
 * become OkHttp Headers through one cached instance, shared by all threads and rebuilt when a
 * map's contents differ from it. buildBody chooses the body shape from the request's fields. The
 * callback-taking enqueue lets a CacheFirst callback answer before any network call is made.
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import hk.taldazo.common.tool.EncryptTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpHelper {
    private static final String TAG = "OKHttpClientUtils";

    /**
     * Last built header set, shared by every thread; volatile, so the unlocked read in headersFor
     * sees a fully published instance.
     */
    private static volatile Headers cachedHeaders = null;

    private static final MediaType MEDIA_TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType MEDIA_TEXT_PLAIN = MediaType.parse("text/plain");
    private static final MediaType MEDIA_OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_FORM = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType MEDIA_JSON = MediaType.parse("application/json");

    /**
     * Shared client for GETs, downloads and HttpRequest calls: 20 s to connect, 60 s to read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .build();

    // Client with longer timeouts, used for uploads.
    private static final OkHttpClient slowClient = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .build();

    private static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Default trust managers: server certificates are checked against the system trust store.
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }

    /**
     * builder.headers replaces every header already on the builder, so the base set goes first.
     * Extras are then appended with addHeader, which keeps repeated names instead of replacing
     * them. A null or empty base map leaves the builder's headers untouched.
     */
    private static void applyHeaders(Request.Builder builder, Map<String, String> headers, Map<String, String> extraHeaders) {
        if (headers != null && headers.size() > 0) {
            Headers okHeaders = headersFor(headers);
            builder.headers(okHeaders);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Headers headersFor(Map<String, String> headers) {
        // Double-checked rebuild guarded by the client lock, whenever the map's entries differ
        // from the cached headers (a new token after a re-login, another user's map).
        Headers result = cachedHeaders;
        if (result == null || !sameHeaders(result, headers)) {
            synchronized (client) {
                result = cachedHeaders;
                if (result == null || !sameHeaders(result, headers)) {
                    // If headers is null the first check already dereferences it, so callers pass
                    // a non-null map; applyHeaders only calls this for non-empty maps.
                    if (headers != null) {
                        Headers.Builder okHeaders = new Headers.Builder();
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            okHeaders.add(entry.getKey(), entry.getValue());
                        }
                        result = okHeaders.build();
                        cachedHeaders = result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Equal when the sizes match and each map value, taken through String.valueOf, equals the
     * cached value for its name; when a name repeats, the cached value is the last one. Example:
     * cached A=1,B=2 against a map A=1,B=3 fails at B, and against A=1 fails on size.
     */
    private static boolean sameHeaders(Headers cached, Map<String, String> headers) {
        if (cached.size() != headers.size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!String.valueOf(entry.getValue()).equals(cached.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static void applyRequest(Request.Builder okBuilder, HttpRequest request) {
        applyHeaders(okBuilder, request.getHeaders(), request.getExtraHeaders());
    }

    /**
     * Runs a GET synchronously on client and returns only the body, with no status check. The
     * caller must consume or close it.
     */
    private static ResponseBody execute(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        applyHeaders(builder, headers, extraHeaders);
        Request request = builder.build();
        return client.newCall(request).execute().body();
    }

    public static byte[] getBytes(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).bytes();
    }

    /**
     * string() reads the whole body and decodes it with the charset of its content type, or UTF-8
     * when none is given.
     */
    public static String getString(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).string();
    }

    /**
     * The stream stays open on the live response; the caller must read and close it.
     */
    public static InputStream getStream(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).byteStream();
    }

    public static int downloadFile(String downloadUrl, String savePath) throws IOException {
        return downloadFile(downloadUrl, null, null, savePath, null);
    }

    public static int downloadFile(String downloadUrl, Map<String, String> headers, Map<String, String> extraHeaders, String savePath) throws IOException {
        return downloadFile(downloadUrl, headers, extraHeaders, savePath, null);
    }

    /**
     * Streams the body to savePath in reads of up to 2048 bytes, overwriting any existing file,
     * and returns the number of bytes written. The listener gets (0, total) before the first read
     * and the running count after each write. Example: reads of 2048, 2048 and 904 bytes report
     * 2048, 4096 and 5000.
     */
    public static int downloadFile(String downloadUrl, Map<String, String> headers, Map<String, String> extraHeaders, String savePath, ProgressListener listener) throws IOException {
        ResponseBody response = execute(downloadUrl, headers, extraHeaders);
        // The total comes from the response's declared length, which is -1 when unknown; the
        // body is saved either way.
        long total = response.contentLength();
        int downloaded = 0;
        try {
            InputStream inputStream = response.byteStream();
            if (inputStream != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(savePath);
                if (listener != null) {
                    listener.onProgress(0, total);
                }
                byte[] buffer = new byte[2048];
                int readCount;
                while ((readCount = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, readCount);
                    downloaded += readCount;
                    if (listener != null) {
                        listener.onProgress(downloaded, total);
                    }
                }
                fileOutputStream.close();
                inputStream.close();
            }
        } finally {
            // Releases the response even when the copy throws.
            response.close();
        }
        return downloaded;
    }

    /**
     * OkHttp's post needs a non-null body, so a missing one becomes an empty body with no content
     * type. Posts go through slowClient, and only the body text comes back, with no status check.
     */
    private static String postBody(String url, Map<String, String> headers, Map<String, String> extraHeaders, RequestBody body) throws IOException {
        RequestBody requestBody = body != null ? body : RequestBody.create(null, new byte[0]);
        Request.Builder builder = new Request.Builder()
                .post(requestBody)
                .url(url);
        applyHeaders(builder, headers, extraHeaders);
        Request request = builder.build();
        return slowClient.newCall(request).execute().body().string();
    }

    public static String postString(String url, Map<String, String> headers, Map<String, String> extraHeaders, String bodyString) throws IOException {
        // An empty string sends an empty body without a form content type.
        RequestBody body = !TextUtils.isEmpty(bodyString) ? RequestBody.create(MEDIA_FORM, bodyString) : null;
        return postBody(url, headers, extraHeaders, body);
    }

    /**
     * Sends the file's raw bytes as application/octet-stream, not as a multipart form; a null
     * target posts an empty body.
     */
    public static String postFile(String url, Map<String, String> headers, Map<String, String> extraHeaders, File target, String newFileName) throws IOException {
        RequestBody body = null;
        if (target != null) {
            body = RequestBody.create(MEDIA_OCTET_STREAM, target);
        }
        return postBody(url, headers, extraHeaders, body);
    }

    /**
     * Builds from the request's url, headers and body; with no body the builder's default GET is
     * used. Runs synchronously on client, not on slowClient.
     */
    public static byte[] requestBytes(HttpRequest request, ProgressListener listener) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        applyRequest(builder, request);
        applyBody(builder, request, listener);
        Request okRequest = builder.build();
        return client.newCall(okRequest).execute().body().bytes();
    }

    public static String requestString(HttpRequest request) throws IOException {
        return requestString(request, null);
    }

    public static String requestString(HttpRequest request, ProgressListener listener) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        applyRequest(builder, request);
        applyBody(builder, request, listener);
        Request okRequest = builder.build();
        return client.newCall(okRequest).execute().body().string();
    }

    /**
     * Sends only the url and headers: no body is built and no cache check is made, so this always
     * queues a network GET.
     */
    public static void enqueue(Context context, HttpRequest request, Callback callback) {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        applyRequest(builder, request);
        Request okRequest = builder.build();
        client.newCall(okRequest).enqueue(callback);
    }

    /**
     * Builds the request the same way as requestString. A CacheFirst callback is asked first, and
     * a true answer means nothing is queued. Network results arrive on an OkHttp thread.
     */
    public static void enqueue(Context context, HttpRequest request, ProgressListener listener, Callback callback) {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        applyRequest(builder, request);
        applyBody(builder, request, listener);
        Request okRequest = builder.build();
        if (callback instanceof CacheFirst && ((CacheFirst) callback).deliverCached(okRequest)) {
            return;
        }
        client.newCall(okRequest).enqueue(callback);
    }

    /** Posts the request's body; with no body the builder keeps its default method. */
    private static void applyBody(Request.Builder builder, HttpRequest request, ProgressListener listener) {
        RequestBody body = buildBody(request, listener);
        if (body != null) {
            builder.post(body);
        }
    }

    /**
     * Chooses one body shape. It is a multipart form when isMultipart says so; otherwise it comes
     * from the first non-empty source among params, byte parts, JSON and file parts, or is null. A
     * false isMultipart leaves at most one byte part, JSON object or file part, and never one
     * beside params, so the single-item branches below lose nothing. Example: params plus one file
     * part becomes multipart. textParts are not counted by isMultipart and reach the body only in
     * the multipart branch.
     */
    private static RequestBody buildBody(HttpRequest request, ProgressListener listener) {
        RequestBody body = null;
        if (request.isMultipart()) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (request.getParams() != null && request.getParams().size() > 0) {
                // Params go in as one form-encoded part with no name or filename, and only the
                // values are URL-encoded; for example, a with value "x y" becomes a=x+y.
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    if (query.length() > 0) {
                        query.append("&");
                    }
                    query.append(entry.getKey());
                    query.append("=");
                    query.append(URLEncoder.encode(entry.getValue()));
                }
                multipartBuilder.addPart(RequestBody.create(MEDIA_FORM, query.toString()));
            }
            if (request.getTextParts() != null && request.getTextParts().size() > 0) {
                // Text parts carry no filename, so they are sent as plain form fields.
                for (Map.Entry<String, String> entry : request.getTextParts().entrySet()) {
                    multipartBuilder.addFormDataPart(entry.getKey(), null, RequestBody.create(MEDIA_TEXT_PLAIN, entry.getValue()));
                }
            }
            if (request.getByteParts() != null && request.getByteParts().size() > 0) {
                for (Map.Entry<String, byte[]> entry : request.getByteParts().entrySet()) {
                    multipartBuilder.addFormDataPart(entry.getKey(), null, RequestBody.create(MEDIA_OCTET_STREAM, entry.getValue()));
                }
            }
            if (request.getJson() != null) {
                String jsonBody = request.getJson().toString();
                // Encrypted JSON goes as a file part named param with filename param, holding the
                // array after EncryptTool.encrypt has run on it. Plain JSON goes as a text field
                // named param.
                if (request.isEncrypted()) {
                    byte[] data = jsonBody.getBytes();
                    EncryptTool.encrypt(data);
                    multipartBuilder.addFormDataPart("param", "param", RequestBody.create(MEDIA_OCTET_STREAM, data));
                } else {
                    multipartBuilder.addFormDataPart("param", null, RequestBody.create(MEDIA_TEXT_PLAIN, jsonBody));
                }
            }
            if (request.getParts() != null) {
                for (HttpRequest.FilePart part : request.getParts()) {
                    // A part added without a file still appears, with an empty body and its given
                    // filename, which may be null.
                    if (part.file == null) {
                        byte[] emptyData = new byte[0];
                        multipartBuilder.addFormDataPart(part.name, part.fileName, RequestBody.create(MEDIA_OCTET_STREAM, emptyData));
                    } else {
                        String fileName = part.fileName == null ? part.file.getName() : part.fileName;
                        multipartBuilder.addFormDataPart(part.name, fileName, RequestBody.create(MEDIA_OCTET_STREAM, part.file));
                    }
                }
            }
            body = multipartBuilder.build();
        } else if (request.getParams() != null && request.getParams().size() > 0) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(entry.getKey());
                query.append("=");
                query.append(URLEncoder.encode(entry.getValue()));
            }
            body = RequestBody.create(MEDIA_FORM, query.toString());
        } else if (request.getByteParts() != null && request.getByteParts().size() > 0) {
            for (Map.Entry<String, byte[]> entry : request.getByteParts().entrySet()) {
                body = RequestBody.create(MEDIA_FORM, entry.getValue());
                break;
            }
        } else if (request.getJson() != null) {
            String jsonBody = request.getJson().toString();
            // Outside multipart, encrypted JSON is sent as raw octet bytes and plain JSON as
            // application/json.
            if (request.isEncrypted()) {
                byte[] data = jsonBody.getBytes();
                EncryptTool.encrypt(data);
                body = RequestBody.create(MEDIA_OCTET_STREAM, data);
            } else {
                body = RequestBody.create(MEDIA_JSON, jsonBody);
            }
        } else if (request.getParts() != null && !request.getParts().isEmpty()) {
            // Only the first file part is sent, as raw bytes with no part name or filename.
            HttpRequest.FilePart part = request.getParts().get(0);
            if (part.file == null) {
                byte[] emptyData = new byte[0];
                body = RequestBody.create(MEDIA_OCTET_STREAM, emptyData);
            } else {
                body = RequestBody.create(MEDIA_OCTET_STREAM, part.file);
            }
        }
        return body;
    }

    public static String postMultipart(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        return postMultipart(url, headers, params, (ProgressListener) null);
    }

    /**
     * Each String value becomes a text field, and each byte[] or File value becomes a file part
     * whose filename is the key; nulls and other types are skipped. Part order follows the map's
     * iteration order. The form is posted through postBody on slowClient with no extra headers.
     */
    public static String postMultipart(String url, Map<String, String> headers, Map<String, Object> params, ProgressListener listener) throws IOException {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String key : params.keySet()) {
            Object param = params.get(key);
            if (param instanceof String) {
                multipartBuilder.addFormDataPart(key, null, RequestBody.create(MEDIA_TEXT_PLAIN, (String) param));
            } else if (param instanceof byte[]) {
                multipartBuilder.addFormDataPart(key, key, RequestBody.create(MEDIA_OCTET_STREAM, (byte[]) param));
            } else if (param instanceof File) {
                multipartBuilder.addFormDataPart(key, key, RequestBody.create(MEDIA_OCTET_STREAM, (File) param));
            }
        }
        RequestBody body = multipartBuilder.build();
        return postBody(url, headers, null, body);
    }

    /**
     * A callback that may answer from the cache first; true means the network call is skipped.
     */
    interface CacheFirst {
        boolean deliverCached(Request request);
    }
}
