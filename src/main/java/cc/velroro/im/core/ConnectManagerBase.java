/*
 * Manages per-package XMPP connections and turns Smack connection events and incoming stanzas into
 * client notifications. Subclasses supply the connection store through getConnection and implement
 * login, logout and reconnect; the status checks here all read the ConnectionEntry it returns.
 * Every connection shares one streamHandler that wraps its socket streams in decrypting and
 * encrypting streams. A ConnectionEventListener bound to one package name forwards each event to
 * the CallbackManager and asks the ConnectorService to schedule a check or a reconnect. Received
 * stanzas go first to the onStanza hook and then to the callbacks.
 */
package cc.velroro.im.core;

import android.text.TextUtils;

import app.im.DecryptInputStream;
import app.im.EncryptOutputStream;

import cc.velroro.im.xmpp.IXMPPMessage;

import hk.taldazo.common.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPInputOutputStream;
import org.jivesoftware.smack.packet.NotificationIQPacket;
import org.jivesoftware.smack.packet.Stanza;

abstract class ConnectManagerBase
{
	/**
	 * One instance is shared by every connection this manager creates, and it is built with both
	 * encryption and decryption flags set to true.
	 */
	protected final CryptoStreamHandler streamHandler = new CryptoStreamHandler(true, true);;
	
	public abstract boolean hasActiveConnections();
	
	public abstract boolean isAnyConnected();
	
	public abstract boolean isConnecting();
	
	public abstract boolean login(String packageName, IConnectParameter connectParameter, IUserParameter userParameter);
		
	abstract void logout(String packageName);

	public abstract void reconnectAll();
	
	public abstract boolean reauthenticateAll();
	
	abstract boolean isAuthenticated(String packageName);
	
	protected abstract ConnectionEntry getConnection(String packageName);
	
	/**
	 * Returns zero by default; subclasses can override it to give a per-package delay.
	 */
	protected long getDelay(final String packageName)
	{
		return 0;
	}
	
	/**
	 * The two flags are only read by the isDecryptEnabled and isEncryptEnabled overrides. The
	 * stream factory methods do not read them and always return wrapped streams.
	 */
	protected static class CryptoStreamHandler extends XMPPInputOutputStream
	{
		private final boolean encryptEnabled;
		private final boolean decryptEnabled;
		
