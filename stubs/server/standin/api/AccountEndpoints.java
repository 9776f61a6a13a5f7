// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * The account paths of app/api/AccountApi: SMS code, phone login, registration, profile, token and
 * portrait and background uploads.
 */
final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();

        // Sends (keeps) a code for the number; a test or a run reads it with State.lastSmsCode.
        router.addOpen("/Auth/banMaAccount/getAuthCode.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                state.sendCode(call.param("areaCode"), call.param("telnumber"), call.opt("reason"), call.opt("type"));
                return null;
            }
        });

        // A right code logs a known number in (new token, the old one stops working); a new
        // number gets a token and no userInfo, and registers next with getAddUserInfo.
        router.addOpen("/Auth/banMaAccount/getLogin.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String areaCode = call.param("areaCode");
                String telnumber = call.param("telnumber");
                if (!state.takeCode(areaCode, telnumber, call.param("code"))) {
                    throw new ApiError(ApiError.WRONG_CODE, "wrong verification code");
                }
                JSONObject reply = new JSONObject();
                String userId = state.userIdByPhone(areaCode, telnumber);
                if (userId == null) {
                    reply.put("token", state.pendingToken(areaCode, telnumber));
                } else {
                    reply.put("token", state.login(userId));
                    reply.put("userId", userId);
                    reply.put("userInfo", copy(state.user(userId)));
                }
                return reply;
            }
        });

        // Registers a number verified by getLogin; the account takes over the token given there.
        router.addOpen("/Auth/banMaAccount/getAddUserInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String areaCode = call.param("areaCode");
                String telnumber = call.param("telnumber");
                String userName = call.param("userName");
                if (state.userIdByPhone(areaCode, telnumber) != null) {
                    throw new ApiError(ApiError.ALREADY_REGISTERED, "this number is already registered");
                }
                if (!state.isVerified(areaCode, telnumber)) {
                    throw new ApiError(ApiError.NOT_VERIFIED, "please verify the number first");
                }
                JSONObject user = state.addUser(areaCode, telnumber, userName, call.opt("gender"));
                InviteEndpoints.registered(state, user);
                JSONObject reply = new JSONObject();
                reply.put("userId", user.getString("userId"));
                return reply;
            }
        });

        router.add("/Auth/banMaAccount/getUserInfo.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject user = state.user(call.param("userId"));
                if (user == null) {
                    throw new ApiError(ApiError.NO_SUCH_USER, "user not found");
                }
                JSONObject reply = new JSONObject();
                reply.put("userInfo", FriendEndpoints.withRemark(user, call.opt("reqUserId"), state.remarks));
                return reply;
            }
        });

        // The user's current token, or a new one when the user has none.
        router.addOpen("/Auth/banMaAccount/getAuthToken.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                if (state.user(userId) == null) {
                    throw new ApiError(ApiError.NO_SUCH_USER, "user not found");
                }
                String token = state.tokenOf(userId);
                JSONObject reply = new JSONObject();
                reply.put("token", token != null ? token : state.login(userId));
                return reply;
            }
        });

        router.add("/Auth/banMaAccount/setUserBackground.do", new SetBackground(state));

        // Keeps the "icon" part as the caller's portrait.
        router.add("/Auth/banMaAccount/setUserIcon.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                if (!userId.equals(call.requireUser())) {
                    throw new ApiError(ApiError.NO_PERMISSION, "no permission");
                }
                Upload icon = call.upload("icon");
                if (icon == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(icon.data, call.opt("filename").length() > 0 ? call.opt("filename") : icon.fileName);
                JSONObject user = state.user(userId);
                user.put("userIconUrl", url);
                user.put("userIconUrlSmall", url + "_small");
                JSONObject reply = new JSONObject();
                reply.put("userIconUrl", url);
                reply.put("userIconUrlSmall", url + "_small");
                return reply;
            }
        });
    }

    /** Keeps the "icon" part of an upload as the caller's background picture. */
    private static final class SetBackground implements Endpoint {
        private final State state;

        SetBackground(State state) {
            this.state = state;
        }

        @Override
        public JSONObject handle(Call call) throws Exception {
            String userId = FriendEndpoints.own(call, "userId");
            Upload picture = call.upload("icon");
            if (picture == null) {
                throw new ApiError(ApiError.MISSING_PARAM, "missing picture");
            }
            String url = state.storeFile(picture.data, call.opt("filename").length() > 0 ? call.opt("filename") : picture.fileName);
            JSONObject user = state.user(userId);
            user.put("userBgUrl", url);
            user.put("userBgUrlSmall", url + "_small");
            return new JSONObject().put("userBgUrl", url).put("userBgUrlSmall", url + "_small");
        }
    }

    static JSONObject copy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }
}
