/*
 * Holds one page of history results with a next cursor, a more-available flag and the room id;
 * messages is public and stays null until assigned after construction.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.xmpp.model.HistoryQueryResult;

import java.util.List;

public final class HistoryPage {
    private final String nextCursor;
    private final Boolean hasMore;
    public List<HistoryQueryResult> messages;
    private final String roomId;

    public HistoryPage(String nextCursor, Boolean hasMore, String roomId) {
        this.nextCursor = nextCursor;
        this.hasMore = hasMore;
        this.roomId = roomId;
    }
}
