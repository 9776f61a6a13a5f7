/*
 * Keeps a RemoteCallbackList of ConnectorStatusCallback for each package and broadcasts
 * connection, authentication, error and message events to that package's callbacks. Each notify
 * method returns true only when at least one callback was registered for the package. For incoming
 * messages, if no callback is registered, it falls back to an Android broadcast intent aimed at
 * that package.
 */
package cc.velroro.im.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cc.velroro.im.xmpp.IXMPPMessage;

import hk.taldazo.common.log.LogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class XmppCallbackManager extends CallbackManager
{
	private static final String TAG = "XmppCallbackManager";
	/**
	 * A ConcurrentHashMap allows lock-free lookups. Only creating a new list takes the lock on the
	 * map.
	 */
	private final Map<String , RemoteCallbackList<ConnectorStatusCallback>> listeners = new ConcurrentHashMap<String ,RemoteCallbackList<ConnectorStatusCallback>>();
	private final Context context;
	
	XmppCallbackManager(Context context)
	{
		super();
		this.context = context;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#register(java.lang.String, cc.velroro.im.core.ConnectorStatusCallback)
	 */
	@Override
	void register(String packageName, ConnectorStatusCallback callback)
	{
		// Null callbacks are ignored.
		if (null == callback) return;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		// This is double-checked creation. Re-reading under the map lock stops two threads
		// registering the same package from each making a list, where one list would replace the
		// other and drop its callbacks.
		if (null == list) {
			synchronized (listeners) {
				list = listeners.get(packageName);
				if (null == list) {
					list = new RemoteCallbackList<ConnectorStatusCallback>();
					listeners.put(packageName, list);
				}
			}
		}
		list.register(callback);
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#unregister(java.lang.String, cc.velroro.im.core.ConnectorStatusCallback)
	 */
	@Override
	void unregister(String packageName, ConnectorStatusCallback callback)
	{
		if (null == callback)
			return;
		// Unregistering the last callback leaves an empty list in the map.
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			list.unregister(callback);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#killAll()
	 */
	@Override
	void killAll()
	{
		if (listeners.size() > 0) {
			// Takes a snapshot of the values, kills each list so all its callbacks are
			// unregistered, then clears the map.
			Object[] collections = listeners.values().toArray();
			for (Object object : collections) {
				((RemoteCallbackList<?>)object).kill();
			}
			listeners.clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#notifyConnected(java.lang.String)
	 */
	@Override
	boolean notifyConnected(String packageName)
	{
		boolean notified = false;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			// beginBroadcast and finishBroadcast must be paired and cannot overlap on the same
			// list. The lock on the list makes concurrent notifications for a package run one at a
			// time.
			synchronized (list) {
				int number = list.beginBroadcast();
				for (int i = 0 ; i < number ; i++) {
					try {
						list.getBroadcastItem(i).onConnected();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				list.finishBroadcast();
				// True means callbacks were present, not that every call succeeded.
				notified = number > 0 ? true : false;
			}
		}
		return notified;
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#notifyError(java.lang.String, cc.velroro.im.core.IExceptionHolder)
	 */
	@Override
	boolean notifyError(String packageName, IExceptionHolder e)
	{
		boolean notified = false;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			synchronized (list) {
				final int number = list.beginBroadcast();
				for (int i = 0; i < number; i++) {
					try {
						list.getBroadcastItem(i).onError(e);
					} catch (RemoteException cause) {
						cause.printStackTrace();
					}
				}
				list.finishBroadcast();
				notified = number > 0 ? true : false;
			}
		}
		return notified;
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#notifyAuthenticated(java.lang.String, boolean, cc.velroro.im.core.IExceptionHolder)
	 */
	@Override
	boolean notifyAuthenticated(String packageName, boolean authenticated, IExceptionHolder e)
	{
		boolean notified = false;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			synchronized (list) {
				final int number = list.beginBroadcast();
				for (int i = 0; i < number; i++) {
					try {
						// Both the authenticated flag and the error holder are passed through
						// unchanged to onStatusChanged.
						list.getBroadcastItem(i).onStatusChanged(authenticated, e);
					} catch (RemoteException ex) {
						ex.printStackTrace();
					}
				}
				list.finishBroadcast();
				notified = number > 0 ? true : false;
			}	
		}
		return notified;
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#notifyMessageReceived(java.lang.String, cc.velroro.im.xmpp.IXMPPMessage)
	 */
	@Override
	boolean notifyMessageReceived(final String packageName, final IXMPPMessage message)
	{
		boolean notified = false;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			synchronized (list) {
				final int numberOfReceivers = list.beginBroadcast();
				LogUtil.d(TAG, "notifyMessageReceived#number=" + numberOfReceivers);
				for (int i = 0; i < numberOfReceivers; i++) {
					try {
						list.getBroadcastItem(i).onMessage(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				list.finishBroadcast();
				notified = numberOfReceivers > 0 ? true : false;
			}
		}
		// This fallback covers both a missing list and an empty one. For package "com.x" the
		// intent action is "com.x.action.IMMESSAGE", and setPackage limits delivery to that
		// package. The message goes under "XMPP_DATA", and the method still returns false.
		if (!notified) {
			final String action = packageName + ".action.IMMESSAGE";
			LogUtil.d(TAG, "notifyMessageReceived#action=" + action + ";message=" + message);
			final Intent intent = new Intent(action);
			final Bundle bundle = new Bundle();
			bundle.putParcelable("XMPP_DATA", message);
			intent.putExtras(bundle);
			intent.setPackage(packageName);
			context.sendBroadcast(intent);
		}		
		return notified;
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.CallbackManager#notifyMessagesReceived(java.lang.String, java.util.ArrayList)
	 */
	@Override
	boolean notifyMessagesReceived(final String packageName, final ArrayList<IXMPPMessage> messages)
	{
		boolean notified = false;
		RemoteCallbackList<ConnectorStatusCallback> list = listeners.get(packageName);
		if (null != list) {
			synchronized (list) {
				final int number = list.beginBroadcast();
				for (int i = 0; i < number; i++) {
					try {
						list.getBroadcastItem(i).onMessages(messages);
					} catch (RemoteException cause) {
						cause.printStackTrace();
					}
				}
				list.finishBroadcast();
				notified = number > 0 ? true : false;
			}
		}
		// This is the same fallback as the single-message case, but the list goes under
		// "XMPP_DATA_ARRAY".
		if (!notified) {
			final String action = packageName + ".action.IMMESSAGE";
			LogUtil.d(TAG, "notifyMessageReceived#action=" + action + ";messages=" + messages);
			final Intent intent = new Intent(action);
			final Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("XMPP_DATA_ARRAY", messages);
			intent.putExtras(bundle);
			intent.setPackage(packageName);
			context.sendBroadcast(intent);
		}
		return notified;
	}

}
