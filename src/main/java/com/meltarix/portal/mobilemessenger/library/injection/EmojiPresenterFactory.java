/*
 * Supplies an EmotionBubbleBinder for ChatCellModel cells to Dagger. Five providers are held:
 * context, emoji detector, image loader, alpha helper and scrolling manager. get resolves each one
 * and hands them, in that order, to ViewHolderModule.provideOtherThumbnailLoader, then refuses a
 * null result. The static create calls that same module method with values the caller has already
 * resolved.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmotionBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the EmotionBubbleBinder bound to ChatCellModel. Both paths go through
 * ViewHolderModule.provideOtherMessageList.
 */
public final class EmojiPresenterFactory implements Factory {

    private Provider<Context> contextProvider;

    private Provider<EmojiDetector> emojiDetectorProvider;

    private Provider<ChatImageLoader> imageLoaderProvider;

    private Provider<MessageAlphaHelper> alphaHelperProvider;

    private Provider<ContainerScrollingManager> scrollingManagerProvider;

    public EmojiPresenterFactory(Provider<Context> contextProvider,
            Provider<EmojiDetector> emojiDetectorProvider,
            Provider<ChatImageLoader> imageLoaderProvider,
            Provider<MessageAlphaHelper> alphaHelperProvider,
            Provider<ContainerScrollingManager> scrollingManagerProvider) {
        this.contextProvider = contextProvider;
        this.emojiDetectorProvider = emojiDetectorProvider;
        this.imageLoaderProvider = imageLoaderProvider;
        this.alphaHelperProvider = alphaHelperProvider;
        this.scrollingManagerProvider = scrollingManagerProvider;
    }

    /**
     * Takes its arguments in the same order as the constructor's providers, and unlike get it
     * makes no null check on the result.
     */
    public static EmotionBubbleBinder<ChatCellModel> create(Context context, EmojiDetector emojiDetector, ChatImageLoader imageLoader, MessageAlphaHelper alphaHelper, ContainerScrollingManager scrollingManager) {
        return ViewHolderModule.provideOtherThumbnailLoader(context, emojiDetector, imageLoader, alphaHelper, scrollingManager);
    }

    @Override
    public final Object get() {
        // Each call resolves all five providers afresh and calls the module again. If the module
        // returns null, checkNotNull throws a NullPointerException with this message instead of
        // handing null to the injection site.
        return (EmotionBubbleBinder<ChatCellModel>) Preconditions.checkNotNull(ViewHolderModule.provideOtherThumbnailLoader(contextProvider.get(), emojiDetectorProvider.get(), imageLoaderProvider.get(), alphaHelperProvider.get(), scrollingManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
