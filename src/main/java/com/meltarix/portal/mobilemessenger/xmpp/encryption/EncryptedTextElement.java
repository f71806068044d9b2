package com.meltarix.portal.mobilemessenger.xmpp.encryption;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The encrypted text of a message: the Base64 id of the keyblock that encrypts it as attribute,
 * the encrypted payload as children.
 */
public final class EncryptedTextElement implements ExtensionElement {
    public final String keyblock;
    public final EncryptedPayload payload;

    public EncryptedTextElement(String keyblock, EncryptedPayload payload) {
        this.keyblock = keyblock;
        this.payload = payload;
    }

    @Override
    public String getElementName() {
        return "text";
    }

    @Override
    public String getNamespace() {
        return "urn:1and1:xmpp:encrypted";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("keyblock", keyblock);
        xml.rightAngleBracket();
        payload.appendTo(xml);
        xml.closeElement(this);
        return xml;
    }

    public static final class EncryptedTextProvider extends ExtensionElementProvider<EncryptedTextElement> {
        @Override
        public EncryptedTextElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            // read before the payload parser moves past the start tag
            String keyblock = parser.getAttributeValue(null, "keyblock");
            return new EncryptedTextElement(keyblock, EncryptedPayload.Companion.parse(parser, "text"));
        }
    }
}
