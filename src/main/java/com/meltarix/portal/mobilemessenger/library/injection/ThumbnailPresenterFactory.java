/*
 * Supplies a VideoThumbnailBinder for ChatCellModel cells to Dagger. Its four providers give a
 * weak listener reference, an alpha helper, Picasso and a context, and get passes them in that
 * order to ViewHolderModule.provideOtherBadgeLoader, rejecting a null result. create takes the
 * same four values already resolved and returns the module's result without a null check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;

import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.VideoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the VideoThumbnailBinder bound to ChatCellModel, built by
 * ViewHolderModule.provideOtherBadgeLoader.
 */
public final class ThumbnailPresenterFactory implements Factory {

    /**
     * As in ImagePresenterFactory, the listener is held weakly, so the binder does not keep it
     * reachable and the reference can yield null once the listener is collected.
     */
    private Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> referenceProvider;

    private Provider<MessageAlphaHelper> alphaHelperProvider;

    private Provider<Picasso> picassoProvider;

    private Provider<Context> contextProvider;

    public ThumbnailPresenterFactory(Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> referenceProvider,
            Provider<MessageAlphaHelper> alphaHelperProvider,
            Provider<Picasso> picassoProvider,
            Provider<Context> contextProvider) {
        this.referenceProvider = referenceProvider;
        this.alphaHelperProvider = alphaHelperProvider;
        this.picassoProvider = picassoProvider;
        this.contextProvider = contextProvider;
    }

    public static VideoThumbnailBinder<ChatCellModel> create(WeakReference<ChatMessageAdapter.ChatAdapterListener> reference, MessageAlphaHelper alphaHelper, Picasso picasso, Context context) {
        return ViewHolderModule.provideOtherBadgeLoader(reference, alphaHelper, picasso, context);
    }

    @Override
    public final Object get() {
        // Every call re-resolves all four providers and rebuilds through the module method.
        return (VideoThumbnailBinder<ChatCellModel>) Preconditions.checkNotNull(ViewHolderModule.provideOtherBadgeLoader(referenceProvider.get(), alphaHelperProvider.get(), picassoProvider.get(), contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
