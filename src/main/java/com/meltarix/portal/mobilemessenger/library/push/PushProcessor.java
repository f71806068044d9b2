package com.meltarix.portal.mobilemessenger.library.push;

import android.os.Bundle;

import rx.Single;

/**
 * Processes push notification payloads.
 */
public interface PushProcessor {

    /**
     * Checks whether this processor can process the provided payload.
     *
     * @param payload to be checked.
     * @return If true, then call {@link #process(Bundle)} with the same payload.
     */
    boolean canProcess(Bundle payload);

    /**
     * Process given payload.
     * This will be called only if {@link #canProcess(Bundle)} returned {@code true}.
     * Errors are emitted by the returned {@link Single}.
     *
     * @param payload to process.
     * @return a {@link Single} emitting a boolean that indicates if the push
     * payload was handled by the processor.
     */
    Single<Boolean> process(Bundle payload);
}
