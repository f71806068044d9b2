/*
 * Immutable typing-state event from one sender in a chat.
 */
package com.meltarix.portal.mobilemessenger.data

data class TypingIndication(val chat: String, val from: String, val type: Indication) {

    enum class Indication {

        ACTIVE, COMPOSING, PAUSED, INACTIVE, GONE

    }
}
