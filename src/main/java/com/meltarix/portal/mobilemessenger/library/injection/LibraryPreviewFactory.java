/*
 * Supplies an AvatarLoader from a Context, the UserDataStore and a ChatImageLoader. create() only
 * stores the three providers. In get(), the Context and UserDataStore are resolved at once, while
 * the image loader is passed as a Lazy, so LibraryModule2.provideAvatarLoader receives a handle
 * rather than a loader.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryPreviewFactory implements Factory<AvatarLoader> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<UserDataStore> userDataStoreProvider;

  private final Provider<ChatImageLoader> imageLoaderProvider;

  private LibraryPreviewFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider,
      Provider<ChatImageLoader> imageLoaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userDataStoreProvider = userDataStoreProvider;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  @Override
  public AvatarLoader get() {
    // DoubleCheck.lazy defers imageLoaderProvider.get() until the AvatarLoader first calls
    // Lazy.get(), then returns that same instance on later calls. A new Lazy is made per get(), so
    // separate AvatarLoaders do not share the memoised loader.
    return Preconditions.checkNotNull(
        LibraryModule2.provideAvatarLoader(
            contextProvider.get(),
            userDataStoreProvider.get(),
            DoubleCheck.lazy(imageLoaderProvider)),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AvatarLoader> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider,
      Provider<ChatImageLoader> imageLoaderProvider) {
    return new LibraryPreviewFactory(module, contextProvider, userDataStoreProvider, imageLoaderProvider);
  }
}
