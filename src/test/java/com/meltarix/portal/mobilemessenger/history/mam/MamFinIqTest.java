package com.meltarix.portal.mobilemessenger.history.mam;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MamFinIqTest {
    /** A history page whose end carries the full RSM set, count included, still gives its cursor and completion. */
    @Test
    public void finWithAFullResultSetGivesItsFirstLastAndComplete() throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor("<fin xmlns='urn:xmpp:mam:2' complete='true'>"
                + "<set xmlns='http://jabber.org/protocol/rsm'><first index='0'>a</first><last>b</last><count>2</count></set></fin>");
        assertEquals(new MamFinIq("a", "b", true), new MamFinIq.MamFinProvider().parse(parser, parser.getDepth()));
    }
}
