/*
 * Defines the user-jid extension element in the SMS namespace, which carries one address in its
 * value attribute. toXML writes it and the provider reads it back from the same attribute.
 */
package com.meltarix.portal.mobilemessenger.xmpp.sms;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public final class UserJidExtension implements ExtensionElement {

    /**
     * Holds the attribute text as received. The provider sets it to null when the attribute is
     * absent.
     */
    public final String value;

    public UserJidExtension(final String value) {
        this.value = value;
    }

    @Override
    public CharSequence toXML() {
        final IQ.IQChildElementXmlStringBuilder buffer = new IQ.IQChildElementXmlStringBuilder(this);
        // For value "a@b" the output is <user-jid xmlns="urn:1and1:xmpp:sms" value="a@b"/>.
        buffer.attribute("value", value).closeEmptyElement();
        return buffer.toString();
    }

    @Override
    public String getElementName() {
        return "user-jid";
    }

    @Override
    public String getNamespace() {
        return "urn:1and1:xmpp:sms";
    }

    public static final class UserJidProvider extends ExtensionElementProvider {

        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth) throws Exception {
            // Only the value attribute of the start tag is read. getAttributeValue returns null if
            // the attribute is missing.
            final String value = parser.getAttributeValue(null, "value");
            return new UserJidExtension(value);
        }
    }
}
