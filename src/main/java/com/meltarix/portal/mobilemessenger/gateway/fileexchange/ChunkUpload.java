/*
 * Uploads the encrypted copy of an XFile in fixed-size pieces with PUT requests, then sends the
 * total size with a POST to complete it, reporting errors and final success through the callback.
 * The XFile is state shared by both steps. uploadChunks adds one to its uploaded-chunk count after
 * each accepted piece and starts reading at chunk size times that count, so a later call resumes
 * where an earlier one stopped. finishUpload reads the length of the same file and stores the
 * reference and store ids from the response headers on the XFile. Each request gets up to four
 * attempts, with backOff sleeping between them.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.util.RetryBackoff;

import org.apache.commons.io.IOUtils;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class ChunkUpload {

    /**
     * Length of each piece and of the read buffer, taken from the XFile as an int; the resume
     * offset uses the XFile's own value instead.
     */
    private final int chunkSize;
    private final FileExchangeCallback<XFile> callback;
    private final String uploadUrl;
    private XFile file;

    public ChunkUpload(final XFile xFile,
                       final FileExchangeCallback<XFile> callback) {
        this.chunkSize = xFile.getChunkSize().intValue();
        this.uploadUrl = xFile.getUploadUrl();
        this.callback = callback;
        this.file = xFile;
    }

    /**
     * Returns true only when every remaining piece got a 200 response. Each failure is reported
     * through the callback before false is returned: network errors for failed attempts,
     * UNEXPECTED for file errors.
     */
    public final boolean uploadChunks(final FileChunkUploadService uploadService) {
        boolean success = true;
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(new File(file.getEncryptedUploadFile())));
            byte[] chunkBuffer;
            int chunkDataLength;
            // resume behind the chunks that were already uploaded
            long offset = file.getChunkSize() * file.getUploadedChunks();
            chunkBuffer = new byte[chunkSize];
            // If the file is shorter than the offset, skipFully throws an EOFException, which the
            // outer catch reports as UNEXPECTED.
            IOUtils.skipFully(inputStream, offset);
            while (((chunkDataLength = inputStream.read(chunkBuffer)) != -1) && success) {
                boolean chunkSent = false;
                int attempt = 0;
                if (chunkDataLength < chunkSize) {
                    // Example: chunkSize 1000 with 2500 bytes left gives reads of 1000, 1000 and
                    // 500. The last buffer is cut to 500 bytes so the body holds only data read,
                    // and that shorter buffer stays in use for any later read.
                    chunkBuffer = Arrays.copyOf(chunkBuffer, chunkDataLength);
                }
                RequestBody payload = RequestBody.create(MediaType.parse("application/octet-stream"), chunkBuffer);
                // up to 4 attempts per chunk, backing off between them
                while (!chunkSent && attempt < 4) {
                    try {
                        attempt++;
                        // Size and offset are appended as query parameters joined with '&', so
                        // uploadUrl is expected to carry a query already; in the example above the
                        // third piece goes with x_size=500 and x_offset=2000.
                        final Call<ResponseBody> call = uploadService.upload(uploadUrl + "&x_size=" + chunkBuffer.length + "&x_offset=" + offset, payload);
                        Response<ResponseBody> chunkResponse = call.execute();
                        // Only status 200 counts; any other code, even another 2xx, is a failed
                        // attempt.
                        if (chunkResponse.code() == 200) {
                            chunkSent = true;
                            // Counted on the shared XFile at once, so a stopped upload resumes
                            // after this piece.
                            file.setUploadedChunks(file.getUploadedChunks() + 1);
                        } else {
                            // Also runs after the fourth non-200 response, so that last failure
                            // still waits once before the loop ends.
                            if (!backOff(attempt)) {
                                return false;
                            }
                        }
                    } catch (IOException e) {
                        // The fourth IOException reports a network error here and ends the
                        // upload, so the max-attempts check below does not report it again.
                        if (attempt < 4) {
                            if (!backOff(attempt)) {
                                return false;
                            }
                        } else {
                            ExchangeErrors.reportNetworkError(callback, e, file);
                            return false;
                        }
                    }
                }
                // Reached when all four attempts got non-200 responses; setting success to false
                // ends the outer loop.
                if (!chunkSent || attempt > 4) {
                    success = false;
                    ExchangeErrors.reportNetworkError(callback, new Throwable("Max attempts reached"), file);
                }
                if (chunkSent) {
                    // Advanced by the bytes actually sent, so the next x_offset follows directly.
                    offset = offset + chunkDataLength;
                }
            }
        } catch (IOException e) {
            // Errors opening, skipping or reading the file are reported as UNEXPECTED, and success
            // is set to false.
            success = false;
            callback.onError(new FileExchangeError(FileExchangeError.ErrorKind.UNEXPECTED, -1, e));
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return success;
    }

    /**
     * Rejects a zero length before any request, and File.length also gives 0 for a missing file. A
     * successful response with both id headers calls onSuccess and returns true. A successful
     * response that lacks either header is retried at once with no back-off, and if all four
     * attempts end that way the method returns false without calling the callback.
     */
    public final boolean finishUpload(final FinishChunkUploadService finishUploadService) {
        final File encryptedFile = new File(file.getEncryptedUploadFile());
        long totalFileSize = encryptedFile.length();
        if (totalFileSize == 0) {

            RuntimeException e = new RuntimeException("Length of file to upload is 0");
            callback.onError(new FileExchangeError(FileExchangeError.ErrorKind.UNEXPECTED, -1, e));
            return false;
        }
        // Example: a 2500-byte file gives the body {"totalSize": 2500}.
        String requestBody = "{\"totalSize\": " + totalFileSize + "}";
        RequestBody payload;
        boolean updateSuccess = false;
        int attempt = 0;
        try {
            // getBytes with a charset name declares UnsupportedEncodingException, which the outer
            // catch handles.
            payload = RequestBody.create(MediaType.parse("application/json"), requestBody.getBytes("UTF-8"));
            while (attempt < 4 && !updateSuccess) {
                try {
                    attempt++;
                    Call<ResponseBody> call = finishUploadService.upload(uploadUrl, payload);
                    Response<ResponseBody> response = call.execute();
                    if (response.isSuccessful()) {
                        Headers h = response.headers();
                        // Both headers are written on every successful response, even when one is
                        // null, so the last response's values stay on the XFile.
                        file.setReferenceId(h.get("X-UI-CDOS-RefId"));
                        file.setStoreId(h.get("X-UI-CDOS-StoreId"));
                        if (file.getReferenceId() != null && file.getStoreId() != null) {
                            updateSuccess = true;
                            FileExchangeSuccess success = new FileExchangeSuccess<>(file, response.code());
                            callback.onSuccess(success);
                            return true;
                        }
                    } else if (attempt < 4) {
                        // A failed response check backs off and retries; only the fourth failure
                        // reports an HTTP error.
                        if (!backOff(attempt)) {
                            return false;
                        }
                    } else {
                        ExchangeErrors.reportHttpError(callback, response.code(), file);
                        return false;
                    }

                } catch (IOException e) {
                    if (attempt < 4) {
                        if (!backOff(attempt)) {
                            return false;
                        }
                    } else {
                        ExchangeErrors.reportNetworkError(callback, e, file);
                        return false;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            callback.onError(new FileExchangeError(FileExchangeError.ErrorKind.UNEXPECTED, -1, e));
            return false;
        }
        return false;
    }

    /**
     * Waits before the next attempt. An interrupted wait keeps the interrupt, reports a network
     * error and returns false, which ends the upload.
     */
    private boolean backOff(int attempt) {
        try {
            Thread.sleep(RetryBackoff.calculate(1000, attempt, 8000));
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            ExchangeErrors.reportNetworkError(callback, interrupted, file);
            return false;
        }
    }

    public interface FinishChunkUploadService {

        @POST @retrofit2.http.Headers({"Accept: application/json", "Content-Type: application/json; charset=utf-8"})
        Call<ResponseBody> upload(@Url String path, @Body RequestBody body);
    }

    public interface FileChunkUploadService {

        @PUT @retrofit2.http.Headers({"Accept: application/json", "Accept-Encoding: gzip, deflate"})
        Call<ResponseBody> upload(@Url String path, @Body RequestBody body);
    }
}
