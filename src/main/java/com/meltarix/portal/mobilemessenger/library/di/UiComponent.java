package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.injection.ServiceProviders;
import com.meltarix.portal.mobilemessenger.library.injection.ViewHolderModule;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;

import dagger.Subcomponent;

/**
 * Chat screens and the chat adapter get their objects here. It is built through
 * AppComponent.chatComponentBuilder.
 */
@Subcomponent(modules = ServiceProviders.class)
public interface UiComponent {

	void injectFragment(ChatFragment chatFragment);

	void inject(OtherUserProfileFragment otherUserProfileFragment);

	/** Dependencies for adapter */
	AdapterDependencies createComponent(ViewHolderModule module);

	/**
	 * Get this builder from AppComponent.chatComponentBuilder. Pass ServiceProviders through
	 * withMessageRequest before calling build().
	 */
	@Subcomponent.Builder
	interface Builder {
		Builder withMessageRequest(ServiceProviders serviceProviders);

		/** The profile screen's name for withMessageRequest. */
		default Builder module(ServiceProviders serviceProviders) {
			return withMessageRequest(serviceProviders);
		}

		UiComponent build();
	}
}
