/*
 * Creates the PIN lock fragment class supplied by the app component and adds it to a
 * FragmentManager without a container view, under the tag PinLockManager. The instance is made by
 * reflection through the public no-argument constructor; a missing class or a failed construction
 * is logged and leaves nothing installed.
 */
package com.meltarix.portal.mobilemessenger.library.pinlock;

import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;

/**
 * Installs PIN lock functionality, can use an external lock provider to instantiate a correct instance.
 */
public final class PinLockInstaller {

    private static final String logTag = "c";

    private PinLockInstaller() {
    }

    public static void install(final AppComponent appComponent, final FragmentManager fragmentManager) {
        final BasePinLockFragment fragment = createPinLockManager(appComponent.getPinLockManagerClass());
        // Null covers both a missing class and a failed construction, each already logged inside
        // createPinLockManager.
        if (fragment != null) {
            fragmentManager.beginTransaction().add(fragment, "PinLockManager").commit();
        }
    }

    private static <T extends BasePinLockFragment> T createPinLockManager(final Class<? extends BasePinLockFragment> clazz) {
        try {
            if (clazz != null) {
                // Needs a public no-argument constructor; any reflection failure, including an
                // exception thrown by that constructor, is caught below and yields null.
                return (T) clazz.getConstructor().newInstance();
            } else {
                Logger2.error(logTag, "Class of PIN lock manager not provided, nothing to install");
            }
        } catch (final Exception e) {
            Logger2.error(logTag, "Unable to instantiate the PIN lock manager!");
        }

        return null;
    }
}
