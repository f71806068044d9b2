/*
 * Supplies a GifRenderer for ChatCellModel cells to Dagger's object graph. The constructor stores
 * five providers, and get pulls one value from each in this order: image loader, MIME types,
 * connection manager, scrolling manager, alpha helper. It passes them to the module method and
 * rejects a null result. The static create takes the same five values already resolved and calls
 * that module method directly.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the GifRenderer bound to ChatCellModel. Both paths delegate to
 * ViewHolderModule.provideOtherItemBinder.
 */
public final class ChatPresenterFactory implements Factory {

    private Provider<ChatImageLoader> hostProvider;

    private Provider<MediaMimeTypes> appProvider;

    private Provider<ConnectionManager> resourceProvider;

    private Provider<ContainerScrollingManager> miscProvider;

    private Provider<MessageAlphaHelper> presenterProvider;

    public ChatPresenterFactory(Provider<ChatImageLoader> hostProvider,
            Provider<MediaMimeTypes> appProvider,
            Provider<ConnectionManager> resourceProvider,
            Provider<ContainerScrollingManager> miscProvider,
            Provider<MessageAlphaHelper> presenterProvider) {
        this.hostProvider = hostProvider;
        this.appProvider = appProvider;
        this.resourceProvider = resourceProvider;
        this.miscProvider = miscProvider;
        this.presenterProvider = presenterProvider;
    }

    /**
     * Unlike get, no null check is applied here, so a null from the module method reaches the
     * caller unchanged.
     */
    public static GifRenderer<ChatCellModel> create(ChatImageLoader imageLoader, MediaMimeTypes app, ConnectionManager resourceManager, ContainerScrollingManager scrollingManager, MessageAlphaHelper alphaHelper) {
        return ViewHolderModule.provideOtherItemBinder(imageLoader, app, resourceManager, scrollingManager, alphaHelper);
    }

    @Override
    public final Object get() {
        // Every call re-reads all five providers and calls the module method again, so whether
        // renderers are shared depends on that method or on scoping outside this class. A null
        // result makes checkNotNull throw a NullPointerException carrying this message.
        return (GifRenderer<ChatCellModel>) Preconditions.checkNotNull(ViewHolderModule.provideOtherItemBinder(hostProvider.get(), appProvider.get(), resourceProvider.get(), miscProvider.get(), presenterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
