// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.Map;

import org.json.JSONObject;

/**
 * The privacy paths of app/api/VisibilityApi: each user's visibility switches (all on until set).
 * The profile paths themselves are in AccountEndpoints and AccountSessionEndpoints.
 */
final class UserEndpoints {
    static final String[] VISIBILITY_KEYS = {"idvisible", "numvisible", "phtotsvisible", "hotroomsvisible",
            "activityvisible", "localvisible"};

    private UserEndpoints() {
    }

    static void register(Router router) {
        final Map<String, JSONObject> visibility = router.state().visibility;

        router.add("/Auth/account/setVisible.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = FriendEndpoints.own(call, "userid");
                JSONObject values = of(visibility, me);
                for (String key : VISIBILITY_KEYS) {
                    if (call.json.has(key)) {
                        values.put(key, call.json.getInt(key) == 0 ? 0 : 1);
                    }
                }
                return null;
            }
        });

        router.add("/Auth/account/getVisible.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.opt("userid").length() > 0 ? call.opt("userid") : call.requireUser();
                return new JSONObject(of(visibility, userId).toString());
            }
        });
    }

    static JSONObject of(Map<String, JSONObject> visibility, String userId) throws Exception {
        JSONObject values = visibility.get(userId);
        if (values == null) {
            values = new JSONObject();
            for (String key : VISIBILITY_KEYS) {
                values.put(key, 1);
            }
            visibility.put(userId, values);
        }
        return values;
    }
}