		CryptoStreamHandler(boolean encryptEnabled, boolean decryptEnabled)
		{
			this.encryptEnabled = encryptEnabled;
			this.decryptEnabled = decryptEnabled;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.XMPPInputOutputStream#isDecryptEnabled()
		 */
		@Override
		public boolean isDecryptEnabled() 
		{
			return decryptEnabled;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.XMPPInputOutputStream#isEncryptEnabled()
		 */
		@Override
		public boolean isEncryptEnabled() 
		{
			return encryptEnabled;
		}
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.XMPPInputOutputStream#getInputStream(java.io.InputStream)
		 */
		@Override
		public InputStream getInputStream(InputStream originStream) throws IOException
		{
			return new DecryptInputStream(originStream);
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.XMPPInputOutputStream#getOutputStream(java.io.OutputStream)
		 */
		@Override
		public OutputStream getOutputStream(OutputStream originStream) throws IOException
		{
			return new EncryptOutputStream(originStream);
		}
	}
	
	/**
	 * A null userParameter gives null rather than an empty map. Values that are null or empty are
	 * skipped, since TextUtils.isEmpty is true for both. The LinkedHashMap keeps insertion order,
	 * and the ext params are added last, so an ext key such as "appkey" overwrites the built-in
	 * entry. For example, deviceToken "abc" with every other field empty and ext params {k=v}
	 * gives {deviceToken=abc, k=v}.
	 */
	protected Map<String, String> buildExtras(IUserParameter userParameter)
	{
		if (null == userParameter) return null;
		Map<String, String> extras = new LinkedHashMap<String, String>();
		if (!TextUtils.isEmpty(userParameter.getDeviceToken())) {
			extras.put("deviceToken", userParameter.getDeviceToken());
		}
		if (!TextUtils.isEmpty(userParameter.getAuthToken())) {
			extras.put("authtoken", userParameter.getAuthToken());
		}
		if (!TextUtils.isEmpty(userParameter.getAppKey())) {
			extras.put("appkey", userParameter.getAppKey());
		}
		if (!TextUtils.isEmpty(userParameter.getChannelCode())) {
			extras.put("marketid", userParameter.getChannelCode());
		}
		if (!TextUtils.isEmpty(userParameter.getVersionName())) {
			extras.put("version", userParameter.getVersionName());
		}
		if (!TextUtils.isEmpty(userParameter.getPushType())) {
			extras.put("pushtype", userParameter.getPushType());
		}
		if (!TextUtils.isEmpty(userParameter.getDeviceId())) {
			extras.put("deviceid", userParameter.getDeviceId());
		}
		if (!TextUtils.isEmpty(userParameter.getLanguage())) {
			extras.put("language", userParameter.getLanguage());
		}
		if (null != userParameter.getExtParams()
				&& userParameter.getExtParams().size() > 0) {
			extras.putAll(userParameter.getExtParams());
		}
		return extras;
	}
	
	/**
	 * Copies the loose arguments into a new IConnectParameter and returns whatever login returns
	 * for it.
	 */
	public boolean loginWithParams(final String packageName, final String accountName, final String password, final String domain, final String serviceName, final int port, final IUserParameter userParameter)
	{
		final IConnectParameter connectParameter = new IConnectParameter();
		connectParameter.setName(accountName);
		connectParameter.setPassword(password);
		connectParameter.setDomain(domain);
		connectParameter.setServiceName(serviceName);
		connectParameter.setPort(port);
		return this.login(packageName, connectParameter, userParameter);
	}

	/**
	 * Returns false when there is no entry for the package, when the entry holds no connection, or
	 * when the connection is not authenticated.
	 */
	public boolean isLoggedIn(String packageName)
	{
		final ConnectionEntry connection = getConnection(packageName);
		return null != connection 
			&& null != connection.connection 
			&& connection.connection.isAuthenticated();
	}

	public boolean isConnected(String packageName)
	{
		final ConnectionEntry connection = getConnection(packageName);
		return null != connection 
			&& null != connection.connection 
			&& connection.connection.isConnected();
	}
	
	/**
	 * Makes the same checks as isConnected. It is true only when an entry and its connection both
	 * exist and the connection reports it is connected.
	 */
	protected boolean isConnectionAlive(final String packageName)
	{
		boolean alive = true;
		final ConnectionEntry connection = getConnection(packageName);
		if (null == connection) 
			alive = false;
		else if (null == connection.connection || !connection.connection.isConnected())
			alive = false;
		return alive;
	}
	
	/**
	 * Called for every stanza the listener processes, before the message callbacks run. The
	 * message argument is non-null only for a notification that carries exactly one message.
	 */
	protected void onStanza(final String packageName, final Stanza stanza, IXMPPMessage message)
	{
		// override me
	}	
	
	/**
	 * Holds the package name for one connection, so every connection event and stanza is reported
	 * under that package.
	 */
	protected static class ConnectionEventListener implements ConnectionListener, StanzaListener
	{
		private static final String TAG = "XMPPConnectionListenerHolder";
		private XMPPConnection connection;
		private String packageName;
		private final CallbackManager callbackManager;
		private final ConnectorService service;
		private final ConnectManagerBase owner;

		public ConnectionEventListener(
				final ConnectorService service,
				final String packageName, 
				final XMPPConnection connection, 
				final ConnectManagerBase owner, 
				final CallbackManager callbackManager)
		{
			super();
			this.connection = connection;
			this.packageName = packageName;
			this.callbackManager = callbackManager;
			this.service = service;
			this.owner = owner;
		}

		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#connected(org.jivesoftware.smack.XMPPConnection)
		 */
		@Override
		public void connected(XMPPConnection connection)
		{
			LogUtil.d(TAG, "connected#packageName=" + packageName + ";connection=" + connection.getHost());
			// On a fresh connection it schedules a check with false and then reports the
			// connection to that package's callbacks.
			service.scheduleCheck(false);
			callbackManager.notifyConnected(packageName);
		}

		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#authenticated(org.jivesoftware.smack.XMPPConnection, boolean)
		 */
		@Override
		public void authenticated(XMPPConnection connection, boolean resumed)
		{
			LogUtil.d(TAG, "authenticated");
			// Always reports success with no error, whatever the resumed flag is.
			callbackManager.notifyAuthenticated(packageName, true, null);
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
		 */
		@Override
		public void connectionClosed()
		{
			LogUtil.d(TAG, "connectionClosed");
			// A normal close is still reported as an error, with a null holder, and a reconnect is
			// scheduled.
			callbackManager.notifyError(packageName, null);
			service.scheduleReconnect(true);	
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java.lang.Exception)
		 */
		@Override
		public void connectionClosedOnError(Exception e)
		{
			LogUtil.e(TAG, "connectionClosedOnError", e);
			// The cause's message is wrapped in an IError with ERROR_CODE_1 so it can be passed to
			// the callbacks.
			IExceptionHolder exception = new IExceptionHolder();
			exception.setException(new IError(IError.ERROR_CODE_1, e.getMessage()));
			callbackManager.notifyError(packageName, exception);
			service.scheduleReconnect(true);
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#reconnectionSuccessful()
		 */
		@Override
		public void reconnectionSuccessful()
		{
			LogUtil.d(TAG, "reconnectionSuccessful");
			service.scheduleCheck(false);
			callbackManager.notifyConnected(packageName);
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#reconnectingIn(int)
		 */
		@Override
		public void reconnectingIn(int seconds)
		{
			// Only logged; callbacks are not told about the countdown.
			LogUtil.d(TAG, "reconnectingIn#seconds=" + seconds);
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.ConnectionListener#reconnectionFailed(java.lang.Exception)
		 */
		@Override
		public void reconnectionFailed(Exception e)
		{
			LogUtil.e(TAG, "reconnectionFailed", e);
			// Schedules another reconnect but sends no error callback.
			service.scheduleReconnect(true);			
		}

		/*
		 * (non-Javadoc)
		 * @see org.jivesoftware.smack.StanzaListener#processPacket(org.jivesoftware.smack.packet.Stanza)
		 */
		@Override
		public void processPacket(Stanza stanza)
			throws SmackException.NotConnectedException
		{
			// A notification with exactly one message is parsed and sent to both onStanza and
			// notifyMessageReceived. With more than one, onStanza gets null and the whole list
			// goes to notifyMessagesReceived. A count of zero reaches neither onStanza nor the
			// callbacks. Any other stanza goes only to onStanza, with null.
			if (stanza instanceof NotificationIQPacket) {
				final NotificationIQPacket message = (NotificationIQPacket)stanza;
				if (message.getMessageCount() == 1) {
					final IXMPPMessage parsedMessage = MessageParser.fromMap(message.getMessageList().get(0));
					owner.onStanza(packageName, stanza, parsedMessage);
					callbackManager.notifyMessageReceived(packageName, parsedMessage);
				} else if (message.getMessageCount() > 0) {
					owner.onStanza(packageName, stanza, null);
					callbackManager.notifyMessagesReceived(packageName, MessageParser.fromNotification(message));
				}
			} else {
				owner.onStanza(packageName, stanza, null);
			}
		}
	}
}
