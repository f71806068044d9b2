/*
 * Parses the server's upload reply into an UploadResultIq. It walks the tags until the end tag
 * named upload. Each file start tag becomes one XFile filled from its id, chunked, chunkSize and
 * url attributes, and other attributes and elements are ignored.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.provider;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.UploadResultIq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UploadResultProvider extends IQProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        List<XFile> files = new ArrayList<>();
        // The first nextTag moves off the upload start tag, where the parser sits when parse is
        // called.
        int eventType = parser.nextTag();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    XFile file = new XFile(-1L);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String aName = parser.getAttributeName(i);
                        if (aName.equals("id")) {
                            file.setFileId(parser.getAttributeValue(i));
                        } else if (aName.equals("chunked")) {
                            // new Boolean gives true only for "true" in any letter case; any other
                            // value, such as "yes", gives false.
                            file.setChunked(new Boolean(parser.getAttributeValue(i)));
                        } else if (aName.equals("chunkSize")) {
                            // A non-numeric chunkSize such as "64k" throws NumberFormatException
                            // out of parse.
                            file.setChunkSize(new Long(parser.getAttributeValue(i)));
                        } else if (aName.equals("url")) {
                            // The upload URL is kept as a raw string, unlike the download reply,
                            // which builds a URL object.
                            file.setUploadUrl(parser.getAttributeValue(i));
                        }
                    }
                    files.add(file);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping only at the upload end tag, not at any end tag, lets the loop pass the
                // close of each file.
                if (parser.getName().equals("upload")) {
                    break;
                }
            }
            eventType = parser.nextTag();
        }
        return new UploadResultIq(files);
    }
}
