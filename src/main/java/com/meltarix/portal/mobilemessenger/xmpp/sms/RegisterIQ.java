/*
 * Builds an empty set IQ in the SMS namespace that asks the server to register the current
 * account.
 */
package com.meltarix.portal.mobilemessenger.xmpp.sms;

import org.jivesoftware.smack.packet.IQ;

public final class RegisterIQ extends IQ {

    public RegisterIQ() {
        super("register", "urn:1and1:xmpp:sms");
        setType(Type.set);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        // The element is not marked empty, so it serializes as a start tag followed by an end tag
        // with nothing between them.
        xml.rightAngleBracket();
        return xml;
    }
}
