// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack;

public class SmackException extends Exception {
    public SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("not connected");
        }
    }
}
