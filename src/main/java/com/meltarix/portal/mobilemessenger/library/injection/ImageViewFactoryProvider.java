/*
 * Produces a VideoThumbnailBinder for chat cells through ViewHolderModule.provideSelfBadgeLoader.
 * It feeds the binder a weakly referenced adapter listener, a MessageAlphaHelper, a Picasso
 * instance and a Context. create takes these values directly, while get pulls each one from its
 * stored provider.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.VideoThumbnailBinder;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the VideoThumbnailBinder built by ViewHolderModule.provideSelfBadgeLoader. It
 * keeps no instance, so each get asks the module again.
 */
@SuppressWarnings("all")
public final class ImageViewFactoryProvider implements Factory<VideoThumbnailBinder<ChatCellModel>> {

    /**
     * The listener reaches the binder wrapped in a WeakReference, which by itself does not stop
     * the listener from being garbage-collected. Code holding it may therefore find the reference
     * cleared, with WeakReference.get returning null.
     */
    private Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> viewRefProvider;
    private Provider<MessageAlphaHelper> presenterProvider;
    private Provider<Picasso> picassoProvider;
    private Provider<Context> contextProvider;

    public ImageViewFactoryProvider(Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> viewRefProvider,
            Provider<MessageAlphaHelper> presenterProvider,
            Provider<Picasso> picassoProvider,
            Provider<Context> contextProvider) {
        this.viewRefProvider = viewRefProvider;
        this.presenterProvider = presenterProvider;
        this.picassoProvider = picassoProvider;
        this.contextProvider = contextProvider;
    }

    public static VideoThumbnailBinder<ChatCellModel> create(WeakReference<ChatMessageAdapter.ChatAdapterListener> viewRef,
               MessageAlphaHelper presenter,
               Picasso picasso,
               Context context) {

        // The argument order matches get and the module method's parameter list, and the result is
        // returned without a null check.
        return ViewHolderModule.provideSelfBadgeLoader(viewRef,
                                     presenter,
                                     picasso,
                                     context);
    }

    @Override
    public final VideoThumbnailBinder<ChatCellModel> get() {
        // The resolution order is listener reference, helper, Picasso, then context. A null from
        // the module raises a NullPointerException with the message below.
        return Preconditions.checkNotNull(ViewHolderModule.provideSelfBadgeLoader(viewRefProvider.get(),
                                     presenterProvider.get(),
                                     picassoProvider.get(),
                                     contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
