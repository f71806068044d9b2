package com.meltarix.portal.mobilemessenger.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.crypto.BufferedBlockCipher;

/**
 * Interface for stream-based encryption and decryption.
 *
 */
public interface StreamCipher {

    /**
     * Encrypts the input stream to a file.
     *
     * @param inputStream A stream of bytes to be encrypted.
     * @param fileOutput  The output file where encrypted data will be written.
     * @return On success length of encrypted data.
     * @throws GeneralSecurityException on encryption error
     * @throws IOException              on i/o error
     */
    long encryptToFile(InputStream inputStream, File fileOutput)
            throws GeneralSecurityException, IOException;

    /**
     * Decrypts the input stream.
     *
     * @param inputStream A stream of encrypted bytes to be decrypted
     * @return Plaintext stream
     * @throws GeneralSecurityException on encryption error
     * @throws IOException              on i/o error
     */
    InputStream decryptStream(final InputStream inputStream) throws GeneralSecurityException, IOException;

    /**
     * Decrypts the input stream with a cipher that readHeader returned.
     *
     * @param inputStream A stream of encrypted bytes, positioned after the header.
     * @return Plaintext stream.
     * @throws GeneralSecurityException on encryption error
     * @throws IOException              on i/o error
     */
    InputStream decryptStream(final InputStream inputStream, final BufferedBlockCipher cipher)
            throws GeneralSecurityException, IOException;

    /**
     * Returns the number of overhead bytes added by the encryption to the ciphertext.
     */
    long getOverhead();

    /**
     * Reads the header data from an input stream.
     */
    BufferedBlockCipher readHeader(final InputStream inputStream) throws GeneralSecurityException, IOException;
}
