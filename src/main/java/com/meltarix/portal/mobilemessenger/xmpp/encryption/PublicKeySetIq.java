package com.meltarix.portal.mobilemessenger.xmpp.encryption;

import org.jivesoftware.smack.packet.IQ;

/**
 * Publishes the user's own public key: {@code <key xmlns='urn:1and1:xmpp:publickey'><publickey>B64</publickey></key>}.
 */
public final class PublicKeySetIq extends IQ {
    /** The Base64 public key. */
    public String payload;

    public PublicKeySetIq() {
        super("key", "urn:1and1:xmpp:publickey");
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("publickey", payload);
        return xml;
    }
}
