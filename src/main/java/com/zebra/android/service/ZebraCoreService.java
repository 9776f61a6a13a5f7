/*
 * Keeps an instant-messaging connection running inside a sticky foreground service and turns
 * incoming messages into notifications, dialogs and alerts. onCreate starts a heartbeat alarm
 * aimed at ZebraReceiver, binds an IMClient whose listener feeds messages in, and registers for
 * connectivity changes. Messages arrive either from that listener on the IM channel or as
 * parcelables in start intents on the PUSH channel. Both paths go through processMessage and then
 * the XmppMessageHandler. processMessage handles forced logout, commands and accepted friend
 * requests, then chooses a notification, upgrade dialog or sound alert based on screen state,
 * message type and circle settings.
 */
package com.zebra.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import cc.velroro.im.ChatListener;
import cc.velroro.im.IMClient;
import cc.velroro.im.core.IExceptionHolder;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.IXMPPMessage.MessageType;
import cc.velroro.im.xmpp.DeliveryChannel;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.ui.DialogActivity;
import com.zebra.android.xmpp.XmppMessageHandler;

import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Navigator;
import app.data.session.Session;

import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import app.util.AlarmUtil;
import app.util.ToastUtil;

import hk.taldazo.common.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZebraCoreService extends Service {

    private static final String TAG = "ZebraCoreService";
    private static final int NOTIFICATION_ID = 18882;
    private IMClient imClient;
    /**
     * Built once in onCreate. onDestroy passes this same intent to AlarmUtil.cancelAlarm, so the
     * alarm it cancels is the one started with it.
     */
    private Intent heartbeatIntent;
    private PowerManager powerManager;
    private NotificationHelper notifier;
    private XmppMessageHandler messageDispatcher;
    /**
     * Session for the logged-in user, read for the user id, the login state and the first-run and
     * sound-alert settings.
     */
    protected SettingsApi account;
    /**
     * Created when the service is constructed, which is on the main thread, so posted work runs
     * there. shutdown and the delayed upgrade dialog both use it.
     */
    private final Handler handler = new Handler();
    private final BroadcastReceiver connectivityReceiver = new ZebraReceiver();
    /**
     * Only the two message callbacks do work; the connection and error callbacks just log or do
     * nothing.
     */
    private ChatListener imListener = new ChatListener() {

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onStatusChanged(boolean isAvailable, IExceptionHolder status) {
            LogUtil.i(TAG, "CloudIMConnectEventListener#onLoginResponsed");
        }

        @Override
        public void onMessage(IXMPPMessage msg) {
            dispatchMessage(msg, DeliveryChannel.IM);
        }

        @Override
        public void onMessages(List<IXMPPMessage> msgs) {
            dispatchMessages(msgs, DeliveryChannel.IM);
        }

        @Override
        public void onError(IExceptionHolder status) {
            LogUtil.i(TAG, "CloudIMConnectEventListener#onServiceDisconnected");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        account = Navigator.getSession(this);
        messageDispatcher = new XmppMessageHandler(this, account);
        // The heartbeat intent targets ZebraReceiver, with an action built from the package name
        // so it is specific to this app.
        heartbeatIntent = new Intent(this, ZebraReceiver.class);
        String action = getPackageName() + ".action.IM";
        heartbeatIntent.setAction(action);
        AlarmUtil.startAlarm(this, heartbeatIntent, 180000);
        // The client reports to imListener, which routes every message through dispatchMessage on
        // the IM channel.
        imClient = IMClient.create(this, imListener);
        imClient.bind();
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
        // Connectivity broadcasts go to a ZebraReceiver instance, which onDestroy unregisters.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        notifier = new NotificationHelper(this, account);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The three extras are checked independently, so one intent can carry a message under
        // either key and a list at the same time. All of them are dispatched as PUSH, in that
        // order.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            IXMPPMessage xMessage = extras.getParcelable("XMPP_DATA");
            if (xMessage != null) {
                dispatchMessage(xMessage, DeliveryChannel.PUSH);
            }

            xMessage = extras.getParcelable("cloudconstant_data");
            if (xMessage != null) {
                dispatchMessage(xMessage, DeliveryChannel.PUSH);
            }

            ArrayList<IXMPPMessage> list = extras.getParcelableArrayList("XMPP_DATA_ARRAY");
            if (list != null) {
                dispatchMessages(list, DeliveryChannel.PUSH);
            }
        }

        // startForeground runs on every start command; on API 18 and above, ZebraAssistService is
        // started just before it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.startForeground(NOTIFICATION_ID, new Notification());
        }
        else {
            Intent intent1 = new Intent(this, ZebraAssistService.class);
            this.startService(intent1);
            startForeground(NOTIFICATION_ID, new Notification());
        }
        // START_STICKY lets the system recreate the service after it is killed, and the intent may
        // then be null. In that case the check above skips dispatch, but the foreground setup
        // still runs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        notifier.unregister();
        // The IM client is unbound with true only when the user is logged out. The heartbeat alarm
        // is cancelled only then too, so a logged-in user's alarm outlives the service.
        if (imClient != null) {
            imClient.unbind(!Session.isLoggedIn(account));
            imClient = null;
        }
        if (!Session.isLoggedIn(account)) {
            AlarmUtil.cancelAlarm(this, heartbeatIntent);
        }
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Posts to the main-thread handler so that disconnect, logout, the relogin prompt and stopSelf
     * run in order there, from whatever thread calls this. With clearConnection false the
     * connection is not disconnected here and is only unbound in onDestroy. An exception is
     * printed, and the remaining steps are skipped.
     */
    public void shutdown(final boolean clearConnection) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (imClient != null && clearConnection) {
                        imClient.disconnect();
                    }
                    Session.logout(ZebraCoreService.this, account);
                    Session.showRelogin(ZebraCoreService.this);
                    stopSelf();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each message is first handled one by one by processMessage, then the whole list goes to the
     * dispatcher in a single batch call.
     */
    private void dispatchMessages(List<IXMPPMessage> list, DeliveryChannel channel) {
        for (IXMPPMessage message : list) {
            processMessage(message, channel);
        }
        messageDispatcher.processMessageBatch(list, channel);
    }

    private void dispatchMessage(IXMPPMessage message, DeliveryChannel channel) {
        processMessage(message, channel);
        // Runs even when processMessage returned early, for example after an exclusive-login
        // shutdown or a handled command.
        messageDispatcher.processSingleMessage(message, channel);
    }

    ////////////// dispatch message //////////////
    protected void processMessage(final IXMPPMessage msg, final DeliveryChannel channel) {
        // System messages keep sound on. For all other messages, the dispatcher's handleIncoming
        // result decides whether a notification or alert may sound.
        boolean isSound = true;
        if (MessageType.SYSTEM == msg.getType()) {
            // A system message titled "exclusivelogin" logs the user out without disconnecting
            // first, and skips everything below.
            if ("exclusivelogin".equals(msg.getTitle())) {
                shutdown(false);
                return;
            }

            // A system command that the dispatcher consumed needs no notification.
            if (messageDispatcher.handleCommand(msg, channel)) {
                return;
            }
        }
        else {
            isSound = messageDispatcher.handleIncoming(msg, channel);
        }

        final String alert;
        // Null content becomes an empty string, so neither the prefix check nor the dialog text
        // ever sees null.
        if (msg.getContent() == null) {
            alert = "";
        }
        else {
            alert = msg.getContent();
        }

        // A verify message starting with "#Accept#" updates the sender's contact. The cached
        // contact's relation is set to 0 if it exists, and the sender's status is synced either
        // way.
        if (msg.getType() == MessageType.VERIFY && alert.startsWith("#Accept#")) {
            String friendId = msg.getSender();
            ContactUser friend = ContactRepository.getContact(this, account, friendId);
            if (friend != null) {
                friend.setRelation(0);
            }
            ContactSyncer.updateContactStatus(this, account, friendId);
        }

        // The user counts as present only when the screen is on and the keyguard is not locked.
        boolean foreground = powerManager.isScreenOn() && !ToastUtil.isKeyguardLocked(this);
        // When the user is away, or for any system message that reaches this point, the notifier
        // shows the message if isSound allows. No sound alert from the last branch is scheduled in
        // this case.
        if (!foreground || MessageType.SYSTEM == msg.getType()) {
            if (isSound) {
                notifier.onMessage(msg);
            }
        }
        else if ("level".equals(msg.getMessageType())) {
            final String topActivity = ToastUtil.getTopActivityName(this);
            if (topActivity == null) {
                if (isSound) {
                    notifier.onMessage(msg);
                }
            }
            else {
                // On these two screens the dialog waits 2000 ms on the handler instead of opening
                // at once.
                if (topActivity.contains("PostMovementActivity")
                        || topActivity.contains("CircleCreateActivity")) {
                    final String contentForDialog = alert;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogActivity.startUpgradeDialog(ZebraCoreService.this, contentForDialog);
                        }
                    }, 2000);
                }
                else {
                    DialogActivity.startUpgradeDialog(this, alert);
                }
            }
        }
        else if (notifier.shouldNotify(msg)) {
            notifier.cancelNotification();
            if (isSound && (account.isFirstRun() || account.isSoundAlert())) {
                String me = Session.getUserId(account);
                if (me != null) {
                    if (msg.getGroupId() != null) {
                        // A "dynamic" group message whose JSON content names the current user as
                        // "userid" is the user's own post and gets no alert. Content that cannot
                        // be parsed is logged and treated as coming from someone else.
                        if ("dynamic".equals(msg.getMessageType())) {
                            try {
                                JSONObject json = new JSONObject(msg.getContent());
                                boolean fromMe = me.equals(json.optString("userid"));
                                if (fromMe) {
                                    return;
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // For a cached circle, an alert needs notification flag 1, and a dynamic
                        // message also needs dynamic flag 1. For example, a dynamic message with
                        // notification flag 1 and dynamic flag 0 gets no alert, and notification
                        // flag 0 blocks alerts for every message.
                        CircleInfo circle = ContactRepository.getCircle(this, account, msg.getGroupId());
                        if (circle != null) {
                            if (circle.getNotificationFlag() == 1 && "dynamic".equals(msg.getMessageType())) {
                                if (circle.getDynamicFlag() != 1) {
                                    return;
                                }
                            }
                            if (circle.getNotificationFlag() == 1) {
                                notifier.scheduleAlert();
                            }
                        }
                        else {
                            // When the circle is not cached, the lookup runs on a worker. It reads
                            // the stored circle and fetches it through CircleActions when it is
                            // missing or not flagged.
                            ThreadPools.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String me = Session.getUserId(account);
                                    if (me != null) {
                                        CircleInfo local = CircleDao.findCircleById(ZebraCoreService.this, me, msg.getGroupId());
                                        if (local == null || !local.isFlagged()) {
                                            local = CircleActions.getCircleInfo(ZebraCoreService.this, me, msg.getGroupId());
                                        }
                                        // Since && binds tighter than ||, an alert is scheduled
                                        // when no circle can be found at all. It is also scheduled
                                        // when the notification flag is 1 and the message is
                                        // either not dynamic or has dynamic flag 1.
                                        if (local == null || local.getNotificationFlag() == 1
                                                && (!"dynamic".equals(msg.getMessageType()) || local.getDynamicFlag() == 1)) {
                                            notifier.scheduleAlert();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // Non-group messages that pass the checks above always schedule an alert.
                        notifier.scheduleAlert();
                    }
                }
            }
        }
    }
}
