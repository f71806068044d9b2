package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher.EncryptionResult;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides encryption for chat messages and files.
 *
 * Elliptic Curve Diffie-Hellman (ECDH) algorithms are used for key derivation. The shared secret
 * is used for key derivation. This shared secret can be generated independently by the following
 * actions:
 *
 * 1. Own private key (a), other person's public key (G*b) --> ECDH(a, G*b)
 * 2. Other person's private key (b), own public key (G*a) -->	ECDH(b, G*a)
 *
 */
public final class MessageEncryptor {

    /**
     * Holds no state. The byte passed to EmptyMarker is ignored.
     */
    public static final EmptyMarker COMPANION = new EmptyMarker((byte) 0);

    /**
     * Number of digest bytes kept when hashing a public key.
     */
    public static int keyLength = 16;

    /**
     * Length in bytes of the MAC tag that MacVerifyingInputStream and encryptStream compute.
     */
    public static final int macLength = 32;

    @Nonnull
    private final CryptoHelper cryptoHelper;

    @Nonnull
    private final KeyExchange ecdhCryptoLib;

    @Nullable
    private byte[] privateKey;

    @Nullable
    private byte[] publicKey;

    @Nullable
    private byte[] derivedKey;

    /**
     * Creates a new Message Encryptor
     *
     * @param crypto The crypto helper reads and writes private & public keys
     * @param ecdhCryptoLib The Elliptic curve diffie hellman implementation
     */
    public MessageEncryptor(@Nonnull CryptoHelper crypto, @Nonnull KeyExchange ecdhCryptoLib) {
        Intrinsics.checkParameterIsNotNull(crypto, "cryptoHelper");
        Intrinsics.checkParameterIsNotNull(ecdhCryptoLib, "ecdhCryptoLib");

        this.cryptoHelper = crypto;
        this.ecdhCryptoLib = ecdhCryptoLib;

        // The key pair is read from storage, or generated and saved, during construction, so both
        // key fields start non-null. reset() can clear them later.
        EcdhKeyPair keyPair = loadOrCreateKeyPair();

        this.privateKey = keyPair.getPrivateKey();
        this.publicKey = keyPair.getPublicKey();
    }

    /**
     * Returns a copy of the own public key, loading or creating the key pair if needed.
     */
    @NotNull
    public synchronized byte[] getPublicKeyBytes() {
        // Fields are read once into locals. The method shares its lock with reset(), so the pair
        // cannot be cleared partway through.
        byte[] privateKey = this.privateKey;
        byte[] publicKey = this.publicKey;
        byte[] publicKeyBytes;

        // After reset() the private key is null: reload the stored pair or generate and save a new
        // one.
        if (privateKey == null) {
            EcdhKeyPair keyPair = loadOrCreateKeyPair();

            this.privateKey = keyPair.getPrivateKey();
            publicKey = keyPair.getPublicKey();
            this.publicKey = publicKey;

            publicKeyBytes = keyPair.getPublicKey();
            byte[] copyOf = Arrays.copyOf(publicKeyBytes, publicKeyBytes.length);
            Intrinsics.checkExpressionValueIsNotNull(copyOf, "java.util.Arrays.copyOf(this, size)");
            return copyOf;
        } else if (publicKey == null) {
            byte[] derivePublicKey = this.ecdhCryptoLib.derivePublicKey(privateKey);

            this.cryptoHelper.saveKeyPair(new EcdhKeyPair(privateKey, derivePublicKey));

            this.publicKey = derivePublicKey;
            byte[] keyBytes = Arrays.copyOf(derivePublicKey, 32);
            Intrinsics.checkExpressionValueIsNotNull(keyBytes, "java.util.Arrays.copyOf(this, size)");
            return keyBytes;
        } else {
            // Return a copy so callers cannot alter the cached key.
            publicKeyBytes = Arrays.copyOf(publicKey, publicKey.length);
            Intrinsics.checkExpressionValueIsNotNull(publicKeyBytes, "java.util.Arrays.copyOf(this, size)");
            return publicKeyBytes;
        }
    }

