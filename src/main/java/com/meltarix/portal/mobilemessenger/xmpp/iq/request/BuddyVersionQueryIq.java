package com.meltarix.portal.mobilemessenger.xmpp.iq.request;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for the user's buddies, or with versionOnly just for the version of that list:
 * {@code <query xmlns='urn:1and1:xmpp:buddies' [version-only='true']/>}.
 */
public final class BuddyVersionQueryIq extends IQ {
    private final boolean versionOnly;

    public BuddyVersionQueryIq(boolean versionOnly) {
        super("query", "urn:1and1:xmpp:buddies");
        setType(Type.get);
        this.versionOnly = versionOnly;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        if (versionOnly) {
            xml.attribute("version-only", "true");
        }
        xml.setEmptyElement();
        return xml;
    }
}
