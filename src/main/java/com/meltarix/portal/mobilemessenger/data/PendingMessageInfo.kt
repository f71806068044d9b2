/*
 * Links a nullable id and message id to a ChatMessage.State that starts as UNKNOWN.
 */
package com.meltarix.portal.mobilemessenger.data

data class PendingMessageInfo(

    var id: Long? = null,

    var messageId: String? = null,

    var state: ChatMessage.State = ChatMessage.State.UNKNOWN
)
