/*
 * Builds the outgoing upload request, which announces each file's id and encrypted size as one
 * file child per file.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.iq;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public final class UploadRequestIq extends IQ {
    private List<XFile> files;

    public UploadRequestIq(List<XFile> files, String sender, String recipient) {
        super("upload", "urn:1and1:xmpp:fileexchange");
        // Sender and recipient are set before validation; a file without a file id then makes the
        // constructor throw, with only that file's id in the message.
        setFrom(sender);
        setTo(recipient);
        this.files = files;
        for (XFile file : files) {
            if (file.getFileId() == null) {
                throw new IllegalArgumentException("File " + file.getId());
            }
        }
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (XFile file : files) {
            // The size attribute is the decimal text of the encrypted total, so 4096 becomes
            // "4096".
            String size = Long.toString(file.getTotalSizeEncrypted());
            xml.halfOpenElement("file").attribute("id", file.getFileId()).attribute("size", size).rightAngleBracket().closeElement("file");
        }
        return xml;
    }
}
