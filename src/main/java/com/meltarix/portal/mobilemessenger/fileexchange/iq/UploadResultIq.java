/*
 * Receive-only reply to an upload request; UploadResultProvider fills its files with id, chunking
 * data and upload URL.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.iq;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public final class UploadResultIq extends IQ {

    /**
     * Public and mutable with no getter; callers read the list directly.
     */
    public List<XFile> files;

    public UploadResultIq(List<XFile> files) {
        super("upload", "urn:1and1:xmpp:fileexchange");
        this.files = files;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Always throws, so this IQ cannot be serialized or sent.
        throw new RuntimeException("[Upload Urls] this element can only be received and has no xml representation");
    }
}
