// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The match ("battle") paths of app/api/BattleApi. Matches live in this run's memory: status 1
 * open, 2 an opponent is fixed, 6 cancelled. An application (status 0) waits until the poster
 * accepts (1) or refuses (2) it, or the applicant withdraws (3) it. An application, its answer and
 * a recorded result are sent to the other user through the IM stand-in as match notices.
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
        final Map<String, JSONObject> matches = new LinkedHashMap<String, JSONObject>();
        final Map<Integer, JSONObject> applies = new LinkedHashMap<Integer, JSONObject>();

        router.add("/Application/battle/createBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                int type = call.json.optInt("type");
                if (type <= 0) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing type");
                }
                JSONObject m = new JSONObject();
                String battleId = String.valueOf(matches.size() + 1);
                m.put("battleId", battleId);
                for (String key : new String[] {"theme", "startingTime", "endTime", "closeTime", "area", "address",
                        "longitude", "latitude", "budget", "subjectType", "introduction"}) {
                    if (call.json.has(key)) {
                        m.put(key, call.json.get(key));
                    }
                }
                call.param("theme");
                m.put("onLineOrTheLine", call.json.optInt("onlineOrTheLine"));
                m.put("type", type);
                m.put("typeName", typeName(state, type));
                m.put("status", 1);
                m.put("publisherUserId", userId);
                JSONObject user = state.user(userId);
                m.put("publisherName", user == null ? "" : user.optString("userName"));
                m.put("publisherIconUrl", user == null ? "" : user.optString("userIconUrl"));
                String subjectId = call.opt("subjectId");
                m.put("subjectId", subjectId.length() > 0 ? subjectId : userId);
                m.put("subjectName", user == null ? "" : user.optString("userName"));
                if (call.opt("objectId").length() > 0) {
                    // A match request to one opponent: only that user may agree to it.
                    m.put("objectId", call.opt("objectId"));
                    m.put("objectUserId", call.opt("objectId"));
                    JSONObject object = state.user(call.opt("objectId"));
                    m.put("objectName", object == null ? "" : object.optString("userName"));
                }
                m.put("imageList", new JSONArray());
                m.put("createdAt", System.currentTimeMillis());
                matches.put(battleId, m);
                JSONObject reply = new JSONObject();
                reply.put("battleId", battleId);
                return reply;
            }
        });

        router.add("/Application/battle/setBattleImg.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = match(matches, call.param("battleId"));
                Upload upload = call.upload("icon");
                if (upload == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(upload.data, upload.fileName);
                JSONObject image = new JSONObject();
                image.put("imgId", m.getString("battleId") + "_" + call.json.optInt("imgNumber"));
                image.put("imgUrl", url);
                m.getJSONArray("imageList").put(image);
                return image;
            }
        });

        router.add("/Application/battle/getBattleInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                // Nested: the match's own "status" would clash with the reply's.
                JSONObject reply = new JSONObject();
                reply.put("battle", new JSONObject(match(matches, call.param("battleId")).toString()));
                return reply;
            }
        });

        router.add("/Application/battle/searchBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String text = call.opt("text").toLowerCase();
                int type = call.json.optInt("type", -1);
                int status = call.json.optInt("status", -1);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject m : matches.values()) {
                    if (type > 0 && m.optInt("type") != type) continue;
                    if (status > 0 && m.optInt("status") != status) continue;
                    if (text.length() > 0 && !(m.optString("theme") + " " + m.optString("introduction") + " "
                            + m.optString("address") + " " + m.optString("area")).toLowerCase().contains(text)) continue;
                    found.add(0, m);
                }
                return page(found, call);
            }
        });

        router.add("/Application/battle/getBattleListByUser.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                int type = call.json.optInt("type");
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject m : matches.values()) {
                    boolean posted = userId.equals(m.optString("publisherUserId"));
                    boolean joined = userId.equals(m.optString("objectUserId")) || hasApplied(applies, m, userId);
                    // type 0 lists the user's own posts (MyPostedMatchFragment), 1 the matches joined.
                    if (type == 0 ? posted : joined) found.add(0, m);
                }
                return page(found, call);
            }
        });

        router.add("/Application/battle/applyForBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = match(matches, call.param("battleId"));
                if (userId.equals(m.optString("publisherUserId"))) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you cannot play against yourself");
                }
                if (m.optInt("status") != 1) {
                    throw new ApiError(ApiError.NO_PERMISSION, "this match is not open");
                }
                if (hasApplied(applies, m, userId)) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you have already applied");
                }
                JSONObject apply = new JSONObject();
                int applyId = applies.size() + 1;
                apply.put("applyId", applyId);
                apply.put("battleId", m.getString("battleId"));
                apply.put("userId", userId);
                apply.put("circleId", call.opt("circleId"));
                apply.put("status", 0);
                applies.put(applyId, apply);
                notice(state, m, userId, m.getString("publisherUserId"), "apply",
                        new JSONObject().put("applyId", applyId).put("objectName", state.user(userId).optString("userName")));
                JSONObject reply = new JSONObject();
                reply.put("applyId", applyId);
                return reply;
            }
        });

        router.add("/Application/battle/agreeApply.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject apply = applies.get(call.json.optInt("applyId"));
                if (apply == null || apply.optInt("status") != 0) {
                    throw new ApiError(ApiError.MISSING_PARAM, "no such application");
                }
                JSONObject m = match(matches, apply.getString("battleId"));
                if (!userId.equals(m.optString("publisherUserId"))) {
                    throw new ApiError(ApiError.NO_PERMISSION, "only the poster can answer");
                }
                boolean agree = call.json.optInt("option") == 1;
                if (agree && m.optInt("status") != 1) {
                    throw new ApiError(ApiError.NO_PERMISSION, "this match already has an opponent");
                }
                apply.put("status", agree ? 1 : 2);
                if (agree) {
                    setOpponent(state, m, apply.getString("userId"));
                }
                notice(state, m, userId, apply.getString("userId"), agree ? "agree" : "refuse", new JSONObject().put("tips",
                        m.optString("subjectName") + (agree ? " accepted" : " declined") + " your application for " + m.optString("theme")));
                return null;
            }
        });

        router.add("/Application/battle/agreeBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = match(matches, call.param("battleId"));
                if (!userId.equals(m.optString("objectUserId")) || m.optInt("status") != 1) {
                    throw new ApiError(ApiError.NO_PERMISSION, "this match request is not yours to answer");
                }
                if (call.json.optInt("option") == 1) {
                    m.put("status", 2);
                } else {
                    clearOpponent(m);
                }
                return null;
            }
        });

        router.add("/Application/battle/outOfBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = match(matches, call.param("battleId"));
                if (!userId.equals(m.optString("objectUserId")) || m.optInt("status") != 2) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you are not in this match");
                }
                JSONObject application = applicationOf(applies, m, userId);
                if (application != null) {
                    application.put("status", 3);
                }
                clearOpponent(m);
                m.put("status", 1);
                return null;
            }
        });

        router.add("/Application/battle/deleteBattle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = match(matches, call.param("battleId"));
                if (!userId.equals(m.optString("publisherUserId"))) {
                    throw new ApiError(ApiError.NO_PERMISSION, "only the poster can cancel");
                }
                if (m.optInt("status") != 1 && m.optInt("status") != 2) {
                    throw new ApiError(ApiError.NO_PERMISSION, "this match can no longer be cancelled");
                }
                m.put("status", 6);
                return null;
            }
        });

        final Map<Integer, JSONObject> results = new LinkedHashMap<Integer, JSONObject>();

        router.add("/Application/battle/setBattleResult.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = match(matches, call.param("battleId"));
                boolean side = userId.equals(m.optString("publisherUserId")) || userId.equals(m.optString("objectUserId"));
                if (!side || (m.optInt("status") != 2 && m.optInt("status") != 4)) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no result can be recorded for this match now");
                }
                call.param("subjectResult");
                call.param("objectResult");
                JSONObject result = new JSONObject();
                int resultId = results.size() + 1;
                result.put("resultId", resultId);
                result.put("battleId", m.getString("battleId"));
                result.put("userId", userId);
                result.put("subjectResult", call.json.optInt("subjectResult"));
                result.put("objectResult", call.json.optInt("objectResult"));
                result.put("description", call.opt("description"));
                results.put(resultId, result);
                m.put("battleResult", result);
                // The other side answers it; status 4 (a disputed result) tells his screen this is already a counter-result.
                notice(state, m, userId, userId.equals(m.optString("publisherUserId")) ? m.optString("objectUserId") : m.optString("publisherUserId"),
                        "onPayResult", new JSONObject(result.toString()).put("status", m.optInt("status")).put("objectName", m.optString("objectName"))
                        .put("tips", state.user(userId).optString("userName") + " recorded " + result.optInt("subjectResult") + " : "
                        + result.optInt("objectResult") + " for " + m.optString("theme")));
                m.put("status", 3);
                JSONObject reply = new JSONObject();
                reply.put("resultId", resultId);
                return reply;
            }
        });

        router.add("/Application/battle/updateResultStatus.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject result = results.get(call.json.optInt("resultId"));
                if (result == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "no such result");
                }
                JSONObject m = match(matches, result.getString("battleId"));
                boolean side = userId.equals(m.optString("publisherUserId")) || userId.equals(m.optString("objectUserId"));
                if (!side || userId.equals(result.optString("userId")) || m.optInt("status") != 3) {
                    throw new ApiError(ApiError.NO_PERMISSION, "only the other side can answer this result");
                }
                // Confirmed results finish the match and count in the score lists; a refusal disputes it.
                m.put("status", call.json.optInt("option") == 1 ? 5 : 4);
                return null;
            }
        });

        router.add("/Application/battle/getBattleScoreList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String subjectId = call.param("subjectId");
                int battleType = call.json.optInt("battleType");
                int total = 0, win = 0, lost = 0, tie = 0;
                List<JSONObject> scores = new ArrayList<JSONObject>();
                for (JSONObject m : matches.values()) {
                    if (m.optInt("status") != 5 || (battleType > 0 && m.optInt("type") != battleType)) continue;
                    boolean subject = subjectId.equals(m.optString("subjectId"));
                    if (!subject && !subjectId.equals(m.optString("objectId"))) continue;
                    JSONObject r = m.getJSONObject("battleResult");
                    int mine = r.optInt(subject ? "subjectResult" : "objectResult");
                    int theirs = r.optInt(subject ? "objectResult" : "subjectResult");
                    int outcome = mine > theirs ? 1 : mine < theirs ? 2 : 3;
                    int score = outcome == 1 ? 3 : outcome == 3 ? 1 : 0;
                    total += score;
                    if (outcome == 1) win++; else if (outcome == 2) lost++; else tie++;
                    JSONObject s = new JSONObject();
                    s.put("score", score);
                    s.put("type", m.optInt("type"));
                    s.put("type_name", m.optString("typeName"));
                    s.put("battleId", m.getString("battleId"));
                    s.put("battleResult", outcome);
                    s.put("objectName", m.optString(subject ? "objectName" : "subjectName"));
                    s.put("objectIconUrl", m.optString(subject ? "objectIconUrl" : "publisherIconUrl"));
                    s.put("startingTime", m.optLong("startingTime"));
                    scores.add(0, s);
                }
                JSONObject reply = page(scores, call);
                reply.put("scoreList", reply.remove("battleList"));
                reply.put("totalScore", total);
                reply.put("win", win);
                reply.put("lost", lost);
                reply.put("tie", tie);
                return reply;
            }
        });

        // Arena (contest) and league rankings, both from the confirmed results: 3 points a win, 1 a draw;
        // only of the matches played where the request picked (an arena's city and store, a league's
        // province and city).
        for (final String kind : new String[] {"contest", "league"}) {
            final String name = kind.substring(0, 1).toUpperCase() + kind.substring(1);
            router.add("/Application/rank/get" + name + "RankList.do", new Endpoint() {
                @Override
                public JSONObject handle(Call call) throws Exception {
                    JSONArray list = new JSONArray();
                    JSONArray mine = new JSONArray();
                    Map<String, JSONObject> picked = new LinkedHashMap<String, JSONObject>();
                    for (JSONObject m : matches.values()) {
                        if (playedIn(state, m, call)) picked.put(m.getString("battleId"), m);
                    }
                    for (JSONObject row : ranking(state, picked, call.json.optInt("battleType"))) {
                        list.put(row);
                        if (row.optString("userId").equals(call.opt("userId"))) mine.put(row);
                    }
                    JSONObject reply = new JSONObject();
                    // The list's heading; only an arena list has an id (MatchRankListActivity tells the tabs apart by it).
                    for (int i = 0; i < state.battleTypes.length(); i++) {
                        JSONObject type = state.battleTypes.getJSONObject(i);
                        if (type.getInt("id") != call.json.optInt("battleType")) continue;
                        reply.put("rankListName", type.optString("name") + (kind.equals("contest") ? " arena" : " league"));
                        if (kind.equals("contest")) reply.put("rankListId", "1_" + type.getInt("id"));
                    }
                    reply.put(kind + "RankList", list);
                    reply.put("my" + name + "RankList", mine);
                    return reply;
                }
            });
        }

        // The recommended rank lists (RecommendRankActivity): each sport with results, its arena and league, top three.
        router.add("/Application/rank/getRankList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONArray lists = new JSONArray();
                for (int i = 0; i < state.battleTypes.length(); i++) {
                    JSONObject type = state.battleTypes.getJSONObject(i);
                    List<JSONObject> rows = ranking(state, matches, type.getInt("id"));
                    for (int kind = 1; kind <= 2 && !rows.isEmpty(); kind++) {
                        JSONObject list = new JSONObject();
                        list.put("rankListId", kind + "_" + type.getInt("id"));
                        list.put("type", kind);
                        list.put("battleType", type.getInt("id"));
                        list.put("rankListName", type.optString("name") + (kind == 1 ? " arena" : " league"));
                        list.put("detailRankList", new JSONArray(rows.subList(0, Math.min(3, rows.size()))));
                        lists.put(list);
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("rankList", lists);
                return reply;
            }
        });

        // The user's own place in each sport's arena (1) or league (2) ranking, for MyOderFragment.
        // The stand-in ranks the whole country, so arena rows come as the city list, league rows as the country list.
        for (final String kind : new String[] {"Contest", "League"}) {
            router.add("/Application/rank/getMy" + kind + "RankList.do", new Endpoint() {
                @Override
                public JSONObject handle(Call call) throws Exception {
                    String userId = call.param("userId");
                    boolean contest = kind.equals("Contest");
                    JSONArray mine = new JSONArray();
                    for (int i = 0; i < state.battleTypes.length(); i++) {
                        JSONObject type = state.battleTypes.getJSONObject(i);
                        for (JSONObject row : ranking(state, matches, type.getInt("id"))) {
                            if (!row.optString("userId").equals(userId)) continue;
                            row.put("rankListId", (contest ? "1_" : "2_") + type.getInt("id"));
                            row.put("rankListName", type.optString("name") + (contest ? " arena" : " league"));
                            row.put("objectId", userId);
                            row.put("subjectType", 0);
                            mine.put(row);
                        }
                    }
                    JSONObject reply = new JSONObject();
                    reply.put(contest ? "cityRankList" : "countryRankList", mine);
                    return reply;
                }
            });
        }
    }

    /** Everyone with a confirmed result in the sport (0: any), best first: 3 points a win, 1 a draw. */
    private static List<JSONObject> ranking(State state, Map<String, JSONObject> matches, int battleType) throws Exception {
        final Map<String, Integer> points = new LinkedHashMap<String, Integer>();
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (JSONObject m : matches.values()) {
            if (m.optInt("status") != 5 || (battleType > 0 && m.optInt("type") != battleType)) continue;
            JSONObject r = m.getJSONObject("battleResult");
            int s = r.optInt("subjectResult"), o = r.optInt("objectResult");
            add(points, names, m.optString("subjectId"), m.optString("subjectName"), s > o ? 3 : s == o ? 1 : 0);
            add(points, names, m.optString("objectId"), m.optString("objectName"), o > s ? 3 : s == o ? 1 : 0);
        }
        List<String> order = new ArrayList<String>(points.keySet());
        java.util.Collections.sort(order, new java.util.Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return points.get(b) - points.get(a);
            }
        });
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < order.size(); i++) {
            String id = order.get(i);
            JSONObject row = new JSONObject();
            row.put("userId", id);
            row.put("name", names.get(id));
            row.put("rank", i + 1);
            row.put("score", points.get(id));
            JSONObject user = state.user(id);
            row.put("iconUrl", user == null ? "" : user.optString("userIconUrl"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Whether the match was played in the city ("cityId"), the province ("provinceId") and at the
     * store ("storeId") the request picked, 0 or none being any: its area names the city, its
     * address the store's name or address.
     */
    private static boolean playedIn(State state, JSONObject m, Call call) throws Exception {
        JSONObject city = Seed.cityIn(state.cities, m.optString("area"));
        int cityId = call.json.optInt("cityId"), provinceId = call.json.optInt("provinceId");
        if (cityId > 0 && (city == null || city.getInt("id") != cityId)
                || provinceId > 0 && (city == null || city.getInt("provinceId") != provinceId)) {
            return false;
        }
        if (call.json.optInt("storeId") <= 0) {
            return true;
        }
        String address = m.optString("address").toLowerCase();
        for (Object[] store : StoreEndpoints.STORES) {
            if (store[0].equals(call.json.optInt("storeId")) && (address.contains(((String) store[1]).toLowerCase())
                    || address.contains(((String) store[2]).toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    private static void add(Map<String, Integer> points, Map<String, String> names, String id, String name, int score) {
        if (id.length() == 0) return;
        points.put(id, (points.containsKey(id) ? points.get(id) : 0) + score);
        names.put(id, name);
    }

    /**
     * Sends a match notice (a system message of messageType "battle") about the match, from the
     * user whose act caused it, with the fields BattleNotifyDao keeps; the notification screen
     * lays a row out by its title: "apply", "onPayResult", or any other with its tips.
     */
    private static void notice(State state, JSONObject m, String senderId, String receiverId, String title, JSONObject content)
            throws Exception {
        content.put("battleId", m.getString("battleId"));
        content.put("subjectName", m.optString("subjectName"));
        content.put("subjectType", m.optInt("subjectType"));
        content.put("startingTime", m.optLong("startingTime"));
        content.put("address", m.optString("address"));
        content.put("iconUrl", state.user(senderId).optString("userIconUrl"));
        ImHttpServer.notice(state, senderId, receiverId, "2", "battle", title, content.toString());
    }

    private static JSONObject match(Map<String, JSONObject> matches, String battleId) throws ApiError {
        JSONObject m = matches.get(battleId);
        if (m == null) {
            throw new ApiError(ApiError.MISSING_PARAM, "no such match");
        }
        return m;
    }

    private static boolean hasApplied(Map<Integer, JSONObject> applies, JSONObject m, String userId) {
        return applicationOf(applies, m, userId) != null;
    }

    /** The user's application to the match that is waiting or accepted (one at most: a second is refused), or null. */
    private static JSONObject applicationOf(Map<Integer, JSONObject> applies, JSONObject m, String userId) {
        for (JSONObject apply : applies.values()) {
            if (apply.optString("battleId").equals(m.optString("battleId")) && apply.optString("userId").equals(userId)
                    && apply.optInt("status") < 2) {
                return apply;
            }
        }
        return null;
    }

    private static void setOpponent(State state, JSONObject m, String userId) throws Exception {
        JSONObject user = state.user(userId);
        m.put("objectId", userId);
        m.put("objectUserId", userId);
        m.put("objectName", user == null ? "" : user.optString("userName"));
        m.put("objectIconUrl", user == null ? "" : user.optString("userIconUrl"));
        m.put("status", 2);
    }

    private static void clearOpponent(JSONObject m) {
        m.remove("objectId");
        m.remove("objectUserId");
        m.remove("objectName");
        m.remove("objectIconUrl");
    }

    private static String typeName(State state, int type) {
        for (int i = 0; i < state.battleTypes.length(); i++) {
            JSONObject t = state.battleTypes.optJSONObject(i);
            if (t != null && t.optInt("id") == type) return t.optString("name");
        }
        return "";
    }

    /** One page of the list, newest first, as MatchPageListEntry reads it. */
    private static JSONObject page(List<JSONObject> found, Call call) throws Exception {
        int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
        int pageSize = Math.max(1, call.json.optInt("pageSize", 20));
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < found.size() && i < pageNo * pageSize; i++) {
            list.put(new JSONObject(found.get(i).toString()));
        }
        JSONObject reply = new JSONObject();
        reply.put("battleList", list);
        reply.put("pageNo", pageNo);
        reply.put("pageSize", pageSize);
        reply.put("hasNext", found.size() > pageNo * pageSize);
        return reply;
    }
}
