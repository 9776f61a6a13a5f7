/*
 * Friend-related calls: uploading the phone's contacts, listing friends, sending, accepting and
 * rejecting friend requests, deleting friends, editing the blacklist and remarks, and fetching
 * nearby users. Each one builds a JSON body, creates an HttpRequest for the domain plus a fixed
 * path and hands it to an ApiClient method with an optional parser and tag. uploadContacts is the
 * only asynchronous call; it returns nothing and reports through a Handler and callback. The other
 * calls return an ApiResult directly, or null when an exception is caught. getNearbyFriends posts
 * nothing and only reads by URL and key.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;

import com.zebra.android.bo.Contact;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserPageListEntry;
import com.zebra.android.util.ServerConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友相关API
 */
public class FriendApi {
    /**
     * All of these paths sit under "/Auth" and are appended to the domain as written.
     */
    private static final String contactUploadPath = "/Auth/contact/upload.do";// 上传联系人
    private static final String contactUploadV3Path = "/Auth/contact/uploadv3.do";
    private static final String friendListPath = "/Auth/social/im/getfriendList.do";// 获取好友列表
    private static final String deleteBuddyPath = "/Auth/social/im/delBuddy.do";// 删除好友
    private static final String buddyRequestPath = "/Auth/social/im/buddyReq.do";// 发送好友请求
    private static final String buddyResponsePath = "/Auth/social/im/buddyResp.do";// 响应好友请求
    private static final String mobBlacklistPath = "/Auth/social/im/mobBlacklist.do";// 管理黑名单
    private static final String blacklistPath = "/Auth/social/im/getBlacklist.do";// 获取黑名单列表
    private static final String remarkPath = "/Auth/social/im/remark.do";// 更新好友备注
    private static final String nearbyFriendsPath = "/Auth/social/im/getNearbyFriends.do";

