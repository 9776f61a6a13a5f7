// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack.tcp;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPInputOutputStream;
import org.jivesoftware.smack.packet.NotificationIQPacket;
import org.jivesoftware.smack.packet.Stanza;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP over TCP, every byte through the configuration's stream handler (the app's framing). The
 * subset spoken: stream header and features, SASL PLAIN, resource bind (which carries the login
 * extras as &lt;extras xmlns="velroro:iq:extras"&gt;&lt;extra name=".."&gt;value&lt;/extra&gt;),
 * ping, and the server's NotificationIQPacket pushes.
 */
public class XMPPTCPConnection extends AbstractXMPPConnection {
    private static final String TAG = "XMPPTCPConnection";
    private Socket socket;
    private OutputStream out;
    private XmlPullParser parser;
    private volatile boolean closing;
    private String username;
    private String password;
    private String resource;
    private Map<String, String> extras;
    private int nextId;

    public XMPPTCPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    /**
     * Returns the configured host, whereas Smack returns the host it actually connected to, which
     * can come from a DNS lookup of the service name.
     */
    @Override
    public synchronized void connect() throws SmackException, IOException, XMPPException {
        if (connected) {
            return;
        }
        closing = false;
        Socket s = new Socket();
        // A host must be set, since InetSocketAddress throws IllegalArgumentException on a null
        // host name, whereas Smack resolves the service name through DNS SRV records when none is
        // given.
        s.connect(new InetSocketAddress(config.getHost(), config.getPort()), 10000);
        InputStream in = s.getInputStream();
        OutputStream o = s.getOutputStream();
        XMPPInputOutputStream handler = config.getCompressionHandler();
        if (handler != null && handler.isDecryptEnabled()) {
            in = handler.getInputStream(in);
        }
        if (handler != null && handler.isEncryptEnabled()) {
            o = handler.getOutputStream(o);
        }
        socket = s;
        out = o;
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new InputStreamReader(in, "UTF-8"));
            send("<stream:stream to='" + escape(config.getServiceName()) + "' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            while (parser.next() != XmlPullParser.START_TAG) {
                // up to the server's stream header
            }
            // The features are only checked to be there: no STARTTLS and no stream compression are
            // negotiated, whatever the security mode, unlike Smack.
            Element features = readElement();
            if (features == null || !"stream:features".equals(features.name)) {
                throw new SmackException("no stream features");
            }
        } catch (XmlPullParserException e) {
            closeSocket();
            throw new SmackException("bad stream: " + e.getMessage());
        } catch (SmackException | IOException e) {
            closeSocket();
            throw e;
        }
        connected = true;
        for (ConnectionListener listener : connectionListeners) {
            listener.connected(this);
        }
    }

    @Override
    public void login() throws XMPPException, SmackException, IOException {
        if (username == null) {
            throw new XMPPException("no credentials to log in with");
        }
        login(username, password, resource, extras);
    }

    @Override
    public synchronized void login(String username, String password, String resource, Map<String, String> extras)
            throws XMPPException, SmackException, IOException {
        if (!connected) {
            throw new SmackException.NotConnectedException();
        }
        if (authenticated) {
            // As Smack refuses it: once logged in, the reader thread owns the stream.
            throw new SmackException("already logged in");
        }
        this.username = username;
        this.password = password;
        this.resource = resource;
        this.extras = extras;
        try {
            String plain = "\0" + username + "\0" + password;
            // Only SASL PLAIN is tried, without reading the offered mechanisms, whereas Smack
            // picks the strongest mechanism both sides support.
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(plain.getBytes("UTF-8"), Base64.NO_WRAP) + "</auth>");
            Element reply = readElement();
            if (reply == null || !"success".equals(reply.name)) {
                throw new XMPPException("not-authorized");
            }
            // The bind goes out on the same stream right after SASL success, whereas Smack, as RFC
            // 6120 requires, first opens a new stream and reads its features.
            StringBuilder bind = new StringBuilder("<iq type='set' id='bind_" + (++nextId) + "'>"
                    + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + escape(resource) + "</resource></bind>"
                    + "<extras xmlns='velroro:iq:extras'>");
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    bind.append("<extra name='").append(escape(entry.getKey())).append("'>")
                            .append(escape(entry.getValue())).append("</extra>");
                }
            }
            send(bind.append("</extras></iq>").toString());
            reply = readElement();
            if (reply == null || !"result".equals(reply.attrs.get("type"))) {
                throw new XMPPException("bind refused");
            }
        } catch (XmlPullParserException e) {
            throw new SmackException("bad stream: " + e.getMessage());
        }
        authenticated = true;
        for (ConnectionListener listener : connectionListeners) {
            listener.authenticated(this, false);
        }
        // Stanzas are read and handed to listeners only from login on, whereas Smack starts its
        // reader when it connects.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readStanzas();
            }
        }, "xmpp-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readStanzas() {
        try {
            while (true) {
                Element element = readElement();
                if (element == null) {
                    break;
                }
                Element notification = element.child(NotificationIQPacket.ELEMENT);
                if ("iq".equals(element.name) && notification != null) {
                    NotificationIQPacket packet = new NotificationIQPacket(element.attrs.get("id"));
                    for (Element message : notification.children) {
                        Map<String, String> fields = new LinkedHashMap<String, String>();
                        for (Element field : message.children) {
                            fields.put(field.name, field.text.toString());
                        }
                        packet.addMessage(fields);
                    }
                    dispatchStanza(packet);
                } else {
                    dispatchStanza(new Stanza(element.name, element.attrs.get("id")));
                }
            }
            boolean wasClosing = closing;
            markClosed();
            if (!wasClosing) {
                for (ConnectionListener listener : connectionListeners) {
                    listener.connectionClosed();
                }
            }
        } catch (Exception e) {
            boolean wasClosing = closing;
            markClosed();
            if (!wasClosing) {
                for (ConnectionListener listener : connectionListeners) {
                    listener.connectionClosedOnError(e);
                }
            }
        }
    }

    @Override
    public void disconnect() {
        // With closing set, the reader thread skips connectionClosed, and this method calls no
        // listener itself, so a requested disconnect notifies nobody, whereas Smack calls
        // connectionClosed on disconnect.
        closing = true;
        if (connected) {
            try {
                send("<presence type='unavailable'/></stream:stream>");
            } catch (IOException ignored) {
                // the socket is closed below anyway
            }
        }
        markClosed();
    }

    @Override
    public void ping() throws SmackException.NotConnectedException {
        if (!connected) {
            throw new SmackException.NotConnectedException();
        }
        try {
            send("<iq type='get' id='ping_" + (++nextId) + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        } catch (IOException e) {
            throw new SmackException.NotConnectedException();
        }
    }

    private void markClosed() {
        connected = false;
        authenticated = false;
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** One stanza a write, so that each goes out as one frame. */
    private void send(String xml) throws IOException {
        if (SmackConfiguration.DEBUG) {
            Log.d(TAG, "SENT " + xml);
        }
        OutputStream o = out;
        synchronized (o) {
            o.write(xml.getBytes("UTF-8"));
            o.flush();
        }
    }

    /** Reads the next element below the stream root, whole; null at the end of the stream. */
    private Element readElement() throws XmlPullParserException, IOException {
        int event = parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 1 ? parser.next() : parser.getEventType();
        while (true) {
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() <= 1)) {
                return null;
            }
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                break;
            }
            event = parser.next();
        }
        Element element = readSubtree();
        if (SmackConfiguration.DEBUG) {
            Log.d(TAG, "RECV <" + element.name + ">");
        }
        return element;
    }

    private Element readSubtree() throws XmlPullParserException, IOException {
        Element element = new Element(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.children.add(readSubtree());
            } else if (event == XmlPullParser.TEXT) {
                element.text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return element;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside <" + element.name + ">");
            }
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static final class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Element> children = new ArrayList<Element>();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        Element child(String childName) {
            for (Element child : children) {
                if (childName.equals(child.name)) {
                    return child;
                }
            }
            return null;
        }
    }
}
