/*
 * Holds a list of room member entries, each an affiliation and a jid, as an x extension. It
 * converts the list to and from XML, with one item element per entry in list order.
 */
package com.meltarix.portal.mobilemessenger.xmpp.muclight;

import java.util.ArrayList;
import java.util.List;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.xmlpull.v1.XmlPullParser;

public final class MucLightItemsElement implements ExtensionElement {
    public final List<MUCItem> items;

    public MucLightItemsElement(List<MUCItem> items) {
        // Copies the list, so later changes to the caller's list do not alter this element.
        this.items = new ArrayList<>(items);
    }

    @Override
    public final String getElementName() {
        return "x";
    }

    @Override
    public final String getNamespace() {
        return "mongooseim:muc:light";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Each entry is written as an empty item element, so two entries give two item children,
        // each with affiliation and jid attributes, inside the x.
        for (MUCItem item : items) {
            xml.halfOpenElement("item");
            xml.attribute("affiliation", item.getAffiliation().toString());
            xml.attribute("jid", item.getJid());
            xml.closeEmptyElement();
        }
        xml.closeElement(this);
        return xml.toString();
    }

    public static final class MucLightItemsProvider extends ExtensionElementProvider<MucLightItemsElement> {
        @Override
        public final MucLightItemsElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            List<MUCItem> items = new ArrayList<>();
            int eventType = parser.getEventType();
            String name = parser.getName();
            MUCAffiliation affiliation = null;
            Jid jid = null;
            while (!(eventType == XmlPullParser.END_TAG && "x".equals(name))) {
                // Attributes are read on the start tag, and the item is added on its end tag. A
                // pull parser reports both events for a self-closing item, so each item element
                // yields one MUCItem.
                if (eventType == XmlPullParser.START_TAG && "item".equals(name)) {
                    affiliation = MUCAffiliation.fromString(parser.getAttributeValue(null, "affiliation"));
                    jid = JidCreate.from(parser.getAttributeValue(null, "jid"));
                } else if (eventType == XmlPullParser.END_TAG && "item".equals(name)) {
                    // The affiliation and jid variables carry over between items, so each MUCItem
                    // takes the values read at the most recent item start tag.
                    items.add(new MUCItem(affiliation, jid));
                }
                eventType = parser.next();
                name = parser.getName();
            }
            return new MucLightItemsElement(items);
        }
    }

}
