/*
 * Record linking a jid to a trusted key id, whose equality and hash compare the key id bytes by
 * content.
 */
package com.meltarix.portal.mobilemessenger.data

import java.util.Arrays

data class TrustedUser(
    var id: Long? = null,
    var jid: String? = null,
    var trustedKeyId: ByteArray? = null
) {

    // Key id bytes are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as TrustedUser

        if (id != other.id) return false
        if (jid != other.jid) return false
        if (!Arrays.equals(trustedKeyId, other.trustedKeyId)) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines id, jid and key id with the factor 31; a null field adds 0, and Arrays.hashCode
        // keeps this consistent with equals.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (jid?.hashCode() ?: 0)
        result = 31 * result + (trustedKeyId?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
