/*
 * Keeps at most one Smack XMPP TCP connection for the service, held in a single entry and
 * persisted through ConnectionStore so it can be restored later. login and the status queries
 * decide quickly on the caller's thread. The blocking connect and login work runs on a shared
 * two-thread executor, mostly through connectInternal. A logout stamps disconnectedAt, and every
 * connect or login attempt is skipped until DateFormatUtil reports that the threshold passed with
 * it has elapsed. Failures are reported to clients through callbackManager.notifyAuthenticated
 * with false, and incoming stanzas update the activity time or, for an exclusive-login notice,
 * force a logout.
 */
package cc.velroro.im.core;

import cc.velroro.im.xmpp.IXMPPMessage;

import app.util.DateFormatUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

class XmppConnectManager extends ConnectManagerBase {
   private static final String TAG = "XmppConnectManager";
   /**
    * Shared by all instances: two threads run the blocking network work, and further tasks wait in
    * the queue.
    */
   private static final Executor EXECUTOR = Executors.newFixedThreadPool(2);
   private final ConnectorService service;
   private final ConnectionStore connectionStore;
   /**
    * The single current connection, or null before the first login and after logout; every method
    * reads this one entry, whatever package name it is given.
    */
   private final AtomicReference<ConnectionEntry> connectionRef = new AtomicReference<>();
   private final CallbackManager callbackManager;
   /**
    * Time in milliseconds of the last stanza seen, or -1 before any has arrived.
    */
   private long lastActivityTime = -1L;
   /**
    * Set by logout. While DateFormatUtil says the threshold 5 has not passed since this time,
    * connect and login attempts are skipped. Null means there has been no logout.
    */
   private final AtomicReference<Date> disconnectedAt = new AtomicReference<>();

   public XmppConnectManager(ConnectorService service, CallbackManager callbackManager) {
      this.service = service;
      this.connectionStore = new ConnectionStore(service);
      this.callbackManager = callbackManager;
   }

   @Override
   public boolean hasActiveConnections() {
      return this.connectionStore.hasConnections();
   }

