// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The circle paths of app/api/CircleApi and CircleTaskApi: a logged-in user creates a circle (and
 * becomes its founder and first member), sets its picture and fields, lists, searches and opens
 * circles; another user asks to join (the request is kept, and sent to the founder through the IM
 * stand-in as a circle notice) and is added when the founder or a member answers it; a member's
 * invitation is kept and sent to the invitee through the
 * IM stand-in as a circle notice, and the invitee joins when he agrees to it (his answer names no
 * member id: the invitation is found from him and the circle); members quit or are removed, the
 * founder disbands, anyone reports.
 * The founder sets the circle's privacy and visibility and may accept all waiting requests at once;
 * each member sets his notification flags and his nickname in the circle.
 */
public final class CircleEndpoints {
    private CircleEndpoints() {
    }

    /** One circle: its fields as the client reads them, its member ids, join requests and per-user flags. */
    static final class Circle {
        final JSONObject fields = new JSONObject();
        final List<String> members = new ArrayList<String>();
        final List<JSONObject> requests = new ArrayList<JSONObject>();
        final List<String> invited = new ArrayList<String>();
        final List<JSONObject> reports = new ArrayList<JSONObject>();
        final Map<String, int[]> flags = new LinkedHashMap<String, int[]>();
        final Map<String, String> nicknames = new LinkedHashMap<String, String>();
    }

    /** The circles of the running server (one server runs at a time; start() clears them). */
    static final Map<String, Circle> CIRCLES = new LinkedHashMap<String, Circle>();

    /** Circles with more members first (a stable sort keeps the order of creation among equals). */
    static final java.util.Comparator<Circle> MOST_MEMBERS_FIRST = new java.util.Comparator<Circle>() {
        @Override
        public int compare(Circle a, Circle b) {
            return b.members.size() - a.members.size();
        }
    };

