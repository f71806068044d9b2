/*
 * Models the reply to a last-activity query, carrying a number of seconds in an attribute of the
 * query element. The nested provider builds an instance from incoming XML, and the builder writes
 * it back out as a result IQ.
 */
package com.meltarix.portal.mobilemessenger.xmpp.lastonline;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class LastActivityIQ extends IQ {

    public long seconds;

    public LastActivityIQ(final long seconds) {
        // The namespace is not passed here and is written by the builder instead, through
        // xmlnsAttribute.
        super("query");
        setType(Type.result);
        this.seconds = seconds;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        xml.xmlnsAttribute("urn:1and1:xmpp:last");
        // For seconds = 90 the output is <query xmlns="urn:1and1:xmpp:last" seconds="90">.
        xml.attribute("seconds", String.valueOf(seconds));
        xml.rightAngleBracket();
        return xml;
    }

    public static final class LastActivityProvider extends IQProvider {

        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth) throws Exception {
            // The value is read from the start tag. If the attribute is missing or not a number,
            // Long.parseLong throws and the exception leaves parse.
            final String secondsValue = parser.getAttributeValue(null, "seconds");
            final long seconds = Long.parseLong(secondsValue);
            return new LastActivityIQ(seconds);
        }
    }
}
