package com.meltarix.portal.mobilemessenger.xmpp.encryption;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for a user's public key, the latest or the one with the given id:
 * {@code <key xmlns='urn:1and1:xmpp:publickey'><juid>JID</juid>[<id>B64</id>]</key>}.
 */
public final class PublicKeyQueryIq extends IQ {
    public String juid;
    /** Base64 key id, or null for the latest key. */
    public String id;

    public PublicKeyQueryIq() {
        super("key", "urn:1and1:xmpp:publickey");
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("juid", juid);
        xml.optElement("id", id);
        return xml;
    }
}
