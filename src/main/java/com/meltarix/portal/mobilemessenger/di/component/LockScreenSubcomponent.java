package com.meltarix.portal.mobilemessenger.di.component;

import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;

/**
 * Obtained through AppComponent.lockScreenComponent with a PlatformModule. It injects
 * LockScreenActivity only.
 */
public interface LockScreenSubcomponent {

    void inject(LockScreenActivity lockScreenActivity);
}
