/*
 * Renders a message body into an EmojiTextView found under the chat_cell id. Each bind sets the
 * emoji detector before the text, installs a selection callback that tints the menu icons, and
 * dims the view while the message is sending or failed. bindView must run before bind.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.Menu;
import android.view.View;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MenuTinter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SimpleActionModeCallback;

import javax.inject.Inject;

public final class TextBubbleBinder<T extends TextBubbleBinder.TextItem> implements ItemBinder<T> {
    private final MessageAlphaHelper alphaHelper;
    private final EmojiDetector emojiDetector;
    private EmojiTextView textView;

    @Inject
    public TextBubbleBinder(final MessageAlphaHelper alphaHelper,
                     final EmojiDetector emojiDetector) {
        this.alphaHelper = alphaHelper;
        this.emojiDetector = emojiDetector;
    }

    @Override
    public final void bindView(final View root) {
        textView = root.findViewById(AppResources.Id.chat_cell);
    }

    @Override
    public final void bind(final T textItem) {
        // Set again on every bind, ahead of setText, so the text is always set with the detector
        // already in place.
        textView.setEmojiDetector(emojiDetector);
        textView.setText(textItem.getBody());
        // A fresh callback is made on each bind. onCreateActionMode looks up
        // navigationBarTintColor from the view's theme for each menu item, tints that item's icon,
        // and returns true so that the selection mode is created.
        textView.setCustomSelectionActionModeCallback(new SimpleActionModeCallback() {
            @Override
            public boolean onCreateActionMode(final android.view.ActionMode mode, final Menu menu) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuTinter.tintIcon(menu.getItem(i), MessengerUtils.getThemeColor(textView.getContext(), AppResources.Attr.navigationBarTintColor));
                }
                return true;
            }
        });
        // Alpha is 0.3 for SENDING or FAILED and 1.0 otherwise.
        MessageAlphaHelper.applySendingAlpha(textView, textItem.getState2());
    }

    public interface TextItem {

        String getBody();

        ChatMessage.State getState2();
    }
}
