package com.meltarix.portal.mobilemessenger.library.prefs;

/**
 * Single-method contract implemented by CacheCleaner and invoked through CacheCleanerDelegate.
 */
public interface CacheCleanupStep {

    /**
     * Deletes the locally stored messenger data.
     */
    void clear3();
}
