/*
 * Defines a content-free extension element, <sms xmlns="urn:1and1:xmpp:sms"/>, together with its
 * provider. The element's presence alone carries the meaning.
 */
package com.meltarix.portal.mobilemessenger.xmpp.sms;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public final class SmsExtension implements ExtensionElement {

    @Override
    public CharSequence toXML() {
        // This builder constructor opens the element with the name and namespace returned by the
        // two getters below. That is why they must return the element's real values.
        final IQ.IQChildElementXmlStringBuilder buffer = new IQ.IQChildElementXmlStringBuilder(this);
        // Closes the tag right away, so the output is the self-closing form with no attributes or
        // children.
        buffer.closeEmptyElement();
        return buffer.toString();
    }

    @Override
    public String getElementName() {
        return "sms";
    }

    @Override
    public String getNamespace() {
        return "urn:1and1:xmpp:sms";
    }

    public static final class SmsExtensionProvider extends ExtensionElementProvider {

        /**
         * The parser content is not read, because the element has nothing to extract. Every parse
         * returns a new, identical instance.
         */
        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth) throws Exception {
            return new SmsExtension();
        }
    }
}
