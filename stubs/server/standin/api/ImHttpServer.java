// Stand-in for the app's IM HTTP server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.im.XmppServer;

/**
 * The chat's HTTP side, /imserver/notification.do?action=send|read|getMsgByThreadList|
 * getMsgByThread|getMsgById: keeps every message sent, with its file (served under /ImFile/; a
 * message may name a kept file by its path from /ImFile on instead), and pushes it through the
 * XMPP stand-in to its receiver. A circle message (type 1) names the circle as its receiver and
 * goes to each member of the circle's thread but the sender, as a circle receipt (type 3); the
 * members are the circle's members at the API stand-in and the users who sent to the thread or
 * fetched it. The sender must hold a token the API
 * stand-in gave (header authtoken). Until a receiver reports a message read, getMsgByThreadList
 * returns it. Replies are {"returnCode":200,...}. Points the app's setting zebra.im.url at itself;
 * the API stand-in must be started first (they share its users).
 */
public final class ImHttpServer implements HttpHandler {
    public static final String URL_PROPERTY = "zebra.im.url";
    /** The team account the app takes system notices from (its ServerConfig.TEAM_USER_ID). */
    static final String TEAM_ACCOUNT = "10000";

    private static HttpServer server;
    private static ImHttpServer handler;

    private final State state;
    private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
    private final Map<String, Set<String>> unread = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Set<String>> circleMembers = new LinkedHashMap<String, Set<String>>();
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private String origin;
    private int nextId = 1;

    private ImHttpServer(State state) {
        this.state = state;
    }

