/*
 * Yields successive exponential backoff delays, advancing an attempt count after each call until
 * its cap; reset() restarts the sequence.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import com.meltarix.portal.mobilemessenger.util.RetryBackoff;

public final class RetryDelayCounter {

    static final int MAX_RETRY_COUNT = 6;

    static final int INITIAL_RETRY_DELAY = 1;

    private static final int EXPONENTIAL_BACKOFF_BASE = 2;

    private int attempts = 0;

    public final void reset() {
        attempts = 0;
    }

    public final long nextDelay() {
        // Uses the count from before this call, so the first delay after reset passes zero
        // attempts.
        long nextDelay = RetryBackoff.exponentialDelay(EXPONENTIAL_BACKOFF_BASE, attempts, INITIAL_RETRY_DELAY);
        // The attempt count stops growing at MAX_RETRY_COUNT, which caps the delay.
        if (attempts < MAX_RETRY_COUNT) {
            attempts += 1;
        }
        return nextDelay;
    }

}
