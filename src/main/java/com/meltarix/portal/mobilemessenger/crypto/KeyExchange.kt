/*
 * Creates X25519-style key pairs, derives an encryption key and a MAC key per sender and receiver
 * pair, and computes HMAC-SHA256 tags over encrypted messages. generateKeyPair clamps random bytes
 * and gets the public key from the injected curve25519 action. deriveSharedKeys joins both IDs
 * with the agreed secret and stretches the result with PBKDF2 into two keys. computeMac then
 * authenticates with the second of those keys. Every size comes from the mutable companion fields.
 */
package com.meltarix.portal.mobilemessenger.crypto

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Arrays
import kotlin.experimental.and
import kotlin.experimental.or
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Strings
import org.bouncycastle.util.encoders.Base64

class KeyExchange(private val curve25519: EncryptionAction) {

    /**
     * Builds the SecureRandom on the first randomBytes call and reuses it after that.
     */
    private val secureRandomLazy = lazy { SecureRandom() }
    private val secureRandom: SecureRandom
        get() = secureRandomLazy.value

    fun generateKeyPair(): EcdhKeyPair {
        val privateKey = randomBytes(KeyExchange.KEY_SIZE)
        // Applies X25519 clamping. 248 clears the three low bits of byte 0, 127 clears the top bit
        // of byte 31, and 64 sets that byte's second-highest bit.
        privateKey[0] = privateKey[0] and 248.toByte()
        privateKey[31] = privateKey[31] and 127.toByte()
        privateKey[31] = privateKey[31] or 64.toByte()
        val publicKey = derivePublicKey(privateKey)
        return EcdhKeyPair(privateKey, publicKey)
    }

    fun derivePublicKey(privateKey: ByteArray): ByteArray {
        val publicKey = ByteArray(KeyExchange.KEY_SIZE)
        // The buffer is filled by curve25519.apply, so its contents depend wholly on that action.
        curve25519.apply(privateKey, publicKey)
        return publicKey
    }

    @Throws(GeneralSecurityException::class)
    fun deriveSharedKeys(senderID: String, receiverID: String, privateKey: ByteArray, peerPublicKey: ByteArray): SharedSecret {
        if (senderID.isEmpty()) {
            throw IllegalArgumentException("Sender ID may not be empty")
        }
        if (receiverID.isEmpty()) {
            throw IllegalArgumentException("Receiver ID may not be empty")
        }
        // Rejects keys whose length differs from KEY_SIZE (32 by default) before the agreement
        // runs.
        if (privateKey.size != KeyExchange.KEY_SIZE) {
            throw IllegalArgumentException("Illegal length: " + privateKey.size)
        }
        if (peerPublicKey.size != KeyExchange.KEY_SIZE) {
            throw IllegalArgumentException("Illegal length (peer): " + peerPublicKey.size)
        }
        val sharedSecretBytes = ByteArray(KeyExchange.KEY_SIZE)
        curve25519.applyToContent(privateKey, peerPublicKey, sharedSecretBytes)
        // Both sides must pass sender and receiver in the same order, because swapping them
        // changes the PBKDF2 input and gives different keys.
        val material = senderID + receiverID + Base64.toBase64String(sharedSecretBytes)
        val chars = material.toCharArray()
        // With KEY_SIZE 32 this asks for 512 bits, which is 64 bytes: bytes 0..31 become the
        // secret and bytes 32..63 the MAC key.
        val derived = KeyExchange.deriveKey(KeyExchange.SALT, chars, KeyExchange.KEY_SIZE * 8 * 2)
        val secret = Arrays.copyOfRange(derived, 0, KeyExchange.KEY_SIZE)
        val macKey = Arrays.copyOfRange(derived, KeyExchange.KEY_SIZE, 2 * KeyExchange.KEY_SIZE)
        return SharedSecret(secret, macKey)
    }

    fun randomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        secureRandom.nextBytes(bytes)
        return bytes
    }

    companion object {
        @JvmField
        var KEY_SIZE = 32
        @JvmField
        var IV_SIZE = 16

        // fixed 32-byte salt for the key derivation; the real value is provided at deployment
        @JvmField
        val SALT = ByteArray(32)

        // PBKDF2 iteration count: the build lost the value, so it is picked here (a plain common value)
        const val PBKDF2_ITERATIONS = 10000

        @JvmStatic
        fun deriveKey(salt: ByteArray, password: CharArray, keyBits: Int): ByteArray {
            val utf8Password = if (password != null) Strings.toUTF8ByteArray(password) else ByteArray(0)
            // Runs PBKDF2 with HMAC-SHA1 for PBKDF2_ITERATIONS rounds over the UTF-8 bytes of the
            // password.
            val generator = PKCS5S2ParametersGenerator(SHA1Digest())
            generator.init(utf8Password, salt, PBKDF2_ITERATIONS)
            val ivSize = 0
            val keySize2 = keyBits / 8
            val derived = (generator.generateDerivedParameters(keyBits) as KeyParameter).key
            val totLen = keySize2 + ivSize
            if (totLen < 0) {
                throw IllegalArgumentException(" > $keySize2")
            }
            // keep only the first keyBits / 8 derived bytes
            val key = ByteArray(totLen)
            // If fewer bytes were derived than asked for, the tail of key stays zero. Otherwise
            // the copy stops at totLen.
            if (derived.size - 0 < totLen) {
                System.arraycopy(derived, 0, key, 0, derived.size - 0)
            } else {
                System.arraycopy(derived, 0, key, 0, totLen)
            }
            val properKey = KeyParameter(key, 0, keySize2)
            // Wipes the UTF-8 copy of the password but leaves the caller's char array as it was.
            Arrays.fill(utf8Password, 0.toByte())
            return properKey.key
        }

        @JvmStatic
        fun computeMac(encryptedMessage: ByteArray, iv: ByteArray, macKey: ByteArray): ByteArray {
            val mac = HMac(SHA256Digest())
            mac.init(KeyParameter(macKey))
            // Feeds the IV before the ciphertext. A verifier must use the same order and key, or
            // the 32-byte SHA-256 tag will not match.
            mac.update(iv, 0, iv.size)
            mac.update(encryptedMessage, 0, encryptedMessage.size)
            val computedMac = ByteArray(32)
            mac.doFinal(computedMac, 0)
            return computedMac
        }
    }
}