   @Override
   public void reconnectAll() {
      ConnectionEntry entry = this.connectionRef.get();
      if(entry == null) {
         // With nothing in memory, restores the first persisted entry and logs in with it; a null
         // or empty list does nothing.
         List<ConnectionEntry> list = this.connectionStore.loadConnections(null);
         if(list != null && list.size() > 0) {
            ConnectionEntry first = list.get(0);
            this.login(first.packageName, first.connectParams, first.userParams);
         }
      } else if(entry.connection != null && !entry.connection.isConnected()) {
         EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
               // Skips the reconnect while a recent logout's cooldown is still running.
               if(XmppConnectManager.this.disconnectedAt.get() == null || DateFormatUtil.isExpired(XmppConnectManager.this.disconnectedAt.get(), 5)) {
                  try {
                     entry.connection.connect();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

            }
         });
      }

   }

   /**
    * Returns true whenever an entry exists and starts whatever work its state needs. An
    * authenticated link is pinged on the calling thread, a connected but unauthenticated one is
    * logged in on the executor, and a dropped or never-built one goes through connectInternal. So
    * true means a connection is held or being restored, not that it is up.
    */
   @Override
   public boolean isAnyConnected() {
      ConnectionEntry entry = this.connectionRef.get();
      if(entry == null) {
         return false;
      } else if(entry.connection != null) {
         if(entry.connection.isAuthenticated()) {
            try {
               entry.connection.ping();
            } catch (SmackException.NotConnectedException e) {
               e.printStackTrace();
            }

            return true;
         } else if(entry.connection.isConnected()) {
            EXECUTOR.execute(new Runnable() {
               @Override
               public void run() {
                  // Rechecks the state on the worker thread, because it may have changed while the
                  // task waited.
                  if(entry.connection.isConnected() && !entry.connection.isAuthenticated()) {
                     try {
                        entry.connection.login();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

               }
            });
            return true;
         } else {
            EXECUTOR.execute(new Runnable() {
               @Override
               public void run() {
                  try {
                     XmppConnectManager.this.connectInternal(entry.packageName, entry.connectParams, entry.userParams);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }
            });
            return true;
         }
      } else {
         EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
               try {
                  XmppConnectManager.this.connectInternal(entry.packageName, entry.connectParams, entry.userParams);
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });
         return true;
      }
   }

   /**
    * Disconnects a live link and then runs login with the stored parameters, returning login's
    * answer; with no entry it returns false.
    */
   @Override
   boolean isAuthenticated(String packageName) {
      ConnectionEntry entry = this.connectionRef.get();
      if(entry == null) {
         return false;
      } else {
         if(entry.connection != null && entry.connection.isConnected()) {
            entry.connection.disconnect();
         }

         return this.login(entry.packageName, entry.connectParams, entry.userParams);
      }
   }

   /**
    * Ignores the package name and has the same side effects as isAnyConnected, including any
    * queued reconnect work.
    */
   @Override
   protected boolean isConnectionAlive(String packageName) {
      return this.isAnyConnected();
   }

   /**
    * True when an entry exists and either has no connection built yet or is authenticated; false
    * with no entry, or with a built but unauthenticated connection.
    */
   @Override
   public boolean isConnecting() {
      ConnectionEntry entry = this.connectionRef.get();
      return entry != null && (entry.connection == null || entry.connection.isAuthenticated());
   }

   /**
    * Requests a login when the entry has no connection or is not authenticated. It returns true
    * whenever an entry exists, without waiting for the outcome.
    */
   @Override
   public boolean reauthenticateAll() {
      ConnectionEntry entry = this.connectionRef.get();
      if(entry != null) {
         if(entry.connection == null || !entry.connection.isAuthenticated()) {
            this.login(entry.packageName, entry.connectParams, entry.userParams);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Never blocks on the network: the return value only says that a task was queued or that
    * nothing was needed. With the same server and user parameters, an authenticated connection
    * returns true at once and a connected but unauthenticated one queues a plain login(). With
    * other parameters on a connected link, it queues a login with the new credentials. Anything
    * else queues connectInternal. It returns false only while a recent logout is still within its
    * cooldown.
    */
   @Override
   public boolean login(final String packageName, final IConnectParameter connectParams, final IUserParameter userParams) {
      ConnectionEntry entry = this.connectionRef.get();
      if(entry != null) {
         IConnectParameter cp = entry.getConnectParams();
         IUserParameter up = entry.getUserParams();
         // Both comparisons return 0 when the parameters match.
         if(cp.compareWith(connectParams) == 0 && up.compareParams(userParams) == 0) {
            if(entry.connection != null) {
               if(entry.connection.isAuthenticated()) {
                  return true;
               }

               if(entry.connection.isConnected()) {
                  EXECUTOR.execute(new Runnable() {
                     @Override
                     public void run() {
                        if(XmppConnectManager.this.disconnectedAt.get() == null || DateFormatUtil.isExpiredSince(XmppConnectManager.this.disconnectedAt.get(), 5)) {
                           try {
                              entry.connection.login();
                           } catch (Exception e) {
                              e.printStackTrace();
                              // Failures reach clients as notifyAuthenticated(false) carrying an
                              // IError with ERROR_CODE_1 and the exception's message.
                              IExceptionHolder holder = new IExceptionHolder();
                              holder.setException(new IError(IError.ERROR_CODE_1, e.getMessage()));
                              XmppConnectManager.this.callbackManager.notifyAuthenticated(packageName, false, holder);
                           }
                        }

                     }
                  });
                  return true;
               }
            }
         } else if(entry.connection != null && entry.connection.isConnected()) {
            // Same connection, different credentials: log in again on it
            EXECUTOR.execute(new Runnable() {
               @Override
               public void run() {
                  if(XmppConnectManager.this.disconnectedAt.get() == null || DateFormatUtil.isExpiredSince(XmppConnectManager.this.disconnectedAt.get(), 5)) {
                     try {
                        // Without user parameters the resource is "Android"; a null resource falls
                        // back to the app key; otherwise the given resource is used. For example,
                        // resource null and app key "k" logs in as resource "k".
                        String resource = "Android";
                        if(userParams == null) {
                           resource = "Android";
                        } else if(userParams.getResource() == null) {
                           resource = userParams.getAppKey();
                        } else {
                           resource = userParams.getResource();
                        }

                        entry.connection.login(connectParams.getName(), connectParams.getPassword(), resource, XmppConnectManager.this.buildExtras(userParams));
                        // The entry takes the new identity only after login succeeds, so a failed
                        // attempt keeps the old parameters.
                        entry.packageName = packageName;
                        entry.connectParams = connectParams;
                        entry.userParams = userParams;
                     } catch (Exception e) {
                        e.printStackTrace();
                        IExceptionHolder holder = new IExceptionHolder();
                        holder.setException(new IError(IError.ERROR_CODE_1, e.getMessage()));
                        XmppConnectManager.this.callbackManager.notifyAuthenticated(packageName, false, holder);
                     }
                  }

               }
            });
            return true;
         }
      }

      // Checked before queueing and again inside the task, because logout may run while the task
      // waits for a thread.
      if(this.disconnectedAt.get() == null || DateFormatUtil.isExpiredSince(this.disconnectedAt.get(), 5)) {
         EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
               if(XmppConnectManager.this.disconnectedAt.get() == null || DateFormatUtil.isExpiredSince(XmppConnectManager.this.disconnectedAt.get(), 5)) {
                  try {
                     XmppConnectManager.this.connectInternal(packageName, connectParams, userParams);
                  } catch (Exception e) {
                     e.printStackTrace();
                     IExceptionHolder holder = new IExceptionHolder();
                     holder.setException(new IError(IError.ERROR_CODE_1, e.getMessage()));
                     XmppConnectManager.this.callbackManager.notifyAuthenticated(packageName, false, holder);
                  }
               }

            }
         });
         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs on an executor thread and blocks on the network. The first phase runs under this
    * object's lock and either finishes on an existing link or updates or creates the entry. The
    * second runs under connectionRef's lock and builds the connection if needed, connects and logs
    * in. It returns false only during the logout cooldown or when the link is still down after
    * connect(); other errors propagate to the caller.
    */
   private boolean connectInternal(String packageName, IConnectParameter connectParams, IUserParameter userParams) throws SmackException, IOException, XMPPException {
      // Turns on Smack's process-wide debug flag, which affects every connection.
      SmackConfiguration.DEBUG = true;
      ConnectionEntry entry = null;
      synchronized(this) {
         entry = this.connectionRef.get();
         if(entry != null) {
            IConnectParameter cp = entry.getConnectParams();
            IUserParameter up = entry.getUserParams();
            if(cp.compareWith(connectParams) == 0 && up.compareParams(userParams) == 0) {
               if(entry.connection != null) {
                  if(entry.connection.isAuthenticated()) {
                     // Each exit that ends with a usable connection calls scheduleReconnect(false)
                     // on the service.
                     this.service.scheduleReconnect(false);
                     return true;
                  }

                  if(entry.connection.isConnected()) {
                     entry.connection.login();
                     this.service.scheduleReconnect(false);
                     return true;
                  }
               }
            } else if(entry.connection != null && entry.connection.isConnected()) {
               String resource = "Android";
               if(userParams == null) {
                  resource = "Android";
               } else if(userParams.getResource() == null) {
                  resource = userParams.getAppKey();
               } else {
                  resource = userParams.getResource();
               }

               // Here the entry is updated before login, so if login throws the entry already
               // carries the new parameters.
               entry.packageName = packageName;
               entry.connectParams = connectParams;
               entry.userParams = userParams;
               entry.connection.login(connectParams.getName(), connectParams.getPassword(), resource, this.buildExtras(userParams));
               this.service.scheduleReconnect(false);
               return true;
            }

            // Reached when the link is missing or down: the entry takes the new parameters, and
            // the second phase reconnects or rebuilds it.
            entry.packageName = packageName;
            entry.connectParams = connectParams;
            entry.userParams = userParams;
         } else {
            // On the first login the entry starts with no connection, which the second phase
            // builds.
            entry = new ConnectionEntry(packageName, connectParams, userParams, null);
            this.connectionRef.set(entry);
         }
      }

      // Persisted before connecting, so reconnectAll can restore the entry even if the connect
      // below fails.
      this.connectionStore.saveConnection(entry);
      boolean result;
      synchronized(this.connectionRef) {
         // Rechecked under the lock, because logout may have run after login queued this task.
         if(this.disconnectedAt.get() != null && !DateFormatUtil.isExpiredSince(this.disconnectedAt.get(), 5)) {
            return false;
         }

         if(entry.connection != null && entry.connection.isAuthenticated()) {
            this.service.scheduleReconnect(false);
            return true;
         }

         if(entry.connection == null) {
            ConnectManagerBase.CryptoStreamHandler handler = this.streamHandler;
            // The shared handler is replaced only when encryption or decryption is switched off,
            // by one built with exactly those two flags.
            if(userParams != null && (!userParams.isDecryptEnabled() || !userParams.isEncryptEnabled())) {
               handler = new ConnectManagerBase.CryptoStreamHandler(userParams.isEncryptEnabled(), userParams.isDecryptEnabled());
            }

            // TLS is turned off, and the stream passes through the handler installed as the
            // compression handler. Host, port and service name come from connectParams.
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder().setServiceName(connectParams.getServiceName()).setHost(connectParams.getDomain()).setPort(connectParams.getPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setDebuggerEnabled(connectParams.isLogEnabled()).setCompressionHandler(handler).build();
            AbstractXMPPConnection connection = new XMPPTCPConnection(config);
            // One listener receives both connection events and, with no filter, every incoming
            // stanza.
            ConnectManagerBase.ConnectionEventListener listener = new ConnectManagerBase.ConnectionEventListener(this.service, packageName, connection, this, this.callbackManager);
            connection.addConnectionListener(listener);
            connection.addAsyncStanzaListener(listener, null);
            entry.connection = connection;
         }

         if(!entry.connection.isConnected()) {
            try {
               entry.connection.connect();
            } catch (Throwable e) {
               e.printStackTrace();
               // Logged and rethrown, so the calling task decides how to report it.
               throw e;
            }
         }

         if(entry.connection.isAuthenticated()) {
            result = true;
         } else if(entry.connection.isConnected()) {
            String resource = "Android";
            if(userParams == null) {
               resource = "Android";
            } else if(userParams.getResource() == null) {
               resource = userParams.getAppKey();
            } else {
               resource = userParams.getResource();
            }

            entry.connection.login(connectParams.getName(), connectParams.getPassword(), resource, this.buildExtras(userParams));
            entry.packageName = packageName;
            entry.connectParams = connectParams;
            entry.userParams = userParams;
            result = true;
         } else {
            // A link that is still down after connect() is reported as false, without an
            // exception.
            result = false;
         }
      }

      // Reached by every path through the second phase that does not return early, including a
      // false result.
      this.service.scheduleReconnect(false);
      return result;
   }

   /**
    * Ignores packageName and tears down the single entry. The reference is cleared and the
    * cooldown stamped first, so concurrent login and connect attempts see them. Scheduled
    * reconnects and checks are then cancelled, and the stored entry is cleared so reconnectAll
    * cannot restore it. The connection is disconnected last.
    */
   @Override
   void logout(String packageName) {
      ConnectionEntry entry = this.connectionRef.get();
      this.connectionRef.set(null);
      this.disconnectedAt.set(new Date());
      this.service.cancelReconnect();
      this.service.cancelCheck();
      this.connectionStore.clearAll();
      if(entry != null && entry.connection != null) {
         entry.connection.disconnect();
         entry.connection = null;
      }

   }

   /**
    * Always the single entry, whatever the package name, and null when there is none.
    */
   @Override
   protected ConnectionEntry getConnection(String packageName) {
      return this.connectionRef.get();
   }

   @Override
   protected void onStanza(String packageName, Stanza packet, IXMPPMessage message) {
      // A system "exclusivelogin" message means the account was logged in elsewhere
      if(message != null && IXMPPMessage.MessageType.SYSTEM == message.getType() && "exclusivelogin".equals(message.getTitle())) {
         // Logging out stamps the cooldown, so automatic reconnects pause after the account is
         // taken over elsewhere.
         this.logout(null);
      } else {
         // Every other stanza counts as activity, including one with no parsed message.
         this.lastActivityTime = System.currentTimeMillis();
      }

   }

   @Override
   protected long getDelay(String packageName) {
      // Returns the last activity timestamp, not a duration; it is -1 until the first stanza
      // arrives.
      return this.lastActivityTime;
   }
}
