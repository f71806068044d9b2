/*
 * Notified by HistoryManager each time a sync attempt ends, whether it completed or failed.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

public interface HistoryListener {
    void onSyncComplete();
}
