// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The level paths of app/api/LevelApi: a user's level page (level, experience, rank and the
 * experience log, newest first, paged by lastId), the level ranking lists and their members
 * ordered by experience (users) or by member count (circles). Experience is what the users earned
 * here (the daily sign-in); a level takes AccountSessionEndpoints.LEVEL_EXP. Vouchers are answered
 * by TicketEndpoints; the movements a voucher pays for are listed here.
 */
public final class LevelEndpoints {
    /** The ranking lists: users by experience, and circles (which earn none here) by their members. */
    static final String USER_RANK_LIST = "1";
    static final String CIRCLE_RANK_LIST = "2";

    /** Experience log of each user: {id, text, increasedExp, time}, oldest first. */
    private static final Map<String, List<JSONObject>> logs = new HashMap<String, List<JSONObject>>();
    private static int nextLogId = 1;
    private static State running;

    private LevelEndpoints() {
    }

    /**
     * Records experience a user earned (called where it is granted). Each level it takes the user
     * past gives a voucher, and the user is sent the "level" message the app shows as its upgrade
     * dialog ({"level", "voucherNum"}, from the team account).
     */
    static void gained(State state, String userId, int exp, String text) throws JSONException {
        synchronized (state) {
            int before = expOf(userId) / AccountSessionEndpoints.LEVEL_EXP;
            JSONObject line = new JSONObject();
            line.put("id", nextLogId++);
            line.put("text", text);
            line.put("increasedExp", exp);
            line.put("time", System.currentTimeMillis());
            logOf(userId).add(line);
            int after = expOf(userId) / AccountSessionEndpoints.LEVEL_EXP;
            for (int level = before; level < after; level++) {
                TicketEndpoints.addVoucher(userId);
            }
            if (after > before) {
                ImHttpServer.notice(state, ImHttpServer.TEAM_ACCOUNT, userId, "0", "level", "",
                        new JSONObject().put("level", after).put("voucherNum", after - before).toString());
            }
        }
    }

    /** Gives a user an unused voucher (the operator's side, which has no screen in the app). */
    public static void giveVoucher(String userId) throws JSONException {
        TicketEndpoints.addVoucher(userId);
    }

    /** Lets a movement's tickets be paid with a voucher (the operator's side, as giveVoucher). */
    public static void acceptVouchers(String activityId) throws JSONException {
        synchronized (running) {
            JSONArray tickets = ActivityEndpoints.shared.byId.get(activityId).getJSONArray("ticketList");
            for (int i = 0; i < tickets.length(); i++) {
                tickets.getJSONObject(i).put("useVoucher", 1);
            }
        }
    }

    private static List<JSONObject> logOf(String userId) {
        List<JSONObject> log = logs.get(userId);
        if (log == null) {
            log = new ArrayList<JSONObject>();
            logs.put(userId, log);
        }
        return log;
    }

    private static int expOf(String userId) throws JSONException {
        int exp = 0;
        for (JSONObject line : logOf(userId)) {
            exp += line.getInt("increasedExp");
        }
        return exp;
    }

