/*
 * Turns a MessageBatch into a keyblock extension element in the urn:1and1:xmpp:encrypted namespace
 * and back, so Smack can carry it in stanzas. toXML writes the batch's archiveId as the id
 * attribute and one empty item element per entry, in list order. KeyBlockProvider reads the same
 * shape back into a new MessageBatch. Item fields travel as attributes, and a null field is left
 * out when writing and comes back as null when reading, so nulls survive a round trip.
 */
package com.meltarix.portal.mobilemessenger.xmpp.encryption;

import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A keyblock sent to the chat's members: {@code <keyblock xmlns='urn:1and1:xmpp:encrypted' id='ID'>}
 * with one {@code <item/>} a receiver, whose attributes carry the entry's fields.
 */
public final class KeyBlockElement implements ExtensionElement {
    public final MessageBatch keyBlock;

    public KeyBlockElement(MessageBatch keyBlock) {
        this.keyBlock = keyBlock;
    }

    @Override
    public String getElementName() {
        return "keyblock";
    }

    @Override
    public String getNamespace() {
        return "urn:1and1:xmpp:encrypted";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("id", keyBlock.archiveId);
        // Closes the start tag so the items follow as children of the keyblock element.
        xml.rightAngleBracket();
        for (MessageBatch.Item item : keyBlock.entries) {
            xml.halfOpenElement("item");
            // optAttribute leaves out any attribute whose value is null, so an entry with only
            // from and to set is written as <item from='…' to='…'/>.
            xml.optAttribute("from", item.from);
            xml.optAttribute("to", item.to);
            xml.optAttribute("body", item.body);
            xml.optAttribute("subject", item.subject);
            xml.optAttribute("stanzaId", item.stanzaId);
            xml.optAttribute("threadId", item.threadId);
            xml.closeEmptyElement();
        }
        xml.closeElement(this);
        return xml;
    }

    public static final class KeyBlockProvider extends ExtensionElementProvider<KeyBlockElement> {
        @Override
        public KeyBlockElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The id is read while the parser still sits on the keyblock start tag; after the
            // first next() the parser is on another event.
            MessageBatch batch = new MessageBatch(parser.getAttributeValue(null, "id"));
            // Runs until the end tag at the keyblock's own depth; the end tags of the item
            // elements are one level deeper and do not stop it, and child elements other than item
            // are skipped.
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    MessageBatch.Item item = new MessageBatch.Item();
                    item.from = parser.getAttributeValue(null, "from");
                    item.to = parser.getAttributeValue(null, "to");
                    item.body = parser.getAttributeValue(null, "body");
                    item.subject = parser.getAttributeValue(null, "subject");
                    item.stanzaId = parser.getAttributeValue(null, "stanzaId");
                    item.threadId = parser.getAttributeValue(null, "threadId");
                    batch.add(item);
                }
            }
            return new KeyBlockElement(batch);
        }
    }
}
