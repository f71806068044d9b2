package com.meltarix.portal.mobilemessenger.library.di;

import com.meltarix.portal.mobilemessenger.library.ui.view.GiphyListChooserView;

/**
 * Get this through AppComponent.giphyComponentBuilder. Its build() takes no arguments.
 */
public interface GiphyViewInjector {
	interface Builder {
		GiphyViewInjector build();
	}
	void inject(GiphyListChooserView giphyListChooserView);
}
