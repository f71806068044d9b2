/*
 * Supplies a PicassoThumbnailBinder for ChatCellModel cells to Dagger by passing a context, a
 * Picasso instance and an alpha helper to ViewHolderModule.provideOtherLoaderThumbnail. get
 * resolves the three providers each time it is called and rejects a null result. create calls the
 * module method with ready values and returns its result without checking.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;

import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.PicassoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the PicassoThumbnailBinder bound to ChatCellModel, built by
 * ViewHolderModule.provideOtherThumbnailLoader.
 */
public final class PicassoPresenterFactory implements Factory {

    private Provider<Context> contextProvider;

    private Provider<Picasso> picassoProvider;

    private Provider<MessageAlphaHelper> alphaHelperProvider;

    public PicassoPresenterFactory(Provider<Context> contextProvider,
            Provider<Picasso> picassoProvider,
            Provider<MessageAlphaHelper> alphaHelperProvider) {
        this.contextProvider = contextProvider;
        this.picassoProvider = picassoProvider;
        this.alphaHelperProvider = alphaHelperProvider;
    }

    public static PicassoThumbnailBinder<ChatCellModel> create(Context context, Picasso picasso, MessageAlphaHelper alphaHelper) {
        return ViewHolderModule.provideOtherLoaderThumbnail(context, picasso, alphaHelper);
    }

    @Override
    public final Object get() {
        // Because each call rebuilds through the module, two injections get separate binders
        // unless provideOtherLoaderThumbnail returns a reused one. A null result throws a
        // NullPointerException with this message.
        return (PicassoThumbnailBinder<ChatCellModel>) Preconditions.checkNotNull(ViewHolderModule.provideOtherLoaderThumbnail(contextProvider.get(), picassoProvider.get(), alphaHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
