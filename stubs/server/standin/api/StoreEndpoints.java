// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store path of app/api/RankApi: the server's own fixed stores (venues), listed by sports
 * type ("battleType", the store's type) and city; 0 for either means any.
 */
final class StoreEndpoints {
    // id, name, address, cityId, storeType (a battle type of Seed)
    static final Object[][] STORES = {
            {1, "Workers' Stadium Pitch", "Gongti North Road", 1, 1},
            {2, "Chaoyang Basketball Hall", "Anding Road", 1, 2},
            {3, "Xuhui Football Park", "Tianyaoqiao Road", 2, 1},
            {4, "Tianhe Badminton Club", "Tianhe Road", 66, 3},
            {5, "Nanshan Football Centre", "Binhai Avenue", 4, 1},
    };

    private StoreEndpoints() {
    }

    static void register(Router router) {
        router.add("/Application/rank/getStoreList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                int battleType = call.json.optInt("battleType");
                int cityId = call.json.optInt("cityId");
                JSONArray list = new JSONArray();
                for (Object[] s : STORES) {
                    if ((battleType == 0 || battleType == (Integer) s[4]) && (cityId == 0 || cityId == (Integer) s[3])) {
                        JSONObject o = new JSONObject();
                        o.put("id", s[0]);
                        o.put("storeName", s[1]);
                        o.put("addresss", s[2]);
                        o.put("cityId", s[3]);
                        o.put("storeType", s[4]);
                        list.put(o);
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("storeList", list);
                return reply;
            }
        });
    }
}
