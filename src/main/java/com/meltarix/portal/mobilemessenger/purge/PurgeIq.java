/*
 * Builds a set IQ whose purge child names one JID in a jid element, with an id attribute when a
 * request id is present.
 */
package com.meltarix.portal.mobilemessenger.purge;

import org.jivesoftware.smack.packet.IQ;

public final class PurgeIq extends IQ {
    /**
     * Must hold a non-empty value before the IQ is serialized.
     */
    public String jid;
    private String requestId;

    public PurgeIq() {
        super("purge", "urn:1and1:xmpp:mam");
        setType(IQ.Type.set);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The check runs at serialization rather than at construction, so a missing JID shows up
        // when the IQ is turned into XML, for example on send.
        if (jid == null || jid.isEmpty()) {
            throw new IllegalArgumentException("No JID was provided for this IQ!");
        }
        if (requestId == null || requestId.isEmpty()) {
            xml.rightAngleBracket();
        } else {
            xml.attribute("id", requestId).rightAngleBracket();
        }
        xml.openElement("jid").append(jid).closeElement("jid");
        return xml;
    }
}
