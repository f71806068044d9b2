/*
 * Produces an encrypted JPEG thumbnail and an encrypted MP4 original for a video URI. Both methods
 * share one opened source held in fields. The first call for a URI opens the content descriptor,
 * resolves a valid FileDescriptor and transcodes into the temp directory unless VideoTranscoder
 * skips. A following call for the same URI reuses those descriptors and then releases them, while
 * a call for another URI releases and reopens. extractOriginal also posts TransferProgress events
 * on the EventBus carrying a FutureTask that subscribers can cancel to stop encryption.
 */
package com.meltarix.portal.mobilemessenger.library.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.ProgressListener;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFile.FileType;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.VideoTranscoder;
import com.meltarix.portal.mobilemessenger.library.avatar.VideoUriResolver;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.model.TransferProgress;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class VideoThumbnailExtractor extends ThumbnailExtractor {
    private Context context;
    private EventBus eventBus;
    /**
     * lastUri is set only after a fully successful open and cleared first on release, so it marks
     * whether the descriptor fields below are usable.
     */
    private Uri lastUri = null;
    private ParcelFileDescriptor sourceDescriptor = null;
    private FileDescriptor sourceFd = null;
    private FileDescriptor transcodedFd = null;
    private File transcodedFile = null;
    private FileInputStream transcodedStream = null;

    /**
     * Unchecked so that onProgress, which declares no exceptions, can throw it to abort
     * encryption.
     */
    public static final class CancelledException extends RuntimeException {
    }

    public VideoThumbnailExtractor(Context context, CryptoHelper cryptoHelper, CacheManager cacheManager, EventBus eventBus) {
        super(cryptoHelper, cacheManager);
        this.eventBus = eventBus;
        this.context = context;
    }

    // Sources opened for a URI are reused and released on the next call for the same URI.
    @Override
    public final XFile extractThumbnail(Uri uri) throws IOException, GeneralSecurityException {
        boolean isCurrentUri = isCurrentUri(uri);
        if (!isCurrentUri) {
            openSource(uri);
        }
        // Both descriptors are passed; when transcoding was skipped they are the same descriptor.
        Bitmap loadVideoThumbnail = BitmapUtils.loadVideoThumbnail(this.context, this.sourceFd, this.transcodedFd, AppResources.DrawableRes.image_placeholder);
        if (isCurrentUri) {
            releaseResources();
        }
        XFile file = saveBitmapAsFile(FileType.THUMBNAIL, loadVideoThumbnail);
        file.setMimeType("image/jpeg");
        return file;
    }

    @Override
    public final XFile extractOriginal(final Uri uri) throws IOException, GeneralSecurityException {
        boolean isCurrentUri = isCurrentUri(uri);
        if (!isCurrentUri) {
            openSource(uri);
        }
        final long sourceSize = StreamUtils.length(this.sourceFd);
        final long transcodedSize = StreamUtils.length(this.transcodedFd);
        // This first event carries no task, so it cannot be used to cancel; only the listener's
        // later events attach one.
        this.eventBus.post(new TransferProgress(0.7d, sourceSize, transcodedSize, uri));
        final EventBus bus = this.eventBus;
        // The callable does nothing and the task is never run here; it serves only as a
        // cancellation flag handed to subscribers.
        final FutureTask futureTask = new FutureTask(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });
        ProgressListener progressListener = new ProgressListener() {
            private long lastReportTime;

            @Override
            public final void onProgress(long processedBytes) {
                // Cancelling the task aborts encryption at the next callback. CancelledException
                // is unchecked, so it passes through encryptToFile's catches.
                if (futureTask.isCancelled()) {
                    throw new CancelledException();
                }
                long currentTimeMillis = System.currentTimeMillis();
                // lastReportTime starts at 0, so the first callback always posts; later ones post
                // at most once per 20 ms.
                if (currentTimeMillis - this.lastReportTime >= 20) {
                    this.lastReportTime = currentTimeMillis;
                    // Bytes are clamped to 0..transcodedSize, so with 1,000,000 transcoded bytes
                    // and 500,000 processed the fraction is 0.5 * 0.3 + 0.7 = 0.85, and any
                    // overshoot caps at 1.0.
                    double min = Math.min(transcodedSize, Math.max(0L, processedBytes));
                    Double.isNaN(min);
                    double d = transcodedSize;
                    Double.isNaN(d);
                    // encryption progress fills the range from 0.7 to 1.0
                    TransferProgress transferProgress = new TransferProgress(min * 0.30000000000000004 / d + 0.7, sourceSize, transcodedSize, uri);
                    transferProgress.task = futureTask;
                    bus.post(transferProgress);
                }
            }
        };
        XFile encryptToFile;
        boolean encrypted = false;
        try {
            // Reads the transcoded file, or the source itself when transcoding was skipped.
            encryptToFile = encryptToFile(this.storage.getCacheDirectory(), new FileInputStream(this.transcodedFd), FileType.ORIGINAL, progressListener);
            encrypted = true;
        } finally {
            // Any failure, cancellation included, releases the source even on a first call, so
            // nothing is left open for a later call to reuse.
            if (!encrypted) {
                releaseResources();
            }
        }
        encryptToFile.setMimeType("video/mp4");
        if (isCurrentUri) {
            releaseResources();
        }
        return encryptToFile;
    }

    private void openSource(Uri uri) throws IOException {
        // Also after a failed open (lastUri unset, descriptor still open).
        releaseResources();
        this.sourceDescriptor = openFileDescriptor2(uri);
        this.sourceFd = resolveFileDescriptor(this.sourceDescriptor, uri);
        // Transcoding runs only after the source is resolved, because it reads from sourceFd.
        this.transcodedFd = transcodeIfNeeded(this.sourceFd, uri);
        this.lastUri = uri;
    }

    private boolean isCurrentUri(Uri uri) {
        return uri.equals(this.lastUri);
    }

    private void releaseResources() throws IOException {
        this.lastUri = null;
        this.sourceFd = null;
        this.transcodedFd = null;
        if (this.transcodedFile != null) {
            this.transcodedFile.delete();
        }
        if (this.transcodedStream != null) {
            IOUtils.closeQuietly(this.transcodedStream);
        }
        if (this.sourceDescriptor != null) {
            this.sourceDescriptor.close();
        }
    }

    private FileDescriptor transcodeIfNeeded(FileDescriptor fileDescriptor, Uri uri) throws IOException {
        try {
            // VideoTranscoder signals that no transcode is needed by throwing
            // SkipTranscodeException, in which case the source descriptor is returned unchanged.
            this.transcodedFile = new VideoTranscoder(fileDescriptor, this.storage.getTempDirectory()).transcode(uri);
            this.transcodedStream = new FileInputStream(this.transcodedFile);
            return this.transcodedStream.getFD();
        } catch (VideoTranscoder.SkipTranscodeException e) {
            Logger2.debug2("ImageInfoExtractor", "No need to transcode, sending original video file");
            return fileDescriptor;
        }
    }

    private FileDescriptor resolveFileDescriptor(ParcelFileDescriptor parcelFileDescriptor, Uri uri) throws IOException {
        // A null parcel descriptor, from a failed open, falls back to VideoUriResolver; a null or
        // invalid result becomes an IOException, so openSource never records lastUri for it.
        FileDescriptor fileDescriptor = parcelFileDescriptor == null ? VideoUriResolver.getFileDescriptor(this.context, uri) : parcelFileDescriptor.getFileDescriptor();
        if (fileDescriptor != null && fileDescriptor.valid()) {
            return fileDescriptor;
        }
        throw new IOException("Failed to get video file for uri: " + uri);
    }

    private ParcelFileDescriptor openFileDescriptor2(Uri uri) {
        try {
            // FileNotFoundException is logged and turned into null so that resolveFileDescriptor
            // can try its fallback.
            return this.context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            Logger2.error("ImageInfoExtractor", "Failed to open the video file", e);
            return null;
        }
    }
}
