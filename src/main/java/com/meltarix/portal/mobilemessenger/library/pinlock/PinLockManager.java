package com.meltarix.portal.mobilemessenger.library.pinlock;

/**
 * Pin lock API.
 */
public interface PinLockManager {

    /**
     * Check if pin lock is enabled or not from settings.
     *
     * @return
     *         true, if pin lock is enabled from settings; false, otherwise.
     */
    boolean isEnabled();

    /**
     * Check currently if pin is locked.
     *
     * @return
     *         true if it is locked; false, otherwise.
     */
    boolean isLocked();

    /**
     * Set lock object.
     *
     * @param locked
     *            true, to lock the object; false, otherwise.
     */
    void setLocked(boolean locked);

    /**
     * Registers a fragment for lock events; BasePinLockFragment calls this only while locked.
     */
    void addListener(BasePinLockFragment basePinLockFragment);

    /**
     * Reset pin lock.
     */
    void reset();
}
