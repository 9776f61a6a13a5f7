/* Stand-in for the Xiaomi MiPush SDK, which is not served: a plain push-service client. The push
 * service it talks to is a stand-in inside the app's API stand-in, at the address of the app's
 * server setting (system property "zebra.api.url"); with no setting no push service is reachable,
 * so nothing registers. Registering gets an id there; the messages queued for that id are then
 * fetched every half second and handed to the app's PushMessageReceiver (the receiver declared
 * for ACTION_RECEIVE), notification messages shown in the notification bar first. */
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** The push client's calls, under the SDK's short names. */
public class MiPushClient {
    /** The broadcast the push service sends the app's receiver; extras EXTRA_KIND and EXTRA_MESSAGE. */
    public static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_KIND = "mipush_kind";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String KIND_REGISTER = "register";
    static final String KIND_PASS_THROUGH = "passthrough";
    static final String KIND_ARRIVED = "arrived";
    static final String KIND_CLICKED = "clicked";

    private static final String PREFS = "mipush_standin";
    private static final String CHANNEL = "mipush";
    private static final long POLL_MILLIS = 500;
    private static int nextNotifyId = 1;
    /** The id whose messages are being fetched; a new registration ends the earlier fetching. */
    private static String polledRegId;

    private MiPushClient() {
    }

    /** The registration id, or null before a registration succeeded. */
    public static String j(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", null);
    }

    /** Registers for push with the app id and key; the result reaches the receiver as a "register" command. */
    public static void a(Context context, final String appId, String appKey) {
        final String server = System.getProperty("zebra.api.url");
        if (server == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If this fails, no result reaches the receiver, while the SDK reports a register
                // command with a non-zero result code.
                try {
                    JSONObject request = new JSONObject();
                    request.put("appId", appId);
                    request.put("package", app.getPackageName());
                    final String regId = post(server + "/push/register.do", request).getString("regId");
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
                    final MiPushCommandMessage result = new MiPushCommandMessage("register", regId, 0);
                    synchronized (MiPushClient.class) {
                        polledRegId = regId;
                    }
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            send(app, KIND_REGISTER, result);
                        }
                    });
                    poll(app, server, regId);
                } catch (Exception e) {
                    // No push service answered: stays unregistered, as without a network.
                }
            }
        }, "mipush-standin");
        thread.setDaemon(true);
        thread.start();
    }

    /** Removes the alias: none is set by this app, so there is nothing to remove. */
    public static void b(Context context, String alias) {
    }

    /** Removes the user account: none is set by this app, so there is nothing to remove. */
    public static void c(Context context, String account) {
    }

    /** Fetches the id's queued messages until the service stops answering or another id is registered. */
    private static void poll(final Context app, String server, String regId) throws Exception {
        while (true) {
            synchronized (MiPushClient.class) {
                if (!regId.equals(polledRegId)) {
                    return;
                }
            }
            JSONObject request = new JSONObject();
            request.put("regId", regId);
            JSONArray messages = post(server + "/push/pull.do", request).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                final JSONObject queued = messages.getJSONObject(i);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        deliver(app, queued);
                    }
                });
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    /** A pass-through message goes to the receiver; a notification message is shown, then reported arrived. */
    private static void deliver(Context app, JSONObject queued) {
        MiPushMessage message = new MiPushMessage(queued.optString("content"), queued.optString("topic", null),
                queued.optString("alias", null), queued.optString("title"), queued.optString("description"));
        if (!"notification".equals(queued.optString("kind"))) {
            send(app, KIND_PASS_THROUGH, message);
            return;
        }
        int id;
        synchronized (MiPushClient.class) {
            id = nextNotifyId++;
        }
        Intent click = receiverIntent(app, KIND_CLICKED, message);
        PendingIntent tap = PendingIntent.getBroadcast(app, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, CHANNEL);
        } else {
            builder = new Notification.Builder(app);
        }
        int icon = app.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
        send(app, KIND_ARRIVED, message);
    }

    private static Intent receiverIntent(Context app, String kind, Serializable message) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(app.getPackageName());
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    private static void send(Context app, String kind, Serializable message) {
        app.sendBroadcast(receiverIntent(app, kind, message));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        in.close();
        JSONObject reply = new JSONObject(new String(data.toByteArray(), "UTF-8"));
        if (reply.optInt("errno") != 0) {
            throw new IllegalStateException(reply.optString("message"));
        }
        return reply;
    }
}
