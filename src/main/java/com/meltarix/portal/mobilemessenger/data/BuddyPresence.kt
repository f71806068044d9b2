/*
 * Immutable record of one contact's presence status, with an offline time that defaults to zero.
 */
package com.meltarix.portal.mobilemessenger.data

data class BuddyPresence(val juid: String, val offlineTime: Long = 0L, val status: Status) {

    constructor(juid: String, type: Status) : this(juid, 0, type)

    enum class Status {
        PRESENCE_ONLINE, PRESENCE_OFFLINE, PRESENCE_FORBIDDEN
    }
}
