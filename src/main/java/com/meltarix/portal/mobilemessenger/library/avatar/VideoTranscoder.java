/*
 * Re-encodes a video, read from an open file descriptor, into a temporary H.264 MP4 in a given
 * directory, sized by a preset with a 640-pixel long edge, and reports progress on the default
 * EventBus. transcode first estimates the output size from the clip's duration and an estimated
 * bit rate, and it refuses to start if free space is short. It then posts the work to a new
 * HandlerThread and blocks on a one-count latch for up to 30 minutes. startTranscode and
 * TranscodeCallback share one-element arrays with the waiting thread, one for the transcoder's
 * Future and one for an error, and completion, failure or cancellation releases the latch.
 * TargetFormatProvider picks the preset closest in aspect ratio and derives the output size and
 * bit rate, and the size estimate reuses the same logic.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.model.TransferProgress;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import org.greenrobot.eventbus.EventBus;

@TargetApi(18)
public final class VideoTranscoder {

    private static final String TAG = "Transcoder";
    private final FileDescriptor fileDescriptor;
    private final File outputDir;
    /**
     * Source size in bytes, read once at construction; it is reported in progress events and in
     * the completion log.
     */
    final long sourceLength;
    /**
     * Estimated output size in bytes, set by each transcode call, or null when the duration could
     * not be read; the callback attaches it to progress events.
     */
    Long estimatedSize;

    /**
     * A null or invalid descriptor is rejected here, so later steps can read from it without
     * further checks.
     */
    public VideoTranscoder(FileDescriptor fileDescriptor, File outputDir) throws IOException {
        if (fileDescriptor == null || !fileDescriptor.valid()) {
            throw new IOException("Invalid video file!");
        }

        this.fileDescriptor = fileDescriptor;
        this.outputDir = outputDir;
        this.sourceLength = StreamUtils.length(this.fileDescriptor);
    }

   public final File transcode(Uri uri) throws IOException {
        File tempOutFile;
        this.estimatedSize = estimateTargetSize();
        StatFs stat = new StatFs(outputDir.getAbsolutePath());
        long availableSpace = stat.getAvailableBytes();
        Long estimate = this.estimatedSize;
        // Requires 2.5 times the estimate, or a flat 5 MiB when there is no estimate; e.g. an
        // estimate of 4,000,000 bytes needs 10,000,000 free bytes.
        long requiredSpace = estimate != null ? (long) (estimate.longValue() * 2.5f) : 5242880;
        if (availableSpace < requiredSpace) {
            Logger2.warn(TAG, "Not enough space on device for transcoding. Available: " + availableSpace + ", required: " + requiredSpace);
            throw new InsufficientSpaceException();
        }
        // The temp file is created only after the space check, so a space failure leaves nothing
        // to delete.
        tempOutFile = File.createTempFile("transcode", ".mp4", outputDir);
        try {
            try {
                CountDownLatch latch = new CountDownLatch(1);
                // One-slot arrays let the posted lambda, startTranscode and the callback hand the
                // Future and any error back to this waiting thread.
                Future[] futureRef = {null};
                Exception[] errorRef = {null};
                TargetFormatProvider targetFormatProvider = new TargetFormatProvider();
                TranscodeCallback callback = new TranscodeCallback(futureRef, latch, errorRef,uri);
                // A separate looper thread starts the transcode while this thread only waits on
                // the latch.
                HandlerThread thread = new HandlerThread("Transcoder");
                thread.start();
                Looper looper = thread.getLooper();
                try {
                    new Handler(looper).post(() -> startTranscode(futureRef, tempOutFile, targetFormatProvider, callback, errorRef, latch));
                    // Waits at most 30 minutes; a timeout becomes a TranscodeException, and the
                    // finally block then cancels the running task.
                    if (!(latch.await(30, TimeUnit.MINUTES))) {
                        throw new TranscodeException("Transcoding did not complete in time", null);
                    }
                } finally {
                    // A count still at one means nothing signalled an end, as after a timeout or
                    // interrupt, so the running Future is cancelled; the looper is quit on every
                    // path so its thread ends.
                    if (latch.getCount() != 0 && futureRef[0] != null) futureRef[0].cancel(true);
                    looper.quit();
                }

                // An error recorded by startTranscode or the callback, CancelledException
                // included, is rethrown here.
                if (errorRef[0] != null) throw errorRef[0];
                // A run that reports completion but wrote zero bytes still counts as a failure.
                if (tempOutFile.length() == 0L) throw new IOException("File is empty");
            } catch (SkipTranscodeException | TranscodeException | CancelledException e) {
                throw e;
            } catch (Exception e) {
                throw new TranscodeException("Transcode failed", e);
            }
        } catch (Throwable t) {
            // Don't leave a partial output file behind on failure
            tempOutFile.delete();
            throw t;
        }
        Logger2.debug2(TAG, "Transcoded video with " + (this.sourceLength / 1024) + " KByte to " + (tempOutFile.length() / 1024) + " KByte");
        // Progress during transcoding is scaled into 0 to 0.7, so this event closes that range and
        // carries the real output length.
        EventBus.getDefault().post(new TransferProgress(0.7d, this.sourceLength, tempOutFile.length(), uri));
        return tempOutFile;
    }

    /**
     * Returns null when the duration is missing or any step throws, which makes transcode fall
     * back to the flat space requirement.
     */
    private Long estimateTargetSize() {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(fileDescriptor);
                String durationMillisString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationMillisString != null) {
                    long durationMillis = Long.parseLong(durationMillisString);
                    // bits per second / 8 * milliseconds / 1000 = bytes
                    long estimatedSize = ((((long) estimateBitRate(mediaMetadataRetriever)) / 8) * durationMillis) / 1000;
                    Logger2.debug2(TAG, "Video duration: " + durationMillis + ", estimated video length: " + (estimatedSize / 1024) + " Kbyte");
                    return estimatedSize;
                }
                return null;
            } finally {
                // The retriever is released on every path, including the early null return.
                mediaMetadataRetriever.release();
            }
        } catch (Exception ex) {
            Logger2.debug(TAG, "Could not calc estimated target size", ex);
            return null;
        }
    }

    /**
     * Falls back to 1,100,000 bps when the dimensions are missing, unparsable or not positive;
     * otherwise it adds 100,000 bps of headroom to the provider's choice, e.g. a 1920x1080 source
     * maps to 1,000,000 and so gives 1,100,000.
     */
    private static int estimateBitRate(MediaMetadataRetriever retriever) {
        int bitRate = 1100000;
        String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (widthString != null && heightString != null) {
            Logger2.debug2(TAG, "Peeked video dimension: " + widthString + "x" + heightString);
            try {
                int width = Integer.parseInt(widthString);
                int height = Integer.parseInt(heightString);
                if (width > 0 && height > 0) {
                    int targetBitRate = new TargetFormatProvider().chooseTargetParams(width, height).bitrate;
                    bitRate = targetBitRate + 100000;

                    Logger2.debug2(TAG, "Estimated bit rate: " + (bitRate / 1000) + "kps");
                }
            } catch (NumberFormatException e) {
            }
        }
        return bitRate;
    }

    /**
     * Runs on the looper thread and only stores the Future, since the end of the run is signalled
     * later through the callback; if starting throws, the error is recorded and the latch released
     * at once, so transcode does not wait for the timeout.
     */
    void startTranscode(Future[] futureRef,
                                       File output, MediaFormatStrategy formatProvider, MediaTranscoder.Listener callback,
                                       Exception[] errorRef, CountDownLatch latch) {
        try {
            MediaTranscoder transcoder = MediaTranscoder.getInstance();
            FileDescriptor src = fileDescriptor;
            String dst = output.getAbsolutePath();
            Future task = transcoder.transcodeVideo(src, dst, formatProvider, callback);
            futureRef[0] = task;
        } catch (Exception e) {
            // Report the failure to the caller waiting on the latch
            errorRef[0] = e;
            latch.countDown();
        }
    }

    /**
     * Transcoder listener that writes into the arrays owned by transcode; each terminal callback
     * releases the latch unless the run is already marked cancelled.
     */
    final class TranscodeCallback implements MediaTranscoder.Listener {

        private final Future<Void>[] futures;
        private final CountDownLatch latch;
        private final Exception[] errors;
        /**
         * Once set, progress, completion and failure callbacks are ignored, so CancelledException
         * stays the reported error.
         */
        boolean cancelled;
        private final Uri uri;
        /**
         * Last posted progress value, used to limit how often events are posted.
         */
        double lastProgress;

        TranscodeCallback(Future<Void>[] futureRef, CountDownLatch latch, Exception[] errorRef, Uri uri) {
            this.futures = futureRef;
            this.latch = latch;
            this.errors = errorRef;
            this.uri = uri;
        }

        @Override
        public final void onTranscodeProgress(double progress) {
            if (cancelled) {
                return;
            }
            // A Future cancelled from elsewhere, since progress events carry it as task, is
            // noticed here and turned into a CancelledException.
            if (futures[0] != null && futures[0].isCancelled()) {
                Logger2.debug2(TAG, "Cancelling on progress");
                cancel();
                return;
            }

            // Posts the first update, then only after progress rises by more than 0.001, e.g. from
            // 0.5000 to 0.5015 but not to 0.5008; the posted value is scaled by 0.7, so 0.5
            // becomes 0.35.
            if (lastProgress == 0.0d || progress - lastProgress > 0.001d) {
                lastProgress = progress;
                TransferProgress transferProgress = new TransferProgress(0.7d * progress, sourceLength, 0, uri);
                transferProgress.task = futures[0];
                // The size estimate travels in messageId and may be null.
                transferProgress.messageId = estimatedSize;
                EventBus.getDefault().post(transferProgress);
            }
        }

        @Override
        public final void onTranscodeCompleted() {
            if (cancelled) {
                return;
            }
            Logger2.debug2(TAG, "Transcode completed");
            latch.countDown();
        }

        @Override
        public final void onTranscodeCanceled() {
            // A cancellation reported by the library takes the same path as one detected in
            // onTranscodeProgress.
            cancel();
        }

        @Override
        public final void onTranscodeFailed(Exception exception) {
            if (cancelled) {
                return;
            }
            errors[0] = exception;
            Logger2.debug(TAG, "Transcode failed", exception);
            latch.countDown();
        }

        /**
         * Only the first call records CancelledException and releases the latch; repeat calls do
         * nothing.
         */
        private void cancel() {
            if (cancelled) {
                return;
            }

            cancelled = true;
            Logger2.debug2(TAG, "Transcode canceled");
            errors[0] = new CancelledException();
            latch.countDown();
        }
    }

    /**
     * Picks the output video size and bit rate; because forceTranscode is fixed to true, sources
     * smaller than the preset are still re-encoded at their own size and SkipTranscodeException is
     * never thrown.
     */
    static final class TargetFormatProvider implements MediaFormatStrategy {
        /**
         * Both presets share a 640 long edge: 640x360 is 16:9 and 640x480 is 4:3.
         */
        static final Preset[] presets = new Preset[]{(new Preset(360)), (new Preset(480))};
        private final boolean forceTranscode = true;

        TargetFormatProvider() {
        }

        @Override
        public final MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
            int inWidth = inputFormat.getInteger("width");
            int inHeight = inputFormat.getInteger("height");
            Logger2.debug2(TAG, "Video input dimension: " + inWidth + "x" + inHeight);
            TargetParams params = chooseTargetParams(inWidth, inHeight);
            Logger2.debug2(TAG, "Video transcode params: " + params.width + "x" + params.height + "@" + (params.bitrate / 1000) + "kbps");
            MediaFormat outputFormat = MediaFormat.createVideoFormat("video/avc", params.width, params.height);
            outputFormat.setInteger("bitrate", params.bitrate);
            // Fixed at 30 fps with a key frame every 3 seconds, and the encoder takes its input
            // from a Surface.
            outputFormat.setInteger("frame-rate", 30);
            outputFormat.setInteger("i-frame-interval", 3);
            outputFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            return outputFormat;
        }

        private TargetParams chooseTargetParams(int inWidth, int inHeight) {
            Preset targetPreset = closestPreset(inWidth, inHeight);
            return scaleToPreset(inWidth, inHeight, targetPreset);
        }

        /**
         * Picks the preset whose aspect ratio is nearest the input's, in either orientation, and a
         * tie keeps the earlier preset; e.g. 1280x720 (1.78) maps to 360 and 1024x768 (1.33) maps
         * to 480.
         */
        private static Preset closestPreset(int inWidth, int inHeight) {
            Preset closestPreset = null;
            double minDistance = Double.MAX_VALUE;
            for (Preset preset : presets) {
                double dist = preset.aspectDistance(inWidth, inHeight);
                if (dist < minDistance) {
                    minDistance = dist;
                    closestPreset = preset;
                }
            }
            return closestPreset;
        }

        private TargetParams scaleToPreset(int inWidth, int inHeight, Preset preset) {
            int outWidth;
            int outHeight;
            // A square input counts as portrait, so it gets a shortEdge x longEdge frame.
            boolean isLandscape = inWidth > inHeight;
            int inLongSide = isLandscape ? inWidth : inHeight;

            if (isLandscape)
            {
                outWidth = preset.longEdge;
                outHeight = preset.shortEdge;
            }
            else
            {
                outWidth = preset.shortEdge;
                outHeight = preset.longEdge;
            }

            int bitRate;
            // Inputs whose long side fits within 640 keep their own size, at 713,000 bps if that
            // side is at least 480 or else 500,000; e.g. 640x360 stays at 713,000 and 320x240 at
            // 500,000, while larger inputs take the preset size at 1,000,000.
            if (inLongSide <= preset.longEdge) {
                if (this.forceTranscode) {
                    Logger2.debug2(TAG, "Video dimensions are Lower than target, keeping original input dimension (forced transcode)");
                    outWidth = inWidth;
                    outHeight = inHeight;
                    bitRate = inLongSide >= 480 ? 713000 : 500000;
                } else {
                    Logger2.debug2(TAG, "Skipping transcoding; no need to downscale.");
                    throw new SkipTranscodeException();
                }
            } else {
                bitRate = 1000000;
            }

            return new TargetParams(outWidth, outHeight, bitRate);
        }
    }

    static final class Preset {
        final int longEdge;
        final int shortEdge;
        final double aspectRatio;

        Preset(int shortEdge) {
            // Presets are given by their landscape short edge; a short edge above the fixed 640
            // long edge is rejected.
            if (640 < shortEdge) throw new IllegalArgumentException("Define in landscape");
            this.longEdge = 640;
            this.shortEdge = shortEdge;
            this.aspectRatio = ((double) this.longEdge) / ((double) this.shortEdge);
        }

        /**
         * Uses long side over short side, so 720x1280 and 1280x720 give the same distance.
         */
        final double aspectDistance(int width, int height) {
            double aspectRatio = width > height ? ((double) width) / ((double) height) : ((double) height) / ((double) width);
            return Math.abs(this.aspectRatio - aspectRatio);
        }
    }

    static final class TargetParams {
        final int width;
        final int height;
        final int bitrate;

        TargetParams(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

    /**
     * Unchecked, so it can be thrown from the format strategy; transcode rethrows it without
     * wrapping.
     */
    public static final class SkipTranscodeException extends RuntimeException {
    }

    /**
     * Thrown before the temp file is created.
     */
    public static final class InsufficientSpaceException extends IOException {
    }

    /**
     * Set by the callback when a run is cancelled, either through the Future or by the library.
     */
    public static final class CancelledException extends IOException {
    }

    /**
     * Wraps unexpected failures and also reports the 30-minute timeout, which has no cause.
     */
    public static final class TranscodeException extends IOException {
        public TranscodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
