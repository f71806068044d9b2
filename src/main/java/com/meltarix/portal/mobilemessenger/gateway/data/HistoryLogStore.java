/*
 * Holds the history log DAO from the session, along with a TransactionRunner for running work in
 * transactions.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.gateway.dao.HistoryLogEntryEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

public final class HistoryLogStore implements GatewayDataContract {
    private final TransactionRunner dataStore;
    /**
     * Package-private, so other classes in this package use the DAO directly.
     */
    final HistoryLogEntryEntityDao historyLogEntryDao;

    public HistoryLogStore(MobileMessengerDaoSession daoSession, TransactionRunner dataStore) {
        super();
        this.historyLogEntryDao = daoSession.historyLogEntryDao;
        this.dataStore = dataStore;
    }
}
