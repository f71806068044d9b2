package com.meltarix.portal.mobilemessenger.library.injection;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.app.MessengerApp;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.ResourceManager;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.viewholders.ChatViewHolder;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the GifRenderer bound to ChatViewHolder. Both paths delegate to
 * ViewHolderModule.provideOtherItemBinder.
 */
public final class ChatPresenterFactory implements Factory {

    private Provider<ChatImageLoader> hostProvider;

    private Provider<MessengerApp> appProvider;

    private Provider<ResourceManager> resourceProvider;

    private Provider<ContainerScrollingManager> miscProvider;

    private Provider<MessageAlphaHelper> presenterProvider;

    /**
     * Static path for callers that already hold all five dependencies. Unlike get(), it returns a
     * null result without checking it.
     */
    public static GifRenderer<ChatViewHolder> create(ChatImageLoader imageLoader, MessengerApp app, ResourceManager resourceManager, ContainerScrollingManager scrollingManager, MessageAlphaHelper alphaHelper) {
        return ViewHolderModule.provideOtherItemBinder(imageLoader, app, resourceManager, scrollingManager, alphaHelper);
    }

    @Override
    public final Object get() {
        // Nothing is cached here. Every call reads each provider once, in parameter order, and
        // runs the module method again. A null binder becomes a NullPointerException carrying this
        // message.
        return (GifRenderer<ChatViewHolder>) Preconditions.checkNotNull(ViewHolderModule.provideOtherItemBinder(hostProvider.get(), appProvider.get(), resourceProvider.get(), miscProvider.get(), presenterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
