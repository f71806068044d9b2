package com.meltarix.portal.mobilemessenger.library.pinlock;

import com.meltarix.portal.android.lib.cache.StateFlags;

/**
 * A default implementation for the lock manager that reads its state from the settings and never locks.
 */
public final class DefaultPinLockManager implements PinLockManager {
    /**
     * Enabled and locked are read from these flags. setLocked, addListener and reset do nothing,
     * so this class never changes the state itself.
     */
    private final StateFlags pinLockSettings;

    public DefaultPinLockManager(final StateFlags pinLockSettings) {
        this.pinLockSettings = pinLockSettings;
    }

    @Override
    public boolean isEnabled() {
        return this.pinLockSettings.isDirty();
    }

    @Override
    public boolean isLocked() {
        return this.pinLockSettings.isReady();
    }

    @Override
    public void setLocked(final boolean locked) {
        // NOP
    }

    @Override
    public void addListener(final BasePinLockFragment listener) {
        // NOP
    }

    @Override
    public void reset() {
        // NOP
    }
}