    static void register(Router router) {
        final State state = router.state();
        final Map<String, Circle> circles = CIRCLES;
        final int[] nextId = {1};
        synchronized (state) {
            circles.clear();
        }

        router.add("/Application/circle/createcircle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Circle circle = new Circle();
                String id = String.valueOf(5000 + nextId[0]++);
                JSONObject f = circle.fields;
                f.put("circle_id", id);
                f.put("circle_name", call.param("circle_name"));
                f.put("userid", userId);
                f.put("user_name", state.user(userId).optString("userName"));
                f.put("description", call.opt("description"));
                f.put("website", call.opt("website"));
                f.put("circle_type", call.json.optInt("circle_type"));
                f.put("location_name", call.opt("location_name"));
                f.put("latitude", call.json.optDouble("latitude", 0));
                f.put("longitude", call.json.optDouble("longitude", 0));
                f.put("album_id", "circle" + id);
                f.put("maxcount", 100);
                f.put("exp_level", 1);
                f.put("invite_permit", 1);
                f.put("photo_permit", 1);
                f.put("member_visible", 1);
                f.put("location_visible", 1);
                circle.members.add(userId);
                circles.put(id, circle);
                JSONObject reply = new JSONObject();
                reply.put("circle_data", render(state, circle, userId, call));
                return reply;
            }
        });

        router.add("/Application/circle/getcircleinfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                return render(state, find(circles, call.param("circle_id")), call.userId(), call);
            }
        });

        router.add("/Application/circle/getcirclelistbyuser.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String selected = call.param("select_userid");
                JSONArray list = new JSONArray();
                for (Circle circle : circles.values()) {
                    if (circle.members.contains(selected)) {
                        list.put(render(state, circle, call.userId(), call));
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("circle_list", list);
                return reply;
            }
        });

        Endpoint search = new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String text = call.opt("text").toLowerCase();
                int type = call.json.optInt("circle_type", 0);
                int pageNo = Math.max(1, call.json.optInt("pagenumber", 1));
                int pageSize = Math.max(1, call.json.optInt("pagesize", 20));
                JSONArray list = new JSONArray();
                int n = 0;
                for (Circle circle : call.path.endsWith("searchcircle.do") ? circles.values() : near(state, circles, call)) {
                    if (circle.fields.optString("circle_name").toLowerCase().contains(text)
                            && (type <= 0 || circle.fields.optInt("circle_type") == type)) {
                        if (n >= (pageNo - 1) * pageSize && n < pageNo * pageSize) {
                            list.put(render(state, circle, call.userId(), call));
                        }
                        n++;
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("circlelist", list);
                return reply;
            }
        };
        router.add("/Application/circle/searchcircle.do", search);
        router.add("/Application/circle/getnearby.do", search);
        router.add("/Application/circle/getrecommendedcircle.do", search);

        router.add("/Application/circle/setcircleinfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = founderOnly(circles, call);
                for (String key : new String[] {"circle_name", "description", "website", "location_name"}) {
                    if (call.json.has(key)) {
                        if ("circle_name".equals(key)) {
                            call.param(key);
                        }
                        circle.fields.put(key, call.opt(key));
                    }
                }
                for (String key : new String[] {"latitude", "longitude"}) {
                    if (call.json.has(key)) {
                        circle.fields.put(key, call.json.optDouble(key, 0));
                    }
                }
                return render(state, circle, call.userId(), call);
            }
        });

        router.add("/Application/circle/setcirclenotification.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Circle circle = member(circles, call, userId);
                int[] f = flags(circle, userId);
                if (call.json.has("notific_flag")) {
                    f[0] = call.json.optInt("notific_flag");
                }
                if (call.json.has("dynamic_flag")) {
                    f[1] = call.json.optInt("dynamic_flag");
                }
                return null;
            }
        });

        router.add("/Application/circle/circleprivacy.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = "update".equals(call.opt("type")) ? founderOnly(circles, call)
                        : find(circles, call.param("circle_id"));
                for (String key : new String[] {"invite_permit", "photo_permit"}) {
                    if (call.json.has(key)) {
                        circle.fields.put(key, call.json.optInt(key));
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("invite_permit", circle.fields.optInt("invite_permit"));
                reply.put("photo_permit", circle.fields.optInt("photo_permit"));
                return reply;
            }
        });

        router.add("/Application/circle/visible.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = founderOnly(circles, call);
                String module = call.param("module");
                circle.fields.put("L".equals(module) ? "location_visible" : "member_visible", call.json.optInt("visible"));
                return null;
            }
        });

        router.add("/Application/social/confgroup/mygroupnickname.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                member(circles, call, userId).nicknames.put(userId, call.opt("nick_name"));
                return null;
            }
        });

        router.add("/Application/social/confgroup/getGroupMemberNickname.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = member(circles, call, call.requireUser());
                String name = circle.nicknames.get(call.param("reqUserid"));
                JSONObject reply = new JSONObject();
                reply.put("nick_name", name == null ? "" : name);
                return reply;
            }
        });

        router.add("/Application/circle/applyaddcircle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Circle circle = find(circles, call.param("circle_id"));
                if (circle.members.contains(userId)) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you are already a member");
                }
                JSONObject request = new JSONObject();
                request.put("sender", userId);
                request.put("senderName", call.opt("senderName"));
                request.put("receiver", call.opt("receiver"));
                request.put("message", call.opt("message"));
                circle.requests.add(request);
                circleNotice(state, circle, "#CircleRequest#", userId, circle.fields.optString("userid"));
                return null;
            }
        });

        router.add("/Application/social/confgroup/addgroupmember.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                // apply_flag "Y" answers a notice: an invitee agreeing joins himself.
                boolean answer = "Y".equals(call.opt("apply_flag"));
                Circle invitedTo = find(circles, call.json.has("group_id") ? call.opt("group_id") : call.opt("circle_id"));
                if (answer && !invitedTo.members.contains(userId)) {
                    if (!invitedTo.invited.remove(userId)) {
                        throw new ApiError(ApiError.NO_PERMISSION, "you are not invited to this circle");
                    }
                    invitedTo.members.add(userId);
                    return null;
                }
                Circle circle = member(circles, call, userId);
                if (!userId.equals(circle.fields.optString("userid")) && circle.fields.optInt("invite_permit") != 1) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no permission");
                }
                JSONArray added = call.json.optJSONArray("member");
                for (int i = 0; added != null && i < added.length(); i++) {
                    String id = added.getJSONObject(i).optString("id");
                    if (state.user(id) == null) {
                        throw new ApiError(ApiError.NO_SUCH_USER, "no such user " + id);
                    }
                    if (!answer) {
                        if (!circle.members.contains(id) && !circle.invited.contains(id)) {
                            circle.invited.add(id);
                            invite(state, circle, userId, id);
                        }
                        continue;
                    }
                    if (!circle.members.contains(id)) {
                        circle.members.add(id);
                    }
                    for (int r = circle.requests.size() - 1; r >= 0; r--) {
                        if (id.equals(circle.requests.get(r).optString("sender"))) {
                            circle.requests.remove(r);
                        }
                    }
                }
                return null;
            }
        });

        // "Accept all" on the notification screen: per circle, the requests' senders come in
        // "name"; the reply's message is the per-circle outcome list the client parses.
        router.add("/Application/social/confgroup/addgroupmemberList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONArray groups = call.json.optJSONArray("group_list");
                JSONArray outcome = new JSONArray();
                for (int g = 0; groups != null && g < groups.length(); g++) {
                    JSONObject group = groups.getJSONObject(g);
                    Circle circle = circles.get(group.optString("group_id"));
                    JSONObject entry = new JSONObject();
                    entry.put("groupid", group.optString("group_id"));
                    if (circle != null && !circle.members.contains(userId) && circle.invited.remove(userId)) {
                        circle.members.add(userId); // an invitee agreeing to his invitation
                        entry.put("onPayResult", "success");
                    } else if (circle == null || !circle.members.contains(userId)
                            || (!userId.equals(circle.fields.optString("userid")) && circle.fields.optInt("invite_permit") != 1)) {
                        entry.put("onPayResult", "fail");
                        entry.put("text", circle == null ? "circle not found" : "no permission");
                    } else {
                        JSONArray added = group.optJSONArray("member");
                        for (int i = 0; added != null && i < added.length(); i++) {
                            String id = added.getJSONObject(i).optString("name");
                            if (state.user(id) != null && !circle.members.contains(id)) {
                                circle.members.add(id);
                            }
                            for (int r = circle.requests.size() - 1; r >= 0; r--) {
                                if (id.equals(circle.requests.get(r).optString("sender"))) {
                                    circle.requests.remove(r);
                                }
                            }
                        }
                        entry.put("onPayResult", "success");
                    }
                    outcome.put(entry);
                }
                JSONObject reply = new JSONObject();
                reply.put("message", outcome.toString());
                return reply;
            }
        });

        router.add("/Application/social/confgroup/groupquit.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                Circle circle = find(circles, call.opt("group_id"));
                boolean founder = userId.equals(circle.fields.optString("userid"));
                for (String id : call.param("delete_userlist").split(",")) {
                    id = id.trim();
                    if (!founder && !id.equals(userId)) {
                        throw new ApiError(ApiError.NO_PERMISSION, "only the founder removes members");
                    }
                    circle.members.remove(id);
                }
                return null;
            }
        });

        router.add("/Application/social/confgroup/confgroup.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONArray context = call.json.optJSONArray("context");
                for (int i = 0; context != null && i < context.length(); i++) {
                    String id = context.getJSONObject(i).optString("group_id");
                    Circle circle = find(circles, id);
                    if (!userId.equals(circle.fields.optString("userid"))) {
                        throw new ApiError(ApiError.NO_PERMISSION, "only the founder disbands the circle");
                    }
                    circles.remove(id);
                }
                return null;
            }
        });

        router.add("/Application/circle/reportcircle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = find(circles, call.param("circle_id"));
                JSONObject report = new JSONObject();
                report.put("userid", call.opt("userid"));
                report.put("reason", call.opt("reason"));
                circle.reports.add(report);
                return null;
            }
        });

        router.add("/Application/social/confgroup/setgroupicon.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = founderOnly(circles, call, "groupid");
                Upload icon = call.upload("icon");
                if (icon == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(icon.data, call.opt("filename").length() > 0 ? call.opt("filename") : icon.fileName);
                circle.fields.put("iconurl", url);
                circle.fields.put("smalliconurl", url + "_small");
                JSONObject reply = new JSONObject();
                reply.put("iconurl", url);
                reply.put("smalliconurl", url + "_small");
                return reply;
            }
        });

        router.add("/Application/circle/getCircleMember.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                Circle circle = find(circles, call.param("circle_id"));
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int pageSize = Math.max(1, call.json.optInt("pageSize", 20));
                JSONArray list = new JSONArray();
                for (int i = (pageNo - 1) * pageSize; i < circle.members.size() && i < pageNo * pageSize; i++) {
                    list.put(memberJson(state, circle.members.get(i)));
                }
                JSONObject reply = new JSONObject();
                reply.put("pageNo", pageNo);
                reply.put("pageSize", pageSize);
                reply.put("hasNext", circle.members.size() > pageNo * pageSize);
                reply.put("memberList", list);
                return reply;
            }
        });
    }

    /**
     * Sends the invitee the circle notice the app's IM intake keeps (a VERIFY message whose text
     * is XmppMessageHelper.buildCircleNotify's "#CircleRequestInvite#" form, from the inviter).
     */
    private static void invite(State state, Circle circle, String inviterId, String inviteeId) {
        circleNotice(state, circle, "#CircleRequestInvite#", inviterId, inviteeId);
    }

    /** A circle notice (VERIFY, buildCircleNotify's form with the tag given) about the sender, to the receiver. */
    private static void circleNotice(State state, Circle circle, String tag, String senderId, String receiverId) {
        JSONObject sender = state.user(senderId);
        ImHttpServer.notice(state, senderId, receiverId, "4", "text", "Add Circle Request", tag
                + "circleID=" + circle.fields.optString("circle_id") + "#circleName=" + circle.fields.optString("circle_name")
                + "#circleIcon=" + circle.fields.optString("smalliconurl")
                + "#senderName=" + sender.optString("userName") + "#senderIcon=" + sender.optString("userIconUrl"));
    }

    /** The join requests waiting in a circle (sender, senderName, receiver, message), for tests. */
    public static List<JSONObject> requests(String circleId) {
        synchronized (ApiServer.state()) {
            Circle circle = CIRCLES.get(circleId);
            return circle == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(circle.requests);
        }
    }

    /** The ids of the circles held, oldest first, for tests. */
    public static List<String> circleIds() {
        synchronized (ApiServer.state()) {
            return new ArrayList<String>(CIRCLES.keySet());
        }
    }

    /** The member ids of a circle, founder first, for tests. */
    public static List<String> members(String circleId) {
        synchronized (ApiServer.state()) {
            Circle circle = CIRCLES.get(circleId);
            return circle == null ? new ArrayList<String>() : new ArrayList<String>(circle.members);
        }
    }

    /**
     * The circles of the area the request names (within NEAR_KM of the point sent, else in the city
     * "cityid" sent, which the circle's place names; with neither, all). Recommended circles are
     * those of the area that the caller has not joined (the app opens them as a non-member), most
     * members first.
     */
    private static List<Circle> near(State state, Map<String, Circle> circles, Call call) throws JSONException {
        boolean recommended = call.path.endsWith("getrecommendedcircle.do");
        int cityId = call.json.optInt("cityid");
        List<Circle> list = new ArrayList<Circle>();
        for (Circle circle : circles.values()) {
            double km = call.kmTo(circle.fields);
            JSONObject city = Seed.cityIn(state.cities, circle.fields.optString("location_name"));
            boolean inArea = km >= 0 ? km < Call.NEAR_KM : cityId <= 0 || city != null && city.getInt("id") == cityId;
            if (inArea && !(recommended && circle.members.contains(call.userId()))) {
                list.add(circle);
            }
        }
        if (recommended) {
            java.util.Collections.sort(list, MOST_MEMBERS_FIRST);
        }
        return list;
    }

    private static Circle find(Map<String, Circle> circles, String id) throws ApiError {
        Circle circle = circles.get(id);
        if (circle == null) {
            throw new ApiError(ApiError.MISSING_PARAM, "circle not found");
        }
        return circle;
    }

    private static Circle member(Map<String, Circle> circles, Call call, String userId) throws ApiError {
        Circle circle = find(circles, call.json.has("group_id") ? call.opt("group_id") : call.opt("circle_id"));
        if (!circle.members.contains(userId)) {
            throw new ApiError(ApiError.NO_PERMISSION, "you are not a member of this circle");
        }
        return circle;
    }

    private static Circle founderOnly(Map<String, Circle> circles, Call call) throws ApiError {
        return founderOnly(circles, call, "circle_id");
    }

    private static Circle founderOnly(Map<String, Circle> circles, Call call, String idKey) throws ApiError {
        String userId = call.requireUser();
        Circle circle = find(circles, call.param(idKey));
        if (!userId.equals(circle.fields.optString("userid"))) {
            throw new ApiError(ApiError.NO_PERMISSION, "only the founder changes this circle");
        }
        return circle;
    }

    private static int[] flags(Circle circle, String userId) {
        int[] f = circle.flags.get(userId);
        if (f == null) {
            f = new int[] {1, 1};
            circle.flags.put(userId, f);
        }
        return f;
    }

    private static JSONObject memberJson(State state, String userId) throws JSONException {
        JSONObject user = state.user(userId);
        JSONObject m = new JSONObject();
        m.put("id", userId);
        m.put("name", user == null ? "" : user.optString("userName"));
        m.put("gender", user == null ? "" : user.optString("gender"));
        m.put("iconurl", user == null ? "" : user.optString("userIconUrl"));
        m.put("smalliconurl", user == null ? "" : user.optString("userIconUrlSmall"));
        return m;
    }

    /** The circle as the viewer sees it: member count, membership, his flags and the distance to him. */
    private static JSONObject render(State state, Circle circle, String viewerId, Call call) throws JSONException {
        JSONObject out = new JSONObject(circle.fields.toString());
        out.put("peoplesum", circle.members.size());
        out.put("maxcount_flag", circle.members.size() < out.optInt("maxcount") ? 1 : 0);
        out.put("is_member", viewerId != null && circle.members.contains(viewerId));
        int[] f = viewerId == null ? new int[] {1, 1} : flags(circle, viewerId);
        out.put("notification_flag", f[0]);
        out.put("dynamic_flag", f[1]);
        JSONArray members = new JSONArray();
        for (String id : circle.members) {
            members.put(memberJson(state, id));
        }
        out.put("member", members);
        double km = call.kmTo(out);
        out.put("distance", km < 0 ? "-1" : String.format(java.util.Locale.US, "%.1fkm", km));
        return out;
    }
}
