// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * The start picture path of app/api/StartPicApi: the picture set with State.setStartPicture, or
 * an empty picUrl (no picture) until one is set.
 */
final class StartPicEndpoints {
    private StartPicEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();

        router.add("/Application/Activity/getStartPicUrl.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("picUrl", state.startPicUrl());
                reply.put("updateTime", state.startPicTime());
                return reply;
            }
        });
    }
}
