// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory data of one server run, shared by every endpoint class: users and their session
 * tokens, the SMS codes "sent" (this stand-in is its own SMS gateway: tests read the codes here),
 * uploaded files, and the server's fixed data (cities, provinces, battle types and states).
 * Endpoints run one at a time (the router locks on this object).
 */
public class State {
    private final SecureRandom random = new SecureRandom();
    private final String baseUrl;

    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> userIdByPhone = new HashMap<String, String>();
    private int nextUserId = 1001;

    private final Map<String, String> userIdByToken = new HashMap<String, String>();
    private final Map<String, String> tokenByUserId = new HashMap<String, String>();
    /** Tokens given to verified numbers that have no account yet, by phone key. */
    private final Map<String, String> pendingTokenByPhone = new HashMap<String, String>();

    private final List<Sms> smsOutbox = new ArrayList<Sms>();

    /** Each user's remarks on others, by "viewer>user" (FriendEndpoints). */
    final Map<String, String> remarks = new HashMap<String, String>();
    /** Each user's privacy switches (UserEndpoints). */
    final Map<String, JSONObject> visibility = new HashMap<String, JSONObject>();

    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private int nextFileId = 1;

    final JSONArray cities;
    final JSONArray provinces;
    final JSONArray battleTypes;
    final JSONArray battleStates;

    private String startPicUrl = "";
    private long startPicTime;

    State(String baseUrl) throws JSONException {
        this.baseUrl = baseUrl;
        cities = Seed.cities();
        provinces = Seed.provinces();
        battleTypes = Seed.battleTypes(this);
        battleStates = Seed.battleStates();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    static String phoneKey(String areaCode, String telnumber) {
        return areaCode + " " + telnumber;
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---- SMS gateway ----

    /** An SMS the server "sent". */
    public static class Sms {
        public final String areaCode;
        public final String telnumber;
        public final String code;
        public final String reason;
        public final String type;
        boolean used;

        Sms(String areaCode, String telnumber, String code, String reason, String type) {
            this.areaCode = areaCode;
            this.telnumber = telnumber;
            this.code = code;
            this.reason = reason;
            this.type = type;
        }
    }

    synchronized String sendCode(String areaCode, String telnumber, String reason, String type) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsOutbox.add(new Sms(areaCode, telnumber, code, reason, type));
        return code;
    }

    /** Uses up the last code sent to the number when it matches; false otherwise. */
    synchronized boolean takeCode(String areaCode, String telnumber, String code) {
        for (int i = smsOutbox.size() - 1; i >= 0; i--) {
            Sms sms = smsOutbox.get(i);
            if (sms.areaCode.equals(areaCode) && sms.telnumber.equals(telnumber)) {
                if (sms.used || !sms.code.equals(code)) {
                    return false;
                }
                sms.used = true;
                return true;
            }
        }
        return false;
    }

    /** The last code sent to the number (whatever its area code), or null when none was sent. */
    public synchronized String lastSmsCode(String telnumber) {
        for (int i = smsOutbox.size() - 1; i >= 0; i--) {
            if (smsOutbox.get(i).telnumber.equals(telnumber)) {
                return smsOutbox.get(i).code;
            }
        }
        return null;
    }

    // ---- users and tokens ----

    /** The stored user (live object), or null. */
    public synchronized JSONObject user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** Every stored user (live objects), in the order they registered. */
    public synchronized List<JSONObject> users() {
        List<JSONObject> list = new ArrayList<JSONObject>(users.values());
        java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.parseInt(a.optString("userId")) - Integer.parseInt(b.optString("userId"));
            }
        });
        return list;
    }

    public synchronized String userIdByPhone(String areaCode, String telnumber) {
        return userIdByPhone.get(phoneKey(areaCode, telnumber));
    }

    synchronized JSONObject addUser(String areaCode, String telnumber, String userName, String gender)
            throws JSONException {
        String userId = String.valueOf(nextUserId++);
        JSONObject user = new JSONObject();
        user.put("userId", userId);
        user.put("userName", userName);
        user.put("telnumber", telnumber);
        user.put("areaCode", areaCode);
        user.put("gender", gender);
        user.put("exp_level", 0);
        user.put("album_id", "user" + userId); // the user's own photo album (AlbumEndpoints)
        users.put(userId, user);
        if (telnumber.length() > 0) {
            userIdByPhone.put(phoneKey(areaCode, telnumber), userId);
        }
        String token = pendingTokenByPhone.remove(phoneKey(areaCode, telnumber));
        if (token != null) {
            bindToken(token, userId);
        }
        return user;
    }

    /** Gives the user a new phone number (the old one is freed). */
    synchronized void setPhone(String userId, String areaCode, String telnumber) throws JSONException {
        JSONObject user = users.get(userId);
        userIdByPhone.remove(phoneKey(user.optString("areaCode"), user.optString("telnumber")));
        user.put("areaCode", areaCode);
        user.put("telnumber", telnumber);
        userIdByPhone.put(phoneKey(areaCode, telnumber), userId);
    }

    synchronized boolean isVerified(String areaCode, String telnumber) {
        return pendingTokenByPhone.containsKey(phoneKey(areaCode, telnumber));
    }

    /** A token for a verified number with no account yet; the account made for it takes it over. */
    synchronized String pendingToken(String areaCode, String telnumber) {
        String token = newToken();
        pendingTokenByPhone.put(phoneKey(areaCode, telnumber), token);
        return token;
    }

    /** A new session for the user; the user's earlier token stops working (logged in elsewhere). */
    synchronized String login(String userId) {
        String token = newToken();
        bindToken(token, userId);
        return token;
    }

    private void bindToken(String token, String userId) {
        String old = tokenByUserId.put(userId, token);
        if (old != null) {
            userIdByToken.remove(old);
        }
        userIdByToken.put(token, userId);
    }

    /** The user's current token, or null. */
    public synchronized String tokenOf(String userId) {
        return tokenByUserId.get(userId);
    }

    synchronized boolean isKnownToken(String token) {
        return userIdByToken.containsKey(token) || pendingTokenByPhone.containsValue(token);
    }

    synchronized String userOfToken(String token) {
        return token == null ? null : userIdByToken.get(token);
    }

    // ---- files ----

    /** Keeps the bytes and returns the absolute URL they are served under. */
    public synchronized String storeFile(byte[] data, String fileName) {
        String ext = "";
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.length() - dot <= 5) {
            ext = fileName.substring(dot).toLowerCase();
        }
        String name = (nextFileId++) + ext;
        files.put(name, data);
        return baseUrl + Router.FILE_PREFIX + name;
    }

    /** The bytes kept under a served name, the size suffixes the client appends stripped; or null. */
    public byte[] file(String name) {
        for (String suffix : new String[] {"_small", "_little", "_middle"}) {
            if (name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return files.get(name);
    }

    // ---- start picture ----

    /** Sets the picture the app shows at its next start (none until set). */
    public synchronized String setStartPicture(byte[] data, String fileName) {
        startPicUrl = storeFile(data, fileName);
        startPicTime = System.currentTimeMillis();
        return startPicUrl;
    }

    synchronized String startPicUrl() {
        return startPicUrl;
    }

    synchronized long startPicTime() {
        return startPicTime;
    }
}
