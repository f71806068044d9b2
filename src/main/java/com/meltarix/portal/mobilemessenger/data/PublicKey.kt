/*
 * Data holder for a stored public key tied to a jid, whose equality and hash treat equal key bytes
 * as equal even in separate arrays.
 */
package com.meltarix.portal.mobilemessenger.data

import java.util.Arrays

data class PublicKey(
    var id: Long? = null,
    var publicKeyId: ByteArray? = null,
    var publicKey: ByteArray? = null,
    var publicKeyHash: Long = 0,
    var jid: String? = null,
    var lastCheckedIsCurrent: Long? = null
) {

    /**
     * Sets only the id; publicKeyHash stays 0 and every other field stays null.
     */
    constructor(l: Long) : this(id = l)

    // Key bytes are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other has a null class, which never matches this class, so null returns false
        // here.
        if (other?.javaClass != javaClass) return false

        other as PublicKey

        if (id != other.id) return false
        if (!Arrays.equals(publicKeyId, other.publicKeyId)) return false
        if (!Arrays.equals(publicKey, other.publicKey)) return false
        if (publicKeyHash != other.publicKeyHash) return false
        if (jid != other.jid) return false
        return lastCheckedIsCurrent == other.lastCheckedIsCurrent
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, using Arrays.hashCode on the byte arrays so
        // equal contents give equal hashes; a null field adds 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (publicKeyId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (publicKey?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + publicKeyHash.hashCode()
        result = 31 * result + (jid?.hashCode() ?: 0)
        result = 31 * result + (lastCheckedIsCurrent?.hashCode() ?: 0)
        return result
    }

}
