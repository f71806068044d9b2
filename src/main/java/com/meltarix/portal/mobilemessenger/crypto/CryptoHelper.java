/*
 * Encrypts and decrypts local data with a master key that is taken from a SecretHolder and cached
 * through a Lazy. AesCryptoKt does the cipher work, and the KeyExchange only supplies random IVs.
 * Each ciphertext produced here has a fresh IV ahead of it: raw bytes for files and streams,
 * base64 text for strings, and the same IV-then-ciphertext layout inside the key-pair file.
 * Readers consume that prefix first, so a header read and the decryption that follows must use the
 * same stream, in that order. Key-pair and string failures leave wrapped in RuntimeException, or
 * unchanged through rethrow.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.meltarix.portal.mobilemessenger.encoding.Base64Kt;
import com.meltarix.portal.mobilemessenger.encoding.HexKt;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.Charsets;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.BufferedBlockCipher;

/**
 * Helper class to work with cryptographic operations using one {@link SecretHolder}
 */
@SuppressWarnings("WeakerAccess")
public final class CryptoHelper implements com.meltarix.portal.mobilemessenger.crypto.StreamCipher {

    /**
     * Used here only to generate random IVs.
     */
    private final KeyExchange ecdhCrypto;

    /**
     * Directory that holds the key-pair file named mellon.
     */
    final File filesDir;

    /**
     * Fetched from the SecretHolder on first use, then kept for the life of this helper.
     */
    private final Lazy masterKey;

    /**
     * Set to the IV size and reported as the stream overhead.
     */
    private final long blockSize;

    private final byte[] getMasterKey() {
        return (byte[]) masterKey.getValue();
    }

    /**
     * Creates helper to work with cryptographic operations using provided {@code masterKeyManager} to get key and {@code ecdhCryptoLib} for other helpers
     * @param masterKeyManager Manager to get master key to work with symmetric key algorithms
     * @param ecdhCryptoLib Already created helper to work with elliptical cryptography
     * @param filesDir Directory where we should save our private keys
     */
    public CryptoHelper(com.meltarix.portal.mobilemessenger.crypto.SecretHolder masterKeyManager, com.meltarix.portal.mobilemessenger.crypto.KeyExchange ecdhCryptoLib, File filesDir) {
        this.ecdhCrypto = ecdhCryptoLib;
        this.filesDir = filesDir;
        this.masterKey = LazyKt.lazy(
            new MasterKeySupplier(masterKeyManager));
        this.blockSize = KeyExchange.IV_SIZE;
    }

    /**
     * Tries to save longTerm keyPair to file.
     *
     * @param keyPair keyPair will be saved
     * @throws IllegalStateException when unable to write to "mellon" file.
     */
    public final void saveKeyPair(com.meltarix.portal.mobilemessenger.crypto.EcdhKeyPair keyPair) {
        try {
            Intrinsics.checkParameterIsNotNull(keyPair, "keyPair");
            byte[] archive = keyPair.getPrivateKey();
            byte[] elements = keyPair.getPublicKey();
            Intrinsics.checkParameterIsNotNull(archive, "$receiver");
            Intrinsics.checkParameterIsNotNull(elements, "elements");
            int archiveLength = archive.length;
            int elementsLength = elements.length;
            // The private key comes first, then the public key. readKeyPair depends on this order
            // and on the private key being exactly 32 bytes when it splits the plaintext.
            byte[] combined = Arrays.copyOf(archive, archiveLength + elementsLength);
            System.arraycopy(elements, 0, combined, archiveLength, elementsLength);
            Intrinsics.checkExpressionValueIsNotNull(combined, "result");

            // Each save uses a new random IV, written ahead of the ciphertext so that readKeyPair
            // can recover it.
            byte[] iv = this.ecdhCrypto.randomBytes(KeyExchange.IV_SIZE);
            byte[] encrypted = this.encryptWithMasterKey(iv, combined);
            File file = new File(filesDir, "mellon");
            if (!file.exists() && !file.createNewFile() &&
                !file.canWrite()) {
                throw new IllegalStateException("Can't save keys in file!");
            } else {
                // FileOutputStream truncates an existing file, so the previous pair is replaced.
                Closeable closeable = (Closeable) (new FileOutputStream(file));
                Throwable cause = null;

                try {
                    FileOutputStream outputStream = (FileOutputStream) closeable;
                    outputStream.write(iv);
                    outputStream.write(encrypted);
                    Unit result = Unit.INSTANCE;
                } catch (Throwable e) {
                    cause = e;
                    throw e;
                } finally {
                    // closeFinally closes the file; if the body failed, a close error is attached
                    // as suppressed instead of hiding the original.
                    CloseableKt.closeFinally(closeable, cause);
                }

            }
        } catch (Throwable error) {
            // rethrow lets checked exceptions such as IOException leave a method that declares
            // none.
            throw rethrow(error);
        }
    }

