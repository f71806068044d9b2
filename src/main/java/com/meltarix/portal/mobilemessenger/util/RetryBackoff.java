package com.meltarix.portal.mobilemessenger.util;

/**
 * Exponential backoff delays in milliseconds.
 */
public final class RetryBackoff {
    private RetryBackoff() {
    }

    /** base, 2 base, 4 base … for attempts 1, 2, 3 …, never more than max. */
    public static long calculate(int base, int attempt, int max) {
        return (long) Math.min(max, base * Math.pow(2, Math.max(0, attempt - 1)));
    }

    /** initial, initial * base, initial * base² … for exponent 0, 1, 2 … */
    public static long exponentialDelay(int base, int exponent, int initial) {
        return (long) (initial * Math.pow(base, exponent));
    }
}
