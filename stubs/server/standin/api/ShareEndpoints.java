// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * The share report of app/api/LevelApi (reportShareSuccess, reportActivityShareSuccess): a share
 * earns the signed-in user SHARE_EXP experience, logged on the level page (LevelEndpoints).
 */
public final class ShareEndpoints {
    static final int SHARE_EXP = 5;

    private ShareEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        router.add("/Application/level/shareSuccess.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                String platform = call.param("platform");
                boolean movement = "activity".equals(call.opt("contentType"));
                LevelEndpoints.gained(state, userId, SHARE_EXP,
                        (movement ? "Shared a movement to " : "Shared to ") + platform);
                return new JSONObject().put("exp", SHARE_EXP);
            }
        });
    }
}
