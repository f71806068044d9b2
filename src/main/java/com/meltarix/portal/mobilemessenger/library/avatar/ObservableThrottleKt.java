package com.meltarix.portal.mobilemessenger.library.avatar;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public final class ObservableThrottleKt {
    /**
     * Lets through the first event of every 300 ms window; under backpressure only the latest is kept.
     */
    public static final <T> Observable<T> throttleClicks(final Observable<T> receiver) {
        // Example: events at 0, 100 and 350 ms let through only those at 0 and 350.
        Observable<T> observable = receiver.throttleFirst(300L, TimeUnit.MILLISECONDS).onBackpressureLatest();
        return observable;
    }
}
