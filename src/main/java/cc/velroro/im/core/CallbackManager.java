/*
 * Sets the package-private contract for keeping connector status callbacks per package name and
 * passing them connection, error, authentication and message events; every method is abstract, so
 * subclasses supply all behavior.
 */
package cc.velroro.im.core;

import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.ArrayList;

abstract class CallbackManager
{
	abstract void killAll();
	
	abstract void register(String packageName, ConnectorStatusCallback callback);

	abstract void unregister(String packageName, ConnectorStatusCallback callback);

	/**
	 * Each notify method returns a boolean whose meaning the subclass defines.
	 */
	abstract boolean notifyConnected(String packageName);
	
	abstract boolean notifyError(String packageName, IExceptionHolder e);
	
	abstract boolean notifyAuthenticated(String packageName, boolean authenticated, IExceptionHolder e);

	abstract boolean notifyMessageReceived(String packageName, IXMPPMessage message);
	
	abstract boolean notifyMessagesReceived(String packageName, ArrayList<IXMPPMessage> messages);
}
