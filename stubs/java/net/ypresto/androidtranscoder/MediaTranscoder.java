/*
 * Plain stand-in for android-transcoder's MediaTranscoder (net.ypresto.androidtranscoder 0.2/0.3),
 * which no reachable registry serves. The real one re-encodes the video with the device's
 * MediaCodec, which no JVM has; this one copies the source unchanged to the destination on its
 * executor and reports progress, completion, cancellation or failure to the listener on the
 * caller's handler, as the real one does. The format strategy is not consulted.
 */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTranscoder {
    private static volatile MediaTranscoder instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static MediaTranscoder getInstance() {
        if (instance == null) {
            synchronized (MediaTranscoder.class) {
                if (instance == null) {
                    instance = new MediaTranscoder();
                }
            }
        }
        return instance;
    }

    public Future<Void> transcodeVideo(FileDescriptor in, String outPath, MediaFormatStrategy strategy, Listener listener) {
        Looper looper = Looper.myLooper();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        return executor.submit(() -> {
            try {
                copy(in, outPath, listener, handler);
                handler.post(listener::onTranscodeCompleted);
            } catch (CancellationException | InterruptedException e) {
                handler.post(listener::onTranscodeCanceled);
            } catch (Exception e) {
                handler.post(() -> listener.onTranscodeFailed(e));
            }
            return null;
        });
    }

    private static void copy(FileDescriptor in, String outPath, Listener listener, Handler handler) throws Exception {
        // The descriptor stays open: it belongs to the caller.
        InputStream input = new FileInputStream(in);
        long total = input.available();
        long done = 0;
        try (OutputStream output = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                output.write(buffer, 0, n);
                done += n;
                double progress = total > 0 ? Math.min(1.0, (double) done / total) : 1.0;
                handler.post(() -> listener.onTranscodeProgress(progress));
            }
        }
    }
}
