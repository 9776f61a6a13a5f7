// Stand-in for the app's XMPP server (tests and the start run it in-process on 127.0.0.1). Its
// peer is the Smack stand-in in stubs/java/org/jivesoftware/smack.
package standin.im;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts the app's XMPP logins over its framing (each write a frame: FF FF FF FF, a big-endian
 * length, the payload; payloads in the clear as no native cipher is loaded), and pushes the
 * messages the IM HTTP stand-in stores to their receiver's session as a NotificationIQPacket:
 * &lt;iq type='set'&gt;&lt;notification xmlns='velroro:iq:notification'&gt;&lt;message&gt;
 * &lt;key&gt;value&lt;/key&gt;...&lt;/message&gt;&lt;/notification&gt;&lt;/iq&gt;. Every user id
 * logs in with the password "1234"; messages for a user who is not online are pushed together,
 * in one packet, when the user next logs in. A second login of the same user sends the old
 * session the SYSTEM message "exclusivelogin". Points the app's settings zebra.xmpp.host/port at
 * itself.
 */
public final class XmppServer {
    public static final String HOST_PROPERTY = "zebra.xmpp.host";
    public static final String PORT_PROPERTY = "zebra.xmpp.port";
    private static final Pattern AUTH = Pattern.compile("<auth[^>]*>([^<]*)</auth>");
    private static final Pattern IQ_ID = Pattern.compile("<iq[^>]*\\bid='([^']*)'");

    private static ServerSocket serverSocket;
    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private static final Map<String, List<Map<String, String>>> offline = new HashMap<String, List<Map<String, String>>>();

    private XmppServer() {
    }

    public static synchronized void start() {
        stop();
        try {
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new Session(client).run();
                                }
                            }, "xmpp-standin-session");
                            thread.setDaemon(true);
                            thread.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "xmpp-standin");
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty(HOST_PROPERTY, "127.0.0.1");
            System.setProperty(PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            serverSocket = null;
            for (Session session : sessions.values()) {
                session.close();
            }
            sessions.clear();
            synchronized (offline) {
                offline.clear();
            }
            System.clearProperty(HOST_PROPERTY);
            System.clearProperty(PORT_PROPERTY);
        }
    }

    /** True while the user has a logged-in session. */
    public static boolean isOnline(String userId) {
        return sessions.containsKey(userId);
    }

    /**
     * Pushes one message (its fields as the client's MessageParser reads them); false when the user
     * is offline: it is then kept for the user's next login.
     */
    public static boolean push(String userId, Map<String, String> message) {
        Session session = sessions.get(userId);
        if (session == null) {
            synchronized (offline) {
                if (!offline.containsKey(userId)) {
                    offline.put(userId, new ArrayList<Map<String, String>>());
                }
                offline.get(userId).add(message);
            }
            return false;
        }
        return session.send(packet(Collections.singletonList(message)));
    }

    private static String packet(List<Map<String, String>> messages) {
        StringBuilder xml = new StringBuilder("<iq type='set' id='push").append(System.nanoTime())
                .append("'><notification xmlns='velroro:iq:notification'>");
        for (Map<String, String> message : messages) {
            xml.append("<message>");
            for (Map.Entry<String, String> field : message.entrySet()) {
                xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                        .append("</").append(field.getKey()).append('>');
            }
            xml.append("</message>");
        }
        return xml.append("</notification></iq>").toString();
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class Session {
        private final Socket socket;
        private OutputStream out;
        private String userId;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    String xml = readFrame(in);
                    if (xml == null || xml.contains("</stream:stream>")) {
                        break;
                    }
                    if (xml.startsWith("<stream:stream")) {
                        // A real XMPP server offers resource binding on the stream restarted after
                        // SASL success. This stub always offers only the PLAIN mechanism, even
                        // after login.
                        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                                + " id='" + System.nanoTime() + "' version='1.0'><stream:features><mechanisms"
                                + " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                                + "</stream:features>");
                    } else if (xml.startsWith("<auth")) {
                        Matcher m = AUTH.matcher(xml);
                        String[] plain = m.find() ? new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8).split("\0", -1) : new String[0];
                        // SASL PLAIN carries authzid, authcid and password split by NUL. Here any
                        // authcid with the fixed password passes, where a real XMPP server checks
                        // the stored credentials.
                        if (plain.length == 3 && plain[1].length() > 0 && "1234".equals(plain[2])) {
                            userId = plain[1];
                            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                        } else {
                            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                        }
                    } else if (xml.startsWith("<iq")) {
                        Matcher m = IQ_ID.matcher(xml);
                        String id = m.find() ? m.group(1) : "";
                        if (xml.contains("urn:ietf:params:xml:ns:xmpp-bind") && userId != null) {
                            Session old = sessions.put(userId, this);
                            if (old != null && old != this) {
                                old.sendExclusiveLogin();
                            }
                            send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                                    + escape(userId) + "@127.0.0.1/Android</jid></bind></iq>");
                            List<Map<String, String>> waiting;
                            synchronized (offline) {
                                waiting = offline.remove(userId);
                            }
                            if (waiting != null) {
                                send(packet(waiting));
                            }
                        } else if (!xml.contains("type='result'")) {
                            // Any other iq get or set gets an empty result here, where a real XMPP
                            // server answers requests it does not support with an error.
                            send("<iq type='result' id='" + id + "'/>");
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        void sendExclusiveLogin() {
            Map<String, String> message = new java.util.LinkedHashMap<String, String>();
            message.put("id", "sys" + System.nanoTime());
            message.put("title", "exclusivelogin");
            message.put("message", "exclusivelogin");
            message.put("sender", "10000");
            message.put("receiver", userId);
            message.put("type", "2");
            message.put("createTimestamp", String.valueOf(System.currentTimeMillis()));
            send(packet(Collections.singletonList(message)));
        }

        synchronized boolean send(String xml) {
            try {
                byte[] payload = xml.getBytes(StandardCharsets.UTF_8);
                byte[] frame = new byte[payload.length + 8];
                frame[0] = frame[1] = frame[2] = frame[3] = (byte) 0xFF;
                frame[4] = (byte) (payload.length >>> 24);
                frame[5] = (byte) (payload.length >>> 16);
                frame[6] = (byte) (payload.length >>> 8);
                frame[7] = (byte) payload.length;
                System.arraycopy(payload, 0, frame, 8, payload.length);
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** One frame's payload; the client writes each stanza as one frame. */
        private static String readFrame(DataInputStream in) throws IOException {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (java.io.EOFException e) {
                return null;
            }
            int length = ((header[4] & 0xff) << 24) | ((header[5] & 0xff) << 16) | ((header[6] & 0xff) << 8) | (header[7] & 0xff);
            if (length <= 0 || length > 16 * 1024) {
                return null;
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new String(payload, StandardCharsets.UTF_8).trim();
        }

        void close() {
            if (userId != null) {
                sessions.remove(userId, this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
