package com.meltarix.portal.mobilemessenger.library.prefs;

/**
 * Cleans messenger related data from the device.
 */
public interface CacheCleanupTask {

    /**
     * Entry point for callers. CacheCleanerDelegate forwards it to a CacheCleanupStep.
     */
    void clear();
}
