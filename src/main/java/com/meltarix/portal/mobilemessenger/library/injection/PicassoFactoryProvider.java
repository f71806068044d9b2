/*
 * Produces a PicassoThumbnailBinder for chat cells by calling
 * ViewHolderModule.provideSelfLoaderThumbnail with a Context, a Picasso instance and a
 * MessageAlphaHelper. create passes given values, while get resolves its three providers first.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.PicassoThumbnailBinder;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the PicassoThumbnailBinder built by
 * ViewHolderModule.provideSelfThumbnailLoader. Each get call asks the module again.
 */
@SuppressWarnings("all")
public final class PicassoFactoryProvider implements Factory<PicassoThumbnailBinder<ChatCellModel>> {

    /**
     * The constructor sets these providers once, and each is queried again on every get, so one
     * factory instance can produce many binders.
     */
    private Provider<Context> contextProvider;
    private Provider<Picasso> picassoProvider;
    private Provider<MessageAlphaHelper> presenterProvider;

    public PicassoFactoryProvider(Provider<Context> contextProvider,
            Provider<Picasso> picassoProvider,
            Provider<MessageAlphaHelper> presenterProvider) {
        this.contextProvider = contextProvider;
        this.picassoProvider = picassoProvider;
        this.presenterProvider = presenterProvider;
    }

    public static PicassoThumbnailBinder<ChatCellModel> create(Context context, Picasso picasso,
                                                               MessageAlphaHelper presenter) {

        // Returns the module's result directly, skipping the null check done in get.
        return ViewHolderModule.provideSelfLoaderThumbnail(context, picasso, presenter);
    }

    @Override
    public final PicassoThumbnailBinder<ChatCellModel> get() {
        // The context is resolved first, then Picasso, then the helper. A null binder from the
        // module throws a NullPointerException with the message below.
        return Preconditions.checkNotNull(
                ViewHolderModule.provideSelfLoaderThumbnail(contextProvider.get(), picassoProvider.get(), presenterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
