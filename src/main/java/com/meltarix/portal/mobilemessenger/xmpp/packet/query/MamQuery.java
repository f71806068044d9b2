/*
 * Builds a message-archive query IQ in a custom namespace, tagged with a queryid attribute so that
 * result elements answering it can be matched back to it. Callers set the public fields before
 * sending. getIQChildElementBuilder then reads them to choose between a per-contact query and a
 * last-per-contact query, and between a single-id lookup and a paging set.
 */
package com.meltarix.portal.mobilemessenger.xmpp.packet.query;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public final class MamQuery extends IQ implements Cloneable {
    public String with;
    @Nullable
    public String id;
    public boolean withKeyblock;
    private String after;
    private String before;
    private Integer max;
    public final String queryId;

    public MamQuery() {
        this(StanzaIdUtil.newStanzaId());
    }

    private MamQuery(@Nonnull String queryId) {
        super("query", "urn:1and1:xmpp:mam");
        this.queryId = queryId;
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xmlStringBuilder) {
        xmlStringBuilder.attribute("queryid", this.queryId).rightAngleBracket();
        if (this.with != null) {
            xmlStringBuilder.element("with", this.with);
        } else {
            // When with is null, the query asks for the latest entry per contact through an empty
            // last_per_jid marker.
            xmlStringBuilder.halfOpenElement("last_per_jid").closeEmptyElement();
        }
        if (this.id != null) {
            xmlStringBuilder.element("id", this.id);
            xmlStringBuilder.element("withKeyblock", Boolean.toString(this.withKeyblock));
        } else if (!(this.before == null && this.after == null && this.max == null)) {
            xmlStringBuilder.halfOpenElement("set").xmlnsAttribute("urn:1and1:xmpp:mam").rightAngleBracket();
            if (this.before != null) {
                xmlStringBuilder.element("before", this.before);
            }
            if (this.after != null) {
                xmlStringBuilder.element("after", this.after);
            }
            if (this.max != null) {
                xmlStringBuilder.element("max", this.max.toString());
            }
            xmlStringBuilder.closeElement("set");
        }
        return xmlStringBuilder;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Uses the public constructor, so the copy gets a freshly generated queryId instead of
        // this one.
        MamQuery query = new MamQuery();
        query.max = this.max;
        query.after = this.after;
        query.before = this.before;
        query.with = this.with;
        query.id = this.id;
        query.withKeyblock = this.withKeyblock;
        return query;
    }
}
