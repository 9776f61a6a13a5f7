// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * The movement ("activity") paths of app/api/ActivityApi.
 */
final class ActivityEndpoints {
    private ActivityEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();

        router.add("/Application/Activity/getActivityCityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("cityList", state.cities);
                reply.put("pNameList", state.provinces);
                return reply;
            }
        });
    }
}
