package com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher

/**
 * The output of one encryption: IV, ciphertext and MAC, with the plain length where known.
 */
class EncryptionResult(val iv: ByteArray, val encryptedData: ByteArray, val hmac: ByteArray, val length: Long?)
