package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.injection.ServiceProviders;
import com.meltarix.portal.mobilemessenger.library.injection.ViewHolderModule;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;

/**
 * Chat screens and the chat adapter get their objects here. It is built through
 * AppComponent.getAuthInjectorBuilder.
 */
public interface UiComponent {

	void injectFragment(ChatFragment chatFragment);

	void injectDialogFragment(OtherUserProfileFragment otherUserProfileFragment);

	/** Dependencies for adapter */
	AdapterDependencies createComponent(ViewHolderModule module);

	/**
	 * Get this builder from AppComponent.getAuthInjectorBuilder. Pass ServiceProviders through
	 * withMessageRequest before calling build().
	 */
	interface Builder {
		Builder withMessageRequest(ServiceProviders serviceProviders);

		UiComponent build();
	}
}
