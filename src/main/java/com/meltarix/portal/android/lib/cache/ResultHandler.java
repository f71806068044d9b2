package com.meltarix.portal.android.lib.cache;

import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;

/**
 * Receives the loading state, results and errors of the file cache.
 */
public interface ResultHandler {

    boolean isLoading();

    void setLoading(boolean loading);

    void onError(final Throwable exception);

    void onErrorWithMessage(final Throwable exception, String message);

    /**
     * Receives the metadata of a finished cache entry, not its contents.
     */
    void onResult(final CacheMetadata result);

}
