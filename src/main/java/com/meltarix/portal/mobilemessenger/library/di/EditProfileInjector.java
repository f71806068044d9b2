package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.injection.ServiceModule;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;

import dagger.Subcomponent;

/**
 * Get this from AppComponent.addModule. That call takes a ServiceModule argument each
 * time.
 */
@Subcomponent(modules = ServiceModule.class)
public interface EditProfileInjector {

	void inject(EditProfileFragment editProfileFragment);
}
