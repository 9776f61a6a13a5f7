// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The circle dynamic paths of app/api/DynamicApi: a member of a circle (the founder, or any member
 * when the circle permits photos) posts a photo with a text as a dynamic; anyone lists a circle's
 * dynamics newest first and opens one with its replies; members like and unlike it and reply; the
 * author or the founder deletes it, and each replier his own replies. Circles come from
 * CircleEndpoints. A dynamic that is gone answers "dynamic not found", a non-member "no permission".
 */
public final class DynamicEndpoints {
    private DynamicEndpoints() {
    }

    /** One dynamic: its fields as the client reads them, the users who like it and its replies. */
    static final class Dynamic {
        final JSONObject fields = new JSONObject();
        final Set<String> likers = new LinkedHashSet<String>();
        final List<JSONObject> replies = new ArrayList<JSONObject>();
    }

    /** The dynamics of the running server by photo id, oldest first (start() clears them). */
    static final Map<Integer, Dynamic> DYNAMICS = new LinkedHashMap<Integer, Dynamic>();

    static void register(Router router) {
        final State state = router.state();
        final Map<Integer, Dynamic> dynamics = DYNAMICS;
        final int[] nextId = {1};
        synchronized (state) {
            dynamics.clear();
        }

        router.add("/Moment/Dynamic/addDynamicInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                CircleEndpoints.Circle circle = member(call.param("circleId"), userId);
                if (!userId.equals(circle.fields.optString("userid")) && circle.fields.optInt("photo_permit") != 1) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no permission");
                }
                Upload icon = call.upload("icon");
                if (icon == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(icon.data, icon.fileName);
                Dynamic dynamic = new Dynamic();
                int id = nextId[0]++;
                JSONObject f = dynamic.fields;
                f.put("photo_id", id);
                f.put("albumid", call.opt("albumId"));
                f.put("circle_id", circle.fields.optString("circle_id"));
                f.put("userid", userId);
                f.put("photo_url", url);
                f.put("photo_url_small", url);
                f.put("description", call.opt("description"));
                f.put("upload_id", call.opt("uploadId"));
                f.put("create_time", System.currentTimeMillis());
                dynamics.put(id, dynamic);
                return render(dynamic, userId);
            }
        });

        router.add("/Moment/Dynamic/getDynamiclist.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String circleId = call.param("circle_id");
                find(circleId);
                int start = Math.max(0, call.json.optInt("start_idx", 0));
                int count = Math.max(1, call.json.optInt("select_count", 20));
                List<Dynamic> newestFirst = new ArrayList<Dynamic>();
                for (Dynamic dynamic : dynamics.values()) {
                    if (circleId.equals(dynamic.fields.optString("circle_id"))) {
                        newestFirst.add(0, dynamic);
                    }
                }
                JSONArray list = new JSONArray();
                for (int i = start; i < newestFirst.size() && i < start + count; i++) {
                    list.put(render(newestFirst.get(i), viewer(call)));
                }
                JSONObject reply = new JSONObject();
                reply.put("dynamic_list", list);
                return reply;
            }
        });

        router.add("/Moment/Dynamic/getDynamicInfoById.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                return render(dynamic(dynamics, call), viewer(call));
            }
        });

        router.add("/Moment/Dynamic/getDynamicReplyList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("reply_list", new JSONArray(dynamic(dynamics, call).replies));
                return reply;
            }
        });

        router.add("/Moment/Dynamic/addDynamicPraise.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Dynamic dynamic = dynamic(dynamics, call);
                member(dynamic.fields.optString("circle_id"), userId);
                if (call.json.optInt("praise_flag") == 1) {
                    dynamic.likers.add(userId);
                } else {
                    dynamic.likers.remove(userId);
                }
                return null;
            }
        });

        router.add("/Moment/Dynamic/addDynamicReply.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Dynamic dynamic = dynamic(dynamics, call);
                member(dynamic.fields.optString("circle_id"), userId);
                JSONObject reply = new JSONObject();
                reply.put("reply_id", dynamic.fields.optString("photo_id") + "-" + nextId[0]++);
                reply.put("reply_user", userId);
                reply.put("reply_info", call.param("reply_info"));
                reply.put("reply_time", System.currentTimeMillis());
                dynamic.replies.add(reply);
                return null;
            }
        });

        router.add("/Moment/Dynamic/delDynamicReply.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                String replyId = call.param("reply_id");
                for (Dynamic dynamic : dynamics.values()) {
                    for (JSONObject reply : dynamic.replies) {
                        if (replyId.equals(reply.optString("reply_id"))) {
                            if (!userId.equals(reply.optString("reply_user"))) {
                                throw new ApiError(ApiError.NO_PERMISSION, "no permission");
                            }
                            dynamic.replies.remove(reply);
                            return null;
                        }
                    }
                }
                throw new ApiError(ApiError.MISSING_PARAM, "reply not found");
            }
        });

        router.add("/Moment/Dynamic/delDynamicInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Dynamic dynamic = dynamic(dynamics, call);
                CircleEndpoints.Circle circle = find(dynamic.fields.optString("circle_id"));
                if (!userId.equals(dynamic.fields.optString("userid")) && !userId.equals(circle.fields.optString("userid"))) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no permission");
                }
                dynamics.remove(dynamic.fields.optInt("photo_id"));
                return null;
            }
        });
    }

    /** The reply texts of a dynamic, oldest first, for tests. */
    public static List<String> replies(int photoId) {
        synchronized (ApiServer.state()) {
            List<String> texts = new ArrayList<String>();
            Dynamic dynamic = DYNAMICS.get(photoId);
            for (int i = 0; dynamic != null && i < dynamic.replies.size(); i++) {
                texts.add(dynamic.replies.get(i).optString("reply_info"));
            }
            return texts;
        }
    }

    /** The token's user, else the sent userid (the app sends one even when logged out). */
    private static String viewer(Call call) {
        String userId = call.userId();
        return userId != null ? userId : call.opt("userid");
    }

    private static CircleEndpoints.Circle find(String circleId) throws ApiError {
        CircleEndpoints.Circle circle = CircleEndpoints.CIRCLES.get(circleId);
        if (circle == null) {
            throw new ApiError(ApiError.MISSING_PARAM, "circle not found");
        }
        return circle;
    }

    private static CircleEndpoints.Circle member(String circleId, String userId) throws ApiError {
        CircleEndpoints.Circle circle = find(circleId);
        if (!circle.members.contains(userId)) {
            throw new ApiError(ApiError.NO_PERMISSION, "no permission");
        }
        return circle;
    }

    private static Dynamic dynamic(Map<Integer, Dynamic> dynamics, Call call) throws ApiError {
        Dynamic dynamic = dynamics.get(call.json.optInt("photo_id", -1));
        if (dynamic == null) {
            throw new ApiError(ApiError.MISSING_PARAM, "dynamic not found");
        }
        return dynamic;
    }

    /** The dynamic as the viewer sees it: like count, his like flag, reply count and replies. */
    private static JSONObject render(Dynamic dynamic, String viewerId) throws JSONException {
        JSONObject out = new JSONObject(dynamic.fields.toString());
        out.put("praise_count", dynamic.likers.size());
        out.put("user_praise_flag", viewerId != null && dynamic.likers.contains(viewerId) ? 1 : 0);
        out.put("reply_count", dynamic.replies.size());
        out.put("reply_list", new JSONArray(dynamic.replies));
        return out;
    }
}
