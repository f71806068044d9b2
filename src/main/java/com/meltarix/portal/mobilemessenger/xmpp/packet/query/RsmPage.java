/*
 * Result-type IQ holding the paging state of a result set: the id of the last item and whether
 * this is the last page. The Provider reads events until the closing set tag. It takes the text of
 * the last and last_page children and ignores any others.
 */
package com.meltarix.portal.mobilemessenger.xmpp.packet.query;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RsmPage extends IQ {
    public final String last;
    public final Boolean lastPage;

    protected RsmPage(String last, Boolean lastPage) {
        super("set", "http://jabber.org/protocol/rsm1and1");
        this.last = last;
        this.lastPage = lastPage;
        // Every instance has its type fixed to result, whatever the caller intends.
        setType(IQ.Type.result);
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xmlStringBuilder) {
        xmlStringBuilder.rightAngleBracket().emptyElement("not-parsed-yet");
        return xmlStringBuilder;
    }

    public static final class Provider extends IQProvider<RsmPage> {
        @Override
        public final RsmPage parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            int eventType = parser.next();
            String last = null;
            Boolean lastPage = null;
            // read until the closing </set> tag
            for (; eventType != XmlPullParser.END_TAG || !"set".equals(parser.getName()); eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("last".equals(name)) {
                        // nextText leaves the parser on the child's end tag, so the loop's next
                        // call moves on to the following sibling.
                        last = parser.nextText();
                    } else if ("last_page".equals(name)) {
                        // Any text other than "true", ignoring case, gives false. lastPage stays
                        // null only when no last_page element appears.
                        lastPage = Boolean.parseBoolean(parser.nextText());
                    }
                }
            }
            return new RsmPage(last, lastPage);
        }
    }
}
