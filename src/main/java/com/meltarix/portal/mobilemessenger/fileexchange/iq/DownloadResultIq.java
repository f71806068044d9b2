/*
 * Receive-only result of a download request, holding the files parsed from the server's reply,
 * each filled by DownloadResultProvider with its download URL.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.iq;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public final class DownloadResultIq extends IQ {
    private List<XFile> files;

    public DownloadResultIq(List<XFile> files) {
        super("download", "urn:1and1:xmpp:fileexchange");
        this.files = files;
    }

    public List<XFile> getFiles() {
        return files;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Serializing this IQ, for example by trying to send it, always throws.
        throw new RuntimeException("[Download Urls] this element can only be received and has no xml representation");
    }
}
