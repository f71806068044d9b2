/*
 * Represents a chat state notification as an empty XML element named after the typing indication,
 * and parses such elements back. The mapping between element name and enum constant is plain case
 * conversion in both directions.
 */
package com.meltarix.portal.mobilemessenger.xmpp.chatstate;

import com.meltarix.portal.mobilemessenger.data.TypingIndication;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

public final class ChatStateElement implements ExtensionElement {
    private final TypingIndication.Indication indication;

    public ChatStateElement(TypingIndication.Indication indication) {
        this.indication = indication;
    }

    @Override
    public final String getElementName() {
        // Locale.ROOT keeps the case mapping independent of the device language, so a constant
        // named PAUSED would become "paused" and toXML would write an empty paused element with
        // the chatstates namespace.
        return this.indication.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName());
        xml.xmlnsAttribute(getNamespace());
        xml.closeEmptyElement();
        return xml.toString();
    }

    @Override
    public final String getNamespace() {
        return "http://jabber.org/protocol/chatstates";
    }

    public static final class ChatStateProvider extends ExtensionElementProvider<ExtensionElement> {
        @Override
        public final ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            // valueOf needs an exact constant name, so an element whose upper-cased name matches
            // no constant makes parsing throw IllegalArgumentException.
            String indication = parser.getName().toUpperCase(Locale.ROOT);
            return new ChatStateElement(TypingIndication.Indication.valueOf(indication));
        }
    }

}
