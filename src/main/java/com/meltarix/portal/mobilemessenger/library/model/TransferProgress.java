/*
 * Snapshot of a transfer. The fraction, bytes done, bytes total and Uri are fixed at construction,
 * while messageId and task start null and, being non-final, may be set afterwards.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import android.net.Uri;

import java.util.concurrent.Future;

public final class TransferProgress {
    public Long messageId;
    public final Uri uri;
    public final double fraction;
    public final long bytesDone;
    public final long bytesTotal;
    public Future<Void> task;

    public TransferProgress(double fraction, long bytesDone, long bytesTotal, Uri uri) {
        this.fraction = fraction;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.uri = uri;
    }
}