    /**
     * Returns null when the file is missing or empty. A file shorter than the IV makes readFully
     * throw EOFException. A wrong master key or an altered file usually fails the padding check
     * and arrives as a RuntimeException.
     */
    public final com.meltarix.portal.mobilemessenger.crypto.EcdhKeyPair readKeyPair() {
        try {
            File file = new File(filesDir, "mellon");
            if (file.exists() && file.length() > 0L) {
                Closeable closeable = (Closeable) (new FileInputStream(file));
                Throwable cause = null;

                com.meltarix.portal.mobilemessenger.crypto.EcdhKeyPair keyPair;
                try {
                    FileInputStream inputStream = (FileInputStream) closeable;
                    byte[] iv = new byte[KeyExchange.IV_SIZE];
                    IOUtils.readFully(inputStream, iv);
                    byte[] encrypted = IOUtils.toByteArray(inputStream);
                    Intrinsics.checkExpressionValueIsNotNull(encrypted, "encrypted");
                    byte[] decryptedData = this.decryptWithMasterKey(iv, encrypted);
                    // The first 32 plaintext bytes are the private key, and the rest is the public
                    // key.
                    byte[] privateKey = Arrays.copyOfRange(decryptedData, 0, 32);
                    Intrinsics.checkExpressionValueIsNotNull(privateKey, "java.util.Arrays.copyOfR\u2026this, fromIndex, toIndex)");
                    // A plaintext shorter than 32 bytes puts the start index past the end, so this
                    // copyOfRange throws IllegalArgumentException.
                    byte[] publicKey = Arrays.copyOfRange(decryptedData, 32, decryptedData.length);
                    Intrinsics.checkExpressionValueIsNotNull(publicKey, "java.util.Arrays.copyOfR\u2026this, fromIndex, toIndex)");
                    keyPair = new com.meltarix.portal.mobilemessenger.crypto.EcdhKeyPair(privateKey, publicKey);
                } catch (Throwable e) {
                    cause = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(closeable, cause);
                }

                return keyPair;
            } else {
                return null;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Wraps GeneralSecurityException and any other failure in RuntimeException, so callers need no
     * checked handling; decryptWithMasterKey does the same.
     */
    private final byte[] encryptWithMasterKey(byte[] iv, byte[] data) {
        try {
            return AesCryptoKt.encrypt(getMasterKey(), iv, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final byte[] decryptWithMasterKey(byte[] iv, byte[] data) {
        try {
            return AesCryptoKt.decrypt(getMasterKey(), iv, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The output is base64 of the IV followed directly by base64 of the ciphertext of the UTF-8
     * bytes. decryptString splits the two at the fixed encoded IV length, not at a separator.
     */
    public final String encryptString(String data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        String iv;
        byte[] ivBytes;
        try {
            ivBytes = this.ecdhCrypto.randomBytes(KeyExchange.IV_SIZE);
            iv = com.meltarix.portal.mobilemessenger.encoding.HexKt.toBase64(ivBytes);
            byte[] key = getMasterKey();
            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(ivBytes, "iv");
            Intrinsics.checkParameterIsNotNull(data, "message");
            byte[] bytes = data.getBytes(Charsets.UTF_8);

            Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
            return iv + HexKt.toBase64(AesCryptoKt.encrypt(key, ivBytes, bytes));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final String decryptString(String data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        String ivPart;
        try {
            // The first encodedIvLength characters are the IV. A shorter string makes substring
            // throw, and that error is rethrown wrapped in RuntimeException.
            ivPart = data.substring(0, encodedIvLength);
            Intrinsics.checkExpressionValueIsNotNull(ivPart, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            byte[] iv = Base64Kt.decodeBase64(ivPart);
            String messagePart = data.substring(encodedIvLength);
            Intrinsics.checkExpressionValueIsNotNull(messagePart, "(this as java.lang.String).substring(startIndex)");
            byte[] encryptedMessage = Base64Kt.decodeBase64(messagePart);
            byte[] key = getMasterKey();
            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(iv, "iv");
            Intrinsics.checkParameterIsNotNull(encryptedMessage, "encryptedMessage");
            byte[] plain = AesCryptoKt.decrypt(key, iv, encryptedMessage);
            return new String(plain, Charsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the raw IV before the ciphertext, so the output is IV_SIZE bytes longer than what
     * AesCryptoKt.encryptStream writes. The returned count covers only the plaintext bytes read.
     */
    public final long encryptStream(
        InputStream in,
        OutputStream out,
        ProgressListener progressListener
    ) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(in, "in");
        Intrinsics.checkParameterIsNotNull(out, "out");
        byte[] iv = this.ecdhCrypto.randomBytes(KeyExchange.IV_SIZE);
        out.write(iv);
        return AesCryptoKt.encryptStream(getMasterKey(), iv, in, out, progressListener);
    }

    /**
     * The output file is closed in every case, and the input is closed on both success and
     * failure. On failure, a SecurityException from closing the input becomes a
     * GeneralSecurityException, while other close errors are only logged before the original
     * failure is rethrown.
     */
    @Override
    public final long encryptToFile(InputStream input, File fileOut) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(input, "input");
        Intrinsics.checkParameterIsNotNull(fileOut, "fileOut");

        long processed;
        try {
            OutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(fileOut));
            Throwable cause = null;

            try {
                processed = this.encryptStream(input, outputStream, null);
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(outputStream, cause);
            }
        } catch (Throwable failure) {
            try {
                input.close();
            } catch (SecurityException securityException) {
                throw new GeneralSecurityException("Exception during closing stream. Probably MAC is incorrect",
                    securityException);
            } catch (Exception closeException) {
                // priority 4: Android's INFO level
                Logger2.info("CryptoHelper",
                    "Exception during closing InputStream: " + closeException.getLocalizedMessage());
            }
            throw failure;
        }

        input.close();
        return processed;
    }

    /**
     * The output is closed explicitly on success so that flush and close errors propagate. On
     * failure, and for the input, close errors are swallowed by closeQuietly. Read and crypto
     * errors still propagate.
     */
    public final void decryptFile(File fileIn, File fileOut) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(fileIn, "fileIn");
        Intrinsics.checkParameterIsNotNull(fileOut, "fileOut");
        InputStream input = new BufferedInputStream(
            new FileInputStream(fileIn));

        try {
            OutputStream out = new BufferedOutputStream(
                new FileOutputStream(fileOut));

            try {
                this.decryptStreamTo(input, out);
                out.close();
            } finally {
                IOUtils.closeQuietly(out);
            }

        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Expects the IV_SIZE-byte prefix that encryptStream writes; readFully throws EOFException if
     * the stream ends before it.
     */
    public final void decryptStreamTo(InputStream input, OutputStream out) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(input, "input");
        Intrinsics.checkParameterIsNotNull(out, "out");
        byte[] iv = new byte[KeyExchange.IV_SIZE];
        IOUtils.readFully(input, iv);
        byte[] key = getMasterKey();
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(input, "inputStream");
        Intrinsics.checkParameterIsNotNull(out, "outputStream");
        AesCryptoKt.processStream(input, out, AesCryptoKt.createCipher(key, iv, false), null);
    }

    /**
     * Matches the length of the IV prefix that encryptStream writes.
     */
    @Override
    public final long getOverhead() {
        return blockSize;
    }

    /**
     * Reads the IV prefix right away, then returns a stream that deciphers as it is read. The
     * input is not closed here.
     */
    @Override
    public final InputStream decryptStream(InputStream input) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(input, "input");
        byte[] iv = new byte[KeyExchange.IV_SIZE];
        IOUtils.readFully(input, iv);
        return AesCryptoKt.decryptStream(getMasterKey(), input, iv);
    }

    /**
     * Consumes only the IV prefix and returns a cipher ready for the rest. Pass the same stream,
     * now positioned after the IV, to decryptStream(InputStream, BufferedBlockCipher).
     */
    @Override
    public final BufferedBlockCipher readHeader(InputStream input) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(input, "input");
        byte[] iv = new byte[KeyExchange.IV_SIZE];
        IOUtils.readFully(input, iv);
        return AesCryptoKt.createCipher(getMasterKey(), iv, false);
    }

    /**
     * Expects a cipher from readHeader and a stream already positioned past the IV.
     */
    @Override
    public final InputStream decryptStream(
        InputStream inputStream,
        BufferedBlockCipher bufferedBlockCipher
    ) throws GeneralSecurityException, IOException {
        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        Intrinsics.checkParameterIsNotNull(bufferedBlockCipher, "bufferedBlockCipher");
        return AesCryptoKt.wrapCipherStream(inputStream, bufferedBlockCipher);
    }

    // Throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast cannot fail and the original throwable propagates as it is.
        // Callers write throw rethrow(e) only to satisfy the compiler.
        throw (T) thrown;
    }

    /**
     * Holds no state; the byte parameter only selects the non-private constructor.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    static final KProperty[] delegates = new KProperty[] {
        Reflection.property1(
            new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(CryptoHelper.class), "masterKey",
                "getMasterKey()[B"))};

    public static final Companion Companion = new Companion((byte) 0);

    /**
     * decryptString uses this value to split the IV prefix from the ciphertext.
     */
    public static int encodedIvLength = 24;

    static {
        // Base64 yields 4 characters per 3 bytes, rounded up. A 16-byte IV would give (16+2)/3*4 =
        // 24.
        // Length of the IV once encoded as base64
        encodedIvLength = (KeyExchange.IV_SIZE + 2) / 3 * 4;
    }
}
