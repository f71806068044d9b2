/*
 * ExpiryListener that keeps the cache controller and cache cleanup task passed in at construction.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.listeners.ExpiryListener;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;

public final class SessionComponent implements ExpiryListener {
    private final CacheController settings;
    private final CacheCleanupTask store;

    /**
     * Both arguments are stored as final fields.
     */
    public SessionComponent(CacheController settings, CacheCleanupTask store) {
        this.settings = settings;
        this.store = store;
    }
}
