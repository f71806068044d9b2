/*
 * Builds the outgoing download request, in which each file becomes a file child carrying its store
 * id and reference id. The constructor checks every file first, so an IQ containing a file that
 * lacks either id is never created.
 */
package com.meltarix.portal.mobilemessenger.fileexchange.iq;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public final class DownloadRequestIq extends IQ {
    private List<XFile> files;

    /**
     * An empty list passes the check and yields a download element with no file children. The list
     * is kept by reference, so files added to it afterwards are serialized without being checked.
     */
    public DownloadRequestIq(List<XFile> files, String sender, String recipient) {
        super("download", "urn:1and1:xmpp:fileexchange");
        for (XFile file : files) {
            String missingField = null;
            // Store id is checked before ref id, so a file missing both reports only "store id".
            if (file.getStoreId() == null) {
                missingField = "store id";
            } else if (file.getReferenceId() == null) {
                missingField = "ref id";
            }
            if (missingField != null) {
                throw new IllegalArgumentException("File " + file.getId() + ": " + missingField);
            }
        }
        setFrom(sender);
        setTo(recipient);
        this.files = files;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the download opening tag; each file then appears as a file element with store and
        // fileref attributes and no content.
        xml.rightAngleBracket();
        for (XFile file : files) {
            xml.halfOpenElement("file").attribute("store", file.getStoreId()).attribute("fileref", file.getReferenceId());
            xml.rightAngleBracket().closeElement("file");
        }
        return xml;
    }
}