    public static synchronized String start() {
        stop();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            handler = new ImHttpServer(ApiServer.state());
            server.createContext("/imserver/", handler);
            final ImHttpServer files = handler;
            server.createContext("/ImFile/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] data = files.files.get(exchange.getRequestURI().getPath());
                    exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                    if (data != null) {
                        exchange.getResponseBody().write(data);
                    }
                    exchange.close();
                }
            });
            server.start();
            handler.origin = "http://127.0.0.1:" + server.getAddress().getPort();
            String url = handler.origin + "/imserver/";
            System.setProperty(URL_PROPERTY, url);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            handler = null;
            System.clearProperty(URL_PROPERTY);
        }
    }

    /** Every message kept so far, oldest first, as the fields sent (plus id, createTimestamp, file URL). */
    public static synchronized List<Map<String, String>> messages() {
        synchronized (handler) {
            return new ArrayList<Map<String, String>>(handler.messages);
        }
    }

    /** Keeps and delivers a notice the API stand-in sends on its own (e.g. a circle invitation); false when not running. */
    public static synchronized boolean post(Map<String, String> notice) {
        if (handler == null) {
            return false;
        }
        synchronized (handler) {
            Map<String, String> message = new LinkedHashMap<String, String>(notice);
            message.put("id", String.valueOf(handler.nextId++));
            message.put("createTimestamp", String.valueOf(System.currentTimeMillis()));
            handler.messages.add(message);
            handler.deliver(message.get("receiver"), message);
        }
        return true;
    }

    /**
     * Sends a user a notice the API stand-in makes itself, from the user whose act caused it (or
     * the team account), as the app's IM intake reads it: type 0 normal, 2 system, 4 verify;
     * messageType "text", "battle", "activity", "level"; title and message as that kind needs.
     */
    static boolean notice(State state, String senderId, String receiverId, String type, String messageType,
            String title, String message) {
        JSONObject sender = state.user(senderId);
        JSONObject receiver = state.user(receiverId);
        Map<String, String> notice = new LinkedHashMap<String, String>();
        notice.put("sender", senderId);
        notice.put("senderName", sender == null ? "" : sender.optString("userName"));
        notice.put("senderIconUrl", sender == null ? "" : sender.optString("userIconUrl"));
        notice.put("receiver", receiverId);
        notice.put("receiverName", receiver == null ? "" : receiver.optString("userName"));
        notice.put("title", title);
        notice.put("type", type);
        notice.put("fileType", "0");
        notice.put("messageType", messageType);
        notice.put("message", message);
        return post(notice);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String query = exchange.getRequestURI().getQuery();
            String action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<String, String>();
            byte[] file = null;
            String fileName = null;
            if (contentType != null && contentType.startsWith("multipart/")) {
                Multipart multipart = new Multipart(contentType, body);
                byte[] param = multipart.field("param");
                if (param != null) {
                    JSONObject json = new JSONObject(new String(param, "UTF-8"));
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
                        String key = keys.next();
                        fields.put(key, json.optString(key));
                    }
                }
                for (Upload part : multipart.files()) {
                    if ("file".equals(part.name) && part.fileName != null) {
                        file = part.data;
                        fileName = part.fileName;
                    } else if (!fields.containsKey(part.name)) {
                        fields.put(part.name, new String(part.data, "UTF-8"));
                    }
                }
            } else if (body.length > 0) {
                for (String pair : new String(body, "UTF-8").split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String caller = state.userOfToken(exchange.getRequestHeaders().getFirst("authtoken"));
            // Read before taking this server's lock: the API stand-in posts notices here under its own.
            List<String> circle = "send".equals(action) && "1".equals(fields.get("type"))
                    ? CircleEndpoints.members(isEmpty(fields.get("groupid")) ? fields.get("receiver") : fields.get("groupid")) : null;
            synchronized (this) {
                reply = answer(action, caller, fields, file, fileName, circle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new JSONObject();
            try {
                reply.put("returnCode", 500).put("returnMsg", "server error");
            } catch (org.json.JSONException ignored) {
                // cannot happen
            }
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String action, String caller, Map<String, String> fields, byte[] file, String fileName,
            List<String> circle) throws Exception {
        JSONObject reply = new JSONObject();
        if (caller == null) {
            return reply.put("returnCode", 403).put("returnMsg", "not logged in");
        }
        if ("send".equals(action)) {
            // A circle message (type 1, group-send) names the circle as its receiver.
            boolean group = "1".equals(fields.get("type"));
            String groupId = group ? (isEmpty(fields.get("groupid")) ? fields.get("receiver") : fields.get("groupid")) : null;
            if (group && isEmpty(groupId)) {
                return reply.put("returnCode", 400).put("returnMsg", "no circle");
            }
            if (!caller.equals(fields.get("sender")) || isEmpty(fields.get("receiver"))) {
                return reply.put("returnCode", 400).put("returnMsg", "bad sender or receiver");
            }
            Map<String, String> message = new LinkedHashMap<String, String>(fields);
            String id = String.valueOf(nextId++);
            long now = System.currentTimeMillis();
            message.put("id", id);
            message.put("createTimestamp", String.valueOf(now));
            if (file != null) {
                String path = "/ImFile/" + ("2".equals(fields.get("fileType")) ? "voice/" : "image/") + id;
                files.put(path, file);
                message.put("file", origin + path);
                if (isEmpty(message.get("originalfile"))) {
                    message.put("originalfile", origin + path);
                }
            }
            for (String key : new String[] {"file", "originalfile"}) {
                if (String.valueOf(message.get(key)).startsWith("/ImFile/")) {
                    message.put(key, origin + message.get(key));
                }
            }
            if (group) {
                message.put("groupid", groupId);
            }
            messages.add(message);
            if (group) {
                members(groupId).addAll(circle);
                members(groupId).add(caller);
                for (String member : members(groupId)) {
                    if (!member.equals(caller)) {
                        Map<String, String> copy = new LinkedHashMap<String, String>(message);
                        copy.put("type", "3");
                        copy.put("receiver", member);
                        deliver(member, copy);
                    }
                }
            } else {
                deliver(message.get("receiver"), message);
            }
            return reply.put("returnCode", 200).put("returnMsg", "ok").put("id", id).put("sendTimeMillis", now);
        } else if ("read".equals(action)) {
            Set<String> pending = unread(caller);
            pending.removeAll(Arrays.asList(String.valueOf(fields.get("id")).split(",")));
            return reply.put("returnCode", 200).put("returnMsg", "ok");
        } else if ("getMsgByThreadList".equals(action)) {
            int num = parse(fields.get("num"), 100);
            JSONArray list = new JSONArray();
            for (Map<String, String> message : messages) {
                if (list.length() < num && unread(caller).contains(message.get("id"))) {
                    list.put(toJson(message, caller));
                }
            }
            return reply.put("returnCode", 200).put("multimessages", list);
        } else if ("getMsgByThread".equals(action)) {
            String groupId = fields.get("groupid");
            String peer = fields.get("targetaccount");
            if (!isEmpty(groupId)) {
                members(groupId).add(caller);
            }
            long before = parse(fields.get("lastmsgid"), Integer.MAX_VALUE);
            int num = parse(fields.get("num"), 20);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (Map<String, String> message : messages) {
                boolean inThread = !isEmpty(groupId) ? groupId.equals(message.get("groupid"))
                        : isEmpty(message.get("groupid")) && ((caller.equals(message.get("sender")) && String.valueOf(peer).equals(message.get("receiver")))
                        || (caller.equals(message.get("receiver")) && String.valueOf(peer).equals(message.get("sender"))));
                if (inThread && Long.parseLong(message.get("id")) < before) {
                    found.add(toJson(message, caller));
                }
            }
            JSONArray list = new JSONArray();
            for (JSONObject json : found.subList(Math.max(0, found.size() - num), found.size())) {
                list.put(json);
            }
            return reply.put("returnCode", 200).put("multimessages", list);
        } else if ("getMsgById".equals(action)) {
            Set<String> ids = new HashSet<String>(Arrays.asList(String.valueOf(fields.get("msgidlist")).split("[,;]")));
            JSONArray list = new JSONArray();
            for (Map<String, String> message : messages) {
                if (ids.contains(message.get("id"))) {
                    list.put(toJson(message, caller));
                }
            }
            return reply.put("returnCode", 200).put("multimessages", list);
        }
        return reply.put("returnCode", 404).put("returnMsg", "unknown action " + action);
    }

    private void deliver(String receiver, Map<String, String> message) {
        unread(receiver).add(message.get("id"));
        XmppServer.push(receiver, message);
    }

    /** A circle message as its reader gets it: addressed to the reader, as a circle receipt. */
    private static JSONObject toJson(Map<String, String> message, String reader) throws org.json.JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> field : message.entrySet()) {
            json.put(field.getKey(), field.getValue());
        }
        if (!isEmpty(message.get("groupid")) && !reader.equals(message.get("sender"))) {
            json.put("type", "3");
            json.put("receiver", reader);
        }
        if (message.containsKey("originalfile")) {
            json.put("originalFile", message.get("originalfile"));
        }
        return json;
    }

    private Set<String> unread(String userId) {
        Set<String> set = unread.get(userId);
        if (set == null) {
            set = new HashSet<String>();
            unread.put(userId, set);
        }
        return set;
    }

    private Set<String> members(String groupId) {
        Set<String> set = circleMembers.get(groupId);
        if (set == null) {
            set = new java.util.LinkedHashSet<String>();
            circleMembers.put(groupId, set);
        }
        return set;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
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
