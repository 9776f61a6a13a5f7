/*
 * Builds and sends the account calls: auth codes, phone and third-party login, phone binding and
 * replacement, profile reads and updates, user search, push id registration, avatar and background
 * uploads, feedback, version check and sign-in. Each method reads the base URL from ServerConfig
 * and appends a fixed path. It puts its arguments into a JSONObject body on an HttpRequest and
 * hands the request to ApiClient together with a JsonParser, or null when no payload is parsed.
 * Synchronous methods return the ApiResult, or null when any step throws inside the try. Async
 * variants pass a Handler and BaseCallback to ApiClient.executeAsync and return nothing. The only
 * shared state is the constant paths and the two static parsers, which hold no fields.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;
import app.http.JsonParser;

import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.LevelInfo;
import com.zebra.android.bo.UpdateInfo;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserBackground;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.bo.UserPortrait;
import com.zebra.android.util.ServerConfig;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so calls are independent of each other and each one resolves the server
 * URL from its own Context.
 */
public class AccountApi {
    /**
     * Each path starts with a slash and is joined to the ServerConfig base URL with String.concat,
     * with nothing inserted between them.
     */
    private static final String GET_AUTH_CODE_URL = "/Auth/banMaAccount/getAuthCode.do";
    private static final String GET_LOGIN_URL = "/Auth/banMaAccount/getLogin.do";
    private static final String BIND_TEL_URL = "/Auth/banMaAccount/bindTelNumber.do";
    private static final String CHECK_AUTH_CODE_URL = "/Auth/banMaAccount/checkAuthCode.do";
    private static final String GET_AUTH_TOKEN_URL = "/Auth/banMaAccount/getAuthToken.do";
    private static final String GET_UPDATE_USER_INFO_URL = "/Auth/banMaAccount/getUpdateUserInfo.do";
    private static final String GET_USER_INFO_URL = "/Auth/banMaAccount/getUserInfo.do";
    private static final String GET_ADD_USER_INFO_URL = "/Auth/banMaAccount/getAddUserInfo.do";
    private static final String GET_UPDATE_USER_TEL_URL = "/Auth/banMaAccount/getUpdateUserTel.do";
    private static final String SET_USER_ICON_URL = "/Auth/banMaAccount/setUserIcon.do";
    private static final String SET_USER_BACKGROUND_URL = "/Auth/banMaAccount/setUserBackground.do";
    private static final String CLEAR_REG_ID_TOKEN_URL = "/Application/Activity/clearRegIdAndToken.do";
    private static final String GET_REG_ID_TOKEN_URL = "/Application/Activity/getRegIdAndToken.do";
    private static final String SEARCH_USER_URL = "/Auth/account/searchuser.do";
    private static final String SEARCH_USER_LIST_URL = "/Auth/account/searchUserList.do";
    private static final String APP_FEEDBACK_URL = "/Auth/appfeedback.do";
    private static final String GET_LATEST_VERSION_URL = "/Auth/getlatestversion.do";
    private static final String SIGN_IN_URL = "/Application/level/signIn.do";
    private static final String THIRD_PARTY_LOGIN_URL = "/Auth/banMaAccount/thirdPartyLogin.do";
    private static final String GET_THIRD_PARTY_ACCOUNT_URL = "/Auth/banMaAccount/getThirdPartyAccount.do";

    /**
     * TYPE_* values go out as the "type" field and choose delivery by text message or voice call.
     * REASON_* values go out as "reason" and, in requestAuthCode, also become the request tag.
     */
    private static final String TYPE_SMS = "sms";
    private static final String TYPE_VOICE = "voice";
    private static final String REASON_LOGIN = "login";
    private static final String REASON_REPLACE = "replace";

    /**
     * Shared by sendSmsCheckCode and checkAuthCode, so a code requested for checking and the later
     * check carry the same reason.
     */
    private static final String REASON_CHECK = "check";

    /**
     * Reads the "token" string with getString, which throws JSONException when the key is absent,
     * so a response without a token fails to parse instead of yielding an empty string. Used only
     * by getAuthToken.
     */
    private static JsonParser<String> TOKEN_PARSER = new JsonParser<String>() {
        @Override
        public String parse(JSONObject jsonObject) throws JSONException {
            return parseToken(jsonObject);
        }

        public String parseToken(JSONObject jsonObject) throws JSONException {
            return jsonObject.getString("token");
        }
    };

