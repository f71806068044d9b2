/*
 * Holds one archived message returned for a query: the queryid it answers, the result id, the
 * delay timestamp and sender, and the inner message. The nested Provider walks the children of the
 * result element. It parses the inner message with Smack's message parser and reads the from and
 * stamp attributes of the delay element. Any field whose element never appears stays null.
 */
package com.meltarix.portal.mobilemessenger.xmpp.packet.query;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.jxmpp.util.XmppDateTime;

public final class QueryResult implements ExtensionElement {
    public final Date date;
    public final String from;
    public final String id;
    public final Message message;
    public final String queryId;

    public QueryResult(String queryId, String id, Date date, String from, Message message) {
        this.queryId = queryId;
        this.id = id;
        this.date = date;
        this.from = from;
        this.message = message;
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xsb = new XmlStringBuilder();
        xsb.halfOpenElement("result").attribute("queryid", this.queryId).rightAngleBracket();
        xsb.halfOpenElement("other-data-not-shown").closeEmptyElement();
        xsb.closeElement("result");
        return xsb.toString();
    }

    @Override
    public final String toString() {
        return toXML().toString();
    }

    @Override
    public final String getElementName() {
        return "result";
    }

    @Override
    public final String getNamespace() {
        return "urn:1and1:xmpp:mam";
    }

    public static final class Provider extends ExtensionElementProvider<QueryResult> {
        @Override
        public final QueryResult parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseResult(parser);
        }

        private static QueryResult parseResult(XmlPullParser parser) throws IOException, XmlPullParserException, SmackException {
            String queryId = parser.getAttributeValue(null, "queryid");
            String id = parser.getAttributeValue(null, "id");
            // nextTag moves to the first child start tag, or to the result's own end tag when the
            // element is empty; in that case the loop ends at once.
            int eventType = parser.nextTag();
            Date date = null;
            String from = null;
            Message message = null;
            // Children other than message and delay are stepped over event by event and have no
            // effect.
            for (; eventType != XmlPullParser.END_TAG || !"result".equals(parser.getName()); eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("message".equals(name)) {
                        // The depth of the message start tag is saved so that the recovery loop
                        // stops at its matching end tag rather than at a nested one with the same
                        // name.
                        int depth = parser.getDepth();
                        try {
                            message = PacketParserUtils.parseMessage(parser);
                        } catch (Exception e) {
                            // skip the rest of the message element that could not be parsed
                            int next;
                            String currentName;
                            // After a failed parse the parser's position inside the message is
                            // unknown, so it advances until an END_TAG named message at the saved
                            // depth. In that case message keeps its earlier value, which is null
                            // unless a previous message child parsed.
                            do {
                                next = parser.next();
                                currentName = parser.getName();
                            } while (next != XmlPullParser.END_TAG || !"message".equals(currentName) || parser.getDepth() != depth);
                        }
                    } else if ("delay".equals(name)) {
                        // from is taken from the delay element even when stamp is absent or cannot
                        // be parsed.
                        from = parser.getAttributeValue(null, "from");
                        String stamp = parser.getAttributeValue(null, "stamp");
                        if (stamp != null) {
                            try {
                                date = XmppDateTime.parseDate(stamp);
                            } catch (ParseException e) {
                                // A bad stamp is logged and leaves date null instead of failing
                                // the whole result.
                                Logger2.error("HistoryResultExtension", "Could not parse history result date", e);
                            }
                        }
                    }
                }
            }
            return new QueryResult(queryId, id, date, from, message);
        }
    }
}
