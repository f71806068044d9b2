/*
 * Holds the answer to a public-key query as a Smack result IQ: a key element in
 * urn:1and1:xmpp:publickey with id and publickey text children, both Base64. The provider fills a
 * new instance from incoming XML, and getIQChildElementBuilder writes the same shape back out.
 */
package com.meltarix.portal.mobilemessenger.xmpp.encryption;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The answer to {@link PublicKeyQueryIq}: the key and its id, both Base64.
 */
public final class PublicKeyResultIq extends IQ {
    public String publicKey;
    public String id;

    public PublicKeyResultIq() {
        super("key", "urn:1and1:xmpp:publickey");
        setType(Type.result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Each child is written only when its field is non-null.
        xml.optElement("id", id);
        xml.optElement("publickey", publicKey);
        return xml;
    }

    public static final class PublicKeyResultProvider extends IQProvider<PublicKeyResultIq> {
        @Override
        public PublicKeyResultIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            PublicKeyResultIq result = new PublicKeyResultIq();
            // Reads until the end tag of the key element itself; nextText leaves the parser on the
            // inner element's end tag, which is deeper and does not end the loop. A missing child
            // leaves its field null.
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("publickey".equals(parser.getName())) {
                        result.publicKey = parser.nextText();
                    } else if ("id".equals(parser.getName())) {
                        result.id = parser.nextText();
                    }
                }
            }
            return result;
        }
    }
}
