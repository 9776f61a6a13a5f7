// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Holds the listeners and hands them the connection's events; received stanzas go to the stanza
 * listeners on one background thread, in order.
 */
public abstract class AbstractXMPPConnection implements XMPPConnection {
    protected final ConnectionConfiguration config;
    protected final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Map<StanzaListener, StanzaFilter> stanzaListeners = new java.util.concurrent.ConcurrentHashMap<StanzaListener, StanzaFilter>();
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    protected volatile boolean connected;
    protected volatile boolean authenticated;

    protected AbstractXMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    public abstract void connect() throws SmackException, IOException, XMPPException;

    /** Logs in again with the last credentials. */
    public abstract void login() throws XMPPException, SmackException, IOException;

    public abstract void login(String username, String password, String resource, Map<String, String> extras)
            throws XMPPException, SmackException, IOException;

    public abstract void disconnect();

    public abstract void ping() throws SmackException.NotConnectedException;

    @Override
    public String getHost() {
        return config.getHost();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.addIfAbsent(listener);
        }
    }

    public void addAsyncStanzaListener(StanzaListener listener, StanzaFilter filter) {
        stanzaListeners.put(listener, filter != null ? filter : ACCEPT_ALL);
    }

    protected void dispatchStanza(final Stanza stanza) {
        for (final Map.Entry<StanzaListener, StanzaFilter> entry : stanzaListeners.entrySet()) {
            if (entry.getValue().accept(stanza)) {
                asyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entry.getKey().processPacket(stanza);
                        } catch (Exception e) {
                            // A failing listener is printed to standard error and the others still
                            // run, whereas Smack logs the failure through java.util.logging.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private static final StanzaFilter ACCEPT_ALL = new StanzaFilter() {
        @Override
        public boolean accept(Stanza stanza) {
            return true;
        }
    };
}
