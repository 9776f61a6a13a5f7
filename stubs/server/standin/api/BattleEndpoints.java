// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * The match ("battle") paths of app/api/BattleApi.
 */
final class BattleEndpoints {
    private BattleEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();

        router.add("/Application/battle/getBattleType.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("typeList", state.battleTypes);
                reply.put("statusList", state.battleStates);
                return reply;
            }
        });
    }
}
