/*
 * Supplies an ImageRenderer for ChatCellModel cells to Dagger. get takes a context, a weak
 * reference to the adapter's listener, a Picasso instance and an alpha helper from its four
 * providers and passes them to ViewHolderModule.provideOtherAvatarLoader, failing on a null
 * result. create does the same with values already in hand and skips the null check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;

import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ImageRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the ImageRenderer bound to ChatCellModel, built by
 * ViewHolderModule.provideOtherAvatarLoader.
 */
public final class ImagePresenterFactory implements Factory {

    private Provider<Context> contextProvider;

    /**
     * The listener arrives wrapped in a WeakReference, so the renderer built from it does not by
     * itself keep the listener reachable. get() on that reference can return null once the
     * listener has been collected.
     */
    private Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> referenceProvider;

    private Provider<Picasso> picassoProvider;

    private Provider<MessageAlphaHelper> alphaHelperProvider;

    public ImagePresenterFactory(Provider<Context> contextProvider,
            Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> referenceProvider,
            Provider<Picasso> picassoProvider,
            Provider<MessageAlphaHelper> alphaHelperProvider) {
        this.contextProvider = contextProvider;
        this.referenceProvider = referenceProvider;
        this.picassoProvider = picassoProvider;
        this.alphaHelperProvider = alphaHelperProvider;
    }

    public static ImageRenderer<ChatCellModel> create(Context context, WeakReference<ChatMessageAdapter.ChatAdapterListener> reference, Picasso picasso, MessageAlphaHelper alphaHelper) {
        return ViewHolderModule.provideOtherAvatarLoader(context, reference, picasso, alphaHelper);
    }

    @Override
    public final Object get() {
        // Providers are read anew on every call, so each call yields whatever the module method
        // builds at that moment. A null result raises a NullPointerException with this message.
        return (ImageRenderer<ChatCellModel>) Preconditions.checkNotNull(ViewHolderModule.provideOtherAvatarLoader(contextProvider.get(), referenceProvider.get(), picassoProvider.get(), alphaHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
