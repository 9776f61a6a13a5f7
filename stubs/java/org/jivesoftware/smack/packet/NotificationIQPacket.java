// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server's push of chat messages: an iq holding
 * &lt;notification xmlns="velroro:iq:notification"&gt; with one &lt;message&gt; a message, whose
 * child elements are its fields (id, sender, receiver, message, type, fileType ...).
 */
public class NotificationIQPacket extends Stanza {
    public static final String ELEMENT = "notification";
    public static final String NAMESPACE = "velroro:iq:notification";

    private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();

    public NotificationIQPacket(String stanzaId) {
        super("iq", stanzaId);
    }

    public void addMessage(Map<String, String> message) {
        messages.add(message);
    }

    public int getMessageCount() {
        return messages.size();
    }

    public List<Map<String, String>> getMessageList() {
        return messages;
    }
}
