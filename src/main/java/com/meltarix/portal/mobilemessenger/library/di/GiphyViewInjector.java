package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.ui.view.GiphyListChooserView;

import dagger.Subcomponent;

/**
 * Get this through AppComponent.giphyComponentBuilder. Its build() takes no arguments.
 */
@Subcomponent
public interface GiphyViewInjector {
	@Subcomponent.Builder
	interface Builder {
		GiphyViewInjector build();
	}
	void inject(GiphyListChooserView giphyListChooserView);
}
