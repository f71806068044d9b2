package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.util.TypedValue;
import android.view.View;

import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import javax.inject.Inject;

/**
 * Renders emoji-only messages with a bigger text size
 */
public final class EmojiOnlyRenderer<T> implements ItemBinder<T> {

    private EmojiTextView textView;

    @Inject
    public EmojiOnlyRenderer() {
    }

    @Override
    public void bindView(View view) {
        textView = (EmojiTextView) view.findViewById(AppResources.Id.chat_cell);
    }

    /**
     * Applies the emoji-only size on every bind, whatever the item is.
     */
    @Override
    public void bind(final T item) {
        // Make emojis bigger
        float emojiOnlySize = textView.getContext().getResources().getDimensionPixelSize(AppResources.Dimen.emoji_only_message_text_size);
        // the size is in pixels, as the resource gives it
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiOnlySize);
    }
}
