/*
 * Builds a profile request for one user, which the server answers with ProfileQueryResultIQ. It
 * always names the user in a juid element. It adds a keys list only when the caller has filled the
 * public keys set.
 */
package com.meltarix.portal.mobilemessenger.xmpp.profile;


import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppStringUtils;

final public class ProfileGetIQ extends IQ {

    private final String juid;
    /**
     * Set directly by callers. When it is null or empty the keys element is left out entirely.
     */
    public Set<ProfileKey> keys;
    private Long version;

    public ProfileGetIQ(final String juid) {
        super("query", "urn:1and1:xmpp:profile");
        // Strips any resource from the address, so "a@b/phone" becomes "a@b".
        this.juid = XmppStringUtils.parseBareJid(juid);
    }


    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(
            final IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        xml.element(ProfileKey.juid.key, juid);

        if (version != null) {
            xml.element(ProfileKey.vsn.key, version.toString());
        }

        if (keys != null && !keys.isEmpty()) {
            xml.openElement("keys");
            for (ProfileKey key : keys) {
                // Each requested key becomes an empty element, for example
                // <keys><nickname/><status/></keys>. The order follows the set's iteration order.
                xml.emptyElement(key.key);
            }
            xml.closeElement("keys");
        }

        return xml;
    }
}
