/*
 * Builds a set IQ asking the server to send an SMS invitation. It carries the target phone number
 * and the message text as two child elements.
 */
package com.meltarix.portal.mobilemessenger.xmpp.sms;

import org.jivesoftware.smack.packet.IQ;

public final class InviteIQ extends IQ {

    private final String phone;
    private final String body;

    public InviteIQ(final String phone, final String body) {
        super("invite", "urn:1and1:xmpp:sms");
        setType(Type.set);
        this.phone = phone;
        this.body = body;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Phone is written before body, and element escapes each value as text.
        xml.element("phone", phone);
        xml.element("body", body);
        return xml;
    }
}
