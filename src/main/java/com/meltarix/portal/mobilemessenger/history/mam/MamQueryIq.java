/*
 * Builds the set IQ that starts a message archive query. fromQuery copies a history sync request
 * into a new instance with a fresh query id. Serialization writes either a keyblock form or a
 * result-set-management paging form, and clone makes a copy with its own query id.
 */
package com.meltarix.portal.mobilemessenger.history.mam;

import com.meltarix.portal.mobilemessenger.gateway.history.HistorySyncRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public final class MamQueryIq extends IQ implements Cloneable {
    /**
     * Generated per instance and never shared between copies, so each query written carries its
     * own queryid attribute.
     */
    String queryId;
    private Integer maxCount;
    private boolean withKeyblock;
    private String after;
    private String before;
    @Nullable
    private String keyblockId;

    public static MamQueryIq fromQuery(HistorySyncRequest newQuery) {
        final String queryId = StanzaIdUtil.newStanzaId();
        final MamQueryIq query = new MamQueryIq(queryId);
        // pageSize becomes the RSM max, userId the after value, roomId the before value, cursor
        // the keyblock id, and fullSync the withKeyblock flag.
        query.maxCount = newQuery.pageSize;
        query.after = newQuery.userId;
        query.before = newQuery.roomId;
        query.keyblockId = newQuery.cursor;
        query.withKeyblock = newQuery.fullSync;
        return query;
    }

    private MamQueryIq(@Nonnull String queryId) {
        super("query", "urn:xmpp:mam:2");
        this.setType(Type.set);
        this.queryId = queryId;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("queryid", queryId).rightAngleBracket();
        // A keyblock id takes precedence: when it is set, only id and withKeyblock are written,
        // and before, after and max are dropped even if present.
        if (keyblockId != null) {
            xml.element("id", keyblockId);
            xml.element("withKeyblock", Boolean.toString(withKeyblock));
        } else if (before != null || after != null || maxCount != null) {
            xml.halfOpenElement("set").xmlnsAttribute("http://jabber.org/protocol/rsm").rightAngleBracket();
            if (before != null) {
                xml.element("before", before);
            }
            if (after != null) {
                xml.element("after", after);
            }
            if (maxCount != null) {
                xml.element("max", maxCount.toString());
            }
            xml.closeElement("set");
        }
        return xml;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is built through the private constructor rather than super.clone, so it gets a
        // new query id and only the five query fields; CloneNotSupportedException is never thrown
        // here.
        final String queryId = StanzaIdUtil.newStanzaId();
        final MamQueryIq copy = new MamQueryIq(queryId);
        copy.maxCount = maxCount;
        copy.after = after;
        copy.before = before;
        copy.keyblockId = keyblockId;
        copy.withKeyblock = withKeyblock;
        return copy;
    }
}
