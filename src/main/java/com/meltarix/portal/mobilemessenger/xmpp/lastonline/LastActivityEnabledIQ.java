/*
 * Builds a set IQ that switches the last-activity feature on or off for the sending account. The
 * child element body is the literal text "true" or "false".
 */
package com.meltarix.portal.mobilemessenger.xmpp.lastonline;

import org.jivesoftware.smack.packet.IQ;

public final class LastActivityEnabledIQ extends IQ {

    private final boolean enabled;

    public LastActivityEnabledIQ(final String from, final boolean enabled) {
        super("enabled", "urn:1and1:xmpp:last");
        this.enabled = enabled;
        setFrom(from);
        // The request goes to the sender's own address, with the same value used as from and to.
        setTo(from);
        setType(Type.set);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        // Writes the boolean as text content. The IQ base class appends the closing tag because
        // this element is not marked empty.
        xml.rightAngleBracket().append(Boolean.toString(enabled));
        return xml;
    }
}
