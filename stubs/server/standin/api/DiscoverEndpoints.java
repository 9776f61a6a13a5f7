// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The paths of app/api/DiscoverApi, answered from the posted movements (ActivityEndpoints): the
 * banners are the movements with a cover picture (type 1, a movement), the "who did what" feed is
 * their publishing, newest first (type 1), paged by movement id; the advertisement is the one a
 * test or the operator set with {@link #setAdvertisement}, and there is none until one is set.
 */
public final class DiscoverEndpoints {
    private static JSONObject advertisement;

    private DiscoverEndpoints() {
    }

    /** Sets the discover tab's advertisement of the running server (null: none). */
    public static synchronized void setAdvertisement(String imgUrl, String linkUrl) throws Exception {
        advertisement = imgUrl == null ? null : new JSONObject().put("imgUrl", imgUrl).put("linkUrl", linkUrl);
    }

    private static synchronized JSONObject advertisement() {
        return advertisement;
    }

    static void register(Router router) {
        final State state = router.state();
        synchronized (DiscoverEndpoints.class) {
            advertisement = null;
        }

        router.add("/Application/discover/getRotateList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                int cityId = call.json.optInt("cityId");
                JSONArray list = new JSONArray();
                for (JSONObject m : newestFirst()) {
                    if (m.optString("homeImgUrl").length() > 0 && (cityId <= 0 || m.optInt("cityId") == cityId)) {
                        JSONObject rotate = new JSONObject();
                        rotate.put("type", 1);
                        rotate.put("objectId", m.getString("activityId"));
                        rotate.put("imgUrl", m.getString("homeImgUrl"));
                        rotate.put("description", m.optString("theme"));
                        list.put(rotate);
                    }
                }
                return new JSONObject().put("rotateList", list);
            }
        });

        router.add("/Application/Activity/getAdviertisement.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject ad = advertisement();
                if (ad == null) {
                    throw new ApiError(-8, "no advertisement");
                }
                return new JSONObject(ad.toString());
            }
        });

        router.add("/Application/Activity/getActivityOperationPush.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                long lastId = call.json.optLong("lastId");
                int pageSize = call.json.optInt("pageSize", 15);
                JSONArray page = new JSONArray();
                boolean hasNext = false;
                long last = lastId;
                for (JSONObject m : newestFirst()) {
                    long id = Long.parseLong(m.getString("activityId"));
                    if (lastId > 0 && id >= lastId) {
                        continue;
                    }
                    if (page.length() == pageSize) {
                        hasNext = true;
                        break;
                    }
                    page.put(operation(state, m));
                    last = id;
                }
                JSONObject reply = new JSONObject();
                reply.put("pageSize", pageSize);
                reply.put("lastId", last);
                reply.put("hasNext", hasNext);
                reply.put("signUpList", page);
                return reply;
            }
        });
    }

    private static List<JSONObject> newestFirst() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        ActivityEndpoints.Movements movements = ActivityEndpoints.shared;
        if (movements != null) {
            for (JSONObject m : movements.byId.values()) {
                list.add(0, m);
            }
        }
        return list;
    }

    /** A movement's publishing as a feed row: the movement's fields and who published it. */
    private static JSONObject operation(State state, JSONObject m) throws Exception {
        JSONObject op = new JSONObject(m.toString());
        op.put("type", 1);
        op.put("signUpUserId", m.optString("publisherUserId"));
        op.put("signUpUserName", m.optString("publisherName"));
        op.put("signUpUserIconUrl", m.optString("publisherIconUrl"));
        op.put("signUpUserIconUrlSmall", m.optString("publisherIconUrl"));
        for (int i = 0; i < state.cities.length(); i++) {
            if (state.cities.getJSONObject(i).optInt("id") == m.optInt("cityId")) {
                op.put("cityName", state.cities.getJSONObject(i).optString("cityName"));
            }
        }
        Integer collected = ActivityEndpoints.shared.collectors.containsKey(m.getString("activityId"))
                ? ActivityEndpoints.shared.collectors.get(m.getString("activityId")).size() : 0;
        op.put("collectionTimes", collected);
        return op;
    }
}
