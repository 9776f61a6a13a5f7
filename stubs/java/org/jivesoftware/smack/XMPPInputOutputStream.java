// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the socket's streams from the first byte: the output when {@link #isEncryptEnabled()}, the
 * input when {@link #isDecryptEnabled()}.
 */
public abstract class XMPPInputOutputStream {
    public abstract boolean isEncryptEnabled();

    public abstract boolean isDecryptEnabled();

    public abstract InputStream getInputStream(InputStream inputStream) throws IOException;

    public abstract OutputStream getOutputStream(OutputStream outputStream) throws IOException;
}
