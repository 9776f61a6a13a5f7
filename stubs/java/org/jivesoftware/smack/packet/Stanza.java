// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack.packet;

/** A received stanza: its element name and its id. */
public class Stanza {
    private final String elementName;
    private final String stanzaId;

    public Stanza(String elementName, String stanzaId) {
        this.elementName = elementName;
        this.stanzaId = stanzaId;
    }

    public String getElementName() {
        return elementName;
    }

    public String getStanzaId() {
        return stanzaId;
    }
}
