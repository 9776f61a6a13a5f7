// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The movement ("activity") paths of app/api/ActivityApi: the city list, the classes, posting a
 * movement, the lists by city and class (with the filter and sort of chooseActivityList), the
 * detail, and collecting. Movements are only those posted through getAddActivity.do.
 */
final class ActivityEndpoints {
    private ActivityEndpoints() {
    }

    // classId, name, icon colour; 0 "all" and 1 "recommended" hold every class
    private static final Object[][] CLASSES = {
            {0, "All", 0x607D8B},
            {1, "Recommended", 0xF9A825},
            {2, "Sports", 0x2E7D32},
            {3, "Outdoors", 0x00838F},
            {4, "Music", 0x6A1B9A},
            {5, "Food and drink", 0xC62828},
    };

    /**
     * The movements posted, by id in posting order, who collected each, and their delegates
     * (PostEndpoints); a cancelled movement leaves byId for cancelled, where only its detail finds it.
     */
    static final class Movements {
        final Map<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();
        final Map<String, JSONObject> cancelled = new HashMap<String, JSONObject>();
        final Map<String, Set<String>> collectors = new HashMap<String, Set<String>>();
        final Map<String, Set<String>> delegates = new HashMap<String, Set<String>>();
        int nextId = 5001;
        JSONArray classes;

        /** Whether the publisher made the user a delegate of the movement, who may check its tickets. */
        boolean isDelegate(String activityId, String userId) {
            Set<String> who = delegates.get(activityId);
            return who != null && who.contains(userId);
        }
    }

    /** The movements of the running server, for PostEndpoints (edit, pictures, delegates). */
    static Movements shared;