    /** All users, most experience first (ties keep the order of sign-up). */
    private static List<JSONObject> ranked(State state) {
        List<JSONObject> users = new ArrayList<JSONObject>(state.users());
        Collections.sort(users, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    return expOf(b.getString("userId")) - expOf(a.getString("userId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return users;
    }

    /** The circles held, most members first (ties keep the order of creation), as rank list members. */
    private static JSONArray rankedCircles() throws JSONException {
        List<CircleEndpoints.Circle> circles = new ArrayList<CircleEndpoints.Circle>(CircleEndpoints.CIRCLES.values());
        Collections.sort(circles, CircleEndpoints.MOST_MEMBERS_FIRST);
        JSONArray members = new JSONArray();
        for (CircleEndpoints.Circle circle : circles) {
            JSONObject member = new JSONObject();
            member.put("id", circle.fields.optString("circle_id"));
            member.put("name", circle.fields.optString("circle_name"));
            member.put("smalliconurl", circle.fields.optString("smalliconurl"));
            member.put("description", circle.fields.optString("description"));
            member.put("peopleSum", circle.members.size());
            member.put("maxCount", circle.fields.optString("maxcount"));
            member.put("rank", members.length() + 1);
            member.put("objectType", 2);
            members.put(member);
        }
        return members;
    }

    static void register(final Router router) {
        final State state = running = router.state();
        synchronized (state) {
            logs.clear();
        }

        router.add("/Application/level/getLevelRankList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject rank = new JSONObject();
                rank.put("id", USER_RANK_LIST);
                rank.put("name", "Level ranking");
                rank.put("objectType", 1);
                rank.put("peopleSum", state.users().size());
                JSONObject circles = new JSONObject();
                circles.put("id", CIRCLE_RANK_LIST);
                circles.put("name", "Circle ranking");
                circles.put("objectType", 2);
                circles.put("peopleSum", CircleEndpoints.CIRCLES.size());
                JSONObject reply = new JSONObject();
                reply.put("rankList", new JSONArray().put(rank).put(circles));
                return reply;
            }
        });

        router.add("/Application/level/getLevelRankListDetail.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                if (CIRCLE_RANK_LIST.equals(call.param("rankListId"))) {
                    return new JSONObject().put("memberList", rankedCircles());
                }
                if (!USER_RANK_LIST.equals(call.param("rankListId"))) {
                    throw new ApiError(ApiError.NO_SUCH_USER, "no such ranking");
                }
                JSONArray members = new JSONArray();
                synchronized (state) {
                    for (JSONObject user : ranked(state)) {
                        String userId = user.getString("userId");
                        JSONObject member = new JSONObject();
                        member.put("id", userId);
                        member.put("name", user.optString("userName"));
                        member.put("smalliconurl", user.optString("userIcon"));
                        member.put("gender", user.optString("gender"));
                        member.put("exp", expOf(userId));
                        member.put("rank", members.length() + 1);
                        member.put("objectType", 1);
                        members.put(member);
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("memberList", members);
                return reply;
            }
        });

        // The movements an unused voucher of the user pays for: not ended, with a ticket that takes
        // vouchers (useVoucher 1, see acceptVouchers), newest first, as the user sees them; lastId is
        // the count sent.
        router.add("/Application/level/getVoucherActivityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject ask = new JSONObject(call.json.toString()).put("type", 0);
                JSONArray unused = router.dispatch("/Application/level/getVoucherList.do", "application/json",
                        ask.toString().getBytes("UTF-8")).optJSONArray("voucherList");
                boolean held = false;
                for (int i = 0; unused != null && i < unused.length(); i++) {
                    held |= unused.getJSONObject(i).optInt("id") == call.json.optInt("voucherId");
                }
                if (!held) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you hold no such unused voucher");
                }
                List<String> ids = new ArrayList<String>();
                for (JSONObject m : ActivityEndpoints.shared.byId.values()) {
                    JSONArray tickets = m.optJSONArray("ticketList");
                    boolean takes = false;
                    for (int i = 0; tickets != null && i < tickets.length(); i++) {
                        takes |= tickets.getJSONObject(i).optInt("useVoucher") == 1;
                    }
                    if (takes && (m.optLong("endTime") == 0 || m.optLong("endTime") > System.currentTimeMillis())) {
                        ids.add(0, m.getString("activityId"));
                    }
                }
                int from = (int) Math.max(0, call.json.optLong("lastId"));
                int end = Math.min(ids.size(), from + Math.max(1, call.json.optInt("pageSize", 20)));
                JSONArray page = new JSONArray();
                for (int i = from; i < end; i++) {
                    JSONObject one = new JSONObject(call.json.toString()).put("id", ids.get(i));
                    page.put(router.dispatch("/Application/Activity/getActivityDetail.do", "application/json",
                            one.toString().getBytes("UTF-8")).getJSONObject("activityDetailList"));
                }
                JSONObject reply = new JSONObject();
                reply.put("pageSize", call.json.optInt("pageSize", 20));
                reply.put("lastId", end);
                reply.put("hasNext", end < ids.size());
                reply.put("activityList", page);
                return reply;
            }
        });

        // objectType 1 a user, 2 a circle (circles earn no experience here).
        router.add("/Application/level/getLevelRank.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String objectId = call.param("objectId");
                boolean user = call.json.optInt("objectType") == 1;
                if (user && state.user(objectId) == null) {
                    throw new ApiError(ApiError.NO_SUCH_USER, "user not found");
                }
                long lastId = call.json.optLong("lastId");
                int pageSize = call.json.optInt("pageSize", 20);
                JSONObject reply = new JSONObject();
                JSONArray page = new JSONArray();
                boolean hasNext = false;
                synchronized (state) {
                    int exp = user ? expOf(objectId) : 0;
                    int level = exp / AccountSessionEndpoints.LEVEL_EXP;
                    reply.put("level", level);
                    reply.put("exp", exp);
                    reply.put("expOfLevel", (level + 1) * AccountSessionEndpoints.LEVEL_EXP);
                    int rank = 1;
                    for (JSONObject other : state.users()) {
                        if (expOf(other.getString("userId")) > exp) {
                            rank++;
                        }
                    }
                    reply.put("rank", rank);
                    List<JSONObject> log = user ? logOf(objectId) : new ArrayList<JSONObject>();
                    for (int i = log.size() - 1; i >= 0; i--) {
                        JSONObject line = log.get(i);
                        if (lastId > 0 && line.getLong("id") >= lastId) {
                            continue;
                        }
                        if (page.length() == pageSize) {
                            hasNext = true;
                            break;
                        }
                        page.put(line);
                    }
                }
                reply.put("lastId", page.length() > 0 ? page.getJSONObject(page.length() - 1).getLong("id") : 0);
                reply.put("pageSize", pageSize);
                reply.put("hasNext", hasNext);
                reply.put("expList", page);
                return reply;
            }
        });
    }
}
