package com.meltarix.portal.android.lib.cache;

/**
 * Main interface to access all internal sub components.
 */
public interface CacheController {

    /**
     * Single access point to the result handler, file storage and state flags.
     */
    ResultHandler getResultHandler();

    FileStorage getFileStorage();

    StateFlags getStateFlags();

    void release();

    void clear();

}
