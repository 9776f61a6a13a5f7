// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The friend paths of app/api/FriendApi and the user search of app/api/AccountApi: friend requests
 * and answers, the friend list, delete, remarks, the blacklist, nearby users and the phone-contact
 * match. "userid" is the requester and "requestid" the requested user in both buddyReq and
 * buddyResp. A pair is kept as "a>b".
 */
final class FriendEndpoints {
    /** The code the client reads as "already sent and refused" (FriendRequestActivity). */
    static final int REFUSED = 401;

    private FriendEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        final Set<String> friends = new HashSet<String>();
        final Map<String, String> pending = new HashMap<String, String>();
        final Set<String> refused = new HashSet<String>();
        final Set<String> blocked = new HashSet<String>();
        final Map<String, String> remarks = state.remarks;
        final Map<String, JSONObject> whereabouts = new HashMap<String, JSONObject>();

        router.add("/Auth/social/im/buddyReq.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String from = own(call, "userid");
                String to = existing(state, call.param("requestid"));
                if (from.equals(to) || friends.contains(from + ">" + to)) {
                    return null;
                }
                if (refused.contains(from + ">" + to)) {
                    throw new ApiError(REFUSED, "the request was refused");
                }
                pending.put(from + ">" + to, call.opt("authtext"));
                // The requested user's app keeps it from the VERIFY message its chat reads as a request.
                ImHttpServer.notice(state, from, to, "4", "text", "", "#Request#" + call.opt("authtext"));
                return null;
            }
        });

        router.add("/Auth/social/im/buddyResp.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String to = own(call, "requestid");
                String from = existing(state, call.param("userid"));
                if (pending.remove(from + ">" + to) == null) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no such request");
                }
                if ("accept".equals(call.param("action"))) {
                    friends.add(from + ">" + to);
                    friends.add(to + ">" + from);
                } else {
                    refused.add(from + ">" + to);
                }
                return null;
            }
        });

        router.add("/Auth/social/im/getfriendList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userId");
                return new JSONObject().put("friend_list", listed(state, friends, me, remarks));
            }
        });

        router.add("/Auth/social/im/delBuddy.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userid");
                String other = call.param("buddyid");
                if (!friends.remove(me + ">" + other)) {
                    throw new ApiError(ApiError.NO_PERMISSION, "not a friend");
                }
                friends.remove(other + ">" + me);
                remarks.remove(me + ">" + other);
                return null;
            }
        });

        router.add("/Auth/social/im/remark.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userid");
                String other = existing(state, call.param("buddyid"));
                remarks.put(me + ">" + other, call.opt("remark"));
                return null;
            }
        });

        router.add("/Auth/social/im/mobBlacklist.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userid");
                String other = existing(state, call.param("blackid"));
                if ("add".equals(call.param("action"))) {
                    blocked.add(me + ">" + other);
                } else {
                    blocked.remove(me + ">" + other);
                }
                return null;
            }
        });

        router.add("/Auth/social/im/getBlacklist.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userid");
                return new JSONObject().put("blacklist", listed(state, blocked, me, remarks));
            }
        });

        // One user whose id, phone number or name is the keyword, under "userInfo" and at the top
        // level (searchUser and searchUserAsync read one each); users who blocked the caller, or
        // whom the caller blocked, are not found. No match is a success with no user.
        router.add("/Auth/account/searchuser.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = call.requireUser();
                String keyword = call.param("keyword");
                for (JSONObject user : state.users()) {
                    if (matches(user, keyword, UserEndpoints.of(state.visibility, user.getString("userId")))
                            && visible(blocked, me, user)) {
                        JSONObject reply = withRemark(user, me, remarks);
                        return reply.put("userInfo", withRemark(user, me, remarks));
                    }
                }
                return null;
            }
        });

        // Users whose name contains the keyword (or whose id or number is it), a page at a time.
        router.add("/Auth/account/searchUserList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = call.requireUser();
                String keyword = call.param("keyword");
                JSONArray list = new JSONArray();
                for (JSONObject user : state.users()) {
                    if (!user.getString("userId").equals(me) && visible(blocked, me, user)
                            && (matches(user, keyword, UserEndpoints.of(state.visibility, user.getString("userId")))
                            || user.optString("userName").contains(keyword))) {
                        list.put(withRemark(user, me, remarks));
                    }
                }
                return page(call, list);
            }
        });

        // The other users, not blocked either way, who last looked from within NEAR_KM of the point
        // sent, else from the city sent (with neither, all of them): where a user looks from is
        // where others find him.
        router.add("/Auth/social/im/getNearbyFriends.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userId");
                if (call.json.has("latitude") || call.json.has("cityId")) {
                    whereabouts.put(me, call.json);
                }
                JSONArray list = new JSONArray();
                for (JSONObject user : state.users()) {
                    JSONObject there = whereabouts.get(user.getString("userId"));
                    boolean near = call.json.has("latitude")
                            ? there != null && there.has("latitude") && call.kmTo(there) < Call.NEAR_KM
                            : !call.json.has("cityId") || there != null && there.optInt("cityId") == call.json.optInt("cityId");
                    if (!user.getString("userId").equals(me) && near && visible(blocked, me, user)) {
                        list.put(withRemark(user, me, remarks));
                    }
                }
                return page(call, list);
            }
        });

        // The users among the uploaded phone contacts.
        router.add("/Auth/contact/uploadv3.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String me = own(call, "userid");
                JSONArray contacts = call.json.optJSONArray("contact_list");
                JSONArray list = new JSONArray();
                for (int i = 0; contacts != null && i < contacts.length(); i++) {
                    String number = contacts.getJSONObject(i).optString("number").replaceAll("[^0-9]", "");
                    for (JSONObject user : state.users()) {
                        String tel = user.optString("telnumber");
                        if (tel.length() > 0 && number.endsWith(tel) && !user.getString("userId").equals(me)) {
                            list.put(withRemark(user, me, remarks));
                        }
                    }
                }
                return new JSONObject().put("user_list", list);
            }
        });
    }

    /** The parameter, which must name the caller. */
    static String own(Call call, String key) throws ApiError {
        String userId = call.param(key);
        if (!userId.equals(call.requireUser())) {
            throw new ApiError(ApiError.NO_PERMISSION, "no permission");
        }
        return userId;
    }

    static String existing(State state, String userId) throws ApiError {
        if (state.user(userId) == null) {
            throw new ApiError(ApiError.NO_SUCH_USER, "user not found");
        }
        return userId;
    }

    /** By name, or by id or phone number unless the user turned that off ("idvisible", "numvisible"). */
    static boolean matches(JSONObject user, String keyword, JSONObject privacy) {
        return keyword.equals(user.optString("userId")) && privacy.optInt("idvisible") != 0
                || keyword.equals(user.optString("telnumber")) && privacy.optInt("numvisible") != 0
                || keyword.equals(user.optString("userName"));
    }

    static boolean visible(Set<String> blocked, String me, JSONObject user) {
        String other = user.optString("userId");
        return !blocked.contains(me + ">" + other) && !blocked.contains(other + ">" + me);
    }

    /** The users paired with me in the set ("me>them"), each with my remark on them. */
    private static JSONArray listed(State state, Set<String> pairs, String me, Map<String, String> remarks) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject user : state.users()) {
            if (pairs.contains(me + ">" + user.getString("userId"))) {
                list.put(withRemark(user, me, remarks));
            }
        }
        return list;
    }

    /** A copy of the user with the viewer's remark on them. */
    static JSONObject withRemark(JSONObject user, String viewer, Map<String, String> remarks) throws Exception {
        JSONObject copy = AccountEndpoints.copy(user);
        String remark = remarks.get(viewer + ">" + user.getString("userId"));
        if (remark != null) {
            copy.put("remark", remark);
        }
        return copy;
    }

    /** The users after "lastId" (a user id), "pageSize" of them. */
    static JSONObject page(Call call, JSONArray all) throws Exception {
        int size = call.json.optInt("pageSize", 20);
        String lastId = call.opt("lastId");
        JSONArray list = new JSONArray();
        boolean started = lastId.length() == 0 || "0".equals(lastId);
        boolean more = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject user = all.getJSONObject(i);
            if (!started) {
                started = user.getString("userId").equals(lastId);
                continue;
            }
            if (list.length() == size) {
                more = true;
                break;
            }
            list.put(user);
        }
        JSONObject reply = new JSONObject();
        reply.put("userList", list);
        reply.put("pageSize", size);
        reply.put("hasNext", more);
        reply.put("lastId", list.length() > 0 ? list.getJSONObject(list.length() - 1).getString("userId") : lastId);
        return reply;
    }
}