    /**
     * Returns the hashed own public key, computed once and cached.
     */
    @Nonnull
    public synchronized byte[] getDerivedKey() {
        // Cached until reset() clears it. The cached array itself is returned, not a copy, so
        // callers must not modify it.
        byte[] hashedPublicKey = this.derivedKey;

        if (hashedPublicKey == null) {
            hashedPublicKey = hashPublicKey(this.getPublicKeyBytes());

            this.derivedKey = hashedPublicKey;
        }

        return hashedPublicKey;
    }

    /**
     * Hashes the public key and keeps the first {@link #keyLength} bytes of the digest.
     */
    @Nonnull
    public static byte[] hashPublicKey(@Nonnull byte[] publicKeyBytes) {
        Intrinsics.checkParameterIsNotNull(publicKeyBytes, "publicKeyBytes");

        SHA256Digest digest = new SHA256Digest();
        digest.update(publicKeyBytes, 0, publicKeyBytes.length);

        // The digest is written into a 32-byte buffer and only the first keyLength bytes are kept,
        // e.g. 16 of 32 by default. keyLength is mutable, so changing it changes every hash
        // computed afterwards.
        byte[] out = new byte[32];
        digest.doFinal(out, 0);

        byte[] sharedSecret = Arrays.copyOfRange(out, 0, keyLength);
        Intrinsics.checkExpressionValueIsNotNull(sharedSecret, "java.util.Arrays.copyOfR\u2026this, fromIndex, toIndex)");

        return sharedSecret;
    }

    /**
     * Derives shared cryptographic key.
     *
     * @param ownId         Cryptographic identifier of this device.
     * @param destinationId Cryptographic identifier of the entity for which the key is derived.
     * @param secret        Public key of the peer. Must not be null.
     * @return Shared secret.
     * @throws GeneralSecurityException on cryptographic error
     */
    @Nonnull
    public SharedSecret deriveSharedSecret(@Nonnull String ownId,
            @Nonnull String destinationId,
            @Nonnull byte[] secret) throws GeneralSecurityException {

        Intrinsics.checkParameterIsNotNull(ownId, "senderID");
        Intrinsics.checkParameterIsNotNull(destinationId, "receiverID");
        Intrinsics.checkParameterIsNotNull(secret, "peerPublicKey");

        // Throws IllegalStateException instead of deriving with a missing key. This happens after
        // reset() when getPublicKeyBytes() has not reloaded the pair.
        byte[] myPrivate = this.privateKey;

        if (myPrivate == null) {
            throw new IllegalStateException("Private/public key pair is not available!");
        }

        return this.ecdhCryptoLib.deriveSharedKeys(ownId, destinationId, myPrivate, secret);
    }

