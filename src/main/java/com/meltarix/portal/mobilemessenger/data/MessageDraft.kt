/*
 * Pairs a nullable id with a chat id defaulting to -1 and text defaulting to an empty string.
 */
package com.meltarix.portal.mobilemessenger.data

data class MessageDraft(
        var id: Long?,
        var chatId: Long = -1,
        var text: String = ""
)
