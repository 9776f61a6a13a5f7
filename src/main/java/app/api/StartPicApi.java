/*
 * Requests the start picture asynchronously. It posts the base URL plus the start-pic path with a
 * fixed picSize of "S", and hands AdvInfo.CREATOR and the caller's handler and callback to
 * ApiClient.executeAsync. An Exception while building the request is only printed.
 */
package app.api;

import android.content.Context;
import android.os.Handler;

import app.http.BaseCallback;
import app.http.HttpRequest;

import com.zebra.android.adv.AdvInfo;
import com.zebra.android.util.ServerConfig;

import org.json.JSONObject;

public class StartPicApi {
    private final static String STARTPIC_PATH = "/Application/Activity/getStartPicUrl.do";

    public static void fetchStartPic(Context context, Handler handler, BaseCallback callback) {
        try {
            String server = ServerConfig.getBaseUrl(context);
            JSONObject j = new JSONObject();
            j.put("picSize", "S");

            HttpRequest req = new HttpRequest(server.concat(STARTPIC_PATH));
            req.setJson(j);

            ApiClient.executeAsync(context, req, AdvInfo.CREATOR, handler, callback);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
