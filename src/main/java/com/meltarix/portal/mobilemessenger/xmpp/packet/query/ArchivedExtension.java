/*
 * Models an "archived" element in the jabber:client namespace that carries id and by attributes.
 * It is written out as an empty element and read back by the nested Provider. fromStanza looks the
 * extension up by that same element name and namespace, so it yields an instance only when this
 * Provider produced the stored extension.
 */
package com.meltarix.portal.mobilemessenger.xmpp.packet.query;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public final class ArchivedExtension implements ExtensionElement {
    public final String id;
    private final String by;

    public static ArchivedExtension fromStanza(Stanza stanza) {
        // Returns null both when the stanza lacks the extension and when it was parsed into a
        // different ExtensionElement type.
        ExtensionElement extension = stanza.getExtension("archived", "jabber:client");
        if (extension instanceof ArchivedExtension) {
            return (ArchivedExtension) extension;
        }
        return null;
    }

    public ArchivedExtension(String id, String by) {
        this.id = id;
        this.by = by;
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xsb = new XmlStringBuilder();
        xsb.halfOpenElement(getElementName()).attribute("id", this.id).attribute("by", this.by).closeEmptyElement();
        return xsb.toString();
    }

    @Override
    public final String toString() {
        return toXML().toString();
    }

    @Override
    public final String getElementName() {
        return "archived";
    }

    @Override
    public final String getNamespace() {
        return "jabber:client";
    }

    public static final class Provider extends ExtensionElementProvider<ArchivedExtension> {
        @Override
        public final ArchivedExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Attributes missing from the element come back as null from getAttributeValue and are
            // stored as null.
            String id = parser.getAttributeValue(null, "id");
            String by = parser.getAttributeValue(null, "by");
            return new ArchivedExtension(id, by);
        }
    }
}
