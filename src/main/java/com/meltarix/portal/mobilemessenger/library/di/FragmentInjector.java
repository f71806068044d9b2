package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.injection.ActivityModule;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;

import dagger.Subcomponent;

/**
 * Get this from AppComponent.plus. That call takes an ActivityModule argument each
 * time.
 */
@Subcomponent(modules = ActivityModule.class)
public interface FragmentInjector {

	void inject(ChatListFragment chatListFragment);
}
