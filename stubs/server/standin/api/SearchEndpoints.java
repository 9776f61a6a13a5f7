// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search paths of app/api/SearchApi: the hot keywords (the words searched most often through
 * globalSearch), the hot movements (most collected, of a city when one is sent) and the global
 * search over the movements, users and circles the other endpoint classes hold.
 */
final class SearchEndpoints {
    private static final int HOT_KEYWORDS = 8;

    private SearchEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        final Map<String, Integer> searched = new LinkedHashMap<String, Integer>();

        router.add("/Application/Activity/getHotKeyWord.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<Map.Entry<String, Integer>> words = new ArrayList<Map.Entry<String, Integer>>(searched.entrySet());
                Collections.sort(words, new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                        return b.getValue() - a.getValue();
                    }
                });
                JSONArray list = new JSONArray();
                for (int i = 0; i < Math.min(HOT_KEYWORDS, words.size()); i++) {
                    list.put(new JSONObject().put("keyWord", words.get(i).getKey()));
                }
                return new JSONObject().put("keyWordList", list);
            }
        });

        router.add("/Application/Activity/getHotSearchActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                int cityId = call.json.optInt("cityId");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : movements()) {
                    if ((cityId <= 0 || m.optInt("cityId") == cityId) && m.optInt("collectionTimes") > 0) {
                        list.add(m);
                    }
                }
                Collections.sort(list, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return b.optInt("collectionTimes") - a.optInt("collectionTimes");
                    }
                });
                JSONArray items = new JSONArray();
                for (int i = 0; i < Math.min(10, list.size()); i++) {
                    items.put(movement(list.get(i), call.userId()));
                }
                return new JSONObject().put("activityList", items);
            }
        });

        // Movements whose theme, introduction or address, users whose name, and circles whose name
        // or description hold the keyword (any case), newest first, at most pageSize (10) each.
        router.add("/Application/Activity/globalSearch.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String keyword = call.param("keyword").trim();
                String key = keyword.toLowerCase();
                int size = call.json.optInt("pageSize", 10);
                Integer count = searched.get(keyword);
                searched.put(keyword, count == null ? 1 : count + 1);

                JSONArray activities = new JSONArray();
                List<JSONObject> all = movements();
                Collections.reverse(all);
                for (JSONObject m : all) {
                    if (activities.length() < size && holds(key, m, "theme", "introduction", "address")) {
                        activities.put(movement(m, call.userId()));
                    }
                }
                JSONArray users = new JSONArray();
                for (JSONObject user : state.users()) {
                    if (users.length() < size && holds(key, user, "userName")) {
                        JSONObject u = AccountEndpoints.copy(user);
                        u.remove("telnumber");
                        users.put(u);
                    }
                }
                JSONArray circles = new JSONArray();
                List<CircleEndpoints.Circle> found = new ArrayList<CircleEndpoints.Circle>(CircleEndpoints.CIRCLES.values());
                Collections.reverse(found);
                for (CircleEndpoints.Circle circle : found) {
                    if (circles.length() < size && holds(key, circle.fields, "circle_name", "description")) {
                        JSONObject c = new JSONObject(circle.fields.toString());
                        c.put("peoplesum", circle.members.size());
                        c.put("is_member", circle.members.contains(call.userId()));
                        circles.put(c);
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("activityList", activities);
                reply.put("userList", users);
                reply.put("circleList", circles);
                return reply;
            }
        });
    }

    /** The movements posted (ActivityEndpoints), oldest first. */
    private static List<JSONObject> movements() {
        return new ArrayList<JSONObject>(ActivityEndpoints.shared.byId.values());
    }

    /** A copy of the movement with the viewer's collected state. */
    private static JSONObject movement(JSONObject m, String userId) throws Exception {
        JSONObject copy = new JSONObject(m.toString());
        java.util.Set<String> who = ActivityEndpoints.shared.collectors.get(m.getString("activityId"));
        copy.put("isCollected", userId != null && who != null && who.contains(userId) ? 1 : 0);
        TicketEndpoints.decorate(copy, userId);
        return copy;
    }

    private static boolean holds(String key, JSONObject o, String... fields) {
        for (String field : fields) {
            if (o.optString(field).toLowerCase().contains(key)) {
                return true;
            }
        }
        return false;
    }
}
