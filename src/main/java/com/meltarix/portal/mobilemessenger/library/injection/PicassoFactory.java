/*
 * Exposes the picasso field of the injected ChatImageLoader as its own Dagger binding, so Picasso
 * is injected as the same object that loader holds.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.squareup.picasso.Picasso;

import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PicassoFactory implements Factory {

    private Provider<ChatImageLoader> imageLoaderProvider;

    public PicassoFactory(Provider<ChatImageLoader> imageLoaderProvider) {
        this.imageLoaderProvider = imageLoaderProvider;
    }

    public static Picasso create(ChatImageLoader imageLoader) {
        return imageLoader.picasso;
    }

    @Override
    public final Object get() {
        // If that field is null at resolution time, this throws a NullPointerException with this
        // message, while create returns the field unchecked.
        return (Picasso) Preconditions.checkNotNull(imageLoaderProvider.get().picasso, "Cannot return null from a non-@Nullable @Provides method");
    }
}
