/*
 * Resolves freemessenger image URIs into readable files for Picasso. load checks the URI shape,
 * parses the message id and file type, then blocks on an Rx chain. The chain fetches the message's
 * files and picks the one of the requested type, decrypting the file list through KeyblockManager
 * when that type is not yet present. It then uses the file's local copy or downloads it with
 * FileTransferManager, using the message sender. The whole chain has a per-attempt timeout and one
 * retry, and the download has its own retries. The chosen file is handed back as a stream opened
 * through CryptoFileProvider.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import androidx.core.util.Pair;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.FileDecryptionTask;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

class ImageRequestHandler extends RequestHandler {

    static final String TAG = ImageRequestHandler.class.getSimpleName();
    final MessageDataSource loader;
    private final ServiceConnection service;
    private final long timeoutMillis;
    final long retryDelayMillis;

    ImageRequestHandler(MessageDataSource loader, ServiceConnection service) {
        // Defaults: 60000 ms, that is 60 seconds, for each attempt of the whole chain, and a 1000
        // ms retry delay.
        this(loader, service, 60000, 1000L);
    }

    private ImageRequestHandler(MessageDataSource loader, ServiceConnection service,
                                long timeoutMillis, long retryDelayMillis) {
        this.loader = loader;
        this.service = service;
        this.timeoutMillis = timeoutMillis;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // Only the scheme is checked, ignoring case. A malformed freemessenger URI is still
        // accepted here and fails in load with an exception.
        return scheme != null && scheme.equalsIgnoreCase("freemessenger");
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        Uri uri = data.uri;
        Logger2.debug2(TAG, "Processing request for uri: " + uri.toString());

        List<String> pathSegments = uri.getPathSegments();
        // Expects image/<type>/<id> under the app's authority, the shape buildImageUri produces.
        // Anything else fails with UnknownHostException, which is an IOException.
        if (!uri.getAuthority().equals("com.meltarix.portal.mobilemessenger") || !pathSegments.get(0).equals("image") || pathSegments.size() != 3) {
            throw new UnknownHostException("The provided uri for image is invalid: " + uri.toString());
        }

        long messageId;
        try {
            // A non-numeric last segment is rewrapped as IOException, the only checked exception
            // that load declares.
            messageId = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            throw new IOException("Unknown message id: " + uri.getLastPathSegment(), e);
        }

        try {
            // The type segment is lowercased with Locale.US, so the result does not depend on the
            // device language.
            XFile.FileType fileType = XFile.FileType.fromString(pathSegments.get(1).toLowerCase(Locale.US));
            return loadFile(messageId, fileType);
        } catch (IllegalArgumentException | IOException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private Result loadFile(long messageId, final XFile.FileType fileType) throws IOException {
        Pair<File, Picasso.LoadedFrom> result;
        try {
            // toBlocking().value() waits on Picasso's worker thread. With ChatImageLoader as the
            // source, loadMessageFiles is deferred, so the repository query also runs there.
            // Errors reach the catch below as runtime exceptions.
            result = loader.loadMessageFiles(messageId)
                    .flatMap(xFiles -> findFile(fileType, xFiles))
                    .flatMap(xFile -> fetchFile(messageId, xFile))
                    .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .retryWhen(this::retryDecryption)
                    .toBlocking()
                    .value();
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "Exception on loading the file for " + messageId, e);
            throw new IOException(e.getMessage(), e);
        }

        // A null value is reported as a failed load rather than passed on to formatResult.
        if (result == null) {
            Logger2.warn(TAG, "No file is loaded");
            throw new IOException("No file is loaded");
        }

        Logger2.debug2(TAG, "Loaded : " + messageId + " " + fileType.name());

        return formatResult(result.first, result.second);
    }

    private Result formatResult(File file, Picasso.LoadedFrom loadedFrom) throws IOException {
        // The file is not opened directly. Its absolute path is appended to CryptoFileProvider's
        // content URI and read through the content resolver.
        Uri uri = Uri.parse(CryptoFileProvider.contentUri + file.getAbsolutePath());
        return new Result(Okio.buffer(Okio.source(loader.openInputStream2(uri))), loadedFrom);
    }

    /**
     * Pairs each error with an attempt number from range(1, 2). Trace: the first failure waits 300
     * ms, then the whole chain is resubscribed starting from loadMessageFiles. The second failure
     * is rethrown, so at most two attempts run.
     */
    private Observable retryDecryption(Observable<? extends Throwable> errors) {
        int maxAttempts = 2;
        return errors.zipWith(Observable.range(1, maxAttempts),
                        (Func2<Throwable, Integer, Pair<Throwable, Integer>>) Pair::create)
                .doOnNext(this::logDecryptFailure)
                .flatMap(this::decryptRetryDelay);
    }

    private void logDecryptFailure(Pair<Throwable, Integer> attempt) {
        Logger2.warn(TAG, "Failed todecrypt image: " + attempt.second);
    }

    private Observable decryptRetryDelay(Pair<Throwable, Integer> attempt) {
        int elapsed = attempt.second;
        Throwable error = attempt.first;
        if (elapsed == 2) {
            return Observable.error(error);
        }
        return Observable.timer(300, TimeUnit.MILLISECONDS, Schedulers.computation());
    }

    /**
     * If the requested type is not in the list, the list is decrypted with the service's
     * KeyblockManager and searched again. The Boolean result is only logged, and a second miss
     * fails with IOException through requireFile.
     */
    private Single<XFile> findFile(final XFile.FileType fileType, List<XFile> files) {
        XFile fileAlreadyPresent = findFileOfType(files, fileType);
        if (fileAlreadyPresent != null) {
            return Single.just(fileAlreadyPresent);
        } else {
            return service.getService(KeyblockManager.class)
                    .flatMap(keyblockManager -> decryptList(files, keyblockManager))
                    .map(decrypted -> selectFile(files, fileType, decrypted))
                    .flatMap(xFile -> requireFile(fileType, xFile));
        }
    }

    private Single<Pair<File, Picasso.LoadedFrom>> fetchFile(long messageId, XFile xFile) {
        // A local copy is returned as loaded from DISK. Otherwise the sender is looked up, the
        // file is downloaded, and the result is marked NETWORK.
        File file = xFile.getLocalFileIfExists();
        if (file != null) {
            Logger2.debug2(TAG, "Local image file found, loading it: " + file);
            return Single.just(Pair.create(file, Picasso.LoadedFrom.DISK));
        } else {
            Logger2.debug2(TAG, "Loading file from network: " + xFile);
            return loader.loadSender(messageId)
                    .flatMap(sender -> downloadFile(xFile, sender))
                    .map(file1 -> wrapNetworkFile(xFile, file1));
        }
    }

    private static XFile selectFile(List<XFile> files, XFile.FileType fileType, Boolean decrypted) {
        Logger2.debug2(TAG, files + " decrypted: " + decrypted);
        return findFileOfType(files, fileType);
    }

    private static Single<XFile> requireFile(XFile.FileType fileType, XFile xFile) {
        if (xFile == null) {
            Logger2.warn(TAG, "File for given type is not found: " + fileType);
            return Single.error(new IOException("File for given type is not found: " + fileType));
        } else {
            return Single.just(xFile);
        }
    }

    private static Pair<File, Picasso.LoadedFrom> wrapNetworkFile(XFile xFile, File file1) {
        Logger2.debug2(TAG, "Loaded from network for " + xFile + " file: " + file1);
        return Pair.create(file1, Picasso.LoadedFrom.NETWORK);
    }

    private Single<File> downloadFile(XFile xFile, String sender) {
        Logger2.debug2(TAG, "Trying to download file from server: " + xFile.getFileId());
        // This retry resubscribes only the service lookup and the download, not the message query.
        // After success the file comes from the returned XFile's local file.
        return service.getService(FileTransferManager.class)
                .flatMap(downloader -> downloadFromServer(sender, xFile, downloader))
                .retryWhen(this::retryDownload)
                .map(XFile::getLocalFileIfExists)
                .doOnSuccess(file -> logNetworkLoaded(xFile, file));
    }

    private static Single<Boolean> decryptList(List<XFile> list, KeyblockManager keyblockManager) {
        return Single.fromCallable(new FileDecryptionTask(keyblockManager, list));
    }

    private static Single<XFile> downloadFromServer(String sender, XFile xFile, FileTransferManager downloader) {
        return downloader.downloadFile(sender, xFile);
    }

    /**
     * Trace with range(1, 3): the first failure waits 1 second, the second waits 2 seconds, and
     * the third is rethrown, so at most three download attempts run. Under the outer retry this
     * whole sequence can run once more.
     */
    private Observable retryDownload(Observable<? extends Throwable> errors) {
        int imgRequestCode = 3;
        return errors.doOnNext(ImageRequestHandler::logRetry)
                .zipWith(Observable.range(1, imgRequestCode),
                        (Func2<Throwable, Integer, Pair<Throwable, Integer>>) Pair::create)
                .doOnNext(this::logDownloadFailure)
                .flatMap(this::downloadRetryDelay);
    }

    private static void logRetry(Throwable ex) {
        Logger2.debug(TAG, "Retrying to download an image", ex);
    }

    private static void logNetworkLoaded(XFile xFile, File file) {
        Logger2.debug2(TAG, "Network file loaded: " + xFile.getFileId());
    }

    private void logDownloadFailure(Pair<Throwable, Integer> attempt) {
        Logger2.warn(TAG, "Failed to download image try: " + attempt.second);
    }

    private Observable downloadRetryDelay(Pair<Throwable, Integer> attempt) {
        int time = attempt.second;
        Throwable exception = attempt.first;
        if (time == 3) {
            return Observable.error(exception);
        }
        return Observable.timer(attempt.second, TimeUnit.SECONDS, Schedulers.computation());
    }

    private static XFile findFileOfType(List<XFile> xFiles, XFile.FileType fileType) {
        // Returns the first file of the type in list order, or null when none matches.
        for (XFile file : xFiles) {
            if (file.getType() == fileType) {
                return file;
            }
        }
        return null;
    }
}
