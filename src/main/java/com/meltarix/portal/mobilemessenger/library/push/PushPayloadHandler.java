package com.meltarix.portal.mobilemessenger.library.push;

import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.Set;

import javax.inject.Inject;

import rx.Single;

/**
 * Decides whether the payload can be handled by a registered {@link PushProcessor}, and then sends
 * the payload to that processor.
 */
public class PushPayloadHandler {

    private static final String TAG = "g";

    private final Set<PushProcessor> processors;

    @Inject
    public PushPayloadHandler(Set<PushProcessor> processors) {
        this.processors = processors;
    }

    /**
     * Let the first processor capable of processing the payload process it.
     * If no capable processor was registered, the returned Single will emit an {@link IllegalArgumentException}.
     *
     * @return the {@link Single} returned by the processor.
     */
    public final Single<Boolean> handle(Bundle payload) {
        PushProcessor processor = null;
        // Only the first accepting processor is used; when several accept, the winner depends on
        // the Set's iteration order.
        for (PushProcessor p : processors) {
            if (p.canProcess(payload)) {
                processor = p;
                break;
            }
        }
        // An empty set, or a payload no processor accepts, yields an error Single rather than a
        // thrown exception.
        if (processor == null) {
            Logger2.warn(TAG, "No PushProcessor to process push payload: " + payload);
            return Single.error(new IllegalArgumentException("Can't find PushProcessor to process push payload"));
        }
        Logger2.debug2(TAG, "Processing push payload: " + payload);
        // The processor's Single is returned unchanged, including its errors.
        return processor.process(payload);
    }
}
