/*
 * Bundles the arguments of one VideoTranscoder.startTranscode call so it can run on another thread
 * or executor; run forwards every field unchanged. The futures and errors arrays and the latch are
 * stored by reference, not copied, so the creator and startTranscode work on the same instances.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public final class TranscodeRunnable implements Runnable {
    private final VideoTranscoder transcoder;
    private final Future[] futures;
    private final File outputFile;
    private final net.ypresto.androidtranscoder.format.MediaFormatStrategy source;
    private final net.ypresto.androidtranscoder.MediaTranscoder.Listener sink;
    private final Exception[] errors;
    private final CountDownLatch latch;

    public TranscodeRunnable(VideoTranscoder transcoder, Future[] futures, File outputFile, net.ypresto.androidtranscoder.format.MediaFormatStrategy source, net.ypresto.androidtranscoder.MediaTranscoder.Listener sink, Exception[] errors, CountDownLatch latch) {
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
        this.transcoder.startTranscode(this.futures, this.outputFile, this.source, this.sink, this.errors, this.latch);
    }
}
