/*
 * Wraps a file descriptor in an input stream that yields decrypted bytes. The StreamCipher reads a
 * header from the raw file to build a block cipher, then wraps the raw stream in a decrypting
 * stream that every read and skip goes through. A running count of decrypted bytes backs mark and
 * reset. Reset rewinds the FileInputStream's channel to the start, re-reads the header-sized
 * prefix, rebuilds the decrypting stream and reads forward to the mark. Closing shuts the
 * decrypting stream and also the ParcelFileDescriptor when one was given.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.os.ParcelFileDescriptor;

import com.meltarix.portal.mobilemessenger.crypto.StreamCipher;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.crypto.BufferedBlockCipher;

public class DecryptingInputStream extends FilterInputStream {

    private static final String TAG = "g";

    private final StreamCipher cipherConfig;
    private BufferedBlockCipher cipher;
    private InputStream decryptedStream;
    /**
     * Count of decrypted bytes delivered since opening or since the last reset; mark records it
     * and reset replays the stream up to it.
     */
    private long bytesRead;
    /**
     * -1 means no mark has been set, and reset refuses that case.
     */
    private long markPosition = -1;
    private final long ivLength;
    private ParcelFileDescriptor parcelFd;

    private DecryptingInputStream(FileInputStream fis, final StreamCipher cipherConfig) throws IOException {
        super(fis);
        this.cipherConfig = cipherConfig;
        parcelFd = null;
        ivLength = cipherConfig.getOverhead();

        try {
            // readHeader consumes the header from the raw stream, so decryptStream begins on the
            // bytes that follow it.
            cipher = cipherConfig.readHeader(in);
            decryptedStream = this.cipherConfig.decryptStream(in, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to open decrypt stream", e);
        }
    }

    public DecryptingInputStream(ParcelFileDescriptor fd, final StreamCipher cipherConfig) throws IOException {
        this(new FileInputStream(fd.getFileDescriptor()), cipherConfig);
        // Kept so that close can release the descriptor; the private constructor leaves it null.
        parcelFd = fd;
    }

    @Override
    public synchronized void mark(int readLimit) {
        Logger2.verbose(TAG, "Marking " + bytesRead + " read limit: " + readLimit);
        // readLimit is ignored: reset decrypts again from the start of the file, so any earlier
        // position stays reachable.
        markPosition = bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        Logger2.verbose(TAG, "Resetting stream to position: " + markPosition);

        if (markPosition < 0) {
            throw new IOException("Resetting to invalid mark");
        }

        ((FileInputStream) in).getChannel().position(0);
        // Once the channel is back at offset 0, the cipher is reset so the re-read data is
        // decrypted from a fresh state.
        cipher.reset();

        try {
            // The header is not parsed again; ivLength bytes are read past in a single call, and a
            // short read is reported as corruption.
            long skipped = in.read(new byte[(int) ivLength]);

            if (skipped < ivLength) {
                throw new IOException("Failed to skip IV data, file is corrupted?");
            }

            decryptedStream = cipherConfig.decryptStream(in, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to reset decrypted stream", e);
        }
        long readAlready = markPosition;
        // Decrypts and discards one byte at a time until markPosition bytes are consumed or the
        // data ends. For example, a mark at 100 on 60 decrypted bytes stops with readAlready 40,
        // so bytesRead becomes 60.
        while (readAlready > 0) {
            int nextByte = decryptedStream.read();
            if (nextByte < 0) {
                break;
            }
            readAlready--;
        }
        bytesRead = markPosition - readAlready;
        Logger2.verbose(TAG, "Current position after reset: " + bytesRead);
    }

    @Override
    public int read() throws IOException {
        final int res = decryptedStream.read();
        if (res >= 0)
            bytesRead++;
        return res;
    }

    @Override
    public int read(byte[] data) throws IOException {
        final int res = decryptedStream.read(data);
        if (res > 0)
            bytesRead += res;
        return res;
    }

    @Override
    public int read(byte[] data, int offset, int size) throws IOException {
        final int res = decryptedStream.read(data, offset, size);
        if (res > 0)
            bytesRead += res;
        return res;
    }

    @Override
    public long skip(long n) throws IOException {
        final long res = decryptedStream.skip(n);
        if (res > 0)
            bytesRead += res;
        return res;
    }

    @Override
    public void close() throws IOException {
        Logger2.verbose(TAG, "Closing streams");
        decryptedStream.close();
        if (parcelFd != null) {
            parcelFd.close();
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }
}
