/*
 * Builds the set IQ that uploads address entries to the buddies service, with one child per entry
 * named by the label of the entry's type and holding its address as text.
 */
package com.meltarix.portal.mobilemessenger.xmpp.iq.request;

import com.meltarix.portal.mobilemessenger.xmpp.model.AddressEntry;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Uploads the address book: {@code <query xmlns='urn:1and1:xmpp:buddies'><phone>…</phone><email>…</email></query>},
 * one element an entry, named by its type.
 */
public final class AddContactsIq extends IQ {
    private final List<AddressEntry> entries;

    public AddContactsIq(List<AddressEntry> entries) {
        super("query", "urn:1and1:xmpp:buddies");
        setType(Type.set);
        this.entries = entries;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Entries are written in list order, and an empty list gives a query element with no
        // children.
        for (AddressEntry entry : entries) {
            xml.element(entry.type.label, entry.address);
        }
        return xml;
    }
}
