/*
 * Produces an EmotionBubbleBinder for chat cells by handing five collaborators to
 * ViewHolderModule.provideSelfThumbnailLoader: a Context, an EmojiDetector, a ChatImageLoader, a
 * MessageAlphaHelper and a ContainerScrollingManager. The static create takes those values
 * directly. An instance instead holds one provider per value and resolves all of them on each get.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmotionBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the EmotionBubbleBinder built by ViewHolderModule.provideSelfMessageList. It
 * keeps no instance, so each get asks the module again.
 */
@SuppressWarnings("all")
public final class EmojiPresenterFactoryProvider implements Factory<EmotionBubbleBinder<ChatCellModel>> {

    /**
     * The constructor sets these five providers once, and nothing here reassigns them. Each
     * provider is asked again on every get, so whether the binder receives shared or fresh
     * collaborators depends on how those providers are scoped.
     */
    private Provider<Context> contextProvider;
    private Provider<EmojiDetector> emojifyProvider;
    private Provider<ChatImageLoader> repositoryProvider;
    private Provider<MessageAlphaHelper> presenterProvider;
    private Provider<ContainerScrollingManager> dialogProvider;

    public EmojiPresenterFactoryProvider(Provider<Context> contextProvider,
            Provider<EmojiDetector> emojifyProvider,
            Provider<ChatImageLoader> repositoryProvider,
            Provider<MessageAlphaHelper> presenterProvider,
            Provider<ContainerScrollingManager> dialogProvider) {
        this.contextProvider = contextProvider;
        this.emojifyProvider = emojifyProvider;
        this.repositoryProvider = repositoryProvider;
        this.presenterProvider = presenterProvider;
        this.dialogProvider = dialogProvider;
    }

    /**
     * Passes the arguments through in the same order as get and returns the module's result as is,
     * without checkNotNull.
     */
    public static EmotionBubbleBinder<ChatCellModel> create(Context context,
               EmojiDetector emojify,
               ChatImageLoader repository,
               MessageAlphaHelper presenter,
               ContainerScrollingManager dialog) {

        return ViewHolderModule.provideSelfThumbnailLoader(context,
                                     emojify,
                                     repository,
                                     presenter,
                                     dialog);
    }

    @Override
    public final EmotionBubbleBinder<ChatCellModel> get() {
        // The providers are resolved left to right, context first and dialog last. A null result
        // from the module raises a NullPointerException carrying the message below.
        return Preconditions.checkNotNull(ViewHolderModule.provideSelfThumbnailLoader(contextProvider.get(),
                                     emojifyProvider.get(),
                                     repositoryProvider.get(),
                                     presenterProvider.get(),
                                     dialogProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
