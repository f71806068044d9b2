/*
 * Checks each item once against the expiry policy. An unexpired item goes to the wrapped
 * processor, whose exceptions pass through, while an expired one goes only to handleExpired and is
 * never processed.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

public final class ExpiringItemProcessor<T> implements ItemProcessor<T> {

    private final ItemProcessor<T> delegate;
    private final ExpiryPolicy<T> expiryPolicy;

    public ExpiringItemProcessor(final ItemProcessor<T> delegate,
                                 final ExpiryPolicy<T> expiryPolicy) {
        this.delegate = delegate;
        this.expiryPolicy = expiryPolicy;
    }

    @Override
    public final void process(final T item) throws Exception {
        if (!expiryPolicy.isExpired(item)) {
            delegate.process(item);
        } else {
            expiryPolicy.handleExpired(item);
        }
    }
}
