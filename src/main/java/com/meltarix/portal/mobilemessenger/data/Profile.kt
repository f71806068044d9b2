/*
 * Holds profile fields, all nullable and mutable, with nickname starting as an empty string and
 * enabled as true. A Profile built with defaults is therefore not inactive under isInactive.
 */
package com.meltarix.portal.mobilemessenger.data

data class Profile(
        var id: Long? = null,

        var jid: String? = null,

        var nickname: String? = "",

        var status: String? = null,

        var phone: String? = null,

        var pictureLocalFile: String? = null,

        var timestampLastOnline: Long? = null,

    var timestampLastSynchronization: Long? = null,

        var enabled: Boolean? = true,

        var version: Long? = null,

        var timezone: String? = null
) {
    companion object {
        // a profile counts as inactive only when it is explicitly disabled
        @JvmStatic
        fun isInactive(profile: Profile?) = profile?.enabled == false
    }
}
