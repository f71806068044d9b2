package com.meltarix.portal.mobilemessenger.library.pinlock;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

/**
 * Base class for pin lock user interface implementations.
 *
 * @see PinLockManager API
 */
public class BasePinLockFragment extends Fragment {

    /**
     * Created lazily by getPinLockManager; subclasses may override that method to supply their own
     * instance.
     */
    private PinLockManager pinLockManager;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The fragment registers as a listener only when the manager reports locked at this point.
     */
    @Override
    public final void onResume() {
        super.onResume();

        ensurePinLockManager();

        Logger2.debug2(this.toString(), "Checking if we should be locked");
        if (getPinLockManager().isLocked()) {
            Logger2.debug2(this.toString(), "Yes, we should!");
            // register for lock events
            getPinLockManager().addListener(this);
        }
    }

    /**
     * lockApp runs before super.onPause, so the lock is set before the superclass handling.
     */
    @Override
    public final void onPause() {
        lockApp();

        super.onPause();
    }

    /**
     * Lock the app.
     */
    protected void lockApp() {
        ensurePinLockManager();

        Logger2.debug2(this.toString(), "Pausing, setting the lock");
        getPinLockManager().setLocked(true);
    }

    /**
     * Ensure pin lock manager is initialized.
     */
    protected final void ensurePinLockManager() {
        // Throws only when an overriding getPinLockManager returns null; the default
        // implementation always returns an instance.
        if (getPinLockManager() == null) {
            throw new IllegalStateException("Please implement pinLockManager() to return a valid instance!");
        }
    }

    /**
     * Get pin lock object.
     *
     * @return
     *         Pin lock manager.
     */
    protected PinLockManager getPinLockManager() {
        // Built once from the app config's state flags and reused for the fragment's lifetime.
        if (this.pinLockManager == null) {
            CacheController cacheController = MessengerLibrary.INSTANCE.getComponent().getAppConfig();
            this.pinLockManager = new DefaultPinLockManager(cacheController.getStateFlags());
        }
        return this.pinLockManager;
    }
}
