/*
 * Contract through which HistoryManager fetches, pages and filters chat history.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.HistoryQueryResult;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import rx.Completable;

/**
 * Source of chat history for HistoryManager. HistoryManager only starts a sync while getUserJid()
 * returns non-null.
 */
public interface HistoryService {

    void setUserId(String userId) throws MessengerException;

    /**
     * HistoryManager treats both completion and error of the returned Completable as the end of a
     * sync.
     */
    Completable syncHistory(HistorySyncRequest request);

    String getUserJid();

    /**
     * May return null instead of a page, and may fail with IOException.
     */
    @Nullable
    HistoryPage loadChatHistory(@Nonnull String chatId, @Nonnull String messageId, boolean backwards) throws IOException;

    boolean canAcceptItem(HistoryQueryResult item, int index);

    boolean shouldProcess(ChatMessageEvent event);
}
