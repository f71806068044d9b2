/*
 * Contract for a crash backend that can be registered, deregistered and fed breadcrumbs or handled
 * throwables.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;

public interface CrashReporter {
    void deregister();

    void register();

    void report(CacheMetadata cacheMetadata);

    void report(Throwable throwable, String description);
}
