package com.zebra.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.session.Navigator;
import app.data.session.Session;

import cc.velroro.im.core.ConnectorReceiver;

/**
 * Keeps the IM connection alive: on the core service's 3-minute heartbeat alarm
 * (&lt;package&gt;.action.IM) and on connectivity changes, while a user is logged in, it keeps
 * ZebraCoreService running and hands the IM library its own keep-alive check. Messages the IM
 * service broadcasts while no client is bound (&lt;package&gt;.action.IMMESSAGE, extras XMPP_DATA
 * or XMPP_DATA_ARRAY) are handed to ZebraCoreService, which reads those extras.
 */
public class ZebraReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no logged-in user, the broadcast is ignored and the core service is not started.
        if (Session.getUser(Navigator.getSession(context)) == null) {
            return;
        }
        Intent service = new Intent(context, ZebraCoreService.class);
        if ((context.getPackageName() + ".action.IMMESSAGE").equals(intent.getAction())) {
            // IM messages are passed on with all their extras and skip the keep-alive step below.
            context.startService(service.putExtras(intent));
            return;
        }
        context.startService(service);
        // The IM library's receiver is called directly with its own action instead of through a
        // broadcast.
        new ConnectorReceiver().onReceive(context, new Intent("cc.velroro.im.action.MESSAGE"));
    }
}
