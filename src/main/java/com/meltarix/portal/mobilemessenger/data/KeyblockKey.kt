/*
 * Holds key material for one record: an id, a pair of public-key identifiers, and separate send
 * and receive byte arrays for keys and MACs, all nullable and mutable. Since a data class would
 * compare arrays by reference, equals and hashCode are written by hand so equal contents give
 * equal hashes; changing a field after storing the object in a hash set or map changes its hash.
 */
package com.meltarix.portal.mobilemessenger.data

import java.util.Arrays

data class KeyblockKey(

        var id: Long? = null,

        var myPublicKeyId: ByteArray? = null,

        var peerPublicKeyId: ByteArray? = null,

        var keySend: ByteArray? = null,

        var keyReceive: ByteArray? = null,

        var macSend: ByteArray? = null,

        var macReceive: ByteArray? = null

) {

    /**
     * Builds an instance with only the id set and every key field null.
     */
    constructor(id: Long) : this(id, null, null, null, null, null, null)

    // byte arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null, since other?.javaClass is then null, and also rejects
        // subclasses.
        if (javaClass != other?.javaClass) return false

        other as KeyblockKey

        if (id != other.id) return false
        if (!Arrays.equals(myPublicKeyId, other.myPublicKeyId)) return false
        if (!Arrays.equals(peerPublicKeyId, other.peerPublicKeyId)) return false
        if (!Arrays.equals(keySend, other.keySend)) return false
        if (!Arrays.equals(keyReceive, other.keyReceive)) return false
        if (!Arrays.equals(macSend, other.macSend)) return false
        if (!Arrays.equals(macReceive, other.macReceive)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field adds 0, so an instance with every field null hashes to 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (myPublicKeyId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (peerPublicKeyId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (keySend?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (keyReceive?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (macSend?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (macReceive?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
