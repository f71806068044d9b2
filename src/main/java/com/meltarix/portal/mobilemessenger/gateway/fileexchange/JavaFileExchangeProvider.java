/*
 * Encrypts a locally stored file under a chat keyblock and sends it over HTTP, and fetches a
 * remote file, decrypts it with its keyblock and re-encrypts it for local storage. Local files are
 * held encrypted by the StreamCipher, so upload reads them through it and download writes through
 * it. upload2 caches the keyblock-encrypted copy with its IV, MAC and size on the XFile, persists
 * it through the ChatMessageStore, then sends it in one POST with retries or in chunks. download2
 * relies on that IV and MAC being on the XFile. Upload reports through the callback; download
 * throws.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.crypto.CipherHeader;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.crypto.StreamCipher;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.RetrofitFactory;
import com.meltarix.portal.mobilemessenger.util.RetryBackoff;
import com.meltarix.portal.mobilemessenger.util.ServiceClient;

import org.apache.commons.io.IOUtils;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.annotation.Nullable;

/**
 * File exchange provider that uploads and downloads encrypted files over HTTP.
 */

public final class JavaFileExchangeProvider extends FileExchangeProvider {

    private final File downloadDir;
    private final File uploadDir;
    /**
     * Encrypts and decrypts files at rest in local storage, separate from the per-keyblock
     * encryption used on the wire.
     */
    private final StreamCipher encryptor;
    /**
     * Persists the XFile once its encrypted upload data has been set, so a later upload can reuse
     * the encrypted copy.
     */
    private final ChatMessageStore fileStore;
    /**
     * Shared by every Retrofit instance this class creates.
     */
    private final ServiceClient client;

    public JavaFileExchangeProvider(String serviceUrl, File downloadWorkDir, File uploadWorkDir, StreamCipher chatDbCrypto, ChatMessageStore fileStore) {
        this.downloadDir = downloadWorkDir;
        this.uploadDir = uploadWorkDir;
        this.encryptor = chatDbCrypto;
        this.fileStore = fileStore;

        this.client = new ServiceClient(serviceUrl);
    }

    /**
     * Upload a file to the service.
     *
     * @param file     the file; this method will update some of its properties as soon as the upload has succeeded
     * @param callback callback for notifications
     */
    @Override
    public final boolean upload2(KeyblockManager keyblockManager, Keyblock keyblock, XFile file, FileExchangeCallback<XFile> callback) {
        try {
            String encryptedUploadFilePath = file.getEncryptedUploadFile();
            // Re-encrypts unless a cached encrypted file exists as a regular file and the XFile
            // reports complete encrypted data; a retried upload therefore skips this block.
            if (encryptedUploadFilePath == null || encryptedUploadFilePath.length() <= 0 || !new File(encryptedUploadFilePath).exists() || !new File(encryptedUploadFilePath).isFile() || !file.hasCompleteEncryptedUploadData()) {
                Logger2.debug2("JavaFileExchangeProvider", "Encrypting file for upload: " + file.getId());
                long t = System.currentTimeMillis();
                File inFile = new File(file.getLocalFile());

                if (!uploadDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    uploadDir.mkdirs();
                }
                // The name comes from the current time in milliseconds.
                File outFile = new File(uploadDir, System.currentTimeMillis() + "_upload.encrypted");

                // Decrypts the at-rest copy on the fly so the keyblock encryption below reads
                // plaintext without writing it to disk.
                InputStream remoteIs = encryptor.decryptStream(new BufferedInputStream(new FileInputStream(inFile)));
                try {
                    // The returned header supplies the IV, MAC and plaintext length that download2
                    // later needs to decrypt.
                    CipherHeader ch = keyblockManager.cryptoHelper.encryptStream(remoteIs, outFile, keyblock.getKey(), keyblock.getMac());
                    file.setEncryptedUploadFile(outFile.getAbsolutePath());
                    file.setEncryptedUploadFileIv(ch.getIv());
                    file.setEncryptedUploadFileMac(ch.getHmac());
                    file.setTotalSizeDecrypted(ch.length);

                    // File type and MIME type are encrypted with the same keyblock as the content.
                    EncryptedPayload fileType = EncryptedPayload.Companion.fromEncryptionResult(keyblockManager.encryptText(keyblock, file.getType().getString()));
                    EncryptedPayload fileMime = EncryptedPayload.Companion.fromEncryptionResult(keyblockManager.encryptText(keyblock, file.getMimeType()));
                    file.setEncryptedFileType(fileType);
                    file.setEncryptedMimeType(fileMime);

                    Logger2.debug2("JavaFileExchangeProvider", "Encrypted file in " + (System.currentTimeMillis() - t) + " ms");

                    // Stored only after every encrypted property is set, so the saved record holds
                    // a consistent set.
                    fileStore.updateFile(file);
                } finally {
                    // Closes the decrypting stream, and with it the file input stream, even when
                    // encryption throws.
                    IOUtils.closeQuietly(remoteIs);
                }
            }
        } catch (IOException | GeneralSecurityException ex) {
            Logger2.info("JavaFileExchangeProvider", "Encrypting local file failed", ex);
            // Any encryption failure stops the upload before a request is made.
            callback.onError(new FileExchangeError(FileExchangeError.ErrorKind.ENCRYPTION, 0, ex));
            return false;
        }

        // Retrofit needs a base URL ending in a slash; the full upload URL is still passed per
        // call.
        String url = parentUrl(file.getUploadUrl());
        // A positive chunk size selects chunked upload; the finish request is sent only if every
        // chunk call reports success.
        if (file.getChunkSize() > 0) {
            final ChunkUpload uploadHelper = new ChunkUpload(file, callback);
            ChunkUpload.FileChunkUploadService service1 = createRetrofit(url).create(ChunkUpload.FileChunkUploadService.class);
            ChunkUpload.FinishChunkUploadService service2 = createRetrofit(url).create(ChunkUpload.FinishChunkUploadService.class);
            if (uploadHelper.uploadChunks(service1)) {
                return uploadHelper.finishUpload(service2);
            } else {
                return false;
            }
        } else {
            // Starts the regular upload as attempt 1.
            return regularUpload(file, callback, createRetrofit(url).create(FileUploadService.class), 1);
        }
    }

