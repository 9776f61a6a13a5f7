/*
 * A long-running service that owns the connection manager, the client callback registry and a
 * background handler thread that schedules connection checks and reconnects. onCreate builds these
 * and starts an alarm that sends the polling action to ConnectorReceiver every three minutes. The
 * receiver then pings this service, and the ping reaches checkConnectionNow. Start and bind
 * intents carrying the connector action can log a package in or out. A start without extras, or a
 * null intent, reconnects everything. Clients use the binder to connect, query state and register
 * status callbacks, all keyed by package name.
 */
package cc.velroro.im.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

import app.util.AlarmUtil;
import app.util.ToastUtil;

/**
 * 与远程交互的服务组件
 */
public class ConnectorService extends Service
{

    private static final String TAG = "ConnectorService";

    /**
     * 连接管理
     */
    private ConnectManagerBase connector;

    /**
     * Holds each package's ConnectorStatusCallback. It is emptied with killAll in onDestroy.
     */
    private CallbackManager callbackManager;

    /**
     * Runs on its own HandlerThread, so checks and reconnects never block the service's main
     * thread.
     */
    private ConnectionHandler handler;

    private Intent alarmIntent;

    private final ConnectorBinder binder = new ConnectorBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();

        HandlerThread thread = new HandlerThread("velroro.cc");
        thread.start();
        // handleMessage runs on the new thread's looper, which onDestroy quits.
        handler = new ConnectionHandler(this, thread.getLooper());

        // Created before the connector because XmppConnectManager takes it as an argument.
        callbackManager = new SimpleXmppCallbackManager(this);

        connector = new XmppConnectManager(this, callbackManager);

        // 轮询时间3分钟每次
        alarmIntent = new Intent(this, ConnectorReceiver.class);
        alarmIntent.setAction("cc.velroro.im.action.MESSAGE");
        // The interval is 1000 * 60 * 3 = 180000 ms.
        AlarmUtil.startAlarm(this, alarmIntent, 1000 * 60 * 3);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The callbacks are dropped before the connections are checked.
        callbackManager.killAll();

