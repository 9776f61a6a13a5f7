// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invitation paths of app/api/LevelApi (getInvitedUrl, getInvitedList) and the invite page
 * the link leads to. Each user has an invite code; the link is the page of that code, where the
 * invitee leaves a phone number not yet registered ({"inviteCode","areaCode","telnumber"} posted
 * to the page). When that number then registers, the new user is one the inviter invited, and the
 * inviter earns INVITE_EXP (LevelEndpoints).
 */
final class InviteEndpoints {
    static final String PAGE = "/Application/level/invite.do";
    static final int INVITE_EXP = 20;

    /** Inviter id by the phone key an invitee left on the invite page. */
    private static final Map<String, String> inviterByPhone = new HashMap<String, String>();
    /** Registered invitees: {id, userId, inviterId, time}, oldest first. */
    private static final List<JSONObject> joined = new ArrayList<JSONObject>();

    private InviteEndpoints() {
    }

    /** The user's invite code (given on first use). */
    static String code(JSONObject user) throws JSONException {
        if (user.optString("inviteCode").length() == 0) {
            user.put("inviteCode", Long.toString(Long.parseLong(user.getString("userId")) * 7919 + 46656, 36).toUpperCase());
        }
        return user.getString("inviteCode");
    }

    /** Called when a number registers: counts it for the user who invited it, if any. */
    static void registered(State state, JSONObject user) throws JSONException {
        code(user);
        String inviter = inviterByPhone.remove(State.phoneKey(user.optString("areaCode"), user.optString("telnumber")));
        if (inviter != null && state.user(inviter) != null) {
            JSONObject entry = new JSONObject();
            entry.put("id", joined.size() + 1);
            entry.put("userId", user.getString("userId"));
            entry.put("inviterId", inviter);
            entry.put("time", System.currentTimeMillis());
            joined.add(entry);
            LevelEndpoints.gained(state, inviter, INVITE_EXP, "Invited " + user.optString("userName"));
        }
    }

    static void register(Router router) {
        final State state = router.state();
        inviterByPhone.clear();
        joined.clear();

        router.add("/Application/level/getInvitedUrl.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject user = state.user(FriendEndpoints.own(call, "userId"));
                JSONObject reply = new JSONObject();
                reply.put("url", state.getBaseUrl() + PAGE + "?inviteCode=" + code(user));
                reply.put("content", user.optString("userName") + " invites you: sign up with invite code " + code(user));
                return reply;
            }
        });

        // The caller's invitees after "lastId", "pageSize" of them, with the experience earned.
        router.add("/Application/level/getInvitedList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = FriendEndpoints.own(call, "userId");
                long lastId = call.json.optLong("lastId");
                int size = call.json.optInt("pageSize", 10);
                JSONArray list = new JSONArray();
                int count = 0;
                boolean more = false;
                for (JSONObject entry : joined) {
                    if (!me.equals(entry.getString("inviterId"))) {
                        continue;
                    }
                    count++;
                    if (entry.getLong("id") <= lastId) {
                        continue;
                    }
                    if (list.length() == size) {
                        more = true;
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("id", entry.getInt("id"));
                    item.put("userId", entry.getString("userId"));
                    item.put("userName", state.user(entry.getString("userId")).optString("userName"));
                    item.put("time", entry.getLong("time"));
                    list.put(item);
                }
                JSONObject reply = new JSONObject();
                reply.put("invitedExp", count * INVITE_EXP);
                reply.put("invitedList", list);
                reply.put("pageSize", size);
                reply.put("hasNext", more);
                reply.put("lastId", list.length() > 0 ? list.getJSONObject(list.length() - 1).getLong("id") : lastId);
                return reply;
            }
        });

        // The invite page's form: the invitee's number, kept for the code's owner until it registers.
        router.addOpen(PAGE, new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String code = call.param("inviteCode");
                String areaCode = call.param("areaCode");
                String telnumber = call.param("telnumber");
                for (JSONObject user : state.users()) {
                    if (code.equals(code(user))) {
                        if (state.userIdByPhone(areaCode, telnumber) != null) {
                            throw new ApiError(ApiError.ALREADY_REGISTERED, "this number is already registered");
                        }
                        inviterByPhone.put(State.phoneKey(areaCode, telnumber), user.getString("userId"));
                        return null;
                    }
                }
                throw new ApiError(ApiError.NO_SUCH_USER, "no such invite code");
            }
        });
    }
}
