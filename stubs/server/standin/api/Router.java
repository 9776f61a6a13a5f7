// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Routes each request by its path: GET under {@link #FILE_PREFIX} serves kept uploads; every other
 * path is an API endpoint that an endpoint class registered. The request's JSON is the body (plain
 * JSON, whatever its content type) or the "param" part of a multipart body. Replies are the
 * envelope the client's ResponseParser reads: {"errno":0,"status":"success","message":"success",
 * ...payload} or {"errno":code,"status":"fail","message":text}.
 */
public class Router implements HttpHandler {
    public static final String FILE_PREFIX = "/f/";

    private final State state;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final Set<String> open = new HashSet<String>();

    Router(State state) {
        this.state = state;
    }

    public State state() {
        return state;
    }

    /** An endpoint for which a sent token must be known (else -407, forced logout). */
    public void add(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** An endpoint of the sign-in steps, which does not look at the sent token. */
    public void addOpen(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        open.add(path);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(FILE_PREFIX)) {
                serveFile(exchange, path.substring(FILE_PREFIX.length()));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject reply = dispatch(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            int status = reply.optInt("errno") == ApiError.UNKNOWN_PATH ? 404 : 200;
            send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    JSONObject dispatch(String path, String contentType, byte[] body) {
        try {
            return answer(path, contentType, body);
        } catch (ApiError e) {
            return fail(e.getErrno(), e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return fail(ApiError.SERVER_ERROR, "server error");
        }
    }

    private JSONObject answer(String path, String contentType, byte[] body) throws Exception {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            throw new ApiError(ApiError.UNKNOWN_PATH, "unknown request " + path);
        }
        JSONObject json;
        List<Upload> uploads = null;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            Multipart multipart = new Multipart(contentType, body);
            byte[] param = multipart.field("param");
            json = param == null ? new JSONObject() : parseJson(param);
            uploads = multipart.files();
        } else {
            json = parseJson(body);
        }
        Call call = new Call(path, json, uploads, state);
        JSONObject payload;
        synchronized (state) {
            String token = call.token();
            if (!open.contains(path) && token.length() > 0 && !state.isKnownToken(token)) {
                throw new ApiError(ApiError.TOKEN_INVALID, "your account has logged in on another device");
            }
            payload = endpoint.handle(call);
        }
        JSONObject reply = new JSONObject();
        reply.put("errno", 0);
        reply.put("status", "success");
        reply.put("message", "success");
        if (payload != null) {
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                reply.put(key, payload.get(key));
            }
        }
        return reply;
    }

    private static JSONObject fail(int errno, String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("errno", errno);
            reply.put("status", "fail");
            reply.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static JSONObject parseJson(byte[] data) throws Exception {
        String text = new String(data, "UTF-8").trim();
        if (text.length() == 0) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new ApiError(ApiError.MISSING_PARAM, "request is not JSON");
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] data = state.file(name);
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.contains(".png") ? "image/png"
                : lower.contains(".jpg") || lower.contains(".jpeg") ? "image/jpeg"
                : lower.contains(".gif") ? "image/gif" : "application/octet-stream";
        send(exchange, 200, type, data);
    }

    /** Sends with an explicit Content-Length (the client's downloadFile needs one). */
    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