        // 如果没有活动连接就立即关闭轮询
        if (!connector.hasActiveConnections())
        {
            // The alarm stays active while connections remain, so ConnectorReceiver can later
            // start the service again.
            AlarmUtil.cancelAlarm(this, alarmIntent);
        }
        // The connection thread started in onCreate ends with the service.
        handler.getLooper().quit();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Only the connector action gets the binder. Other intents get null, and binding with them
        // yields no connection.
        if ("cc.velroro.im.core.IConnector".equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                // Extras come from the bind intent itself. IMClient.bind sends none, so this
                // login/logout path is for callers that attach them.
                if (extras.getBoolean("IM_LOGOUT"))
                {
                    // The intent's package is the key for the connection to log out.
                    connector.logout(intent.getPackage());
                }
                else
                {
                    IConnectParameter connectParameter = extras.getParcelable("IM_CONNECT_PARAMETER");
                    IUserParameter userParameter = extras.getParcelable("IM_USER_PARAMETER");
                    if (connectParameter != null && userParameter != null)
                    {
                        connector.login(intent.getPackage(), connectParameter, userParameter);
                    }
                }
            }
            return binder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returns the default, false, so onRebind is never called on a later bind.
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            if ("cc.velroro.im.core.IConnector".equals(intent.getAction()))
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    boolean logout = extras.getBoolean("IM_LOGOUT");
                    boolean ping = extras.getBoolean("PING");
                    // Logout takes priority over ping, and ping takes priority over login.
                    if (logout)
                    {
                        connector.logout(intent.getPackage());
                    }
                    else if (ping)
                    {
                        checkConnectionNow();
                    }
                    else
                    {
                        IConnectParameter connectParameter = extras.getParcelable("IM_CONNECT_PARAMETER");
                        IUserParameter userParameter = extras.getParcelable("IM_USER_PARAMETER");
                        if (connectParameter != null && userParameter != null)
                        {
                            connector.login(intent.getPackage(), connectParameter, userParameter);
                        }
                    }
                }
                else
                {
                    // An intent with the action but no extras reconnects every connection. This is
                    // what IMClient.startConnector and ConnectorReceiver's start intent send.
                    connector.reconnectAll();
                }
            }
        }
        else
        {
            // A null intent arrives when the system restarts this sticky service after its process
            // was killed.
            connector.reconnectAll();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // case the null-intent branch handles.
        return START_STICKY;
    }

    /**
     * getDelay(null) is read as a last-activity timestamp. If it is positive and at least 375000
     * ms (6 min 15 s) old, the result depends on isAuthenticated. Otherwise any live connection is
     * enough. For example, activity 400000 ms ago leads to the isAuthenticated check.
     */
    private boolean checkConnection()
    {
        long lastActivityTime = connector.getDelay(null);
        if (lastActivityTime > 0 && System.currentTimeMillis() - lastActivityTime >= 375000.0)
        {
            return connector.isAuthenticated(null);
        }
        return connector.isAnyConnected();
    }

    /**
     * The result of reauthenticating every connection decides whether the handler schedules
     * another check.
     */
    private boolean isSessionAlive()
    {
        return connector.reauthenticateAll();
    }

    void cancelCheck()
    {
        handler.cancelCheck();
    }

    void cancelReconnect()
    {
        handler.cancelReconnect();
    }

    /**
     * If a connection attempt is still running, an immediate check is queued. Otherwise an
     * immediate reconnect is queued.
     */
    void checkConnectionNow()
    {
        if(connector.isConnecting())
        {
            this.scheduleCheck(true);
        }
        else
        {
            this.scheduleReconnect(true);
        }
    }

    void scheduleCheck(boolean now)
    {
        handler.scheduleCheck(now);
    }

    void scheduleReconnect(boolean now)
    {
        handler.scheduleReconnect(now);
    }

    /**
     * Handles two message kinds, checks and reconnects, on the background looper. Holding the
     * service only weakly means queued messages do not keep a destroyed service reachable.
     */
    private static class ConnectionHandler extends Handler
    {

        private final static int CHECK_WHAT = 1;

        private final static int RECONNECT_WHAT = 2;

        /**
         *每隔2分30秒检测一次连接状态
         */
        private final static int CHECK_DELAY = 2*60*1000+30*1000;

        /**
         * 每隔20秒重新连接一次
         */
        private final static int RECONNECT_DELAY = 20000;

        /**
         * handleMessage ignores a message when this has been cleared.
         */
        private final WeakReference<ConnectorService> serviceRef;

        private ConnectionHandler(final ConnectorService service, final Looper looper)
        {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        /**
         * An immediate request drops any queued check and enqueues one at once. A non-immediate
         * request adds a 150000 ms delayed check only when a check message is already queued.
         */
        public void scheduleCheck(boolean now)
        {
            if(now)
            {
                if (hasMessages(CHECK_WHAT))
                {
                    removeMessages(CHECK_WHAT);
                }
                sendEmptyMessage(CHECK_WHAT);
            }
            else if(hasMessages(CHECK_WHAT))
            {
                sendEmptyMessageDelayed(CHECK_WHAT, CHECK_DELAY);
            }
        }

        /**
         * Works like scheduleCheck, using the 20000 ms reconnect delay instead.
         */
        public void scheduleReconnect(boolean now)
        {
            if(now)
            {
                if (hasMessages(RECONNECT_WHAT))
                {
                    removeMessages(RECONNECT_WHAT);
                }
                sendEmptyMessage(RECONNECT_WHAT);
            }
            else if(hasMessages(RECONNECT_WHAT))
            {
                sendEmptyMessageDelayed(RECONNECT_WHAT, RECONNECT_DELAY);
            }
        }

        /**
         * Removes every queued check message, whether delayed or immediate.
         */
        public void cancelCheck()
        {
            removeMessages(CHECK_WHAT);
        }

        public void cancelReconnect()
        {
            removeMessages(RECONNECT_WHAT);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ConnectorService service = serviceRef.get();
            if (service != null)
            {
                if (msg.what == CHECK_WHAT)
                {
                    if (service.checkConnection())
                    {
                        scheduleCheck(false);
                    }
                    else
                    {
                        // When the check fails, every connection is reauthenticated. Checks
                        // continue only if that succeeds.
                        if (service.isSessionAlive())
                        {
                            scheduleCheck(false);
                        }
                    }
                }
                else if (msg.what == RECONNECT_WHAT)
                {
                    // When ToastUtil reports no network, the reconnect is skipped and only a check
                    // is scheduled.
                    if (!ToastUtil.isNetworkAvailable(service))
                    {
                        scheduleCheck(false);
                    }
                    else if (service.isSessionAlive())
                    {
                        scheduleCheck(false);
                    }
                }
            }
        }
    }

    /**
     * An inner class so it can reach connector and callbackManager. Each method passes the call
     * on, keyed by the caller's package name.
     */
    private class ConnectorBinder extends IConnector.Stub
    {

        @Override
        public boolean connect(String packageName, final String xmppName,
                final String xmppPassword, final String domainHost, final String gatewayJid,
                final int port, final IUserParameter parameter, final IExceptionHolder exception) throws RemoteException
        {
            try
            {
                // Any failure returns false. If the caller supplied a holder, an IError with
                // ERROR_CODE_1 and the exception's message is placed in it. IMClient passes null,
                // so for it the error is only printed.
                return connector.loginWithParams(packageName, xmppName, xmppPassword,
                        domainHost, gatewayJid, port, parameter);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                if (exception != null)
                {
                    exception.setException(new IError(IError.ERROR_CODE_1, ex.getMessage()));
                }
            }
            return false;
        }

        @Override
        public boolean hasConnection(String packageName) throws RemoteException
        {
            // hasConnection maps to isConnectionAlive, isReady to isLoggedIn, and isConnected to
            // isConnected.
            return connector.isConnectionAlive(packageName);
        }

        @Override
        public boolean isReady(String packageName) throws RemoteException
        {
            return connector.isLoggedIn(packageName);
        }

        @Override
        public boolean isConnected(String packageName) throws RemoteException
        {
            return connector.isConnected(packageName);
        }

        @Override
        public void addListener(String packageName, ConnectorStatusCallback callback) throws RemoteException
        {
            callbackManager.register(packageName, callback);
        }

        @Override
        public void removeListener(String packageName, ConnectorStatusCallback callback) throws RemoteException
        {
            callbackManager.unregister(packageName, callback);
        }

        @Override
        public void disconnect(String packageName) throws RemoteException
        {
            // A disconnect is carried out as a logout of that package's connection.
            connector.logout(packageName);
        }
    }

}
