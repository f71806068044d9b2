/*
 * Reads a buddies query result into a BuddyResultIq: the query element's version attribute, and
 * one AccountCredentials for each buddy child, in document order.
 */
package com.meltarix.portal.mobilemessenger.xmpp.iq.parse;

import com.meltarix.portal.mobilemessenger.xmpp.iq.request.BuddyResultIq;
import com.meltarix.portal.mobilemessenger.xmpp.model.AccountCredentials;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads {@code <query xmlns='urn:1and1:xmpp:buddies' version='V'><buddy jid='…' phone='…'/>…</query>}.
 */
public final class BuddyQueryProvider extends IQProvider<BuddyResultIq> {
    @Override
    public BuddyResultIq parse(XmlPullParser parser, int initialDepth) throws Exception {
        BuddyResultIq result = new BuddyResultIq();
        // Read before the loop, while the parser is still on the query start tag.
        result.version = parser.getAttributeValue(null, "version");
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "buddy".equals(parser.getName())) {
                // A buddy without a jid or phone attribute gets null for that part, and the third
                // argument is always null here.
                result.buddies.add(new AccountCredentials(parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "phone"), null));
            }
        }
        return result;
    }
}
