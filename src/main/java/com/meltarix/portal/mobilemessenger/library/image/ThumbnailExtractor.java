/*
 * Base for extractors that turn a content URI into an encrypted XFile: subclasses decide which
 * bytes to produce, and the helpers here write them encrypted to a new file and fill in the
 * XFile's sizes, path and type. saveBitmapAsFile compresses a bitmap to a JPEG stream and hands it
 * to encryptToFile, which takes ownership of the input stream and closes it whatever the outcome.
 */
package com.meltarix.portal.mobilemessenger.library.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.ProgressListener;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFile.FileType;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public abstract class ThumbnailExtractor {
    private CryptoHelper cipher;
    protected CacheManager storage;

    public abstract XFile extractOriginal(Uri uri) throws IOException, GeneralSecurityException;

    public abstract XFile extractThumbnail(Uri uri) throws IOException, GeneralSecurityException;

    ThumbnailExtractor(CryptoHelper cryptoHelper, CacheManager cacheManager) {
        this.cipher = cryptoHelper;
        this.storage = cacheManager;
    }

    protected final XFile saveBitmapAsFile(FileType fileType, Bitmap bitmap) throws IOException, GeneralSecurityException {
        return encryptToFile(this.storage.getCacheDirectory(), BitmapUtils.toJpegStream(bitmap), fileType, null);
    }

    final XFile encryptToFile(File file, InputStream inputStream, FileType fileType, ProgressListener progressListener) throws GeneralSecurityException, IOException {
        XFile xFile = new XFile(-1L);
        File file2 = new File(file, System.currentTimeMillis() + "_local.encrypted");
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file2));
        try {
            // The returned count is the plaintext size, stored as the decrypted size; the
            // encrypted size is read from the file only after the flush, so buffered bytes are
            // included.
            long encryptStream = this.cipher.encryptStream(inputStream, bufferedOutputStream, progressListener);
            bufferedOutputStream.flush();
            xFile.setTotalSizeDecrypted(encryptStream);
            xFile.setTotalSizeEncrypted(file2.length());
            xFile.setLocalFile(file2.getAbsolutePath());
            xFile.setType(fileType);
            MessengerUtils.checkFileNotEmpty(file2);
            return xFile;
        } catch (GeneralSecurityException e) {
            // Each failure path closes the output first so that the partial file can be deleted,
            // then rethrows the original exception unchanged.
            IOUtils.closeQuietly(bufferedOutputStream);
            file2.delete();
            throw e;
        } catch (IOException e2) {
            IOUtils.closeQuietly(bufferedOutputStream);
            file2.delete();
            throw e2;
        } catch (RuntimeException e3) {
            IOUtils.closeQuietly(bufferedOutputStream);
            file2.delete();
            throw e3;
        } finally {
            // Closing again after a catch block has no further effect, and on success this is
            // where both the output and the caller's input stream get closed.
            IOUtils.closeQuietly(bufferedOutputStream);
            IOUtils.closeQuietly(inputStream);
        }
    }
}
