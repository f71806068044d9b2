/*
 * Child graph for the lock screen, obtained through AppComponent.lockScreenComponent with a
 * PlatformModule; it injects LockScreenActivity only.
 */
package com.meltarix.portal.mobilemessenger.di.component;

import com.meltarix.portal.mobilemessenger.di.module.PlatformModule;
import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;

import dagger.Subcomponent;

@Subcomponent(modules = PlatformModule.class)
public interface LockScreenSubcomponent {

    void inject(LockScreenActivity lockScreenActivity);
}
