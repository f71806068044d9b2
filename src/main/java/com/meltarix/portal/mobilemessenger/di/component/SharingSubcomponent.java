package com.meltarix.portal.mobilemessenger.di.component;

import com.meltarix.portal.mobilemessenger.ui.activities.SharingActivity;

/**
 * Obtained through AppComponent.plus with a MiscUiModule. It injects SharingActivity
 * only.
 */
public interface SharingSubcomponent {

    void inject(SharingActivity sharingActivity);

}
