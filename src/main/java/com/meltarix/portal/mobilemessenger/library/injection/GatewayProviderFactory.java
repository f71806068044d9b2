/*
 * Supplies the avatar PictureStore through the static LibraryModule2.provideAvatarFileStore,
 * handing it the FileStorage resolved from the provider on each get().
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.messaging.PictureStore;

import javax.inject.Provider;

public final class GatewayProviderFactory implements dagger.internal.Factory {
    private final LibraryModule2 module;

    private final Provider<FileStorage> provider;

    private GatewayProviderFactory(LibraryModule2 module, Provider<FileStorage> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // The cast targets a wildcard PictureStore, so the element type chosen by
        // provideAvatarFileStore is not checked here. A null result fails in checkNotNull with a
        // NullPointerException.
        return (PictureStore<?>) dagger.internal.Preconditions.checkNotNull(
                LibraryModule2.provideAvatarFileStore(provider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<PictureStore<?>> create(LibraryModule2 module,
                                                  Provider<FileStorage> provider) {
        return new GatewayProviderFactory(module, provider);
    }
}
