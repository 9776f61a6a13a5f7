/*
 * Holds what one API call needs: the url, two header maps, the body sources and the values copied
 * onto the result. The body sources are form params, text and byte parts, JSON and file parts; the
 * copied values are tag, root key and payload. HttpHelper reads it to build headers and choose a
 * body, and isMultipart decides between one multipart form and a single plain body. Only the url
 * is fixed at construction. Every other field is set through mutators that store the given
 * reference, so later changes to a passed-in map show at send time.
 */
package app.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    private final String url;

    public static final String MEDIA_OCTET_STREAM = "application/octet-stream";

    public HttpRequest(String url) {
        this.url = url;
        this.headers = null;
        forceMultipart = false;
    }

    public HttpRequest(String url, Map<String, String> headers, boolean forceMultipart) {
        this.url = url;
        this.headers = headers;
        this.forceMultipart = forceMultipart;
    }

    public HttpRequest(String url, Map<String, String> headers) {
        this(url, headers, false);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Base headers; applyHeaders replaces the builder's headers with these before adding the
     * extras.
     */
    private Map<String, String> headers;
    private Map<String, String> extraHeaders;
    private Map<String, String> params;
    private Map<String, String> textParts;
    private Map<String, byte[]> byteParts;
    private java.util.List<FilePart> parts;
    private JSONObject json;
    private boolean encrypted;
    private boolean plain;
    private boolean cacheable;
    private boolean forceMultipart = false;
    private String tag;
    /**
     * Key of a nested object that is parsed instead of the whole response when present.
     */
    private String rootKey;
    /**
     * Copied onto every result delivered by HttpConnector.enqueue, failures included; the
     * synchronous paths do not copy it.
     */
    private Object payload;

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getTextParts() {
        return textParts;
    }

    public void setTextParts(Map<String, String> textParts) {
        this.textParts = textParts;
    }

    public Map<String, byte[]> getByteParts() {
        return byteParts;
    }

    public void setByteParts(Map<String, byte[]> byteParts) {
        this.byteParts = byteParts;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    java.util.List<FilePart> getParts() {
        return parts;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * A null or missing file is skipped without error. contentType is stored, but buildBody sends
     * every file part as application/octet-stream.
     */
    public void addFilePart(String name, File file, String contentType, String fileName) throws FileNotFoundException {
        if (file != null && file.exists()) {
            if (parts == null) {
                parts = new java.util.ArrayList<>();
            }
            parts.add(new FilePart(name, file, contentType, fileName));
        }
    }

    /**
     * Adds a part with no file; buildBody sends it as an empty body under its name and filename.
     */
    public void addPart(String partName, String contentType, String fileName) throws FileNotFoundException {
        if (parts == null) {
            parts = new java.util.ArrayList<>();
        }
        parts.add(new FilePart(partName, null, contentType, fileName));
    }

    /**
     * Counts byte parts, the JSON object and file parts, and returns early once the count passes
     * one; params count only beside another item, and textParts never count. Examples: one byte
     * part plus JSON gives 2, so true; one file part plus params gives true; JSON alone gives
     * false. forceMultipart returns true without counting.
     */
    public boolean isMultipart() {
        int count = 0;
        if (!forceMultipart) {
            if (byteParts != null) {
                count += byteParts.size();
            }
            if (count > 1) {
                return true;
            }
            if (json != null) {
                count += 1;
            }
            if (count > 1) {
                return true;
            }
            if (parts != null) {
                count += parts.size();
            }
            return count > 1 || (count > 0 && params != null && params.size() > 0);
        }
        return true;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setPlain(boolean plain) {
        this.plain = plain;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public void setForceMultipart(boolean forceMultipart) {
        this.forceMultipart = forceMultipart;
    }

    public String getRootKey() {
        return rootKey;
    }

    public void setRootKey(String rootKey) {
        this.rootKey = rootKey;
    }

    /**
     * file is null for parts added by addPart; a null fileName makes buildBody use the file's own
     * name.
     */
    static class FilePart {
        public FilePart(String name, File file, String contentType, String fileName) {
            this.name = name;
            this.file = file;
            this.contentType = contentType;
            this.fileName = fileName;
        }

        public final String name;
        public final String fileName;
        public final String contentType;
        public final File file;
    }
}
