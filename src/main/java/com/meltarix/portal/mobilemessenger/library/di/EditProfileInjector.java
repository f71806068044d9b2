package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;

/**
 * Get this from AppComponent.addModule. That call takes a ServiceModule argument each
 * time.
 */
public interface EditProfileInjector {

	void inject(EditProfileFragment editProfileFragment);
}
