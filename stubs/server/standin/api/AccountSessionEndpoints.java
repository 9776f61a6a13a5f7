// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account paths of app/api/AccountApi beyond phone login and registration: third-party
 * accounts (look-up, login, phone binding), code checks, phone change, profile fields, the daily
 * sign-in and the push id kept for a user. Their data lives here, one set per server run.
 */
final class AccountSessionEndpoints {
    /** Experience a sign-in gives, and experience a level takes. */
    static final int SIGN_IN_EXP = 5;
    static final int LEVEL_EXP = 100;
    /** The sign-in refusal the client takes for "already signed in today" (ActivityBase). */
    static final int ALREADY_SIGNED_IN = -412;

    private AccountSessionEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        // userId by "platform|platformUserId"
        final Map<String, String> linked = new HashMap<String, String>();
        // per user: last sign-in day (yyyymmdd), days in a row, total experience
        final Map<String, int[]> signIns = new HashMap<String, int[]>();
        // per user: push id or token
        final Map<String, String> regIds = new HashMap<String, String>();

        // The account linked to a third-party user; refused when none is.
        router.addOpen("/Auth/banMaAccount/getThirdPartyAccount.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = linked.get(call.opt("platform") + "|" + call.param("platformUserId"));
                if (userId == null) {
                    throw new ApiError(ApiError.NO_SUCH_USER, "no account for this user");
                }
                JSONObject reply = new JSONObject();
                reply.put("userInfo", AccountEndpoints.copy(state.user(userId)));
                return reply;
            }
        });

        // Logs a third-party user in. With a phone and its code, the account of that number (a new
        // one when it has none) is linked first; without, an unlinked user gets a new account.
        // userInfo is left out for a new account, which the client then fills.
        router.addOpen("/Auth/banMaAccount/thirdPartyLogin.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String key = call.opt("platform") + "|" + call.param("platformUserId");
                String telnumber = call.opt("telnumber");
                String userId = linked.get(key);
                boolean created = false;
                if (telnumber.length() > 0) {
                    String areaCode = call.param("areaCode");
                    if (!state.takeCode(areaCode, telnumber, call.param("code"))) {
                        throw new ApiError(ApiError.WRONG_CODE, "wrong verification code");
                    }
                    String phoneUser = state.userIdByPhone(areaCode, telnumber);
                    if (phoneUser != null) {
                        userId = phoneUser;
                    } else if (userId != null) {
                        state.setPhone(userId, areaCode, telnumber);
                    } else {
                        userId = state.addUser(areaCode, telnumber, "", "").getString("userId");
                        created = true;
                    }
                } else if (userId == null) {
                    userId = state.addUser("", "", "", "").getString("userId");
                    created = true;
                }
                linked.put(key, userId);
                JSONObject reply = new JSONObject();
                reply.put("token", state.login(userId));
                reply.put("userId", userId);
                reply.put("thirdPartPlatform", call.opt("platform"));
                reply.put("thirdPartUserId", call.opt("platformUserId"));
                reply.put("thirdPartUnionId", call.opt("platformUnionId"));
                if (!created) {
                    reply.put("userInfo", AccountEndpoints.copy(state.user(userId)));
                }
                return reply;
            }
        });

        router.addOpen("/Auth/banMaAccount/checkAuthCode.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                if (!state.takeCode(call.param("areaCode"), call.param("telnumber"), call.param("code"))) {
                    throw new ApiError(ApiError.WRONG_CODE, "wrong verification code");
                }
                return null;
            }
        });

        // Binds a verified number to the user; when the number already has another account, that
        // account is logged in instead.
        router.add("/Auth/banMaAccount/bindTelNumber.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = existingUser(state, call);
                String areaCode = call.param("areaCode");
                String telnumber = call.param("telnumber");
                if (!state.takeCode(areaCode, telnumber, call.param("code"))) {
                    throw new ApiError(ApiError.WRONG_CODE, "wrong verification code");
                }
                String phoneUser = state.userIdByPhone(areaCode, telnumber);
                if (phoneUser != null) {
                    userId = phoneUser;
                } else {
                    state.setPhone(userId, areaCode, telnumber);
                }
                JSONObject reply = new JSONObject();
                reply.put("token", state.login(userId));
                reply.put("userId", userId);
                reply.put("userInfo", AccountEndpoints.copy(state.user(userId)));
                return reply;
            }
        });

        router.add("/Auth/banMaAccount/getUpdateUserTel.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = existingUser(state, call);
                String areaCode = call.param("areaCode");
                String telnumber = call.param("telnumber");
                if (!state.takeCode(areaCode, telnumber, call.param("code"))) {
                    throw new ApiError(ApiError.WRONG_CODE, "wrong verification code");
                }
                if (state.userIdByPhone(areaCode, telnumber) != null) {
                    throw new ApiError(ApiError.ALREADY_REGISTERED, "this number is already registered");
                }
                state.setPhone(userId, areaCode, telnumber);
                return null;
            }
        });

        // One field (filed_name/filed_value), or the payment accounts of the profile.
        router.add("/Auth/banMaAccount/getUpdateUserInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject user = state.user(existingUser(state, call));
                if (call.json.has("filed_name")) {
                    user.put(call.param("filed_name"), call.opt("filed_value"));
                }
                for (String key : new String[] {"userRealName", "alipayAccount", "weixinAccount"}) {
                    if (call.json.has(key)) {
                        user.put(key, call.opt(key));
                    }
                }
                return null;
            }
        });

        // Once a calendar day: days in a row, experience gained and experience to the next level.
        router.add("/Application/level/signIn.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = existingUser(state, call);
                Calendar now = Calendar.getInstance();
                int today = day(now);
                now.add(Calendar.DAY_OF_MONTH, -1);
                int[] record = signIns.get(userId);
                if (record == null) {
                    record = new int[3];
                    signIns.put(userId, record);
                }
                if (record[0] == today) {
                    throw new ApiError(ALREADY_SIGNED_IN, "already signed in today");
                }
                record[1] = record[0] == day(now) ? record[1] + 1 : 1;
                record[0] = today;
                record[2] += SIGN_IN_EXP;
                LevelEndpoints.gained(state, userId, SIGN_IN_EXP, "Daily sign-in");
                JSONObject user = state.user(userId);
                user.put("exp_level", record[2] / LEVEL_EXP);
                JSONObject reply = new JSONObject();
                reply.put("day", record[1]);
                reply.put("exp", SIGN_IN_EXP);
                reply.put("nextExp", LEVEL_EXP - record[2] % LEVEL_EXP);
                return reply;
            }
        });

        router.add("/Application/Activity/getRegIdAndToken.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                regIds.put(existingUser(state, call), call.param("regIdOrToken"));
                PushEndpoints.bind(state, call.param("userId"), call.param("regIdOrToken"));
                return null;
            }
        });

        router.add("/Application/Activity/clearRegIdAndToken.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                regIds.remove(existingUser(state, call));
                PushEndpoints.bind(state, call.param("userId"), null);
                return null;
            }
        });
    }

    /**
     * The "userId" sent, which must be a user; when a session token is sent as well, it must be
     * that user's.
     */
    static String existingUser(State state, Call call) throws ApiError {
        String userId = call.param("userId");
        if (state.user(userId) == null) {
            throw new ApiError(ApiError.NO_SUCH_USER, "user not found");
        }
        String caller = call.userId();
        if (caller != null && !caller.equals(userId)) {
            throw new ApiError(ApiError.NO_PERMISSION, "no permission");
        }
        return userId;
    }

    private static int day(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
