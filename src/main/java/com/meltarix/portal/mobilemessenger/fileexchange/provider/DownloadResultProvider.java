/*
 * Parses the server's download reply into a DownloadResultIq. Every file start tag inside the
 * reply yields one XFile, and the only value filled in is the URL from its url attribute.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.provider;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.DownloadResultIq;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DownloadResultProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        List<XFile> files = new ArrayList<>();
        // The loop stops at the end tag of the enclosing element.
        int eventType;
        // nextTag reports only start and end tags; an end tag deeper than initialDepth, such as
        // the close of a file, keeps the loop running.
        while ((eventType = parser.nextTag()) == XmlPullParser.START_TAG || parser.getDepth() > initialDepth) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("file")) {
                // The XFile is created with -1L; a file element without a url attribute is still
                // added, with no download URL set.
                XFile file = new XFile(-1L);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String aName = parser.getAttributeName(i);
                    if (aName.equals("url")) {
                        // A malformed url value makes the URL constructor throw
                        // MalformedURLException, an IOException, which ends parsing of the whole
                        // reply.
                        file.setDownloadUrl(new URL(parser.getAttributeValue(i)));
                    }
                }
                files.add(file);
            }
        }
        return new DownloadResultIq(files);
    }
}
