/*
 * Immutable record of one archived message returned by a history query: archive id, peer,
 * timestamp, payload, message type and chat type. The query id and session token are private and
 * stored only. toString prints just the archive id and query id, so peer and payload stay out of
 * logs.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.Date;

public final class HistoryQueryResult {
    public final String archiveId;
    public final String peer;
    public final Date timestamp;
    public final Object payload;
    public final MessageType messageType;
    public final ChatMessage.ChatType chatType;
    private final String queryId;
    private final String sessionToken;

    /**
     * The arguments come in a different order from the fields: queryId first and sessionToken
     * last.
     */
    public HistoryQueryResult(String queryId, String archiveId, Date timestamp, String peer, Object content, MessageType messageType, ChatMessage.ChatType chatType, String sessionToken) {
        this.queryId = queryId;
        this.sessionToken = sessionToken;
        this.archiveId = archiveId;
        this.timestamp = timestamp;
        this.peer = peer;
        this.payload = content;
        this.messageType = messageType;
        this.chatType = chatType;
    }

    @Override
    public String toString() {
        return "HistoryQueryResult{" +
                "archiveID: " + archiveId +
                ", queryId: " + queryId +
                "}";
    }
}
