/*
 * Builds JSON request bodies for group operations and posts them to fixed paths joined onto the
 * domain from ServerConfig.getDomain. Every method fills a JSONObject, creates an HttpRequest for
 * domain plus path and attaches the JSON; setGroupNickname, getGroupMemberNickname and the two
 * removal methods then pass the request to ApiClient.execute. The removal and query methods share
 * one endpoint: their arguments go into a single object inside a "context" array, and an
 * "oper_type" value picks the action. Any exception is printed and the method returns null, so
 * callers must treat null as failure.
 */
package app.api;

import android.content.Context;

import app.http.ApiResult;
import app.http.HttpRequest;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMemberNickName;
import com.zebra.android.util.ServerConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleGroupApi {
    /**
     * Each path is appended with String.concat to the domain exactly as written, so nothing
     * inserts a separator between them.
     */
    private static final String groupNicknamePath = "/Application/social/confgroup/mygroupnickname.do";
    private static final String editGroupInfoPath = "/Application/social/confgroup/editgroupinfo.do";
    /**
     * Shared endpoint for member removal and group queries; the "oper_type" field in the body
     * selects which action the server performs.
     */
    private static final String confGroupPath = "/Application/social/confgroup/confgroup.do";
    private static final String groupMemberNicknamePath = "/Application/social/confgroup/getGroupMemberNickname.do";

    /**
     * Values for the "oper_type" field, package-private so other classes in app.api can reuse
     * them; this class sends only the delete and query values.
     */
    static final String addOperType = "add";
    static final String deleteOperType = "delete";
    static final String updateOperType = "update";
    static final String queryOperType = "query";
    static final String privateOperType = "private";

    /**
     * Sends group_id, userid and nick_name in one flat object and passes null as the parser,
     * unlike getGroupMemberNickname, which supplies one.
     */
    public static ApiResult setGroupNickname(Context context, String userid,
                                             String groupId, String nickName) {
        try {
            JSONObject pm = new JSONObject();
            pm.put("group_id", groupId);
            pm.put("userid", userid);
            pm.put("nick_name", nickName);
            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(groupNicknamePath));
            request.setJson(pm);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both userid and reqUserid are sent with the group id, and the response is parsed with
     * CircleMemberNickName.PARSER.
     */
    public static ApiResult getGroupMemberNickname(Context context, String userid, String groupId,
                                                   String reqUserId) {
        try {
            JSONObject pm = new JSONObject();
            pm.put("userid", userid);
            pm.put("reqUserid", reqUserId);
            pm.put("group_id", groupId);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(groupMemberNicknamePath));
            request.setJson(pm);
            return ApiClient.execute(context, request, CircleMemberNickName.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies id, name and type from the CircleInfo into a flat body; a null circle throws at the
     * first getter, which the catch turns into a null result.
     */
    public static ApiResult editGroupInfo(Context context, String userId, CircleInfo circle) {

        try {
            JSONObject pm = new JSONObject();
            pm.put("userid", userId);
            pm.put("group_id", circle.getCircleId());
            pm.put("group_name", circle.getName());
            pm.put("group_type", circle.getCircleType());
            // The boolean from isAllowAddMember is sent as the JSON boolean "grant", so the field
            // is always present, as true or false.
            if (circle.isAllowAddMember()) {
                pm.put("grant", true);
            } else {
                pm.put("grant", false);
            }
            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(editGroupInfoPath));
            request.setJson(pm);
            return null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Example body for userId "7" and groupId "g1":
     * {"oper_type":"delete","context":[{"userid":"7","group_id":"g1"}]}.
     */
    public static ApiResult removeGroupMember(Context context, String userId, String groupId) {
        try {
            JSONObject pm = new JSONObject();
            pm.put("oper_type", deleteOperType);
            JSONArray c = new JSONArray();
            JSONObject co = new JSONObject();
            co.put("userid", userId);
            co.put("group_id", groupId);
            c.put(co);
            pm.put("context", c);
            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(confGroupPath));
            request.setJson(pm);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same delete body as removeGroupMember, but group_id holds every id from gids joined
     * into one comma-separated string.
     */
    public static ApiResult removeGroupMembers(Context context, String userId, List<String> gids) {
        try {

            StringBuilder builder = new StringBuilder();
            for (String value : gids) {
                // A comma goes before every value except the first, so ["a","b","c"] gives
                // "a,b,c"; an empty list gives "" and the request is still sent, while a null list
                // throws and yields null.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(value);
            }
            JSONObject pm = new JSONObject();
            pm.put("oper_type", deleteOperType);
            JSONArray c = new JSONArray();
            JSONObject co = new JSONObject();
            co.put("userid", userId);
            co.put("group_id", builder.toString());
            c.put(co);
            pm.put("context", c);
            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(confGroupPath));
            request.setJson(pm);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The query body's context entry carries only the userid, with no group filter.
     */
    public static ApiResult queryGroups(Context context, String userId) {
        try {
            JSONObject pm = new JSONObject();
            pm.put("oper_type", queryOperType);
            JSONArray c = new JSONArray();
            JSONObject co = new JSONObject();
            co.put("userid", userId);
            c.put(co);
            pm.put("context", c);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(confGroupPath));
            request.setJson(pm);

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike removeGroupMembers, ids are sent as an array of {"id": gid} objects rather than a
     * comma-joined string.
     */
    public static ApiResult queryGroupsByIds(Context context, String userId, List<String> gids) {
        try {
            JSONArray ids = new JSONArray();
            for (String gid : gids) {
                JSONObject idObject = new JSONObject();
                idObject.put("id", gid);
                ids.put(idObject);
            }
            // An empty gids list returns null before any body or request is built.
            if(ids.length() == 0){
                return null;
            }
            JSONObject pm = new JSONObject();
            pm.put("oper_type", queryOperType);
            JSONArray c = new JSONArray();
            JSONObject co = new JSONObject();
            co.put("userid", userId);
            co.put("group_id", ids);
            c.put(co);
            pm.put("context", c);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(confGroupPath));
            request.setJson(pm);

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
