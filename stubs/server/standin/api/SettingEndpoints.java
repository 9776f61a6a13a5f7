// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The settings screen's paths of app/api/AccountApi: the update check (checkLatestVersion) against
 * the release published with {@link #publish}, whose file is served back for DownloadService; the
 * product feedback (submitFeedback), kept per run.
 */
public final class SettingEndpoints {
    /** Refusal of the update check: the client's version is the latest (or none is published). */
    static final int NO_NEWER_VERSION = -20;

    private static final Map<State, JSONObject> RELEASES = new WeakHashMap<State, JSONObject>();
    private static final Map<State, List<JSONObject>> FEEDBACK = new WeakHashMap<State, List<JSONObject>>();

    private SettingEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        synchronized (SettingEndpoints.class) {
            FEEDBACK.put(state, new ArrayList<JSONObject>());
        }

        // The published release when its version is newer than the "appversion" the client sends.
        router.add("/Auth/getlatestversion.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject release;
                synchronized (SettingEndpoints.class) {
                    release = RELEASES.get(state);
                }
                JSONObject headers = call.json.optJSONObject("http_headers");
                String current = headers == null ? "" : headers.optString("appversion", "");
                if (release == null || compareVersions(release.getString("versionName"), current) <= 0) {
                    throw new ApiError(NO_NEWER_VERSION, "already the latest version");
                }
                return new JSONObject(release.toString());
            }
        });

        router.add("/Auth/appfeedback.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject entry = new JSONObject();
                entry.put("userId", call.opt("userId"));
                entry.put("content", call.param("content"));
                entry.put("longitude", call.opt("longitude"));
                entry.put("latitude", call.opt("latitude"));
                synchronized (SettingEndpoints.class) {
                    FEEDBACK.get(state).add(entry);
                }
                return null;
            }
        });

    }

    /** Publishes a release: the update check offers it to older clients, with the file served back. */
    public static void publish(State state, String versionName, String description, byte[] file) throws Exception {
        JSONObject release = new JSONObject();
        release.put("versionName", versionName);
        release.put("description", description);
        release.put("downloadUrl", state.storeFile(file, "zebra.apk"));
        synchronized (SettingEndpoints.class) {
            RELEASES.put(state, release);
        }
    }

    /** The feedback received in this run, oldest first: userId, content, longitude, latitude. */
    public static synchronized List<JSONObject> feedback(State state) {
        return new ArrayList<JSONObject>(FEEDBACK.get(state));
    }

    /** Compares dotted version numbers part by part ("1.10" is after "1.9"); a missing part is 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
