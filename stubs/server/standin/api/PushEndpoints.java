// Stand-in for the push service (Xiaomi MiPush's cloud) that the app server sends through; it runs
// in-process inside the API stand-in.
package standin.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push service the MiPush SDK stand-in (stubs/java com.xiaomi.mipush.sdk.MiPushClient) talks
 * to: register.do gives a device a registration id, pull.do hands over and drops the messages
 * queued for an id. The app server's side: the id each user reported with getRegIdAndToken.do
 * ({@link #bind}) and {@link #queue}, which queues a message for a user's device.
 */
public final class PushEndpoints {
    /** Per server run: queued messages by registration id, and registration id by user. */
    private static final Map<State, Map<String, List<JSONObject>>> QUEUES = new WeakHashMap<State, Map<String, List<JSONObject>>>();
    private static final Map<State, Map<String, String>> REG_IDS = new WeakHashMap<State, Map<String, String>>();

    private PushEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        synchronized (PushEndpoints.class) {
            QUEUES.put(state, new HashMap<String, List<JSONObject>>());
            REG_IDS.put(state, new HashMap<String, String>());
        }

        router.addOpen("/push/register.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                call.param("package");
                String regId = state.newToken();
                synchronized (PushEndpoints.class) {
                    QUEUES.get(state).put(regId, new ArrayList<JSONObject>());
                }
                return new JSONObject().put("regId", regId);
            }
        });

        router.addOpen("/push/pull.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> queued;
                synchronized (PushEndpoints.class) {
                    queued = QUEUES.get(state).get(call.param("regId"));
                    if (queued == null) {
                        throw new ApiError(ApiError.NO_SUCH_USER, "unknown registration id");
                    }
                    JSONArray messages = new JSONArray(queued);
                    queued.clear();
                    return new JSONObject().put("messages", messages);
                }
            }
        });
    }

    /** The app server keeps the push id a user reported (null clears it). */
    static synchronized void bind(State state, String userId, String regId) {
        if (regId == null) {
            REG_IDS.get(state).remove(userId);
        } else {
            REG_IDS.get(state).put(userId, regId);
        }
    }

    /**
     * Queues a push for the device of the user: kind "notification" (shown with title and
     * description) or "passthrough" (content handed to the app), content, and optional title and
     * description. Returns false when the user has reported no registered push id.
     */
    public static synchronized boolean queue(State state, String userId, JSONObject message) {
        String regId = REG_IDS.get(state).get(userId);
        List<JSONObject> queued = regId == null ? null : QUEUES.get(state).get(regId);
        if (queued == null) {
            return false;
        }
        queued.add(message);
        return true;
    }
}
