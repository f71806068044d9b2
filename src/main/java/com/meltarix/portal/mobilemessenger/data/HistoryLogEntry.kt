/*
 * Mutable record of one history sync: sync number, last archive id, timestamps, duration and
 * messages stored.
 */
package com.meltarix.portal.mobilemessenger.data

data class HistoryLogEntry (
    var id: Long? = null,
    var syncNumber: Long = 0L,
    var lastArchiveId: String? = null,
    var clientTimestamp: Long = 0L,
    var serverTimestamp: Long? = 0L,
    var duration: Long = 0L,
    var messagesStored: Long = 0L
)
