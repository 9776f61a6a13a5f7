package app.http;

import android.content.Context;
import android.text.TextUtils;

import ef.ac_2;
import ef.ad_2;
import ef.af_2;
import ef.u_2;
import ef.x_2;
import ef.y_2;
import ef.z_2;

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
     * One shared header set reused across requests; it is rebuilt only when the size of the passed
     * map changes.
     */
    private static volatile u_2 cachedHeaders = null;

    private static final x_2 MEDIA_TEXT = x_2.a("text/plain; charset=utf-8");
    private static final x_2 MEDIA_TEXT_PLAIN = x_2.a("text/plain");
    private static final x_2 MEDIA_OCTET_STREAM = x_2.a("application/octet-stream");
    private static final x_2 MEDIA_FORM = x_2.a("application/x-www-form-urlencoded");
    private static final x_2 MEDIA_JSON = x_2.a("application/json");

    /**
     * Default client: 20 s for one timeout setting and 60 s for the other.
     */
    private static final z_2 client = new z_2.a_2()
            .a(20L, TimeUnit.SECONDS)
            .b(60L, TimeUnit.SECONDS)
            .c();

    // Client with longer timeouts, used for uploads.
    private static final z_2 slowClient = new z_2.a_2()
            .a(30L, TimeUnit.SECONDS)
            .b(120L, TimeUnit.SECONDS)
            .c();

    /**
     * Builds a TLS factory with the platform's default key and trust managers.
     */
    private static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Default trust managers: server certificates are checked against the system trust store.
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }

    private static void applyParams(ac_2.a_2 builder, Map<String, String> headers, Map<String, String> extraHeaders) {
        if (headers != null && headers.size() > 0) {
            u_2 okHeaders = headersFor(headers);
            builder.a(okHeaders);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                // Extra headers are added one by one on top of the shared set, so they can differ
                // per request.
                builder.a(entry.getKey(), entry.getValue());
            }
        }
    }

    private static u_2 headersFor(Map<String, String> headers) {
        // Double-checked rebuild guarded by the client lock. The cache key is only the header
        // count, so two different maps of the same size share the first map's headers.
        if (cachedHeaders == null || cachedHeaders.a() != headers.size()) {
            synchronized (client) {
                if (cachedHeaders == null || cachedHeaders.a() != headers.size()) {
                    // If headers is null the first check already dereferences it, so callers pass
                    // a non-null map; applyParams only calls this for non-empty maps.
                    if (headers != null) {
                        u_2.a_2 okHeaders = new u_2.a_2();
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            okHeaders.a(entry.getKey(), entry.getValue());
                        }
                        cachedHeaders = okHeaders.a();
                    }
                }
            }
        }
        return cachedHeaders;
    }

    private static void applyRequest(ac_2.a_2 okBuilder, HttpRequest request) {
        applyParams(okBuilder, request.getHeaders(), request.getExtraHeaders());
    }

    private static af_2 execute(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        ac_2.a_2 builder = new ac_2.a_2().a(url);
        applyParams(builder, headers, extraHeaders);
        ac_2 request = builder.d();
        // The body is returned without checking the status code, so an error page is read like any
        // other body.
        return client.a(request).b().h();
    }

    public static byte[] getBytes(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).e();
    }

    public static String getString(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).g();
    }

    public static InputStream getStream(String url, Map<String, String> headers, Map<String, String> extraHeaders) throws IOException {
        return execute(url, headers, extraHeaders).d();
    }

    public static int downloadFile(String downloadUrl, String savePath) throws IOException {
        return downloadFile(downloadUrl, null, null, savePath, null);
    }

    public static int downloadFile(String downloadUrl, Map<String, String> headers, Map<String, String> extraHeaders, String savePath) throws IOException {
        return downloadFile(downloadUrl, headers, extraHeaders, savePath, null);
    }

    public static int downloadFile(String downloadUrl, Map<String, String> headers, Map<String, String> extraHeaders, String savePath, ProgressListener listener) throws IOException {
        af_2 response = execute(downloadUrl, headers, extraHeaders);
        // The total comes from the response's declared length. When that is unknown or zero,
        // nothing is written and 0 is returned.
        long total = response.b();
        int downloaded = 0;
        if (total > 0) {
            InputStream inputStream = response.d();
            if (inputStream != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(savePath);
                if (listener != null) {
                    // The listener first sees (0, total) so it can show the bar before any bytes
                    // arrive.
                    listener.onProgress(0, total);
                }
                byte[] buffer = new byte[2048];
                int readCount;
                // Reads in 2048-byte chunks. The count is an int, so files over about 2 GB would
                // overflow it.
                while ((readCount = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, readCount);
                    downloaded += readCount;
                    if (listener != null) {
                        listener.onProgress(downloaded, total);
                    }
                }
                // The streams are closed only on normal completion; an IOException while copying
                // leaves them open.
                fileOutputStream.close();
                inputStream.close();
            }
        }
        return downloaded;
    }

    private static String postBody(String url, Map<String, String> headers, Map<String, String> extraHeaders, ad_2 body) throws IOException {
        ad_2 requestBody = body;
        ac_2.a_2 builder = new ac_2.a_2()
                .a(requestBody)
                .a(url);
        applyParams(builder, headers, extraHeaders);
        ac_2 request = builder.d();
        // Posts go through the slow client, which has the longer upload timeouts.
        return slowClient.a(request).b().h().g();
    }

    public static String postString(String url, Map<String, String> headers, Map<String, String> extraHeaders, String bodyString) throws IOException {
        // An empty string sends no body at all rather than an empty form.
        ad_2 body = !TextUtils.isEmpty(bodyString) ? ad_2.a(MEDIA_FORM, bodyString) : null;
        return postBody(url, headers, extraHeaders, body);
    }

    /**
     * newFileName is not used; the file goes up as a raw octet-stream body.
     */
    public static String postFile(String url, Map<String, String> headers, Map<String, String> extraHeaders, File target, String newFileName) throws IOException {
        ad_2 body = null;
        if (target != null) {
            body = ad_2.a(MEDIA_OCTET_STREAM, target);
        }
        return postBody(url, headers, extraHeaders, body);
    }

    public static byte[] requestBytes(HttpRequest request, ProgressListener listener) throws IOException {
        ac_2.a_2 builder = new ac_2.a_2().a(request.getUrl());
        applyRequest(builder, request);
        // The body is set after the URL and headers; a null body from buildBody leaves the
        // builder's default method.
        builder.a(buildBody(request, listener));
        ac_2 okRequest = builder.d();
        return client.a(okRequest).b().h().e();
    }

    public static String requestString(HttpRequest request) throws IOException {
        return requestString(request, null);
    }

    public static String requestString(HttpRequest request, ProgressListener listener) throws IOException {
        ac_2.a_2 builder = new ac_2.a_2().a(request.getUrl());
        applyRequest(builder, request);
        builder.a(buildBody(request, listener));
        ac_2 okRequest = builder.d();
        return client.a(okRequest).b().h().g();
    }

    public static void enqueue(Context context, HttpRequest request, ef.f_2 callback) {
        ac_2.a_2 builder = new ac_2.a_2().a(request.getUrl());
        applyRequest(builder, request);
        // This overload never attaches a body, so any params or parts set on the request are not
        // sent.
        ac_2 okRequest = builder.d();
        client.a(okRequest).a(callback);
    }

    public static void enqueue(Context context, HttpRequest request, ProgressListener listener, ef.f_2 callback) {
        ac_2.a_2 builder = new ac_2.a_2().a(request.getUrl());
        applyRequest(builder, request);
        builder.a(buildBody(request, listener));
        ac_2 okRequest = builder.d();
        client.a(okRequest).a(callback);
    }

    /**
     * The request parts decide the body. Multipart combines every kind of part. Otherwise only the
     * first non-empty kind wins: params, then byte parts, then JSON, then file parts. With none of
     * them the result is null.
     */
    private static ad_2 buildBody(HttpRequest request, ProgressListener listener) {
        ad_2 body = null;
        if (request.isMultipart()) {
            y_2.a_2 multipartBuilder = new y_2.a_2();
            if (request.getParams() != null && request.getParams().size() > 0) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    if (query.length() > 0) {
                        query.append("&");
                    }
                    query.append(entry.getKey());
                    query.append("=");
                    // Keys are sent unencoded; only values go through URLEncoder with the platform
                    // default charset.
                    query.append(URLEncoder.encode(entry.getValue()));
                }
                // In multipart mode all params travel as one urlencoded part with no field name.
                multipartBuilder.a(ad_2.a(MEDIA_FORM, query.toString()));
            }
            if (request.getTextParts() != null && request.getTextParts().size() > 0) {
                for (Map.Entry<String, String> entry : request.getTextParts().entrySet()) {
                    multipartBuilder.a(entry.getKey(), null, ad_2.a(MEDIA_TEXT_PLAIN, entry.getValue()));
                }
            }
            if (request.getByteParts() != null && request.getByteParts().size() > 0) {
                for (Map.Entry<String, byte[]> entry : request.getByteParts().entrySet()) {
                    multipartBuilder.a(entry.getKey(), null, ad_2.a(MEDIA_OCTET_STREAM, entry.getValue()));
                }
            }
            if (request.getJson() != null) {
                String jsonBody = request.getJson().toString();
                // The encrypted JSON is sent as a part named "param" with a file name, so the
                // server receives it like a file. Plain JSON is sent as a text field under the
                // same name.
                if (request.isEncrypted()) {
                    byte[] data = jsonBody.getBytes();
                    // encrypt receives the array and its return value is ignored, so this only
                    // works if it rewrites the bytes in place.
                    EncryptTool.encrypt(data);
                    multipartBuilder.a("param", "param", ad_2.a(MEDIA_OCTET_STREAM, data));
                } else {
                    multipartBuilder.a("param", null, ad_2.a(MEDIA_TEXT_PLAIN, jsonBody));
                }
            }
            if (request.getParts() != null) {
                for (HttpRequest.FilePart part : request.getParts()) {
                    if (part.file == null) {
                        // Parts added without a file still appear as a named, empty file part.
                        byte[] emptyData = new byte[0];
                        multipartBuilder.a(part.name, part.fileName, ad_2.a(MEDIA_OCTET_STREAM, emptyData));
                    } else {
                        // The file's own name is used when no fileName was given.
                        String fileName = part.fileName == null ? part.file.getName() : part.fileName;
                        multipartBuilder.a(part.name, fileName, ad_2.a(MEDIA_OCTET_STREAM, part.file));
                    }
                }
            }
            body = multipartBuilder.a();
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
            body = ad_2.a(MEDIA_FORM, query.toString());
        } else if (request.getByteParts() != null && request.getByteParts().size() > 0) {
            // Only the first byte part is sent, and it is labelled as a form body.
            for (Map.Entry<String, byte[]> entry : request.getByteParts().entrySet()) {
                body = ad_2.a(MEDIA_FORM, entry.getValue());
                break;
            }
        } else if (request.getJson() != null) {
            String jsonBody = request.getJson().toString();
            if (request.isEncrypted()) {
                byte[] data = jsonBody.getBytes();
                EncryptTool.encrypt(data);
                body = ad_2.a(MEDIA_OCTET_STREAM, data);
            } else {
                body = ad_2.a(MEDIA_JSON, jsonBody);
            }
        } else if (request.getParts() != null && !request.getParts().isEmpty()) {
            // Only the first file part is used outside multipart mode.
            HttpRequest.FilePart part = request.getParts().get(0);
            if (part.file == null) {
                byte[] emptyData = new byte[0];
                body = ad_2.a(MEDIA_OCTET_STREAM, emptyData);
            } else {
                body = ad_2.a(MEDIA_OCTET_STREAM, part.file);
            }
        }
        return body;
    }

    public static String postMultipart(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        return postMultipart(url, headers, params, (ProgressListener) null);
    }

    public static String postMultipart(String url, Map<String, String> headers, Map<String, Object> params, ProgressListener listener) throws IOException {
        y_2.a_2 multipartBuilder = new y_2.a_2();
        // Values other than String, byte[] or File are skipped without error. Binary parts use the
        // key as their file name.
        for (String key : params.keySet()) {
            Object param = params.get(key);
            if (param instanceof String) {
                multipartBuilder.a(key, null, ad_2.a(MEDIA_TEXT_PLAIN, (String) param));
            } else if (param instanceof byte[]) {
                multipartBuilder.a(key, key, ad_2.a(MEDIA_OCTET_STREAM, (byte[]) param));
            } else if (param instanceof File) {
                multipartBuilder.a(key, key, ad_2.a(MEDIA_OCTET_STREAM, (File) param));
            }
        }
        ad_2 body = multipartBuilder.a();
        return postBody(url, headers, null, body);
    }


}
