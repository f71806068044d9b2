/*
 * Fills the chat header cell from a ChatHeaderItem. bindView caches the header views, and each
 * bind picks the header text and icon from the chat jid and toggles the second line, so bindView
 * must run before bind. In read-only mode, read from UserPreferences on every bind, the whole
 * header is hidden and nothing else is set.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Inject;

/** Class to render header */
public final class ChatHeaderRenderer<T extends ChatHeaderRenderer.ChatHeaderItem> implements
        ItemBinder<T> {
    /** The header message */
    private TextView header;
    /** The second header message */
    private TextView secondaryHeader;
    /** The icon */
    private ImageView icon;
    /** The background view */
    private View headerView;
    /** The resolved header text */
    private final String groupHeaderText;

    /** The resolved header text to be used for invitation */
    private final String invitationText;

    /**
     * Queried on every bind, so a change to read-only mode takes effect at the next bind.
     */
    private final UserPreferences settings;

    @Override
    public void bind(final T item) {
        if (this.settings.isReadOnlyMode()) {
            this.headerView.setVisibility(View.GONE);
            return;
        }

        // Reset here because a view hidden by an earlier bind in read-only mode would otherwise
        // stay hidden.
        this.headerView.setVisibility(View.VISIBLE);
        final boolean isNewChat = Chat.isJid(item.getChatJid());

        // A jid that Chat.isJid accepts gets the fixed header text and the lock icon; any other
        // value gets the invitation text with the chat name inserted by String.format, and the SMS
        // icon.
        if (isNewChat) {
            header.setText(groupHeaderText);
            icon.setImageResource(AppResources.DrawableRes.ic_encrypted_lock);
        } else {
            String text = String.format(invitationText, item.getChatName());
            header.setText(text);
            icon.setImageResource(AppResources.DrawableRes.ic_sms);
        }
        // Shown only for a first message in a chat with at most one message: isFirstMessage true
        // with a count of 1 shows it, the same flag with a count of 3 hides it.
        boolean shouldShowInfo = item.isFirstMessage() && item.getMessageCount() <= 1;
        secondaryHeader.setVisibility(shouldShowInfo ? View.VISIBLE : View.GONE);
    }

    @Inject
    public ChatHeaderRenderer(final Context context,
                              final UserPreferences settings) {
        this.settings = settings;
        // Both strings are resolved once at construction; the invitation text is a format string
        // that receives the chat name in bind.
        this.groupHeaderText = context.getString(AppResources.StringRes.msg_chat_header);
        this.invitationText = context.getString(AppResources.StringRes.msg_chat_header_invitation);
    }

    @Override
    public void bindView(final View view) {
        this.headerView = view;
        this.header = (TextView) view.findViewById(AppResources.Id.chat_header);
        this.secondaryHeader = (TextView) view.findViewById(AppResources.Id.chat_second_header);
        this.icon = (ImageView) view.findViewById(AppResources.Id.chat_header_icon);
    }

    /**
     * Values the header needs; ChatCellModel supplies all four from its constructor arguments.
     */
    public interface ChatHeaderItem {

        String getChatJid();

        String getChatName();

        boolean isFirstMessage();

        int getMessageCount();
    }

}