    private Retrofit createRetrofit(String url) {
        return RetrofitFactory.create(url, Logger2.isEnabled(), client);
    }

    /**
     * Keeps everything up to and including the last slash, e.g. "a/b/c" gives "a/b/"; with no
     * slash, lastIndexOf gives -1 and the result is empty.
     */
    private static String parentUrl(String uploadUrl) {
        int pos = uploadUrl.lastIndexOf("/");
        return uploadUrl.substring(0, pos + 1);
    }

    /**
     * Sends the whole encrypted file in one POST and on success copies the server's store ID and
     * reference ID into the caller's XFile.
     */
    private boolean regularUpload(final XFile file, final FileExchangeCallback<XFile> callback, final FileUploadService service, final int attempt) {
        Logger2.debug2("JavaFileExchangeProvider", "Starting regular upload for " + file.getId() + " (attempt " + attempt + ")");
        // Reads the cached encrypted copy, so upload2 must have set its path before this runs.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new File(file.getEncryptedUploadFile()));

        try {
            final Response<XFile> result = service.upload(file.getUploadUrl(), body).execute();
            if (result.isSuccessful()) {
                XFile newFileData = result.body();
                Logger2.debug2("JavaFileExchangeProvider", "Regular upload succeeded for file " + newFileData.getId() +
                        "; store ID: " + newFileData.getStoreId() +
                        ", refId: " + newFileData.getReferenceId());
                file.setStoreId(newFileData.getStoreId());
                file.setReferenceId(newFileData.getReferenceId());
                // Success is reported with a fixed 200 rather than the response code.
                callback.onSuccess(new FileExchangeSuccess<>(file, 200));
                return true;
            } else {
                // A non-success status goes to the retry logic with the next attempt number.
                return retryUpload(result.code(), null, file, callback, service, attempt + 1);
            }
        } catch (IOException e) {
            Logger2.debug2("JavaFileExchangeProvider", "Regular upload for file " + file.getId() + " failed: " + e);
            // An I/O failure is passed with code -1 so the retry logic can tell it from an HTTP
            // status.
            return retryUpload(-1, e, file, callback, service, attempt + 1);
        }
    }

