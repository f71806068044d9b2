/*
 * Provides AES in CBC mode with PKCS7 padding through the Bouncy Castle lightweight API, both for
 * byte arrays held in memory and for streams. Every entry point gets its cipher from createCipher,
 * and none of them writes or reads the IV, so callers must store it themselves. encrypt and
 * decrypt handle a whole message at once. encryptStream and processStream pump data through fixed
 * buffers, and decryptStream returns a stream that deciphers only as it is read. Padding failures
 * leave as GeneralSecurityException wrapping the Bouncy Castle exception.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

@SuppressWarnings("WeakerAccess")
public final class AesCryptoKt {

	/**
	 * Each returned cipher has its own CBC chaining state, seeded from iv, so it serves one
	 * message from the first processBytes call through doFinal.
	 */
	public static final BufferedBlockCipher createCipher(byte[] key, byte[] iv, boolean encrypt) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(iv, "iv");
		AESEngine engine = new AESEngine();
		CBCBlockCipher modeCipher = new CBCBlockCipher(engine);
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(modeCipher, new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		return cipher;
	}

	/**
	 * The varargs parts are enciphered back to back as one message, which gives the same bytes as
	 * encrypting their concatenation.
	 */
	public static final byte[] encrypt(byte[] key, byte[] iv, byte[]... content) throws GeneralSecurityException {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(iv, "iv");
		Intrinsics.checkParameterIsNotNull(content, "content");
		BufferedBlockCipher cipher = createCipher(key, iv, true);
		int totalLength = 0;
		byte[][] parts = content;

		int index;
		for (index = 0; index < parts.length; ++index) {
			byte[] part = parts[index];
			totalLength += part.length;
		}

		// Round up to the next full block for the padding
		totalLength += cipher.getBlockSize() - totalLength % cipher.getBlockSize();
		// PKCS7 always adds 1 to 16 bytes for AES. So 20 input bytes give 20 + (16 - 4) = 32, and
		// exactly 32 bytes give 32 + 16 = 48.
		byte[] output = new byte[totalLength];
		int offset = 0;
		byte[][] chunks = content;

		try {
			int chunkIndex;
			for (chunkIndex = 0; chunkIndex < chunks.length; ++chunkIndex) {
				byte[] b = chunks[chunkIndex];
				offset += cipher.processBytes(b, 0, b.length, output, offset);
			}

			offset += cipher.doFinal(output, offset);
			// Checks the precomputed size against what processBytes and doFinal actually emitted.
			if (offset != totalLength) {
				throw new IllegalStateException("Internal error: " + offset + " length is not equal expected " + totalLength);
			} else {
				return output;
			}
		} catch (InvalidCipherTextException e) {
			throw new GeneralSecurityException((Throwable) e);
		}
	}

	public static final byte[] decrypt(byte[] key, byte[] iv, byte[] bytes) throws GeneralSecurityException {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(iv, "iv");
		Intrinsics.checkParameterIsNotNull(bytes, "bytes");
		BufferedBlockCipher cipher = createCipher(key, iv, false);
		int len = bytes.length;
		// Unpadding removes at least one byte, so len - 1 bytes are enough. Empty input gives a
		// size of -1, and the allocation throws NegativeArraySizeException.
		byte[] output = new byte[len - 1];

		try {
			int written = cipher.processBytes(bytes, 0, len, output, 0);
			written += cipher.doFinal(output, written);
			// doFinal strips the padding, so the buffer is cut down to the bytes actually written.
			if (written != len) {
				output = Arrays.copyOf(output, written);
				Intrinsics.checkExpressionValueIsNotNull(output, "java.util.Arrays.copyOf(this, newSize)");
			}

			return output;
		} catch (InvalidCipherTextException e) {
			throw new GeneralSecurityException((Throwable) e);
		}
	}

	/**
	 * Returns the number of plaintext bytes read from inputStream. The IV is not written to the
	 * output.
	 */
	public static final long encryptStream(
		byte[] key,
		byte[] iv,
		InputStream inputStream,
		OutputStream outputStream,
		ProgressListener progressListener
	) throws IOException, GeneralSecurityException {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(iv, "iv");
		Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
		Intrinsics.checkParameterIsNotNull(outputStream, "outputStream");
		BufferedBlockCipher cipher = createCipher(key, iv, true);
		return processStream(inputStream, outputStream, cipher, progressListener);
	}

	/**
	 * Nothing is read yet; deciphering happens only as the returned stream is consumed.
	 */
	public static final InputStream decryptStream(byte[] key, InputStream input, byte[] iv) throws GeneralSecurityException {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(input, "input");
		Intrinsics.checkParameterIsNotNull(iv, "iv");
		BufferedBlockCipher cipher = createCipher(key, iv, false);
		return wrapCipherStream(input, cipher);
	}

	public static final InputStream wrapCipherStream(InputStream input, BufferedBlockCipher cipher) throws GeneralSecurityException {
		Intrinsics.checkParameterIsNotNull(input, "input");
		Intrinsics.checkParameterIsNotNull(cipher, "cipher");
		return (InputStream) (new CipherInputStream(input, cipher));
	}


	/**
	 * Drives the cipher until read returns -1, then calls doFinal once for the buffered tail. The
	 * listener and the return value both use the count of bytes read, so when decrypting they
	 * count ciphertext. The listener fires only after reads that produced output, plus once at the
	 * end.
	 */
	@SuppressWarnings("WeakerAccess")
	static final long processStream(InputStream input, OutputStream output, BufferedBlockCipher cipher, ProgressListener progressListener) throws IOException, GeneralSecurityException {
		// The buffer is at least 4096 bytes, or 64 times the block size when that is larger. outBuf is
		// twice the input buffer to leave room for output beyond the bytes just read.
		int bufferSize = Math.max(4096, cipher.getBlockSize() * 64);
		byte[] inBuf = new byte[bufferSize];
		byte[] outBuf = new byte[inBuf.length * 2];

		int inputBytes;
		long overallInput;
		for (inputBytes = input.read(inBuf), overallInput = 0L;
			inputBytes >= 0;
			inputBytes = input.read(inBuf)
		) {
			overallInput += (long) inputBytes;
			// The cipher holds back partial blocks, and when decrypting it also holds the last
			// full block, so written may be zero even when bytes were read.
			int written = cipher.processBytes(inBuf, 0, inputBytes, outBuf, 0);
			if (written > 0) {
				output.write(outBuf, 0, written);
				if (progressListener != null) {
					progressListener.onProgress(overallInput);
				}
			}
		}

		try {
			inputBytes = cipher.doFinal(outBuf, 0);
		} catch (InvalidCipherTextException e) {
			throw new GeneralSecurityException((Throwable) e);
		}

		output.write(outBuf, 0, inputBytes);
		if (progressListener != null) {
			progressListener.onProgress(overallInput);
		}

		return overallInput;
	}
}