    /**
     * Reads the "userId" string with getString, so a missing key throws instead of yielding a
     * default. Used by addUserInfo and addUserInfoAsync.
     */
    private static JsonParser<String> USER_ID_PARSER = new JsonParser<String>() {
        @Override
        public String parse(JSONObject jsonObject) throws JSONException {
            return parseUserId(jsonObject);
        }

        public String parseUserId(JSONObject jsonObject) throws JSONException {
            return jsonObject.getString("userId");
        }
    };

    /**
     * Public tag values set on the phone login, third-party login and phone replacement requests.
     */
    public static final String TYPE_LOGIN_OR_REGISTER = "loginorregister";
    public static final String TYPE_THIRD_LOGIN_OR_REGISTER = "thirdloginorregister";
    public static final String TYPE_UPDATE_USER_TEL = "updateusertel";
    /**
     * 发送语音登录验证码
     *
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult sendVoiceLoginCode(Context context, String areaCode, String telnumber) {
        // The five senders differ only in the reason and type pair they pass. This one sends
        // "login" with "voice"; the SMS login sender sends "login" with "sms".
        return requestAuthCode(context, areaCode, telnumber, REASON_LOGIN, TYPE_VOICE);
    }

    /**
     * 发送短信登录验证码
     *
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult sendSmsLoginCode(Context context, String areaCode, String telnumber) {
        return requestAuthCode(context, areaCode, telnumber, REASON_LOGIN, TYPE_SMS);
    }

    /**
     * 发送短信验证码,用于更换手机号码
     *
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult sendSmsReplaceCode(Context context, String areaCode, String telnumber) {
        return requestAuthCode(context, areaCode, telnumber, REASON_REPLACE, TYPE_SMS);
    }

    /**
     * 发送语音验证码,用于更换手机号码
     *
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult sendVoiceReplaceCode(Context context, String areaCode, String telnumber) {
        return requestAuthCode(context, areaCode, telnumber, REASON_REPLACE, TYPE_VOICE);
    }

    /**
     * 发送短信验证码
     *
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult sendSmsCheckCode(Context context, String areaCode, String telnumber) {
        // Uses the "check" reason, the same one checkAuthCode puts in its body.
        return requestAuthCode(context, areaCode, telnumber, REASON_CHECK, TYPE_SMS);
    }

    /**
     * 请求验证码
     *
     * @param areaCode
     * @param telnumber
     * @param reason
     * @param type
     * @return
     */
    private static ApiResult requestAuthCode(Context context, String areaCode, String telnumber, String reason, String type) {
        // Stays null if building the body, creating the request or executing it throws. Callers
        // therefore get null rather than an exception.
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            // On Android, JSONObject.put with a null value removes the key, so a null areaCode or
            // telnumber is simply left out of the body. The same holds for every put in this
            // class.
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("reason", reason);
            botBodyParam.put("type", type);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_AUTH_CODE_URL));
            // The tag is the reason string, so login, replace and check requests to the same URL
            // carry different tags.
            httpRequest.setTag(reason);
            httpRequest.setJson(botBodyParam);
            // No parser is passed because the response carries no payload this call reads.
            ret = ApiClient.execute(context, httpRequest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 使用手机号码和验证码登录
     * @param areaCode
     * @param telnumber
     * @param code
     * @return
     */
    public static ApiResult loginByPhone(Context context, String areaCode, String telnumber, String code) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("code", code);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_LOGIN_URL));
            // Tagged with the public TYPE_LOGIN_OR_REGISTER value, and the response is parsed into
            // a UserLoginInfo.
            httpRequest.setTag(TYPE_LOGIN_OR_REGISTER);
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, UserLoginInfo.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * platformUnionId is passed through unchanged, so it is still sent whenever it is non-empty.
     */
    public static ApiResult loginByThirdPartyShort(Context context, String platform, String platformUserId, String platformUnionId) {
        // The short form sends no area code, phone or code; each of those keys is then left out.
        return thirdPartyLogin(context, platform, platformUserId, platformUnionId, null, null, null);
    }

    /**
     * 使用第三方平台登录
     * @param platform 第三方平台的类型
     * @param platformUserId 第三方平台的用户id
     * @param phone 手机号
     * @param code 验证码
     * @return
     */
    public static ApiResult thirdPartyLogin(Context context, String platform, String platformUserId, String platformUnionId, String areaCode, String phone, String code) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("platform", platform);
            botBodyParam.put("platformUserId", platformUserId);
            // The union id uses TextUtils.isEmpty, so both null and "" are omitted. The three
            // checks below test only for null, so an empty string is still sent; for example,
            // areaCode "" yields "areaCode":"" in the body.
            if(!TextUtils.isEmpty(platformUnionId)) {
                botBodyParam.put("platformUnionId", platformUnionId);
            }
            if(areaCode != null) {
                botBodyParam.put("areaCode", areaCode);
            }
            if(phone != null) {
                // The phone number goes under "telnumber", the same key the phone login and code
                // requests use.
                botBodyParam.put("telnumber", phone);
            }
            if(code != null) {
                botBodyParam.put("code", code);
            }
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(THIRD_PARTY_LOGIN_URL));
            httpRequest.setTag(TYPE_THIRD_LOGIN_OR_REGISTER);
            httpRequest.setJson(botBodyParam);
            // Returns the same UserLoginInfo shape as loginByPhone, so both login paths can be
            // handled alike.
            ret = ApiClient.execute(context, httpRequest, UserLoginInfo.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取第三方账号对应的用户信息
     * @param platform
     * @param platformUserId
     * @return
     */
    public static ApiResult getThirdPartyAccount(Context context, String platform, String platformUserId, String platformUnionId) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("platform", platform);
            botBodyParam.put("platformUserId", platformUserId);
            if(!TextUtils.isEmpty(platformUnionId)) {
                botBodyParam.put("platformUnionId", platformUnionId);
            }
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_THIRD_PARTY_ACCOUNT_URL));
            // Tagged with its own URL path, as bindTelNumber, checkAuthCode, getAuthToken and the
            // nearby hot activity search in SearchApi also do.
            httpRequest.setTag(GET_THIRD_PARTY_ACCOUNT_URL);
            // This is the only request in this class that sets a root key; "userInfo" is set
            // before User.PARSER is applied.
            httpRequest.setRootKey("userInfo");
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, User.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 绑定手机号码
     * @param areaCode
     * @param telnumber
     * @param code
     * @param userId
     * @return
     */
    public static ApiResult bindTelNumber(Context context, String areaCode, String telnumber, String code, String userId) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("code", code);
            botBodyParam.put("userId", userId);
            // "option" is always sent as the constant 2 for this call.
            botBodyParam.put("option", 2);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(BIND_TEL_URL));
            httpRequest.setTag(BIND_TEL_URL);
            httpRequest.setJson(botBodyParam);
            // Parsed as UserLoginInfo, the same type the login calls return.
            ret = ApiClient.execute(context, httpRequest, UserLoginInfo.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 验证验证码
     * @param areaCode
     * @param telnumber
     * @param code
     * @return
     */
    public static ApiResult checkAuthCode(Context context, String areaCode, String telnumber, String code) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("code", code);
            // The reason is fixed to "check" rather than taken from the caller.
            botBodyParam.put("reason", REASON_CHECK);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(CHECK_AUTH_CODE_URL));
            httpRequest.setTag(CHECK_AUTH_CODE_URL);
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 更新用户信息
     * @param context
     * @param userId
     * @param field
     * @param value
     * @param handler
     * @param callback
     */
    public static void updateUserFieldAsync(Context context, String userId, String field, String value, Handler handler, BaseCallback callback) {
        // If building the body throws, the exception is only printed, and the callback is never
        // handed to ApiClient, so it is not called for that failure.
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            // The name and value go under the keys "filed_name" and "filed_value". The sync
            // variant uses the same keys and URL; updateUserProfileAsync uses that URL with named
            // fields instead.
            botBodyParam.put("filed_name", field);
            botBodyParam.put("filed_value", value);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_UPDATE_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // No tag is set and no parser is given, so only the result status reaches the
            // callback.
            ApiClient.executeAsync(context, httpRequest, null, handler, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步方式更新用户信息
     * @param context
     * @param userId
     * @param field
     * @param value
     * @return
     */
    public static ApiResult updateUserField(Context context, String userId, String field, String value) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            botBodyParam.put("filed_name", field);
            botBodyParam.put("filed_value", value);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_UPDATE_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // Same body and URL as updateUserFieldAsync, but it waits for the result and returns
            // it, or null on a caught exception.
            ret = ApiClient.execute(context, httpRequest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 用户搜索接口
     * @param keyword 搜索关键字
     */
    public static ApiResult searchUser(Context context, String keyword) {
        ApiResult ret = null;
        try {
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("keyword", keyword);
            String endpoint = ServerConfig.getServerUrl(context);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(SEARCH_USER_URL));
            httpRequest.setJson(botBodyParam);
            // The sync search parses with UserInfo.NESTED_PARSER. searchUserAsync hits the same
            // URL with UserInfo.PARSER2.
            ret = ApiClient.execute(context, httpRequest, UserInfo.NESTED_PARSER);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 用户搜索接口
     * @param keyword 搜索关键字
     * @param lastId 最后一个id
     * @param pageSize 分页大小
     */
    public static ApiResult searchUserList(Context context, String keyword, long lastId, int pageSize){
        ApiResult ret = null;
        try {
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("keyword", keyword);
            // lastId is sent only when positive, so pass 0 for the first page and the key is left
            // out. A value of -1 is also dropped.
            if(lastId > 0) {
                botBodyParam.put("lastId", lastId);
            }
            // pageSize is always sent, even when it is 0 or negative.
            botBodyParam.put("pageSize", pageSize);
            String endpoint = ServerConfig.getServerUrl(context);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(SEARCH_USER_LIST_URL));
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, UserPageListEntry.PARSER);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void searchUserAsync(Context context, String username, Handler then, BaseCallback next) {
        // Only JSONException is caught here, so any runtime exception thrown while resolving the
        // URL or building the request reaches the caller.
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("keyword", username);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(SEARCH_USER_URL));
            httpRequest.setJson(botBodyParam);
            // Uses UserInfo.PARSER2, unlike the sync searchUser, which uses NESTED_PARSER for the
            // same URL.
            ApiClient.executeAsync(context, httpRequest, UserInfo.PARSER2, then, next);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public static void updateUserProfileAsync(Context context,
                                              String userId,
                                              String realname,
                                              String alipayAccount,
                                              String wechatAccount,
                                              Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            // The arguments map to userRealName, alipayAccount and weixinAccount. Because a null
            // put removes the key, passing null for one of them leaves that field out of the
            // update body.
            botBodyParam.put("userId", userId);
            botBodyParam.put("userRealName", realname);
            botBodyParam.put("alipayAccount", alipayAccount);
            botBodyParam.put("weixinAccount", wechatAccount);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_UPDATE_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            ApiClient.executeAsync(context, httpRequest, null, then, next);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * 更换用户手机号码
     * @param userId
     * @param areaCode
     * @param telnumber
     * @param code
     * @return
     */
    public static ApiResult updateUserTel(Context context, String userId, String areaCode, String telnumber, String code) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("userId", userId);
            botBodyParam.put("code", code);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_UPDATE_USER_TEL_URL));
            // Tagged with the public TYPE_UPDATE_USER_TEL value, and no response payload is
            // parsed.
            httpRequest.setTag(TYPE_UPDATE_USER_TEL);
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取Auth Token
     * @param userId
     * @return
     */
    public static ApiResult getAuthToken(Context context, String userId) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_AUTH_TOKEN_URL));
            httpRequest.setTag(GET_AUTH_TOKEN_URL);
            httpRequest.setJson(botBodyParam);
            // On success the parsed value is the "token" string read by TOKEN_PARSER.
            ret = ApiClient.execute(context, httpRequest, TOKEN_PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static ApiResult getUserInfoPlaceholder(Context context, String userId, String preCrowdId) {
        return null;
    }

    /**
     * 查看用户信息
     * @param reqUserId
     * @param userId
     * @return
     */
    public static ApiResult getUserInfo(Context context, String reqUserId, String userId) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            // reqUserId is optional and added only when non-null; userId is always put.
            if(reqUserId != null) {
                botBodyParam.put("reqUserId", reqUserId);
            }
            botBodyParam.put("userId", userId);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // The sync and async user info calls both use UserInfo.NESTED_PARSER for this URL.
            ret = ApiClient.execute(context, httpRequest, UserInfo.NESTED_PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 查看用户信息
     * @param reqUserId
     * @param userId
     */
    public static void getUserInfoAsync(Context context, String reqUserId, String userId, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            if(reqUserId != null) {
                botBodyParam.put("reqUserId", reqUserId);
            }
            botBodyParam.put("userId", userId);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // Same body as getUserInfo, delivered through the Handler and BaseCallback instead of
            // a return value.
            ApiClient.executeAsync(context, httpRequest, UserInfo.NESTED_PARSER, then, next);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *添加用户信息
     * @param areaCode
     * @param telnumber
     * @return
     */
    public static ApiResult addUserInfo(Context context, String areaCode, String telnumber, String userName, String gender) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("userName", userName);
            botBodyParam.put("gender", gender);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_ADD_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // On success the parsed value is the "userId" string from the response, read by
            // USER_ID_PARSER.
            ret = ApiClient.execute(context, httpRequest, USER_ID_PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 添加用户信息
     * @param areaCode
     * @param telnumber
     */
    public static void addUserInfoAsync(Context context, String areaCode, String telnumber, String userName, String gender, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("areaCode", areaCode);
            botBodyParam.put("telnumber", telnumber);
            botBodyParam.put("userName", userName);
            botBodyParam.put("gender", gender);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_ADD_USER_INFO_URL));
            httpRequest.setJson(botBodyParam);
            // Same body and parser as addUserInfo, with the result delivered through the callback.
            ApiClient.executeAsync(context, httpRequest, USER_ID_PARSER, then, next);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除Push Id和Token
     * @param userId
     */
    public static void clearRegIdAndToken(Context context, String userId, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(CLEAR_REG_ID_TOKEN_URL));
            httpRequest.setJson(botBodyParam);
            // Only userId is sent, and no parser is given, so the callback receives just the
            // result.
            ApiClient.executeAsync(context, httpRequest, null, then, next);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * 请求服务器保存推送Id或者Token
     * @param regIdOrToken
     * @param userId
     */
    public static ApiResult getRegIdAndToken(Context context, String regIdOrToken, String userId) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            // Sends the push id or token together with the user id under "regIdOrToken", and no
            // response payload is parsed.
            botBodyParam.put("regIdOrToken", regIdOrToken);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_REG_ID_TOKEN_URL));
            httpRequest.setJson(botBodyParam);
            ret = ApiClient.execute(context, httpRequest, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 上传用户头像
     *
     * @param file
     * @param userId
     */
    public static ApiResult uploadUserIcon(Context context, String userId, File file) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            // The sync upload sends the full file name, extension included. The async variant
            // strips the extension first.
            String filename = file.getName();
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            botBodyParam.put("filename", filename);
            HttpRequest imageUploadRequest = new HttpRequest(endpoint.concat(SET_USER_ICON_URL));
            imageUploadRequest.setJson(botBodyParam);
            // The file is added as a part named "icon" alongside the JSON body. The two background
            // uploads use the same part name.
            imageUploadRequest.addFilePart("icon", file, null, null);
            ret = ApiClient.execute(context, imageUploadRequest, UserPortrait.PARSER);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 上传用户头像
     *
     * @param file
     * @param userId
     * @param then
     * @param next
     */
    public static void uploadUserIconAsync(Context context, File file, String userId, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            String filename = file.getName();
            // remove the suffix
            filename = filename.substring(0, filename.lastIndexOf("."));
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            botBodyParam.put("filename", filename);
            HttpRequest imageUploadRequest = new HttpRequest(endpoint.concat(SET_USER_ICON_URL));
            imageUploadRequest.setJson(botBodyParam);
            imageUploadRequest.addFilePart("icon", file, null, null);
            // The response is parsed into a UserPortrait, as in the sync upload.
            ApiClient.executeAsync(context, imageUploadRequest, UserPortrait.PARSER, then, next);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * 上传个人中心页面背景图
     *
     * @param file
     * @param userId
     */
    public static ApiResult uploadUserBackground(Context context, String userId, File file) {
        ApiResult ret = null;
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            String filename = file.getName();
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            botBodyParam.put("filename", filename);
            HttpRequest imageUploadRequest = new HttpRequest(endpoint.concat(SET_USER_BACKGROUND_URL));
            imageUploadRequest.setJson(botBodyParam);
            // The part name is "icon" here too, although the URL and the parser are the background
            // ones.
            imageUploadRequest.addFilePart("icon", file, null, null);
            ret = ApiClient.execute(context, imageUploadRequest, UserBackground.PARSER);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 上传个人中心页面背景图
     * @param file
     * @param userId
     * @param then
     * @param next
     */
    public static void uploadUserBackgroundAsync(Context context, File file, String userId, Handler then, BaseCallback next) {
        try {
            String apiUrl = ServerConfig.getServerUrl(context);
            String filename = file.getName();
            // remove the suffix
            int dotIndex = filename.lastIndexOf(".");
            // The dot is checked before cutting, so "bg.jpg" is sent as "bg" and a name without a
            // dot, such as "bg", is sent whole.
            if (dotIndex >= 0) {
                filename = filename.substring(0, dotIndex);
            }
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            botBodyParam.put("filename", filename);
            HttpRequest imageUploadRequest = new HttpRequest(apiUrl.concat(SET_USER_BACKGROUND_URL));
            imageUploadRequest.setJson(botBodyParam);
            imageUploadRequest.addFilePart("icon", file, null, null);
            ApiClient.executeAsync(context, imageUploadRequest, UserBackground.PARSER, then, next);
        } catch ( JSONException e ) {
            e.printStackTrace();
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        }
    }

    /**
     * 提交产品反馈信息
     * @param context
     * @param userId
     * @param content
     * @param then
     * @param next
     */
    public static void submitFeedback(Context context, String userId, String content, DelimitedRecord location, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            // Content is added only when it is neither null nor empty, so an empty message sends
            // just userId and any location.
            if(!TextUtils.isEmpty(content)) {
                botBodyParam.put("content", content);
            }
            if (location != null) {
                // As in the nearby activity search, longitude and latitude are each sent only when
                // non-empty.
                if (!TextUtils.isEmpty(location.getLongitude())) {
                    botBodyParam.put("longitude", location.getLongitude());
                }
                if (!TextUtils.isEmpty(location.getLatitude())) {
                    botBodyParam.put("latitude", location.getLatitude());
                }
            }
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(APP_FEEDBACK_URL));
            httpRequest.setJson(botBodyParam);
            // No parser is given, so the callback receives only the result of the submission.
            ApiClient.executeAsync(context, httpRequest, null, then, next);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查App版本更新信息
     * @param context
     * @param then
     * @param next
     */
    public static void checkLatestVersion(Context context, Handler then, BaseCallback next) {
        try {
            String endpoint = ServerConfig.getServerUrl(context);
            // An empty JSON body is still set, so the request carries "{}" rather than no body.
            JSONObject botBodyParam = new JSONObject();
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(GET_LATEST_VERSION_URL));
            httpRequest.setJson(botBodyParam);
            // The response is parsed into an UpdateInfo and delivered through the callback.
            ApiClient.executeAsync(context, httpRequest, UpdateInfo.PARSER, then, next);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * 签到
     *
     * @param context
     * @param userId
     * @return
     */
    public static ApiResult signIn(Context context, String userId) {
        ApiResult ret = null;
        try{
            String endpoint = ServerConfig.getServerUrl(context);
            JSONObject botBodyParam = new JSONObject();
            botBodyParam.put("userId", userId);
            HttpRequest httpRequest = new HttpRequest(endpoint.concat(SIGN_IN_URL));
            httpRequest.setJson(botBodyParam);
            // The response is parsed into a LevelInfo and returned, or null on a caught exception.
            ret = ApiClient.execute(context, httpRequest, LevelInfo.PARSER);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }
}
