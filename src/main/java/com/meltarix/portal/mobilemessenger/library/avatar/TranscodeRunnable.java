package com.meltarix.portal.mobilemessenger.library.avatar;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Carries all arguments for VideoTranscoder.startTranscode so the transcode can run on another
 * thread. The arrays and latch are stored by reference, so whatever is written into them during
 * the run is seen by the code that created this runnable.
 */
public final class TranscodeRunnable implements Runnable {
    private final VideoTranscoder transcoder;
    private final Future[] futures;
    private final File outputFile;
    private final net.a.a.b.a_2 source;
    private final net.a.a.a_2.a_3 sink;
    private final Exception[] errors;
    private final CountDownLatch latch;

    public TranscodeRunnable(VideoTranscoder transcoder, Future[] futures, File outputFile, net.a.a.b.a_2 source, net.a.a.a_2.a_3 sink, Exception[] errors, CountDownLatch latch) {
        this.transcoder = transcoder;
        this.futures = futures;
        this.outputFile = outputFile;
        this.source = source;
        this.sink = sink;
        this.errors = errors;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoTranscoder.startTranscode(this.transcoder, this.futures, this.outputFile, this.source, this.sink, this.errors, this.latch);
    }
}
