package com.meltarix.portal.mobilemessenger.xmpp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtilsKt {

    /**
     * Skips elements of the parser until the current sub-tree is complete.
     *
     * <p>This is to be used to explicitly skip unknown sub-trees in the parsing process.
     *
     * @param receiver a parser positioned on the start tag of an element
     */
    public static final void skipSubTree(XmlPullParser receiver) throws IOException, XmlPullParserException {
        int startTagCount;
        // 2 is XmlPullParser.START_TAG. On any other event the parser is left untouched.
        if (receiver.getEventType() != 2) {
            return;
        }
        // The count starts at 1 for the current element, and 3 is END_TAG. Nested tags, even with
        // the same name, balance out, and the loop stops on the matching end tag.
        for (startTagCount = 1; startTagCount != 0; ) {
            switch (receiver.next()) {
                case 2:
                    /* Handle start tag */
                    startTagCount++;
                    break;
                case 3:
                    /* Handle end tag */
                    startTagCount--;
                    break;
            }
        }
    }
}
