/*
 * Reads and holds the result IQ that ends a message archive query. The provider scans the fin
 * element for the first and last result ids and the complete flag. The IQ keeps these three values
 * and compares equal by them alone, while its serialization writes only a fixed child.
 */
package com.meltarix.portal.mobilemessenger.history.mam;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class MamFinIq extends IQ {
    /**
     * firstId is private while lastId and complete are package-visible, so other classes in this
     * package can read only those two.
     */
    private final String firstId;
    final String lastId;
    final boolean complete;

    public MamFinIq(String firstId, String lastId, boolean complete) {
        super("fin", "urn:xmpp:mam:2");
        // The type is fixed to result at construction.
        this.setType(Type.result);
        this.firstId = firstId;
        this.lastId = lastId;
        this.complete = complete;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("no-xml-builder"); // placeholder child so the element is not empty
        return xml;
    }

    @Override
    public boolean equals(Object obj) {
        // Stanza id, addressing and type play no part, so two fins from different stanzas with the
        // same ids and flag are equal.
        if (!(obj instanceof MamFinIq)) {
            return false;
        }
        final MamFinIq other = (MamFinIq) obj;
        return other.complete == complete
                && (other.firstId == null ? firstId == null : other.firstId.equals(firstId))
                && (other.lastId == null ? lastId == null : other.lastId.equals(lastId));
    }

    @Override
    public int hashCode() {
        // Null ids contribute 0, and every input is a field that equals compares, so equal
        // instances hash alike.
        int result = firstId != null ? firstId.hashCode() : 0;
        result = 31 * result + (lastId != null ? lastId.hashCode() : 0);
        result = 31 * result + (lastId != null ? lastId.hashCode() : 0);
        result = 31 * result + (complete ? 1 : 0);
        return result;
    }

    public static final class MamFinProvider extends IQProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The parser is expected on the fin start tag, so the first pass reads its complete
            // attribute and finDepth is the depth of fin itself.
            int eventType = parser.getEventType();
            final int finDepth = parser.getDepth();
            String firstId = null;
            String lastId = null;
            boolean complete = false;
            // first and last may sit inside a wrapping element with other children, so the loop
            // walks every event and stops at the end tag at the depth of fin, the close of fin.
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == finDepth)
                    && eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("first".equals(tagName)) {
                        // nextText returns the text and leaves the parser on the element's end
                        // tag, so the following next moves past it.
                        firstId = parser.nextText();
                    } else if ("last".equals(tagName)) {
                        lastId = parser.nextText();
                    } else if ("fin".equals(tagName)) {
                        // parseBoolean yields true only for "true" in any case, and a missing
                        // attribute gives false. For example, complete="true" with first "a" and
                        // last "b" inside a set child gives MamFinIq("a", "b", true).
                        complete = Boolean.parseBoolean(parser.getAttributeValue(null, "complete"));
                    }
                }
                eventType = parser.next();
            }
            return new MamFinIq(firstId, lastId, complete);
        }
    }
}
