/*
 * Builds a profile sync request listing users, each in a juid element. A user can optionally be
 * tagged with the version the client already holds. ProfileSyncResultIQ parses the server's reply.
 */
package com.meltarix.portal.mobilemessenger.xmpp.profile;

import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

final public class ProfileSyncIQ extends IQ {

    private final List<PresenceInfo> juids;

    public ProfileSyncIQ(final List<PresenceInfo> juids) {
        super("query", "urn:1and1:xmpp:profile#sync");
        // The list is copied, so later changes to the caller's list do not change the request.
        this.juids = new ArrayList<>(juids);
    }


    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (final PresenceInfo elem : juids) {
            // Without a timestamp the entry is written as plain <juid>id</juid>.
            if (elem.timestamp == null) {
                xml.element("juid", elem.id);
            } else {
                // With timestamp 5 and id "a@b", the output is <juid version="5">a@b</juid>. The
                // id is escaped as text.
                xml.halfOpenElement("juid").attribute("version", elem.timestamp.toString());
                xml.rightAngleBracket().escape(elem.id).closeElement("juid");
            }
        }
        return xml;
    }
}
