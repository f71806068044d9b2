/*
 * Mutable record of a keyblock: byte-array ids, key and mac, peerJid, usage and sending flags,
 * timestamps and receiver hashes. A data class compares ByteArray fields by reference, so equals
 * and hashCode are written out to use Arrays.equals and Arrays.hashCode over all fifteen
 * properties. Two instances holding equal bytes then count as equal and hash alike.
 */
package com.meltarix.portal.mobilemessenger.data

import java.util.Arrays

data class Keyblock (
        var id: Long? = null,
        var keyblockId: ByteArray? = null,
        var myPublicKeyId: ByteArray? = null,
        var peerPublicKeyId: ByteArray? = null,
        var peerJid: String? = "",
        var key: ByteArray? = null,
        var mac: ByteArray? = null,
        var usageCount: Int? = null,
        var sentToPeer: Boolean? = null,
        var sentByMe: Boolean = false,
        var createdTimestamp: Long? = null,
        var encryptedDataId: Long? = null,
        var receiversHash: Long? = null,

        /**
         * the number of receivers for this keyblock
         */
        var receiverCount: Int? = null,

        var receiverPublicKeyIdsHash: Long? = -1L
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any other type before the cast below.
        if (javaClass != other?.javaClass) return false

        other as Keyblock

        if (id != other.id) return false
        // Arrays.equals counts two null arrays as equal and null against non-null as unequal.
        if (!Arrays.equals(keyblockId, other.keyblockId)) return false
        if (!Arrays.equals(myPublicKeyId, other.myPublicKeyId)) return false
        if (!Arrays.equals(peerPublicKeyId, other.peerPublicKeyId)) return false
        if (peerJid != other.peerJid) return false
        if (!Arrays.equals(key, other.key)) return false
        if (!Arrays.equals(mac, other.mac)) return false
        if (usageCount != other.usageCount) return false
        if (sentToPeer != other.sentToPeer) return false
        if (sentByMe != other.sentByMe) return false
        if (createdTimestamp != other.createdTimestamp) return false
        if (encryptedDataId != other.encryptedDataId) return false
        if (receiversHash != other.receiversHash) return false
        if (receiverCount != other.receiverCount) return false
        if (receiverPublicKeyIdsHash != other.receiverPublicKeyIdsHash) return false

        return true
    }

    override fun hashCode(): Int {
        // Same fields as equals, each mixed in with 31, with a null adding 0. If every nullable
        // field is null and sentByMe is false, false's 1237 is the only nonzero term, then
        // multiplied by 31 five more times with Int wraparound.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (keyblockId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (myPublicKeyId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (peerPublicKeyId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (peerJid?.hashCode() ?: 0)
        result = 31 * result + (key?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (mac?.let { Arrays.hashCode(it) } ?: 0)
        // An Int contributes its own value as its hash.
        result = 31 * result + (usageCount ?: 0)
        result = 31 * result + (sentToPeer?.hashCode() ?: 0)
        result = 31 * result + sentByMe.hashCode()
        result = 31 * result + (createdTimestamp?.hashCode() ?: 0)
        result = 31 * result + (encryptedDataId?.hashCode() ?: 0)
        result = 31 * result + (receiversHash?.hashCode() ?: 0)
        result = 31 * result + (receiverCount ?: 0)
        // The default -1L hashes to 0, the same as null, though equals still tells the two apart.
        result = 31 * result + (receiverPublicKeyIdsHash?.hashCode() ?: 0)
        return result
    }
}
