/*
 * Models one archived message delivered as a result extension of a message archive query, together
 * with the provider that reads it. The provider takes the queryid and id attributes from the
 * result start tag, then walks the children. It parses the forwarded message with Smack's message
 * parser and reads the delay element's from and stamp values. Parse failures in those children are
 * absorbed and leave null values. toXML writes only the query id and a fixed empty child.
 */
package com.meltarix.portal.mobilemessenger.history.mam;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.jxmpp.util.XmppDateTime;

public final class MamResultExtension implements ExtensionElement {
    /**
     * All fields are final and package-visible; any of the last four may be null when the matching
     * element was missing or failed to parse.
     */
    final String queryId;
    final String resultId;
    final Date delayStamp;
    final String delayFrom;
    final Message forwardedMessage;

    public MamResultExtension(String queryId, String resultId, Date delayStamp, String delayFrom,
                              Message forwardedMessage) {
        this.queryId = queryId;
        this.resultId = resultId;
        this.delayStamp = delayStamp;
        this.delayFrom = delayFrom;
        this.forwardedMessage = forwardedMessage;
    }

    /**
     * The result element carries only the queryid attribute, so query id q1 gives a result element
     * with queryid q1 around one empty child; result id, delay and message are not written.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("result")
                .attribute("queryid", queryId)
                .rightAngleBracket();
        xml.halfOpenElement("other-data-not-shown").closeEmptyElement();
        xml.closeElement("result");
        return xml.toString();
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    @Override
    public String getElementName() {
        return "result";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:2";
    }

    public static final class MamResultProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            // parseResult must receive the parser on the result start tag, because it reads that
            // tag's attributes before moving.
            return parseResult(parser);
        }

        private static MamResultExtension parseResult(XmlPullParser parser) throws IOException, XmlPullParserException, SmackException {
            final String queryId = parser.getAttributeValue(null, "queryid");
            final String resultId = parser.getAttributeValue(null, "id");
            String delayFrom = null;
            Date delayStamp = null;
            Message message = null;
            // nextTag skips whitespace between elements, and the loop runs until the end tag named
            // result.
            int eventType = parser.nextTag();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("message".equals(tagName)) {
                        // The depth of the message start tag equals the depth of its end tag,
                        // which the recovery loop uses to find the matching close when nested
                        // elements share the name.
                        final int depth = parser.getDepth();
                        try {
                            // On success the parser is left on the message end tag, and the
                            // following nextTag continues with its siblings, such as delay.
                            message = PacketParserUtils.parseMessage(parser);
                        } catch (Exception e) {
                            // Message could not be parsed: skip to the end of the message
                            while (!(parser.next() == XmlPullParser.END_TAG && ("message".equals(parser.getName())) && parser.getDepth() == depth)) {
                                // Loop until we reach the end of the message
                            }
                        }
                    } else if ("delay".equals(tagName)) {
                        // from and stamp are read independently, so a delay without a stamp still
                        // records from and keeps delayStamp null.
                        delayFrom = parser.getAttributeValue(null, "from");
                        String stampString = parser.getAttributeValue(null, "stamp");
                        if (stampString != null) {
                            try {
                                // An unparseable stamp is logged as a warning and leaves
                                // delayStamp null instead of failing the whole result.
                                delayStamp = XmppDateTime.parseDate(stampString);
                            } catch (ParseException e) {
                                Logger2.warn("NewHistoryResultExtension", "Could not parse history result date", e);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the close of result ends the loop; end tags of the elements wrapping
                    // the message and delay pass through.
                    if ("result".equals(parser.getName())) {
                        break;
                    }
                }
                eventType = parser.nextTag();
            } while (true);
            return new MamResultExtension(queryId, resultId, delayStamp, delayFrom, message);
        }
    }
}