    /** Uploads again as the given attempt, up to the fourth; true if a retry succeeded. */
    private boolean retryUpload(int code, @Nullable IOException ex, XFile file, FileExchangeCallback<XFile> callback, FileUploadService service, int attempt) {
        Logger2.debug2("JavaFileExchangeProvider", "Regular upload for file " + file.getId() + " failed: status code = " + code + ", error = " + ex);

        // Trace: attempt 1 fails and passes 2, which retries; attempt 2 passes 3, which retries;
        // attempt 3 passes 4, which stops, so at most three requests go out. A 403 stops at once
        // and is reported as EXPIRED_URL.
        if (attempt < 4 && code != 403) {
            // Waits only after an I/O exception whose cause is not an EOFException; failed HTTP
            // statuses and EOF-caused failures retry without delay.
            if (ex != null && !(ex.getCause() instanceof EOFException)) {
                try {
                    // The delay comes from RetryBackoff for this attempt, bounded by the given
                    // limits.
                    Thread.sleep(RetryBackoff.calculate(1000, attempt, 8000));
                } catch (InterruptedException e) {
                    // Proceed anyway
                }
            }
            return regularUpload(file, callback, service, attempt);
        } else {
            // Reached after the last attempt or on 403; an exhausted I/O failure arrives here with
            // code -1 and is reported as kind HTTP.
            ExchangeErrors.reportHttpError(callback, code, file);
            return false;
        }
    }


    /**
     * Download a file.
     *
     * @param file file to download; URL related to this file must be valid and the related result data properties of this file will be
     *             updated upon completion
     * @throws IOException if the download fails; a temporary file is deleted first
     */
    @Override
    public final XFile download2(KeyblockManager keyblockManager, XFile file) throws IOException {
        // Stays null until decryption is ready, so cleanup deletes only a file this call created.
        File outFile = null;

        if (!downloadDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            downloadDir.mkdirs();
        }

        final String url = parentUrl(file.getDownloadUrl().toString());
        final FileDownloadService service = createRetrofit(url).create(FileDownloadService.class);
        boolean error = false;
        try {
            byte[] iv = file.getEncryptedUploadFileIv();
            byte[] hmac = file.getEncryptedUploadFileMac();
            // Without the IV and MAC saved at upload, the stream cannot be decrypted; this
            // exception is turned into an IOException below.
            if (iv == null || hmac == null) {
                throw new RuntimeException("Insufficient data to get file data");
            } else {
                Response<ResponseBody> result = service.download(file.getDownloadUrl().toString()).execute();
                if (result.isSuccessful()) {
                    ResponseBody body = result.body();
                    InputStream keyblockStream = body.byteStream();
                    try {
                        // The keyblock is looked up by the ID stored on the file; a missing
                        // keyblock fails the download.
                        Keyblock keyblock = keyblockManager.loadKeyblock(file.getKeyblockId());
                        if (keyblock != null) {
                            // Wraps the response stream so bytes are decrypted as they are read
                            // and never written to disk in plaintext.
                            keyblockStream = MessageEncryptor.decryptStream(keyblockStream, iv, hmac, keyblock.getKey(), keyblock.getMac());
                            outFile = new File(downloadDir, System.currentTimeMillis() + "_remote.encrypted");
                            // Re-encrypts into at-rest form while copying; the returned count is
                            // the plaintext size stored on the file.
                            long totalSize = encryptor.encryptToFile(keyblockStream, outFile);
                            file.setTotalSizeDecrypted(totalSize);
                            file.setLocalFile(outFile.getAbsolutePath());
                        } else {
                            throw new GeneralSecurityException("KB unavailable");
                        }
                    } finally {
                        // Closes the decrypting stream and the response body on both success and
                        // failure.
                        IOUtils.closeQuietly(keyblockStream);
                        IOUtils.closeQuietly(body);
                    }
                } else {
                    throw new IOException("Downloading file failed");
                }
            }
        } catch (Exception ex) {
            // Every exception, including the RuntimeException for missing IV or MAC and the
            // keyblock failure, lands here and becomes one IOException.
            error = true;
        }

        if (error) {
            // Removes a partly written output so no incomplete local file remains.
            if (outFile != null && outFile.isFile()) {
                // noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
            throw new IOException("Downloading file failed, deleting temporary file");
        }

        // The same XFile, now pointing at the new local file and its decrypted size.
        return file;
    }

    /**
     * Retrofit call for a single-request upload; the server's reply is read as an XFile holding
     * the assigned store and reference IDs.
     */
    public interface FileUploadService {

        @Headers({"Accept: */*",
                "Accept-Encoding: gzip, deflate"})
        @POST
        Call<XFile> upload(
                @Url String url,
                @Body RequestBody fileContent);
    }

    /**
     * Streaming keeps Retrofit from loading the whole body into memory, so large files are
     * decrypted as they arrive.
     */
    public interface FileDownloadService {

        @GET
        @Headers("Accept: */*")
        @Streaming
        Call<ResponseBody> download(
                @Url String url);
    }
}
