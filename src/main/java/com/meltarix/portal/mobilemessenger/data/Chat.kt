package com.meltarix.portal.mobilemessenger.data

/**
 * Representation of a chat.
 * @property id The chat id
 */
data class Chat @JvmOverloads constructor(var id: Long, var title: String? = "", var image: String? = null, var name: String = "", var type: String = UNKNOWN_USER, var syncOldestTime: Long? = 0, var syncOldestArchiveId: String? = null, var syncNewestTime: Long? = 0, var syncNewestArchiveId: String? = null, var syncOldestComplete: Boolean = false, var numOfParticipants: Int = 0, var currentKeyblockId: Long? = null, var dirty: Boolean? = null, var lastSeenMessageTimestamp: Long? = null, var muteUntilTime: Long = 0, var isDeleted: Boolean = false, var lastMessageTimestamp: Long = 0) {

    companion object {
        /**
         * Default type for a chat whose type is not known
         */
        const val UNKNOWN_USER = "UNKNOWN_USER"

        /**
         * Type for a chat with a single user
         */
        const val TYPE_USER = "USER"

        /**
         * Type for a group chat
         */
        const val TYPE_GROUP = "GROUP"

        const val INVALID_ID = -1L

        const val MUTE_PERMANENTLY = -1L

        private val PHONE_NUMBER_REGEX = Regex("\\+\\d+")

        @JvmStatic
        fun isJid(chatId: String) = chatId.contains("@")

        @JvmStatic
        fun isPhoneNumber(chatId: String) = chatId.matches(PHONE_NUMBER_REGEX)

        @JvmStatic
        fun isMuted(muteUntilTime: Long, currentTime: Long): Boolean = muteUntilTime == MUTE_PERMANENTLY || muteUntilTime > currentTime
    }

    fun fullCopy() = copy()

    val isOneToOneChat get() = TYPE_USER == type

    val isGroupChat get() = TYPE_GROUP == type

    fun isMuted(currentTime: Long): Boolean = Companion.isMuted(muteUntilTime, currentTime)
}
