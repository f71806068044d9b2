/*
 * Builds a get IQ that asks the addressee for its last activity. It is sent as an empty query
 * element in the last-activity namespace.
 */
package com.meltarix.portal.mobilemessenger.xmpp.lastonline;

import org.jivesoftware.smack.packet.IQ;

public final class LastActivityQueryIQ extends IQ {

    public LastActivityQueryIQ(final String from, final String to) {
        super("query", "urn:1and1:xmpp:last");
        setFrom(from);
        setTo(to);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        // Marks the element empty, so the output is a self-closing <query
        // xmlns="urn:1and1:xmpp:last"/>.
        xml.setEmptyElement();
        return xml;
    }
}
