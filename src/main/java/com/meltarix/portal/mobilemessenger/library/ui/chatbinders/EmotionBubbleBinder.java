/*
 * Drives a RealEmotionBubbleView for one chat row. bindView finds the view and hands it the emoji
 * detector, the image loader, the preview transformation and two drawers used as GIF listeners,
 * then registers this binder with the scrolling manager. bind shows the body and emotion, installs
 * a text-selection menu tint, and fades the bubble while the message is sending or failed. The
 * scrolling manager later calls setContainerScrolling, which goes straight to the bubble, so
 * bindView must have run before that call.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.Menu;
import android.view.View;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MenuTinter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ScrollControl;
import com.meltarix.portal.mobilemessenger.library.ui.misc.BubbleBackgroundDrawer;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SimpleActionModeCallback;
import com.meltarix.portal.mobilemessenger.library.ui.view.RealEmotionBubbleView;

public final class EmotionBubbleBinder<T extends EmotionBubbleBinder.EmotionItem> implements ItemBinder<T>, ScrollControl {
    private final EmojiDetector emojiDetector;
    private final ChatImageLoader imagesDownloader;
    private final MessageAlphaHelper alphaHelper;
    private final Transformation previewTransformation;
    private final BubbleBackgroundDrawer menuTintOne;
    private final BubbleBackgroundDrawer menuTintTwo;
    private final ContainerScrollingManager scrollRegistry;
    /**
     * Public and filled only in bindView, so it is null until then.
     */
    public RealEmotionBubbleView bubbleView;

    public EmotionBubbleBinder(final EmojiDetector emojiDetector,
                        final ChatImageLoader imagesDownloader,
                        final MessageAlphaHelper alphaHelper,
                        final Transformation previewTransformation,
                        final BubbleBackgroundDrawer menuTintOne,
                        final BubbleBackgroundDrawer menuTintTwo, final ContainerScrollingManager scrollRegistry) {
        this.emojiDetector = emojiDetector;
        this.imagesDownloader = imagesDownloader;
        this.alphaHelper = alphaHelper;
        this.previewTransformation = previewTransformation;
        this.menuTintOne = menuTintOne;
        this.menuTintTwo = menuTintTwo;
        this.scrollRegistry = scrollRegistry;
    }

    @Override
    public final void bindView(final View root) {
        bubbleView = root.findViewById(AppResources.Id.real_emotion_view);
        bubbleView.setEmojiDetector(emojiDetector);
        bubbleView.setImagesDownloader(imagesDownloader);
        bubbleView.setPreviewOverlayTransformation(previewTransformation);
        bubbleView.setGifListeners(menuTintOne, menuTintTwo);
        // Registration happens here, after the bubble view is set, because setContainerScrolling
        // needs that view as soon as the manager can call it.
        scrollRegistry.register(this);
    }

    @Override
    public final void bind(final T emotionItem) {
        final RealEmotion emotion = emotionItem.getEmotion();
        bubbleView.showEmotion(emotionItem.getBody(), emotion);
        // A new callback is created on every bind. Its onCreateActionMode tints each menu item's
        // icon with the theme's navigationBarTintColor, then returns true so that the selection
        // mode starts.
        bubbleView.setCustomSelectionActionModeCallback(new SimpleActionModeCallback() {
            @Override
            public boolean onCreateActionMode(final android.view.ActionMode mode, final Menu menu) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuTinter.tintIcon(menu.getItem(i), MessengerUtils.getThemeColor(bubbleView.getContext(), AppResources.Attr.navigationBarTintColor));
                }
                return true;
            }
        });
        // Alpha is 0.3 for SENDING or FAILED and 1.0 for any other state, including null.
        MessageAlphaHelper.applySendingAlpha(bubbleView, emotionItem.getState2());
    }

    /**
     * Called by the scrolling manager; the flag is passed unchanged to the bubble view.
     */
    @Override
    public final void setContainerScrolling(final boolean enabled) {
        bubbleView.setContainerScrolling(enabled);
    }

    /**
     * Row data the bubble needs: the text body, the emotion to display, and the send state that
     * decides the fading.
     */
    public interface EmotionItem {
        String getBody();
        RealEmotion getEmotion();
        ChatMessage.State getState2();
    }
}
