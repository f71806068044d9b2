/*
 * Asks the server for download URLs of files it already stores, and blocks until the answer
 * arrives. requestDownloadUrls wraps the files in a DownloadRequestIq addressed to the
 * connection's service name. It sends the request through a stanza collector and waits up to the
 * connection's reply timeout for the reply.
 */
package com.meltarix.portal.mobilemessenger.encryption.payload;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.DownloadRequestIq;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.DownloadResultIq;

import java.util.List;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public final class FileExchangeManager extends Manager {
    public FileExchangeManager(XMPPConnection connection) {
        super(connection);
    }

    public DownloadResultIq requestDownloadUrls(List<XFile> files, String sender) throws SmackException, XMPPException, InterruptedException {
        // The sender becomes the from address, and the recipient is the service name taken from
        // the connection.
        DownloadRequestIq iq = new DownloadRequestIq(files, sender, connection().getServiceName().toString());
        StanzaCollector collector = connection().createStanzaCollectorAndSend(iq);
        // nextResultOrThrow throws when no reply arrives in time or when the server answers with
        // an error; the cast holds only if the reply was parsed into a DownloadResultIq.
        return (DownloadResultIq) collector.nextResultOrThrow(connection().getPacketReplyTimeout());
    }
}