    static void register(Router router) throws JSONException {
        final State state = router.state();
        final Movements movements = shared = new Movements();
        movements.classes = new JSONArray();
        for (Object[] c : CLASSES) {
            JSONObject o = new JSONObject();
            o.put("classId", c[0]);
            o.put("className", c[1]);
            String url = state.storeFile(Seed.solidPng(48, (Integer) c[2]), "class" + c[0] + ".png");
            o.put("classIconUrlV31", url);
            o.put("classIconUrlV31Solid", url);
            movements.classes.put(o);
        }

        router.add("/Application/Activity/getActivityCityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("cityList", state.cities);
                reply.put("pNameList", state.provinces);
                return reply;
            }
        });

        router.add("/Application/Activity/getActivityClass.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject reply = new JSONObject();
                reply.put("classList", movements.classes);
                reply.put("customSort", 0);
                return reply;
            }
        });

        router.add("/Application/Activity/getAddActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = new JSONObject();
                m.put("theme", call.param("theme"));
                m.put("name", call.opt("theme"));
                int classId = call.json.optInt("class");
                m.put("activityClassId", classId);
                for (int i = 0; i < movements.classes.length(); i++) {
                    if (movements.classes.getJSONObject(i).getInt("classId") == classId) {
                        m.put("activityClassName", movements.classes.getJSONObject(i).getString("className"));
                    }
                }
                for (String key : new String[] {"startingTime", "endTime", "closeTime"}) {
                    m.put(key, call.json.optLong(key));
                }
                for (String key : new String[] {"area", "address", "introduction", "circleId", "homeImageUrl"}) {
                    m.put(key, call.opt(key));
                }
                m.put("homeImgUrl", call.opt("homeImageUrl"));
                // Pictures already on the server come as detailImageUrl; setActivityImg.do appends the others.
                JSONArray details = new JSONArray();
                for (String url : call.opt("detailImageUrl").split(",")) {
                    if (url.length() > 0) {
                        details.put(new JSONObject().put("imgId", String.valueOf(details.length() + 1)).put("imgUrl", url));
                    }
                }
                if (details.length() > 0) {
                    m.put("introductionImgList", details);
                }
                m.put("longitude", call.json.optDouble("longitude", 0));
                m.put("latitude", call.json.optDouble("latitude", 0));
                m.put("numerCountLimit", call.json.optInt("numerCountLimit"));
                m.put("isShowMeData", call.json.optInt("isShowMeData"));
                m.put("isBindCircle", call.json.optInt("isBindCircle"));
                m.put("currencyType", call.json.optInt("currencyType"));
                m.put("cityId", cityOf(state, call));
                JSONObject user = state.user(userId);
                m.put("publisherUserId", userId);
                m.put("publisherName", user == null ? "" : user.optString("userName"));
                m.put("publisherIconUrl", user == null ? "" : user.optString("userIconUrl"));
                JSONArray tickets = call.json.optJSONArray("ticketList");
                if (tickets == null) {
                    tickets = new JSONArray();
                }
                int min = Integer.MAX_VALUE;
                int max = 0;
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject t = tickets.getJSONObject(i);
                    t.put("ticketId", i + 1);
                    t.put("signUpNumber", 0);
                    min = Math.min(min, t.optInt("budget"));
                    max = Math.max(max, t.optInt("budget"));
                }
                m.put("ticketList", tickets);
                m.put("budget", tickets.length() == 0 ? 0 : min);
                m.put("maxBudget", max);
                m.put("hasQi", tickets.length() > 0 && min != max ? 1 : 0);
                m.put("signUpNumber", 0);
                m.put("collectionTimes", 0);
                m.put("postTime", System.currentTimeMillis());
                String id = String.valueOf(movements.nextId++);
                m.put("activityId", id);
                m.put("albumId", "activity" + id); // the movement's photo album (AlbumEndpoints)
                movements.byId.put(id, m);
                movements.collectors.put(id, new HashSet<String>());
                if (user != null) { // the publisher's profile shows the movement (UserInfo "activityList")
                    JSONObject icon = new JSONObject().put("id", id).put("imageurl", m.optString("homeImgUrl"));
                    user.put("activityList", (user.has("activityList") ? user.getJSONArray("activityList") : new JSONArray()).put(icon));
                }
                JSONObject reply = new JSONObject();
                reply.put("activityId", id);
                return reply;
            }
        });

        // Lists of one city (activityAreaId) and class, by page number, or by theme for a search.
        router.add("/Application/Activity/getActivityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> list = select(movements, call.json.optInt("activityAreaId"),
                        call.json.optInt("activityClassId"), call.opt("activityTheme"));
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int pageSize = pageSize(call);
                return page(movements, call, list, (pageNo - 1) * pageSize, pageSize, pageNo);
            }
        });

        // Lists of one city and class, filtered and sorted; lastId is the count already sent.
        Endpoint choose = new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> list = select(movements, call.json.optInt("cityId"), call.json.optInt("activityClassId"), "");
                filter(list, call);
                sort(list, call.json.optInt("orderId"));
                return page(movements, call, list, (int) call.json.optLong("lastId"), pageSize(call), 0);
            }
        };
        router.add("/Application/Activity/chooseActivityList.do", choose);
        router.add("/Application/Activity/getTopicActivity.do", choose);
        router.add("/Application/Activity/getFavouriteActivity.do", choose);

        router.add("/Application/Activity/getCityHotActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> list = select(movements, call.json.optInt("cityId"), 0, "");
                sort(list, 4);
                return page(movements, call, list, (int) call.json.optLong("lastId"), pageSize(call), 0);
            }
        });

        router.add("/Application/Activity/getHotActivityPit.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> list = select(movements, call.json.optInt("cityId"), 0, "");
                sort(list, 4);
                JSONObject reply = page(movements, call, list, 0, 3, 1);
                reply.put("topicActivityUrl", "");
                return reply;
            }
        });

        // The movements the user posted.
        router.add("/Application/Activity/getRelatedActivityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : movements.byId.values()) {
                    if (userId.equals(m.optString("publisherUserId"))) {
                        list.add(m);
                    }
                }
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                return page(movements, call, list, (pageNo - 1) * pageSize(call), pageSize(call), pageNo);
            }
        });

        router.add("/Application/Activity/getCollectedActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : movements.byId.values()) {
                    if (movements.collectors.get(m.getString("activityId")).contains(userId)) {
                        list.add(m);
                    }
                }
                return page(movements, call, list, (int) call.json.optLong("lastId"), pageSize(call), 0);
            }
        });

        router.add("/Application/Activity/getActivityDetail.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = movements.byId.get(call.param("id"));
                if (m == null) {
                    m = movements.cancelled.get(call.param("id"));
                }
                if (m == null) {
                    throw new ApiError(ApiError.SERVER_ERROR, "this movement does not exist");
                }
                JSONObject copy = view(movements, m, call.userId());
                JSONObject reply = new JSONObject();
                reply.put("activityShareUrl", state.getBaseUrl() + "/share/activity/" + m.getString("activityId"));
                reply.put("activityDetailList", copy);
                reply.put("ticketList", copy.getJSONArray("ticketList"));
                return reply;
            }
        });

        router.add("/Application/Activity/getRandomShareText.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONArray texts = new JSONArray();
                String[] lines = {"Join me at this movement!", "Something good is on, come along."};
                for (int i = 0; i < lines.length; i++) {
                    texts.put(new JSONObject().put("shareContentId", i + 1).put("shareContent", lines[i]));
                }
                return new JSONObject().put("shareContentList", texts);
            }
        });

        // The sign-up list of a movement, from the sign-ups its view carries (TicketEndpoints).
        router.add("/Application/Activity/getActivitySignUpList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = movements.byId.get(call.param("activityId"));
                if (m == null) {
                    throw new ApiError(ApiError.SERVER_ERROR, "this movement does not exist");
                }
                JSONArray users = view(movements, m, null).optJSONArray("signUpUserList");
                List<JSONObject> list = new ArrayList<JSONObject>();
                int total = 0;
                int checked = 0;
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    list.add(user);
                    total += user.optInt("signUpNumber");
                    checked += user.optInt("codeStatus") == 1 ? user.optInt("signUpNumber") : 0;
                }
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int from = (pageNo - 1) * pageSize(call);
                JSONArray items = new JSONArray();
                for (int i = from; i < Math.min(list.size(), from + pageSize(call)); i++) {
                    items.put(list.get(i));
                }
                JSONObject reply = new JSONObject();
                reply.put("pageNo", pageNo);
                reply.put("pageSize", pageSize(call));
                reply.put("hasNext", from + pageSize(call) < list.size());
                reply.put("SignUpList", items);
                reply.put("totalNumber", total);
                reply.put("checkedNumber", checked);
                reply.put("noCheckNumber", total - checked);
                return reply;
            }
        });

        // The movements posted for a circle (getAddActivity.do's circleId), newest first.
        router.add("/Application/circle/getCircleActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String circleId = call.param("circle_id");
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject m : movements.byId.values()) {
                    if (circleId.equals(m.optString("circleId"))) {
                        list.add(0, m);
                    }
                }
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                return page(movements, call, list, (pageNo - 1) * pageSize(call), pageSize(call), pageNo);
            }
        });

        // The publisher cancels the movement: it leaves the lists (its detail shows it cancelled,
        // activityStatus 2), and those signed up are told.
        router.add("/Application/Activity/getCancelActivity.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = movements.byId.get(call.param("activityId"));
                if (m == null || !userId.equals(m.optString("publisherUserId"))) {
                    throw new ApiError(ApiError.SERVER_ERROR, "only the publisher can cancel this movement");
                }
                movements.byId.remove(m.getString("activityId"));
                movements.cancelled.put(m.getString("activityId"), m.put("activityStatus", 2));
                JSONArray signedUp = view(movements, m, null).getJSONArray("signUpUserList");
                for (int i = 0; i < signedUp.length(); i++) {
                    notice(state, m, userId, signedUp.getJSONObject(i).getString("signUpUserId"), 2,
                            m.optString("publisherName") + " cancelled " + m.optString("theme"));
                }
                return null;
            }
        });

        // option 1 collects, 2 cancels.
        router.add("/Application/Activity/collect.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = movements.byId.get(call.param("activityId"));
                if (m == null) {
                    throw new ApiError(ApiError.SERVER_ERROR, "this movement does not exist");
                }
                Set<String> who = movements.collectors.get(m.getString("activityId"));
                if (call.json.optInt("option") == 1) {
                    who.add(userId);
                } else {
                    who.remove(userId);
                }
                m.put("collectionTimes", who.size());
                JSONObject reply = new JSONObject();
                reply.put("isCollected", who.contains(userId) ? 1 : 0);
                reply.put("collectionTimes", who.size());
                return reply;
            }
        });
    }

    /**
     * Sends a movement notice (a system message of messageType "activity") about the movement,
     * from the user whose act caused it: the fields its row and MovementActivity read, its
     * activityStatus (the row names 2 cancelled, 3 blocked, 4 changed) and the notification's tips.
     */
    static void notice(State state, JSONObject m, String senderId, String receiverId, int status, String tips) throws JSONException {
        JSONObject content = new JSONObject();
        for (String key : new String[] {"activityId", "theme", "name", "homeImgUrl", "startingTime", "endTime", "address",
                "publisherUserId", "publisherName"}) {
            content.put(key, m.opt(key));
        }
        content.put("activityStatus", status);
        content.put("tips", tips);
        ImHttpServer.notice(state, senderId, receiverId, "2", "activity", "", content.toString());
    }

    private static int cityOf(State state, Call call) throws JSONException {
        if (call.json.optInt("cityId") > 0) {
            return call.json.optInt("cityId");
        }
        String area = call.opt("area").toLowerCase();
        for (int i = 0; i < state.cities.length(); i++) {
            JSONObject city = state.cities.getJSONObject(i);
            if (area.length() > 0 && area.contains(city.getString("cityName").toLowerCase())) {
                return city.getInt("id");
            }
        }
        return 0;
    }

    private static int pageSize(Call call) {
        int size = call.json.optInt("pageSize", 10);
        return size > 0 ? size : 10;
    }

    /** The movements of a city (0: any) and class (0 or 1: any) whose theme holds the text. */
    private static List<JSONObject> select(Movements movements, int cityId, int classId, String theme) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : movements.byId.values()) {
            if ((cityId == 0 || m.optInt("cityId") == cityId)
                    && (classId <= 1 || m.optInt("activityClassId") == classId)
                    && m.optString("theme").toLowerCase().contains(theme.toLowerCase())) {
                list.add(m);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * The filter of the class page: beginTimeId 2 within three days, 3 within a week, 4 this
     * weekend (0/1 any); currencyType 2 RMB, 3 HKD (0/1 any); a price range where 0 is no bound.
     */
    private static void filter(List<JSONObject> list, Call call) {
        int time = call.json.optInt("beginTimeId");
        int currency = call.json.optInt("currencyType");
        int min = call.json.optInt("minPrice");
        int max = call.json.optInt("maxPrice");
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        Calendar weekend = Calendar.getInstance();
        weekend.set(Calendar.HOUR_OF_DAY, 0);
        weekend.set(Calendar.MINUTE, 0);
        weekend.set(Calendar.SECOND, 0);
        weekend.add(Calendar.DAY_OF_MONTH, (Calendar.SATURDAY - weekend.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        long saturday = weekend.getTimeInMillis();
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject m = list.get(i);
            long start = m.optLong("startingTime");
            int budget = m.optInt("budget");
            boolean keep = (time == 2 ? start < now + 3 * day : time == 3 ? start < now + 7 * day
                    : time != 4 || (start >= saturday && start < saturday + 2 * day))
                    && (currency <= 1 || m.optInt("currencyType") == currency)
                    && budget >= min && (max <= 0 || budget <= max);
            if (!keep) {
                list.remove(i);
            }
        }
    }

    /** orderId 1 newest posted, 2 starting soonest, 3 lowest price, 4 most collected; else as is. */
    private static void sort(List<JSONObject> list, final int order) {
        final String[] keys = {null, "postTime", "startingTime", "budget", "collectionTimes"};
        if (order < 1 || order >= keys.length) {
            return;
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                long x = a.optLong(keys[order]);
                long y = b.optLong(keys[order]);
                int c = x < y ? -1 : x > y ? 1 : 0;
                return order == 1 || order == 4 ? -c : c;
            }
        });
    }

    private static JSONObject page(Movements movements, Call call, List<JSONObject> list, int from, int size, int pageNo)
            throws JSONException {
        JSONArray items = new JSONArray();
        int end = Math.min(list.size(), Math.max(0, from) + size);
        for (int i = Math.max(0, from); i < end; i++) {
            items.put(view(movements, list.get(i), call.userId()));
        }
        JSONObject reply = new JSONObject();
        reply.put("pageNo", pageNo);
        reply.put("pageSize", size);
        reply.put("lastId", end);
        reply.put("hasNext", end < list.size());
        reply.put("activityList", items);
        return reply;
    }

    /** A copy of the movement as the given user sees it. */
    private static JSONObject view(Movements movements, JSONObject m, String userId) throws JSONException {
        JSONObject copy = new JSONObject(m.toString());
        Set<String> who = movements.collectors.get(m.getString("activityId"));
        copy.put("collectionTimes", who.size());
        copy.put("isCollected", userId != null && who.contains(userId) ? 1 : 0);
        copy.put("isExpired", m.optLong("endTime") > 0 && m.optLong("endTime") < System.currentTimeMillis() ? 1 : 0);
        TicketEndpoints.decorate(copy, userId);
        return copy;
    }
}
