/*
 * Wraps an encrypted payload and a keyblock string as a real-emotion extension and converts it to
 * and from XML. The keyblock becomes an attribute and the payload becomes the element's content.
 */
package com.meltarix.portal.mobilemessenger.xmpp.realemotion;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public final class RealEmotionElement implements ExtensionElement {
    public final String keyblock;

    public final EncryptedPayload block;

    public RealEmotionElement(String keyblock, EncryptedPayload block) {
        this.keyblock = keyblock;
        this.block = block;
    }

    @Override
    public final String getElementName() {
        return "real-emotion";
    }

    @Override
    public final String getNamespace() {
        return "urn:1and1:xmpp:real-emotion-v2";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName());
        xml.xmlnsAttribute(getNamespace());
        // The keyblock goes on the start tag, and that tag is closed before the payload appends
        // its own XML, so the payload ends up as child content.
        xml.attribute("keyblock", keyblock);
        xml.rightAngleBracket();
        block.appendTo(xml);
        xml.closeElement(this);
        return xml.toString();
    }

    public static final class RealEmotionProvider extends ExtensionElementProvider<RealEmotionElement> {
        @Override
        public final RealEmotionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Read while the parser still sits on the start tag. parse moves the parser
            // on, so the attribute would no longer be readable afterwards.
            String keyblock = parser.getAttributeValue(null, "keyblock");
            EncryptedPayload block = EncryptedPayload.Companion.parse(parser, "real-emotion");
            // If the attribute is absent, getAttributeValue returns null and the element is built
            // with a null keyblock.
            return new RealEmotionElement(keyblock, block);
        }
    }

}
