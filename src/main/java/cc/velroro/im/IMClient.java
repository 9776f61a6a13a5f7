/*
 * Lets an app start, bind to and call the connector service in its own package through its AIDL
 * interface. The static methods start the service, with or without login parameters, or drop this
 * package's stored connection. An instance binds, registers its callback once onServiceConnected
 * hands over the binder, and passes each callback event on to the ChatListener until unbind clears
 * it. Login, disconnect, ping and isConnected do nothing, or return false, until that binder has
 * arrived. Every remote call uses the package name as its key, and any failure is only printed.
 */
package cc.velroro.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import cc.velroro.im.core.ConnectionStore;
import cc.velroro.im.core.ConnectorStatusCallback;
import cc.velroro.im.core.IConnectParameter;
import cc.velroro.im.core.IConnector;
import cc.velroro.im.core.IExceptionHolder;
import cc.velroro.im.core.IUserParameter;
import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.List;

/**
 * 聊天逻辑控制
 */
public class IMClient
{

    private static final String TAG = "CloudIMUtil";

    /**
     * The parameters are attached only when both are non-null. Without extras, the service's
     * onStartCommand takes its reconnect-all branch instead of logging in.
     */
    public static void startConnectorWithParams(Context context, IConnectParameter connectParameter,
            IUserParameter userParameter)
    {
        String packageName = context.getPackageName();
        Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
        // Android 5.0 and later refuse implicit service intents that name no package, so the
        // intent is limited to this app's own service.
        serviceIntent.setPackage(packageName);
        if (connectParameter != null && userParameter != null)
        {
            Bundle bundle = new Bundle();
            // These keys must match the ones ConnectorService reads in onStartCommand and onBind.
            bundle.putParcelable("IM_CONNECT_PARAMETER", connectParameter);
            bundle.putParcelable("IM_USER_PARAMETER", userParameter);
            serviceIntent.putExtras(bundle);
        }
        context.startService(serviceIntent);
    }

    /**
     * Sends no extras, so the service reconnects all of its connections instead of logging one in.
     */
    static void startConnector(Context context)
    {
        String packageName = context.getPackageName();
        Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
        serviceIntent.setPackage(packageName);
        context.startService(serviceIntent);
    }

    /**
     * Works only on ConnectionStore and never contacts the service. Once the store is empty,
     * ConnectorReceiver's alarm branch stops a running service.
     */
    public static void logout(Context context)
    {
        String packageName = context.getPackageName();
        ConnectionStore store = new ConnectionStore(context);
        store.removeConnection(packageName);
    }

    /**
     * Set in onServiceConnected. Every remote call first checks it for null, which covers the time
     * before binding completes.
     */
    private IConnector service;

    /**
     * True only after bindService has succeeded. It guards against binding twice and against
     * unbinding a connection that was never bound.
     */
    private boolean bound;

    private final Context context;

    /**
     * Not final, because unbind sets it to null so that later callback events are dropped.
     */
    private ChatListener listener;

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // Turns the binder into an IConnector, either as a proxy to another process or as the
            // local object.
            service = IConnector.Stub.asInterface(binder);
            try
            {
                final String packageName = context.getPackageName();
                // The callback is registered only here, so no events arrive before the binding has
                // completed.
                service.addListener(packageName, callback);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            try
            {
                final String packageName = context.getPackageName();
                // The system calls this when the service's process ends unexpectedly. The remote
                // call may then fail, and a failure is only printed.
                service.removeListener(packageName, callback);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives events from the service. When they come from another process, they run on a binder
     * thread, so the listener is not called on the main thread.
     */
    private final ConnectorStatusCallback callback = new ConnectorStatusCallback.Stub()
    {
        @Override
        public void onConnected() throws RemoteException
        {
            // ChatListener has no connected callback; readiness reaches it through onStatusChanged.
        }

        @Override
        public void onError(final IExceptionHolder error) throws RemoteException
        {
            // Each method checks for null because unbind may clear the listener while events are
            // still arriving.
            if (listener != null)
            {
                listener.onError(error);
            }
        }

        @Override
        public void onStatusChanged(final boolean isReady, final IExceptionHolder reason)
                throws RemoteException
        {
            if (listener != null)
            {
                listener.onStatusChanged(isReady, reason);
            }
        }

        @Override
        public void onMessage(final IXMPPMessage message) throws RemoteException
        {
            if (listener != null)
            {
                listener.onMessage(message);
            }
        }

        @Override
        public void onMessages(final List<IXMPPMessage> messages) throws RemoteException
        {
            if (listener != null)
            {
                listener.onMessages(messages);
            }
        }
    };

    /**
     * Private, so instances are made through create.
     */
    private IMClient(final Context context, final ChatListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public static IMClient create(final Context context,
            final ChatListener listener)
    {
        return new IMClient(context, listener);
    }

    /**
     * A call made while already bound returns true without binding again. BIND_AUTO_CREATE creates
     * the service if it is not running, and false means the system could not bind.
     */
    public boolean bind()
    {
        if (!bound)
        {
            final String packageName = context.getPackageName();
            final Intent serviceIntent = new Intent("cc.velroro.im.core.IConnector");
            serviceIntent.setPackage(packageName);
            bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
        return bound;
    }

    /**
     * The listener is cleared first so that nothing reaches it during teardown. With disconnect
     * true, the callback is also removed and the service logs this package out before the unbind.
     */
    public void unbind(boolean disconnect)
    {
        // 清除监听器
        this.listener = null;

        if (disconnect)
        {
            if (service != null)
            {
                try
                {
                    final String packageName = context.getPackageName();
                    service.removeListener(packageName, callback);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
            disconnect();
        }
        // Unbinds only when bind succeeded; bound is reset so a later bind call rebinds.
        if (bound)
        {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * 检查连接
     */
    public void ping()
    {
        // Asks the service whether this package's connection is alive. The answer is not returned,
        // and failures are only printed.
        if (service != null)
        {
            try
            {
                final String packageName = context.getPackageName();
                service.hasConnection(packageName);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录到服务器
     *
     * @param xmppName
     * @param xmppPassword
     * @param domainHost
     * @param gatewayJid
     * @param port
     * @param userParameter
     */
    public void login(String xmppName, String xmppPassword, String domainHost,
            String gatewayJid, int port, IUserParameter userParameter)
    {
        if (service != null)
        {
            try
            {
                final String packageName = context.getPackageName();
                // Passes null as the exception holder, so the service cannot report an error back
                // here, and the boolean result is ignored.
                service.connect(packageName, xmppName, xmppPassword, domainHost,
                        gatewayJid, port, userParameter, null);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登出
     */
    public void disconnect()
    {
        if (service != null)
        {
            try
            {
                final String packageName = context.getPackageName();
                service.disconnect(packageName);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否连接
     *
     * @return
     */
    public boolean isConnected()
    {
        // Backed by the service's isReady, which reports the logged-in state rather than a bare
        // socket connection. Returns false when unbound or when the remote call fails.
        if (service != null)
        {
            try
            {
                final String packageName = context.getPackageName();
                return service.isReady(packageName);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }
}
