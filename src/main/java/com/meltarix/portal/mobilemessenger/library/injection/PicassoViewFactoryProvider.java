/*
 * Produces an ImageRenderer for chat cells through ViewHolderModule.provideSelfAvatarLoader. It
 * gives the renderer a Context, a weakly held adapter listener, a Picasso instance and a
 * MessageAlphaHelper. create takes these directly, while an instance keeps one provider for each
 * and resolves them on every get.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ImageRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the ImageRenderer built by ViewHolderModule.provideSelfAvatarLoader. It
 * stores nothing, so each get asks the module again.
 */
@SuppressWarnings("all")
public final class PicassoViewFactoryProvider implements Factory<ImageRenderer<ChatCellModel>> {

    private Provider<Context> contextProvider;
    /**
     * This provider supplies a WeakReference rather than the listener itself. The renderer's hold
     * therefore does not keep the listener reachable, and the reference may later return null.
     */
    private Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> viewRefProvider;
    private Provider<Picasso> picassoProvider;
    private Provider<MessageAlphaHelper> presenterProvider;

    public PicassoViewFactoryProvider(Provider<Context> contextProvider,
            Provider<WeakReference<ChatMessageAdapter.ChatAdapterListener>> viewRefProvider,
            Provider<Picasso> picassoProvider,
            Provider<MessageAlphaHelper> presenterProvider) {
        this.contextProvider = contextProvider;
        this.viewRefProvider = viewRefProvider;
        this.picassoProvider = picassoProvider;
        this.presenterProvider = presenterProvider;
    }

    public static ImageRenderer<ChatCellModel> create(Context context,
                      WeakReference<ChatMessageAdapter.ChatAdapterListener> viewRef,
                      Picasso picasso,
                      MessageAlphaHelper presenter) {

        // Uses the same argument order as get and the module method, and returns the result
        // without the null check.
        return ViewHolderModule.provideSelfAvatarLoader(context,
                                       viewRef,
                                       picasso,
                                       presenter);
    }

    @Override
    public final ImageRenderer<ChatCellModel> get() {
        // The providers run left to right, context first, and the whole call is repeated on each
        // get. A null result raises a NullPointerException with the message below.
        return Preconditions.checkNotNull(ViewHolderModule.provideSelfAvatarLoader(contextProvider.get(),
                                       viewRefProvider.get(),
                                       picassoProvider.get(),
                                       presenterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
