/* Stand-in for the Xiaomi MiPush SDK, which is not served: the app's push receiver base. MiPushClient's
 * broadcasts (ACTION_RECEIVE) are handed to the callback of their kind. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(MiPushClient.EXTRA_KIND);
        Object message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
        if (MiPushClient.KIND_REGISTER.equals(kind)) {
            onCommandResult(context, (MiPushCommandMessage) message);
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        } else if (MiPushClient.KIND_PASS_THROUGH.equals(kind)) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        } else if (MiPushClient.KIND_ARRIVED.equals(kind)) {
            onNotificationMessageArrived(context, (MiPushMessage) message);
        } else if (MiPushClient.KIND_CLICKED.equals(kind)) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
