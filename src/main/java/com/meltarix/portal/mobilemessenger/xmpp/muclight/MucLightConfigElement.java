/*
 * Carries a group room's address and name as a config-change extension and converts it to and from
 * XML. toXML writes the room jid and a room-configuration query inside an x element; the query
 * holds a data form with FORM_TYPE and roomname fields. The provider walks the same structure
 * back, taking the jid text and the roomname value.
 */
package com.meltarix.portal.mobilemessenger.xmpp.muclight;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jivesoftware.smackx.xdata.provider.DataFormProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MucLightConfigElement implements ExtensionElement {
    public final String roomJid;

    public final String roomName;

    public MucLightConfigElement(String roomJid, String roomName) {
        this.roomJid = roomJid;
        this.roomName = roomName;
    }

    @Override
    public final String getElementName() {
        return "x";
    }

    @Override
    public final String getNamespace() {
        return "mongooseim:muc:light:config_change";
    }

    @Override
    public final CharSequence toXML() {
        // Starting the builder with this writes the opening x tag with its namespace.
        // rightAngleBracket finishes that tag before children are added, and closeElement(this) at
        // the end closes the same x.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.openElement("jid");
        xml.append(roomJid);
        xml.closeElement("jid");
        xml.halfOpenElement("query");
        xml.xmlnsAttribute("http://jabber.org/protocol/muc#owner");
        xml.rightAngleBracket();
        // The data form is itself an x element, in the jabber:x:data namespace, which is why the
        // parser below has to tell it apart from the outer x.
        DataForm dataForm = new DataForm(DataForm.Type.form);
        FormField typeField = new FormField("FORM_TYPE");
        typeField.addValue("http://jabber.org/protocol/muc#roomconfig");
        dataForm.addField(typeField);
        FormField nameField = new FormField("roomname");
        nameField.addValue(roomName);
        dataForm.addField(nameField);
        xml.element(dataForm);
        xml.closeElement("query");
        xml.closeElement(this);
        return xml.toString();
    }

    public static final class MucLightConfigProvider extends ExtensionElementProvider<MucLightConfigElement> {
        @Override
        public final MucLightConfigElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseConfig(parser);
        }

        private static MucLightConfigElement parseConfig(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
            int eventType = parser.getEventType();
            String roomJid = null;
            String roomName = null;
            String name = parser.getName();
            // Loops from the current event until an end tag named x. The inner form's own end x is
            // consumed by DataFormProvider, which leaves the parser on that end tag, so the next
            // end x seen here is the outer one.
            while (!(eventType == XmlPullParser.END_TAG && "x".equals(name))) {
                if (eventType == XmlPullParser.START_TAG && "jid".equals(name)) {
                    // nextText returns the text content and leaves the parser on the closing jid
                    // tag.
                    roomJid = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "x".equals(name) && "jabber:x:data".equals(parser.getNamespace())) {
                    DataForm dataForm;
                    try {
                        DataFormProvider dataFormProvider = new DataFormProvider();
                        dataForm = dataFormProvider.parse(parser, parser.getDepth());
                    } catch (Exception e) {
                        // Any failure is rethrown as XmlPullParserException carrying only the
                        // original message.
                        throw new XmlPullParserException(e.getMessage());
                    }
                    // Only the first value of the roomname field is kept. A config with no jid
                    // child leaves roomJid null.
                    roomName = dataForm.getField("roomname").getValues().get(0);
                }
                eventType = parser.next();
                name = parser.getName();
            }
            return new MucLightConfigElement(roomJid, roomName);
        }
    }

}