    /**
     * Encrypts a message after encoding it as UTF-8.
     *
     * @param message the message to be encrypted
     * @param keyBytes32 the encryption key
     * @return encryption result
     */
    @Nonnull
    public EncryptionResult encryptMessage(@Nonnull String message,
            @Nonnull byte[] keyBytes32,
            @Nonnull byte[] macKey) {

        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(keyBytes32, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        // UTF-8 must match decryptMessage, which decodes with UTF-8.
        byte[] bytes = message.getBytes(Charsets.UTF_8);

        Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");

        return this.encryptData(bytes, keyBytes32, macKey);
    }

    /**
     * Decrypts an encrypted message and verifies its MAC.
     *
     * @param data result of encryption
     * @return decrypted message
     */
    @Nonnull
    public static String decryptMessage(@Nonnull EncryptionResult data,
                                        @Nonnull byte[] keyBytes32,
                                        @Nonnull byte[] macKey) throws GeneralSecurityException {

        Intrinsics.checkParameterIsNotNull(data, "encryptionResult");
        Intrinsics.checkParameterIsNotNull(keyBytes32, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        byte[] ciphertext = data.getEncryptedData();

        Intrinsics.checkExpressionValueIsNotNull(ciphertext, "encryptionResult.encryptedData");

        byte[] iv = data.getIv();

        Intrinsics.checkExpressionValueIsNotNull(iv, "encryptionResult.iv");

        byte[] hmac = data.getHmac();

        Intrinsics.checkExpressionValueIsNotNull(hmac, "encryptionResult.hmac");

        byte[] decryptData = decryptData(ciphertext, iv, hmac, keyBytes32, macKey);

        return new String(decryptData, Charsets.UTF_8);
    }

    /**
     * Encrypts binary data in memory.
     *
     * @param cleartext     Cleartext data to encrypt
     * @param keyBytes32    Encryption key.
     * @param macKey        Key for HMAC function.
     * @return E&M container containing initialization vector, encrypted data
     * and mac tags.
     */
    @Nonnull
    public EncryptionResult encryptData(@Nonnull byte[] cleartext,
            @Nonnull byte[] keyBytes32,
            @Nonnull byte[] macKey) {

        Intrinsics.checkParameterIsNotNull(cleartext, "data");
        Intrinsics.checkParameterIsNotNull(keyBytes32, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        try {
            // A fresh random IV of KeyExchange.IV_SIZE bytes for every call. It travels in the
            // payload so the receiver can decrypt.
            byte[] bytes = this.ecdhCryptoLib.randomBytes(KeyExchange.IV_SIZE);
            byte[] aesEncrypted32 = AesCryptoKt.encrypt(keyBytes32, bytes, new byte[][]{cleartext});
            // The MAC covers the ciphertext and the IV, so changing either makes decryptData
            // reject the payload.
            byte[] mac = KeyExchange.computeMac(aesEncrypted32, bytes, macKey);

            // The recorded length is the cleartext length, e.g. 5 for a 5-byte message, not the
            // ciphertext length.
            return new EncryptionResult(bytes, aesEncrypted32, mac, (long) cleartext.length);
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * Attempts decryption of provided ciphertext data.
     *
     * @param ciphertext    Ciphertext data blob to decrypt.
     * @param iv            Initialization vector.
     * @param receivedHmac  HMAC bytes provided by the other party.
     * @param decryptionKey Decryption key.
     * @param macKey        Key for integrity verification function.
     * @return Decrypted binary data.
     * @throws GeneralSecurityException on cryptographic error
     */
    @Nonnull
    public static byte[] decryptData(@Nonnull byte[] ciphertext,
                                     @Nonnull byte[] iv,
                                     @Nonnull byte[] receivedHmac,
                                     @Nonnull byte[] decryptionKey,
                                     @Nonnull byte[] macKey) throws GeneralSecurityException {

        Intrinsics.checkParameterIsNotNull(ciphertext, "encrypted");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(receivedHmac, "hmac");
        Intrinsics.checkParameterIsNotNull(decryptionKey, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        // The MAC is recomputed over ciphertext and IV with the same inputs as encryptData. On
        // mismatch a RuntimeException is thrown and no cleartext is returned.
        byte[] actualHmac = KeyExchange.computeMac(ciphertext, iv, macKey);

        if (!Arrays.equals(receivedHmac, actualHmac)) {
            throw new RuntimeException("Mac could not be validated");
        }

        return AesCryptoKt.decrypt(decryptionKey, iv, ciphertext);
    }

    /**
     * Encrypts an input stream, writing the result to a file. The file is deleted if encryption fails.
     *
     * @param inputStream A stream of bytes to be encrypted.
     * @param fileOutput  The output file where encrypted data will be written.
     * @param encKey      Encryption key.
     * @param macKey      Key for HMAC function.
     * @return Initialization vector, HMAC and length of the encrypted data.
     * @throws GeneralSecurityException on encryption error
     * @throws IOException              on i/o error
     */
    @NotNull
    public CipherHeader encryptStream(@NotNull InputStream inputStream, @NotNull File fileOutput, @NotNull byte[] encKey, @NotNull byte[] macKey)
            throws GeneralSecurityException, IOException {

        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        Intrinsics.checkParameterIsNotNull(fileOutput, "fileOutput");
        Intrinsics.checkParameterIsNotNull(encKey, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        // The nested try blocks always close both the file output and the input stream. A failure
        // while closing is added to the primary exception when there is one.
        Closeable closeable = inputStream;
        Throwable th = null;

        try {
            Closeable closeable2 = new BufferedOutputStream(new FileOutputStream(fileOutput));
            Throwable th2 = null;

            try {
                CipherHeader header;

                try {
                    // New random IV per file. The MacOutputStream constructor feeds it into the
                    // MAC before any ciphertext, so the tag covers the IV followed by the
                    // ciphertext.
                    byte[] bytes = this.ecdhCryptoLib.randomBytes(KeyExchange.IV_SIZE);
                    MacOutputStream macOutputStream = new MacOutputStream((OutputStream) closeable2, bytes, macKey);
                    long encryptStream = AesCryptoKt.encryptStream(encKey, bytes, inputStream, macOutputStream, null);
                    byte[] finalizeStream;

                    if (!macOutputStream.computing) {
                        finalizeStream = null;
                    } else {
                        // Finalize the tag into 32 bytes, then close the MAC stream, which flushes
                        // and closes the buffered file stream beneath it.
                        finalizeStream = new byte[macLength];
                        macOutputStream.mac.doFinal(finalizeStream, 0);
                        macOutputStream.close();
                    }

                    header = new CipherHeader(bytes, finalizeStream, encryptStream);
                } catch (Throwable er) {
                    // On any failure the partly written file is deleted before rethrowing, so no
                    // truncated ciphertext is left behind.
                    fileOutput.delete();

                    throw er;
                }

                return header;
            } catch (Throwable er) {
                th2 = er;

                throw er;
            } finally {
                CloseableKt.closeFinally(closeable2, th2);
            }
        } catch (Throwable er) {
            th = er;

            throw er;
        } finally {
            CloseableKt.closeFinally(closeable, th);
        }
    }

    @Nonnull
    public static InputStream decryptStream(@Nonnull InputStream inputStream,
            @Nonnull byte[] iv,
            @Nonnull byte[] hMac,
            @Nonnull byte[] encryptionKey,
            @Nonnull byte[] macKey) throws GeneralSecurityException {

        Intrinsics.checkParameterIsNotNull(inputStream, "in");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(hMac, "hmac");
        Intrinsics.checkParameterIsNotNull(encryptionKey, "encryptionKey");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        // The tag is checked only when the wrapping MacVerifyingInputStream is closed. The data
        // must be read to the end before that close, or the check fails.
        return AesCryptoKt.decryptStream(encryptionKey, new MacVerifyingInputStream(inputStream, iv, macKey,
                hMac), iv);
    }

    /**
     * Deletes the key to ensure no previous keys are used.
     */
    public synchronized void reset() {
        // Uses the same lock as getPublicKeyBytes(). After clearing, the next getPublicKeyBytes()
        // call reloads or generates a pair.
        privateKey = null;
        publicKey = null;
        derivedKey = null;

        File file = new File(this.cryptoHelper.filesDir, "mellon");

        if (file.exists()) {
            file.delete();
        }
    }

    @Nonnull
    private EcdhKeyPair loadOrCreateKeyPair() {
        // A new pair is generated and saved only when none is stored, so an existing pair is never
        // overwritten here.
        EcdhKeyPair keyPair = this.cryptoHelper.readKeyPair();

        if (keyPair == null) {
            keyPair = this.ecdhCryptoLib.generateKeyPair();

            cryptoHelper.saveKeyPair(keyPair);
        }

        return keyPair;
    }

    /**
     * Companion holder without members.
     */
    public static final class EmptyMarker {

        private EmptyMarker() { }

        /**
         * The byte only tells this constructor apart from the private one. Its value is unused.
         */
        public EmptyMarker(byte marker) {
            this();
        }
    }
}
