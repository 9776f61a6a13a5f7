/*
 * Sends privacy visibility settings. setVisibleAsync queues a per-circle setting and turns the
 * type string into a module code. setVisible writes one account-level field, named by
 * VisibilityKey, as 1 or 0, and getVisible reads these settings back. Every method posts a JSON
 * body to the domain plus a fixed path through ApiClient, and prints any exception instead of
 * throwing it.
 */
package app.api;

import android.content.Context;
import android.os.Handler;

import com.zebra.android.util.ServerConfig;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;

import org.json.JSONObject;

public class VisibilityApi {

    private static final String visiblePath = "/Application/circle/visible.do";
    private static final String setVisiblePath = "/Auth/account/setVisible.do";
    private static final String getVisiblePath = "/Auth/account/getVisible.do";

    /**
     * Any other visibleType leaves "module" out and still sends the request.
     */
    public static void setVisibleAsync(Context context, String visibleType, String userId,
                                       String circleId, int radioValue, Handler handler, BaseCallback l) {
        try {
            JSONObject object = new JSONObject();
            object.put("userid", userId);
            // "IS_CIRCLE_VISIBLE" maps to module "L" and "IS_MEMBER_VISIBLE" to "M". A null
            // visibleType throws a NullPointerException here, which the catch below prints, so
            // nothing is sent.
            if (visibleType.equals("IS_CIRCLE_VISIBLE")) {
                object.put("module", "L");
            } else if (visibleType.equals("IS_MEMBER_VISIBLE")) {
                object.put("module", "M");
            }

            object.put("circle_id", circleId);
            object.put("visible", radioValue);

            String domain = ServerConfig.getDomain(context);
            String url = domain.concat(visiblePath);
            HttpRequest request = new HttpRequest(url);
            request.setJson(object);
            // The tag is the visibleType string itself, not the request path.
            request.setTag(visibleType);
            ApiClient.executeAsync(context, request,null,handler,l);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each constant carries the exact JSON key sent to the server; the strings must stay as
     * written, for example PHOTO's key.
     */
    public enum VisibilityKey {
        ID("idvisible"),
        NUM("numvisible"),
        PHOTO("phtotsvisible"),
        CIRCLE("hotroomsvisible"),
        ACTIVITY("activityvisible"),
        LOCATION("localvisible"),

        ;

        private String key;

        private VisibilityKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static ApiResult setVisible(Context context, String userId, VisibilityKey k, boolean visible) {
        try {
            JSONObject object = new JSONObject();
            object.put("userid", userId);
            // The boolean is sent as 1 or 0. For example, userId "7" with LOCATION and true sends
            // {"userid":"7","localvisible":1}.
            object.put(k.getKey(), visible?1:0);

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(setVisiblePath));
            request.setJson(object);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ApiResult getVisible(Context context, String userId) {
        try {
            JSONObject object = new JSONObject();
            // With a null userId, "userid" is left out and the body carries only what ApiClient
            // adds.
            if (userId != null) {
                object.put("userid", userId);
            }

            String domain = ServerConfig.getDomain(context);
            HttpRequest request = new HttpRequest(domain.concat(getVisiblePath));
            request.setJson(object);
            return ApiClient.execute(context, request, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
