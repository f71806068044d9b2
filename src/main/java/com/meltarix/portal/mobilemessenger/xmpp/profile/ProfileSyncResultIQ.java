/*
 * Parses the server's profile sync reply into a list of PresenceInfo entries, one for each juid
 * element in the query. The IQ instance only carries that list. As with ProfileQueryResultIQ, it
 * writes a placeholder instead of serializing it.
 */
package com.meltarix.portal.mobilemessenger.xmpp.profile;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final public class ProfileSyncResultIQ extends IQ {

    public final List<PresenceInfo> juids;

    protected ProfileSyncResultIQ(final List<PresenceInfo> juids) {
        super("query", "urn:1and1:xmpp:profile#sync");
        setType(Type.result);
        // The list is copied at construction, so this IQ holds its own list.
        this.juids = new ArrayList<>(juids);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Outgoing serialization is not supported, and only this placeholder element is written.
        xml.emptyElement("no-xml-builder");
        return xml;
    }

    public static final class ProfileSyncResultProvider extends IQProvider {
        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            final List<PresenceInfo> juids = new ArrayList<>();

            // The loop first steps past the opening query tag and stops at its end tag. A query
            // with no juid children yields an empty list.
            for (
                    int eventType = parser.next();
                    !(eventType == XmlPullParser.END_TAG && "query".equals(parser.getName()));
                    eventType = parser.next()
                    ) {
                if (eventType == XmlPullParser.START_TAG && "juid".equals(parser.getName())) {
                    // The attribute must be read before nextText, because nextText moves the
                    // parser off the start tag and its attributes are then no longer available.
                    final String sinceVersion = parser.getAttributeValue(null, "version");
                    // The element text becomes the entry's id. A missing version attribute leaves
                    // the timestamp as the constructor set it.
                    final PresenceInfo presenceInfo = new PresenceInfo(parser.nextText());
                    if (sinceVersion != null) {
                        try {
                            // A version of "42" becomes timestamp 42. A non-numeric version is
                            // only logged, and the entry is still added without a parsed
                            // timestamp.
                            presenceInfo.timestamp = Long.parseLong(sinceVersion);
                        } catch (NumberFormatException e) {
                            Logger2.warn("ProfileQueryResultIQ", "Could not parse version", e);
                        }
                    }
                    juids.add(presenceInfo);
                }
            }

            return new ProfileSyncResultIQ(juids);
        }
    }
}
