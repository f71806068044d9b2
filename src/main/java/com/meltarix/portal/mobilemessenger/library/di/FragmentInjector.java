package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;

/**
 * Get this from AppComponent.plus. That call takes an ActivityModule argument each
 * time.
 */
public interface FragmentInjector {

	void inject(ChatListFragment chatListFragment);
}
