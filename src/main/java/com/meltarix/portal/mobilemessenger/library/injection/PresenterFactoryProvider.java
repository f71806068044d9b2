/*
 * Produces a GifRenderer for chat cells by passing five collaborators to
 * ViewHolderModule.provideSelfItemBinder: a ChatImageLoader, MediaMimeTypes, a ConnectionManager,
 * a ContainerScrollingManager and a MessageAlphaHelper. The static create forwards ready values.
 * An instance instead stores one provider per collaborator and resolves every one of them on each
 * get.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the GifRenderer built by ViewHolderModule.provideSelfItemBinder. It keeps no
 * result, so every get call asks the module again.
 */
@SuppressWarnings("all")
public final class PresenterFactoryProvider implements Factory<GifRenderer<ChatCellModel>> {

    /**
     * The constructor sets these providers once, and each is asked again on every get. Whether the
     * renderer gets shared or new collaborators is left to how the providers were built.
     */
    private Provider<ChatImageLoader> repositoryProvider;
    private Provider<MediaMimeTypes> settingsProvider;
    private Provider<ConnectionManager> navigatorProvider;
    private Provider<ContainerScrollingManager> dialogProvider;
    private Provider<MessageAlphaHelper> presenterProvider;

    public PresenterFactoryProvider(Provider<ChatImageLoader> repositoryProvider,
            Provider<MediaMimeTypes> settingsProvider,
            Provider<ConnectionManager> navigatorProvider,
            Provider<ContainerScrollingManager> dialogProvider,
            Provider<MessageAlphaHelper> presenterProvider) {
        this.repositoryProvider = repositoryProvider;
        this.settingsProvider = settingsProvider;
        this.navigatorProvider = navigatorProvider;
        this.dialogProvider = dialogProvider;
        this.presenterProvider = presenterProvider;
    }

    public static GifRenderer<ChatCellModel> create(ChatImageLoader repository,
                                                    MediaMimeTypes settings,
                                                    ConnectionManager navigator,
                                                    ContainerScrollingManager dialog,
                                                    MessageAlphaHelper presenter) {

        // Passes the arguments to the module in the same order as get, and returns the result
        // without checkNotNull.
        return ViewHolderModule.provideSelfItemBinder(repository,
                                     settings,
                                     navigator,
                                     dialog,
                                     presenter);
    }

    @Override
    public final GifRenderer<ChatCellModel> get() {
        // The resolution order is image loader, mime types, connection manager, scrolling manager,
        // then alpha helper. If one provider throws, the rest are skipped and no renderer is
        // built; a null result raises a NullPointerException with the message below.
        return Preconditions.checkNotNull(ViewHolderModule.provideSelfItemBinder(repositoryProvider.get(),
                                     settingsProvider.get(),
                                     navigatorProvider.get(),
                                     dialogProvider.get(),
                                     presenterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
