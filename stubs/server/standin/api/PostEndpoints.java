// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publisher's side of movements (app/api/ActivityApi and ActivityConsignApi): editing a posted
 * movement, its cover and detail pictures, the list of movements a user posted, and the delegates
 * who may check tickets for it, with the list of movements delegated to a user. Works on the
 * movements that ActivityEndpoints holds.
 */
final class PostEndpoints {
    private PostEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        final Map<String, Set<String>> delegates = ActivityEndpoints.shared.delegates;

        router.add("/Application/Activity/getUpdateActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = own(call);
                JSONObject j = call.json;
                if (j.has("theme")) {
                    m.put("theme", j.optString("theme"));
                    m.put("name", j.optString("theme"));
                }
                if (j.has("class")) {
                    int classId = j.optInt("class");
                    m.put("activityClassId", classId);
                    JSONArray classes = ActivityEndpoints.shared.classes;
                    for (int i = 0; i < classes.length(); i++) {
                        if (classes.getJSONObject(i).getInt("classId") == classId) {
                            m.put("activityClassName", classes.getJSONObject(i).getString("className"));
                        }
                    }
                }
                for (String key : new String[] {"startingTime", "endTime", "closeTime"}) {
                    if (j.has(key)) m.put(key, j.optLong(key));
                }
                for (String key : new String[] {"area", "address", "introduction", "circleId"}) {
                    if (j.has(key)) m.put(key, j.optString(key));
                }
                for (String key : new String[] {"numerCountLimit", "isShowMeData", "isBindCircle", "currencyType"}) {
                    if (j.has(key)) m.put(key, j.optInt(key));
                }
                for (String key : new String[] {"longitude", "latitude"}) {
                    if (j.has(key)) m.put(key, j.optDouble(key, 0));
                }
                JSONArray changes = j.optJSONArray("ticketList");
                if (changes != null) {
                    JSONArray tickets = m.getJSONArray("ticketList");
                    for (int c = 0; c < changes.length(); c++) {
                        JSONObject change = changes.getJSONObject(c);
                        int at = -1;
                        for (int i = 0; i < tickets.length(); i++) {
                            if (change.has("id") && tickets.getJSONObject(i).optInt("ticketId") == change.optInt("id")) at = i;
                        }
                        if (change.optInt("isDelete") == 1) {
                            if (at >= 0) tickets.remove(at);
                            continue;
                        }
                        JSONObject t = at >= 0 ? tickets.getJSONObject(at) : new JSONObject();
                        for (String key : new String[] {"name", "text"}) t.put(key, change.optString(key));
                        for (String key : new String[] {"budget", "numerCountLimit", "onlineOrTheLine"}) t.put(key, change.optInt(key));
                        if (at < 0) {
                            int next = 1;
                            for (int i = 0; i < tickets.length(); i++) next = Math.max(next, tickets.getJSONObject(i).optInt("ticketId") + 1);
                            t.put("ticketId", next);
                            t.put("signUpNumber", 0);
                            tickets.put(t);
                        }
                    }
                    int min = Integer.MAX_VALUE;
                    int max = 0;
                    for (int i = 0; i < tickets.length(); i++) {
                        min = Math.min(min, tickets.getJSONObject(i).optInt("budget"));
                        max = Math.max(max, tickets.getJSONObject(i).optInt("budget"));
                    }
                    m.put("budget", tickets.length() == 0 ? 0 : min);
                    m.put("maxBudget", max);
                    m.put("hasQi", tickets.length() > 0 && min != max ? 1 : 0);
                }
                return null;
            }
        });

        // type 0 is the cover, 1 a detail picture (appended).
        router.add("/Application/Activity/setActivityImg.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = own(call);
                Upload upload = call.upload("icon");
                if (upload == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(upload.data, upload.fileName);
                JSONObject image = new JSONObject();
                if (call.json.optInt("type") == 0) {
                    m.put("homeImgUrl", url);
                    m.put("homeImageUrl", url);
                    image.put("imgId", "0");
                } else {
                    JSONArray images = m.optJSONArray("introductionImgList");
                    if (images == null) {
                        images = new JSONArray();
                        m.put("introductionImgList", images);
                    }
                    image.put("imgId", String.valueOf(images.length() + 1));
                    image.put("imgUrl", url);
                    images.put(image);
                }
                image.put("imgUrl", url);
                return new JSONObject(image.toString());
            }
        });

        router.add("/Application/Activity/getReleaseActivityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : ActivityEndpoints.shared.byId.values()) {
                    if (userId.equals(m.optString("publisherUserId"))) list.add(m);
                }
                return page(call, list);
            }
        });

        router.add("/Application/Consignation/getConsignedActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : ActivityEndpoints.shared.byId.values()) {
                    Set<String> who = delegates.get(m.getString("activityId"));
                    if (who != null && who.contains(userId)) list.add(m);
                }
                return page(call, list);
            }
        });

        router.add("/Application/Consignation/getActivityConsignerList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = own(call);
                JSONArray members = new JSONArray();
                Set<String> who = delegates.get(m.getString("activityId"));
                for (String id : who == null ? Collections.<String>emptySet() : who) {
                    JSONObject user = state.user(id);
                    JSONObject member = new JSONObject();
                    member.put("id", id);
                    member.put("name", user == null ? "" : user.optString("userName"));
                    member.put("iconurl", user == null ? "" : user.optString("userIconUrl"));
                    member.put("smalliconurl", user == null ? "" : user.optString("userIconUrl"));
                    member.put("gender", user == null ? "" : user.optString("gender"));
                    members.put(member);
                }
                return new JSONObject().put("memberList", members);
            }
        });

        Endpoint change = new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = own(call);
                String id = m.getString("activityId");
                if (!delegates.containsKey(id)) delegates.put(id, new LinkedHashSet<String>());
                JSONArray members = call.json.optJSONArray("memberList");
                if (members == null || members.length() == 0) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing memberList");
                }
                for (int i = 0; i < members.length(); i++) {
                    String memberId = members.getJSONObject(i).optString("memberId");
                    if (call.path.endsWith("addActivityConsigner.do")) {
                        if (state.user(memberId) == null) {
                            throw new ApiError(ApiError.SERVER_ERROR, "no such user");
                        }
                        delegates.get(id).add(memberId);
                    } else {
                        delegates.get(id).remove(memberId);
                    }
                }
                return null;
            }
        };
        router.add("/Application/Consignation/addActivityConsigner.do", change);
        router.add("/Application/Consignation/deleteActivityConsigner.do", change);
    }

    /** The movement named by activityId, which the caller must have posted. */
    private static JSONObject own(Call call) throws ApiError {
        String userId = call.requireUser();
        JSONObject m = ActivityEndpoints.shared.byId.get(call.param("activityId"));
        if (m == null) {
            throw new ApiError(ApiError.SERVER_ERROR, "this movement does not exist");
        }
        if (!userId.equals(m.optString("publisherUserId"))) {
            throw new ApiError(ApiError.NO_PERMISSION, "only the publisher can change this movement");
        }
        return m;
    }

    /** Newest first, by pageNo and pageSize, each as the caller sees it. */
    private static JSONObject page(Call call, List<JSONObject> list) throws JSONException {
        Collections.reverse(list);
        int size = call.json.optInt("pageSize", 10) > 0 ? call.json.optInt("pageSize", 10) : 10;
        int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
        int from = (pageNo - 1) * size;
        int end = Math.min(list.size(), from + size);
        JSONArray items = new JSONArray();
        for (int i = from; i < end; i++) {
            JSONObject copy = new JSONObject(list.get(i).toString());
            Set<String> who = ActivityEndpoints.shared.collectors.get(copy.getString("activityId"));
            copy.put("collectionTimes", who.size());
            copy.put("isCollected", call.userId() != null && who.contains(call.userId()) ? 1 : 0);
            copy.put("isExpired", copy.optLong("endTime") > 0 && copy.optLong("endTime") < System.currentTimeMillis() ? 1 : 0);
            TicketEndpoints.decorate(copy, call.userId());
            items.put(copy);
        }
        JSONObject reply = new JSONObject();
        reply.put("pageNo", pageNo);
        reply.put("pageSize", size);
        reply.put("lastId", end);
        reply.put("hasNext", end < list.size());
        reply.put("activityList", items);
        return reply;
    }
}
