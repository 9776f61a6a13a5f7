/*
 * Keeps the connector service running while ConnectionStore holds any connection. It reacts to
 * boot, unlock, charger, connectivity and the service's own polling-alarm broadcasts. A running
 * service gets a ping intent, and a stopped one is started with a bare intent. When no connections
 * remain and the alarm fires while the service runs, the service is stopped and the alarm
 * cancelled. All three helpers address the service through the same package-scoped action intent.
 */
package cc.velroro.im.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import hk.taldazo.common.log.LogUtil;
import app.util.AlarmUtil;
import app.util.ToastUtil;

/**
 * 注册一些消息上来后需要重新连接的Intent过滤项
 */
public class ConnectorReceiver extends BroadcastReceiver
{

    private static final String TAG = "ConnectorReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        LogUtil.d(TAG, "onReceive$action="+action);
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action) // 充电
                || Intent.ACTION_POWER_DISCONNECTED.equals(action) // 放电

                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || "cc.velroro.im.action.MESSAGE".equals(action)) // AlarmManager
        {
            final ConnectionStore store = new ConnectionStore(context);
            if (store.hasConnections())
            {
                // The service is looked up by its class name to decide between pinging it and
                // starting it.
                if (ToastUtil.isServiceRunning(context, ConnectorService.class.getName()))
                {
                    pingConnector(context);
                }
                else
                {
                    startConnector(context);
                }
            }
            else if ("cc.velroro.im.action.MESSAGE".equals(action)
                    && ToastUtil.isServiceRunning(context, ConnectorService.class.getName()))
            {
                // Only the alarm action stops the service. Other broadcasts arriving with no
                // stored connections do nothing and never start the service.
                stopConnector(context);
                // 接收到了连接广播
                // 但是已经没有活动的连接
                // 就结束连接资源并关闭广播
                AlarmUtil.cancelAlarm(context, action);
            }
        }
    }

    /**
     * 检查连接
     *
     * @param context
     */
    private static void pingConnector(Context context)
    {
        final String packageName = context.getPackageName();
        final Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
        serviceIntent.setPackage(packageName);
        // The PING extra makes onStartCommand run checkConnectionNow instead of logging in or
        // reconnecting.
        serviceIntent.putExtra("PING", true);
        context.startService(serviceIntent);
    }

    /**
     * 启动连接服务
     *
     * @param context
     */
    private static void startConnector(Context context)
    {
        final String packageName = context.getPackageName();
        final Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
        serviceIntent.setPackage(packageName);
        // With no extras, onStartCommand reconnects every connection.
        context.startService(serviceIntent);
    }

    /**
     * 结束连接服务
     *
     * @param context
     */
    private static void stopConnector(Context context)
    {
        final String packageName = context.getPackageName();
        final Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
        serviceIntent.setPackage(packageName);
        // Stopping the service runs its onDestroy, which drops the client callbacks and cancels
        // the alarm if no connection is active.
        context.stopService(serviceIntent);
    }
}
