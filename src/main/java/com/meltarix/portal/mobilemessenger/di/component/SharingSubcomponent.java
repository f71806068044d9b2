package com.meltarix.portal.mobilemessenger.di.component;

import com.meltarix.portal.mobilemessenger.di.module.MiscUiModule;
import com.meltarix.portal.mobilemessenger.ui.activities.SharingActivity;

import dagger.Subcomponent;

/**
 * Obtained through AppComponent.plus with a MiscUiModule. It injects SharingActivity
 * only.
 */
@Subcomponent(modules = MiscUiModule.class)
public interface SharingSubcomponent {

    void inject(SharingActivity sharingActivity);

}
