/*
 * Supplies a new GiphyChooserAdapter on each get call, built around the ChatImageLoader taken from
 * the injected provider. Because the constructor is private, the static create method is the only
 * way to obtain this factory.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.GiphyChooserAdapter;

import javax.inject.Provider;

public final class AdapterFactory implements Factory {
  private final Provider<ChatImageLoader> settingsProvider;

  private AdapterFactory(Provider<ChatImageLoader> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public final Object get() {
    ChatImageLoader loader = settingsProvider.get();
    // A freshly constructed object is never null, so this check cannot fire here. It only keeps
    // the @Provides non-null contract.
    return (GiphyChooserAdapter) Preconditions.checkNotNull(new GiphyChooserAdapter(loader),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GiphyChooserAdapter> create(Provider<ChatImageLoader> settingsProvider) {
    return new AdapterFactory(settingsProvider);
  }
}
