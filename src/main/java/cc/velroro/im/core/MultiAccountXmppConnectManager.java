/*
 * Keeps one XMPP connection per client package name and logs each one in on a shared background
 * pool. login returns at once and hands the work to startLogin. startLogin registers or resets the
 * map entry, saves it through the connection store, then builds, connects and authenticates a new
 * TCP connection under one of three striped locks before writing it into the entry. reconnectAll
 * and reauthenticateAll walk snapshots of the map and call login again for accounts that are
 * missing, dropped or stored. logout removes an account from both the store and the map.
 */
package cc.velroro.im.core;

import hk.taldazo.common.log.LogUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

class MultiAccountXmppConnectManager extends ConnectManagerBase
{
	private static final String TAG = "XmppConnectManager";
	/**
	 * Keyed by package name. Pool threads in startLogin and caller threads read this map without
	 * holding the object lock; only the check-and-insert in startLogin is synchronized.
	 */
	private final Map<String , ConnectionEntry> connections  = new ConcurrentHashMap<String, ConnectionEntry>();
	private final CallbackManager callbackManager;
	private final ConnectorService service;
	private final ConnectionStore connectionStore;
	/**
	 * A zero-length array handed to toArray so the snapshot has the right element type; each loop
	 * works on such a copy of the map's values.
	 */
	private final ConnectionEntry[] EMPTY_ARRAY = {};
	/**
	 * Static, so all instances share it: two threads on a single-core device and three otherwise.
	 * Logins beyond that number wait in the pool's queue.
	 */
	private static Executor executor;
	/**
	 * Striped locks. An entry's toString hash picks one of these three, so two attempts for the
	 * same package never run at once, while different packages run in parallel unless they land on
	 * the same stripe.
	 */
	private static final Object[] LOCKS = new Object[] { new Object(), new Object(), new Object()  };
	
	static {
		if (Runtime.getRuntime().availableProcessors() == 1) {
			executor = Executors.newFixedThreadPool(2);
		} else {
			executor = Executors.newFixedThreadPool(3);
		}
	}
	
