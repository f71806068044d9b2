/*
 * Carries a purge notice that names a JID and an optional request id, along with a provider that
 * reads it from XML. The provider collects the id attribute and the text of a jid child, and it
 * refuses a purge element without a jid. toXML writes neither value, only the purge element around
 * a fixed empty child.
 */
package com.meltarix.portal.mobilemessenger.purge;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PurgeElement implements ExtensionElement {
    public final String jid;
    public final String requestId;

    /**
     * Package-private, so outside this package instances come only from the provider.
     */
    PurgeElement(String jid, String requestId) {
        this.jid = jid;
        this.requestId = requestId;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("purge").rightAngleBracket();
        xml.halfOpenElement("other-data-not-shown").closeEmptyElement();
        xml.closeElement("purge");
        return xml.toString();
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    @Override
    public String getElementName() {
        return "purge";
    }

    @Override
    public String getNamespace() {
        return "urn:1and1:xmpp:mam";
    }

    public static final class PurgeElementProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            String jid = null;
            // The id attribute is read before nextTag moves off the purge start tag; without that
            // attribute requestId stays null.
            String requestId = parser.getAttributeValue(null, "id");
            int nextTag = parser.nextTag();
            // The loop ends at the first end tag named purge, and a later jid child replaces an
            // earlier one.
            while (!(nextTag == XmlPullParser.END_TAG && "purge".equals(parser.getName()))) {
                if (nextTag == XmlPullParser.START_TAG && "jid".equals(parser.getName())) {
                    // nextText leaves the parser on the jid end tag, and the following nextTag
                    // moves past it.
                    jid = parser.nextText();
                }
                nextTag = parser.nextTag();
            }
            // A purge element with no jid child is rejected rather than yielding an element with a
            // null jid.
            if (jid == null) {
                throw new XmlPullParserException("Failed to parse jid!");
            }
            return new PurgeElement(jid, requestId);
        }
    }
}
