/*
 * Keeps at most ten Detachable components, keyed by class, in a least-recently-used cache, and
 * calls detach on each value as it leaves the cache.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import androidx.collection.LruCache;

public final class ComponentCache extends LruCache<Class<? extends Detachable>, Detachable> {
    @Override
    public void entryRemoved(final boolean evicted, final Class<? extends Detachable> key, final Detachable oldValue, final Detachable newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // LruCache calls this on eviction, explicit removal and replacement by put, so a replaced
        // component is also detached.
        oldValue.detach();
    }

    public ComponentCache() {
        super(10);
    }
}