	public MultiAccountXmppConnectManager(ConnectorService service, CallbackManager callbackManager)
	{
		this.service = service;
		this.connectionStore = new ConnectionStore(service);
		this.callbackManager = callbackManager;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#hasActiveConnections()
	 */
	@Override
	public boolean hasActiveConnections()
	{
		// Answers from the connection store rather than from the in-memory map or the live state
		// of any connection.
		return connectionStore.hasConnections();
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#reconnectAll()
	 */
	@Override
	public void reconnectAll()
	{
		if (connections.size() > 0) {
			// The snapshot keeps the loop over a fixed set of entries while login or logout change
			// the map concurrently.
			final ConnectionEntry[] activeConnections = connections.values().toArray(EMPTY_ARRAY);
			for (ConnectionEntry entry : activeConnections) {
				if (null != entry.connection && !entry.connection.isConnected()) {
					try {
						// Reconnects the transport synchronously on the caller's thread; a failure
						// is printed and the loop moves on to the next entry.
						entry.connection.connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The current map is handed to the store. Each entry it returns goes through login, which
		// skips an account whose connection with equal parameters is already authenticated.
		final List<ConnectionEntry> storedConnections = connectionStore.loadConnections(connections);
		if (null != storedConnections && storedConnections.size() > 0) {
			for (ConnectionEntry entry : storedConnections) {
				login(entry.packageName, entry.connectParams, entry.userParams);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#isAnyConnected()
	 */
	@Override
	public boolean isAnyConnected()
	{
		boolean connected = false;
		if (connections.size() > 0) {
			final ConnectionEntry[] activeConnections = connections.values().toArray(EMPTY_ARRAY);
			for (ConnectionEntry entry : activeConnections) {
				if (null != entry.connection && entry.connection.isConnected()) {
					connected = true;
				}
			}
		}
		return connected;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#isConnecting()
	 */
	@Override
	public boolean isConnecting()
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#reauthenticateAll()
	 */
	@Override
	public boolean reauthenticateAll()
	{
		// Returns true whenever the map is non-empty, even if every account was already
		// authenticated and no login was started; returns false only for an empty map.
		boolean executed = false;
		if (connections.size() > 0) {
			final ConnectionEntry[] activeConnections = connections.values().toArray(EMPTY_ARRAY);
			for (ConnectionEntry entry : activeConnections) {
				// A null connection means the entry was registered but its login never finished,
				// or was reset at the start of a newer attempt.
				if (null == entry.connection || !entry.connection.isAuthenticated()) {
					login(entry.packageName, entry.connectParams, entry.userParams);
				}
			}
			executed = true;
		}
		return executed;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#login(java.lang.String, cc.velroro.im.core.IConnectParameter, cc.velroro.im.core.IUserParameter)
	 */
	@Override
	public boolean login(final String packageName, 
			final IConnectParameter connectParameter,
			final IUserParameter userParameter)
	{
		final ConnectionEntry oldConnection = connections.get(packageName);
		// The shortcut needs both equal connection parameters (compareWith returning 0) and an
		// authenticated connection. Any other case schedules a new attempt, including a first
		// login and changed parameters.
		if (null != oldConnection && oldConnection.getConnectParams().compareWith(connectParameter) == 0) {
			if (null != oldConnection.connection && oldConnection.connection.isAuthenticated()) {
				return true;
			}
		}
		// The returned true only means the attempt was queued. A failure thrown from startLogin is
		// reported through callbackManager as ERROR_CODE_1 with the exception's message.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					MultiAccountXmppConnectManager.this.startLogin(packageName, connectParameter, userParameter);
				} catch (Exception e) {
					e.printStackTrace();
					final IExceptionHolder exception = new IExceptionHolder();
					exception.setException(new IError(IError.ERROR_CODE_1, e.getMessage()));
					callbackManager.notifyAuthenticated(packageName, false, exception);
				}
			}
		});
		return true;
	}
	
	private boolean startLogin(final String packageName, 
			final IConnectParameter connectParameter,
			final IUserParameter userParameter)
		throws SmackException, IOException, XMPPException
	{
		SmackConfiguration.DEBUG = true;
		boolean loginOk = false;
		LogUtil.d(TAG, "startLoginInternal#connectParameter=" + connectParameter + ";userParameter=" + userParameter);
		ConnectionEntry entry;
		// Lookup and insert share this object's monitor, so concurrent first logins for one
		// package create a single entry. An existing entry's old connection is disconnected and
		// cleared, so the check under the stripe lock below returns early only when another
		// attempt finished while this one was waiting.
		synchronized (this) {
			entry = connections.get(packageName);
			if (null == entry) {
				entry = new ConnectionEntry(packageName, connectParameter, userParameter, null);
				connections.put(packageName, entry);
			} else {
				if (null != entry.connection) 
					entry.connection.disconnect();
				entry.connection = null;
			}
		}
		// Saves the entry as it is now. For an existing entry that still means the previous
		// parameters, which are replaced only after a successful login below.
		connectionStore.saveConnection(entry);
		// hashCode() may be negative; keep the index inside the array
		final int lockIndex = Math.abs(entry.toString().hashCode() % LOCKS.length);
		// A hash h gives index |h % 3|; for example, -7 % 3 = -1, which becomes 1.
		synchronized (LOCKS[lockIndex]) {
			if (null != entry.connection && entry.connection.isAuthenticated()) {
				return true;
			} else {
				// The shared handler is used unless the user has turned off encryption or
				// decryption; in that case a handler for this connection is built with those two
				// flags.
				CryptoStreamHandler streamHandler = this.streamHandler;
				if (null != userParameter) {
					if (!userParameter.isDecryptEnabled() || !userParameter.isEncryptEnabled()) {
						streamHandler = new CryptoStreamHandler(userParameter.isEncryptEnabled(), userParameter.isDecryptEnabled());
					}
				}
				final XMPPTCPConnectionConfiguration config 
					= XMPPTCPConnectionConfiguration.builder()
					.setServiceName(connectParameter.getServiceName())
					.setHost(connectParameter.getDomain())
					.setPort(connectParameter.getPort())
					.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
					.setDebuggerEnabled(false)
					.setCompressionHandler(streamHandler)
					.build();
					;
				final AbstractXMPPConnection connection = new XMPPTCPConnection(config);
				ConnectionEventListener eventListener = new ConnectionEventListener(service, packageName, connection, this, callbackManager);
				// Both listeners are attached before connect(), so they are in place for the
				// connect and login steps; the listener also knows the package name, so it can
				// report events for this account.
				connection.addConnectionListener(eventListener);
				connection.addAsyncStanzaListener(eventListener, null);
				connection.connect();
				if (connection.isConnected()) {
					// With no user parameters the resource is "Android"; otherwise it is the
					// user's resource, falling back to the app key when that is null.
					final String resource = null == userParameter ? "Android" : null == userParameter.getResource() ? userParameter.getAppKey() : userParameter.getResource();
					Map<String, String> extras = new LinkedHashMap<String, String>();
					try {
						connection.login(connectParameter.getName(), connectParameter.getPassword(), resource, buildExtras(userParameter));
					} catch (Throwable e) {
						connection.disconnect();
						throw e;
					}
					// The entry is written only after login succeeds, so readers see either null
					// or a connection that has logged in with these parameters.
					entry.packageName = packageName;
					entry.connectParams = connectParameter;
					entry.userParams = userParameter;
					entry.connection = connection;
					loginOk = true;
				} else {
					// If connect() returns without a connection, the connection is closed, the
					// entry stays without one, and false is returned without any callback from
					// this method.
					connection.disconnect();
				}
			}
		}
		// Runs after both a successful login and an unconnected result, but is skipped when
		// connect or login throws.
		service.scheduleReconnect(false);
		return loginOk;
	}
	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#logout(java.lang.String)
	 */
	@Override
	void logout(String packageName)
	{
		// The store is cleared first, so reconnectAll cannot bring the account back even when it
		// has no entry in the map.
		connectionStore.removeConnection(packageName);
		final ConnectionEntry entry = connections.get(packageName);
		if (null != entry) {
			connections.remove(packageName);
			if (null != entry.connection) 
				entry.connection.disconnect();
			// The service's reconnect and check timers are stopped only when the last account
			// leaves.
			if (connections.size() == 0) {
				service.cancelReconnect();
				service.cancelCheck();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#getConnection(java.lang.String)
	 */
	@Override
	protected ConnectionEntry getConnection(String packageName)
	{
		// Returns null for a package that has never logged in or has logged out.
		return connections.get(packageName);
	}

	/*
	 * (non-Javadoc)
	 * @see cc.velroro.im.core.ConnectManagerBase#isAuthenticated(java.lang.String)
	 */
	@Override
	boolean isAuthenticated(String packageName)
	{
		throw new NoSuchMethodError();
	}
}