    /**
     * 上传联系人
     *
     * @param contacts key: number value: contact(name,number)
     */
    public static void uploadContacts(Context context, String userid,
            String telnumber, String inform,
            Map<String, Contact> contacts,
                                       Handler handler, BaseCallback callback) {
        // An exception while building the body is only printed, so in that case this method never
        // calls the callback; otherwise executeAsync delivers the result through handler and
        // callback.
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("telnumber", telnumber);//本机的电话号码
            // inform is left out when it is null or empty, rather than sent as an empty string.
            if (!TextUtils.isEmpty(inform)) {
                pm.put("inform", inform);
            }
            JSONArray ca = new JSONArray();
            // The map key supplies the number and the Contact only its name; for example, key
            // "555" mapped to a contact named "Ann" becomes {"name":"Ann","number":"555"}. A null
            // value in the map throws, and the whole upload is abandoned.
            for (String s : contacts.keySet()) {
                JSONObject contact = new JSONObject();
                contact.put("name", contacts.get(s).getName());
                contact.put("number", s);//手机上通讯录中的号码
                ca.put(contact);
            }
            pm.put("contact_list", ca);
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(contactUploadPath));
            // The request tag is the path string itself.
            request.setTag(contactUploadPath);
            request.setJson(pm);
            // Execute
            ApiClient.executeAsync(context, request, null, handler, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A synchronous variant that takes a list: both name and number come from each Contact, and
     * the reply is parsed with ContactUser.jsonCreator under "user_list".
     */
    public static ApiResult uploadContactsV3(Context context, String userid,
                                           String telnumber,
                                           List<Contact> contacts,
                                           boolean isIncre, boolean isInform) {
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("telnumber", telnumber);//本机的电话号码
            // False flags leave the fields out instead of sending a negative value: only
            // "incre_flag":"Y" and "inform":"yes" are ever written.
            if (isIncre) {
                pm.put("incre_flag", "Y");
            }
            if (isInform) {
                pm.put("inform", "yes");
            }
            JSONArray ca = new JSONArray();
            // An empty list still sends the request, with an empty contact_list array.
            for (Contact info : contacts) {
                JSONObject contact = new JSONObject();
                contact.put("name", info.getName());
                contact.put("number", info.getNumber());
                ca.put(contact);
            }
            pm.put("contact_list", ca);

            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(contactUploadV3Path));
            request.setTag(contactUploadV3Path);
            request.setJson(pm);
            // Execute
            return ApiClient.executeWithTag(context, request,
                    ContactUser.jsonCreator, "user_list");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取好友列表
     */
    public static ApiResult getFriendList(Context context, String userid) {
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            // This endpoint takes the camel-case key "userId", while most other calls here send
            // "userid".
            pm.put("userId", userid);
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(friendListPath));
            request.setJson(pm);

            // The friend entries are read from the "friend_list" field with
            // ContactUser.jsonCreator.
            return ApiClient.executeWithTag(context, request,
                    ContactUser.jsonCreator, "friend_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 接收好友请求
     */
    public static ApiResult acceptBuddyRequest(Context context,
                                               String requestid, String userid) {
        // Shares the buddyResp endpoint with rejectBuddyRequest; only the "action" value, "accept"
        // here, differs.
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("requestid", requestid);
            pm.put("action", "accept");
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(buddyResponsePath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拒绝好友请求
     */
    public static ApiResult rejectBuddyRequest(Context context,
                                               String requestid, String userid) {
        // Same body as acceptBuddyRequest except that "action" is "reject".
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("requestid", requestid);
            pm.put("action", "reject");
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(buddyResponsePath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送好友请求
     */
    public static ApiResult sendBuddyRequest(Context context, String userid,
                                             String requestid, String user_name, String authtext) {
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            // The sender's own id goes first, the id of the user asked to be a friend second.
            pm.put("userid", userid);
            pm.put("requestid", requestid);
            // A null user_name or authtext leaves that key out, because JSONObject.put removes a
            // key whose value is null.
            pm.put("user_name", user_name);
            pm.put("authtext", authtext);
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(buddyRequestPath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除好友
     */
    public static ApiResult deleteBuddy(Context context, String userid,
                                        String buddyid) {
        // The body holds only the caller's userid and the buddyid to remove; no parser is passed.
        try {
            String domain = ServerConfig.getDomain(context);
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("buddyid", buddyid);
            // Prepare request
            HttpRequest request = new HttpRequest(
                    domain.concat(deleteBuddyPath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 管理黑名单
     *
     * @param isIncr true 加入黑名单, false 取消黑名单
     */
    public static ApiResult updateBlacklist(Context context, String userid,
                                            String blackid, boolean isIncr) {
        // isIncr true sends action "add" and false sends "delete", both to the same mobBlacklist
        // endpoint.
        try {
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("blackid", blackid);
            if (isIncr) {
                pm.put("action", "add");
            } else {
                pm.put("action", "delete");
            }

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(
                    domain.concat(mobBlacklistPath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询黑名单
     */
    public static ApiResult getBlacklist(Context context, String userid) {
        try {
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(blacklistPath));
            request.setJson(pm);

            // Blacklisted users are parsed with User.PARSER from the "blacklist" field.
            return ApiClient.executeWithTag(context, request, User.PARSER,
                    "blacklist");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新好友备注名
     */
    public static ApiResult updateBuddyRemark(Context context, String userid,
                                              String buddyid, String remark) {
        // Passing a null remark drops the "remark" key from the body, because JSONObject.put
        // removes a key whose value is null.
        try {
            // Prepare parameter map
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("buddyid", buddyid);
            pm.put("remark", remark);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(remarkPath));
            request.setJson(pm);

            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取附近好友
     */
    public static ApiResult getNearbyFriends(Context context, String userid,
                                             int pageSize) {
        // Posts nothing and has no try block; it only reads through ApiClient.readCache by URL and
        // key.
        String domain = ServerConfig.getDomain(context);
        String url = domain.concat(nearbyFriendsPath);
        // Cache key example: pageSize 20 and userid "42" give "20_42"; a null userid gives "20".
        // This matches the key built in getNearbyFriendsPage.
        String cacheKey = String.valueOf(pageSize);
        if (userid != null)
            cacheKey = cacheKey + "_" + userid;
        return ApiClient.readCache(context, url, UserPageListEntry.PARSER, cacheKey);
    }

    /**
     * 分页获取附近好友
     */
    public static ApiResult getNearbyFriendsPage(Context context,
                                                 String userid, DelimitedRecord location, int cityId,
                                                 long lastId, int pageSize) {
        try {
            String domain = ServerConfig.getDomain(context);

            JSONObject pm = new JSONObject();
            // As with getFriendList, the key here is camel-case "userId".
            if (userid != null)
                pm.put("userId", userid);
            if (location != null) {
                // The location's longitude and latitude are sent; empty values are left out.
                if (!TextUtils.isEmpty(location.getLongitude()))
                    pm.put("longitude", location.getLongitude());
                if (!TextUtils.isEmpty(location.getLatitude()))
                    pm.put("latitude", location.getLatitude());
            }
            // cityId and lastId are sent only when positive: cityId 0, lastId 0 and pageSize 20
            // give {"pageSize":20} plus any location fields, and lastId 100 adds "lastId":100.
            if (cityId > 0)
                pm.put("cityId", cityId);
            if (lastId > 0)
                pm.put("lastId", lastId);
            pm.put("pageSize", pageSize);

            HttpRequest request = new HttpRequest(
                    domain.concat(nearbyFriendsPath));
            // The tag is the path string, as in the contact uploads.
            request.setTag(nearbyFriendsPath);
            request.setJson(pm);
            // The key is built the same way as in getNearbyFriends, from pageSize and then userid.
            String cacheKey = String.valueOf(pageSize);
            if (userid != null)
                cacheKey = cacheKey + "_" + userid;
            // The last argument is true only when lastId is exactly 0; a negative lastId is also
            // left out of the body but gives false.
            return ApiClient.executeConditional(context, request,
                    UserPageListEntry.PARSER, cacheKey, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
