/*
 * Exposes the CacheCleanupStep cleanup as a CacheCleanupTask: clear() forwards straight to the
 * injected step's clear3() and adds no work of its own.
 */
package com.meltarix.portal.mobilemessenger.library.prefs;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Delegates the cleanup to a {@link CacheCleanupStep}.
 */
@Singleton
public class CacheCleanerDelegate implements CacheCleanupTask {

    private final CacheCleanupStep delegate;

    @Inject
    public CacheCleanerDelegate(CacheCleanupStep delegate) {
        this.delegate = delegate;
    }

    @Override
    public void clear() {
        delegate.clear3();
    }
}
