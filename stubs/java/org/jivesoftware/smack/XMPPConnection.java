// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack;

public interface XMPPConnection {
    String getHost();

    boolean isConnected();

    boolean isAuthenticated();
}
