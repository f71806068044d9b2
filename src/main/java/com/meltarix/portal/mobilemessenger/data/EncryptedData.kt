/*
 * Holds one encrypted record: an optional id plus nullable keyblock id, ciphertext, IV and MAC
 * byte arrays. Equality and hashing are overridden together, so equal instances always produce
 * equal hash codes and behave consistently as map keys or set members.
 */
package com.meltarix.portal.mobilemessenger.data

import java.util.Arrays

data class EncryptedData(var id: Long? = null,
                         var keyblockId: ByteArray? = null,
                         var ciphertext: ByteArray? = null,
                         var iv: ByteArray? = null,
                         var mac: ByteArray? = null) {

    /**
     * Builds a record carrying only an id, with every byte array left null.
     */
    constructor(id: Long) : this(id, null, null, null, null)

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncryptedData

        if (id != other.id) return false
        if (!Arrays.equals(keyblockId, other.keyblockId)) return false
        if (!Arrays.equals(ciphertext, other.ciphertext)) return false
        if (!Arrays.equals(iv, other.iv)) return false
        if (!Arrays.equals(mac, other.mac)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null id or array contributes 0, matching Arrays.equals, which treats two null arrays
        // as equal.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (keyblockId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (ciphertext?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (iv?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (mac?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
