/*
 * Controls the time and state line under a chat message. bindView finds the status view and two
 * more views. bind gives the status view the formatter and the message's state, time and SMS flag,
 * then picks its visibility from the view type and the shared set of expanded message ids. SMS
 * rows always show the status, expanded rows keep their current space, and all other rows hide it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageStatusView;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public final class StatusViewBinder<T extends StatusViewBinder.MessageStatusItem> implements ItemBinder<T> {
    private final DateFormatter timeFormatter;
    /**
     * Shared through the named injection; it holds the ids of messages whose status is expanded
     * and is checked with contains on each bind.
     */
    private final Set<Long> expandedMessageIds;
    public MessageStatusView statusView;
    /**
     * Public fields filled in bindView; they stay null until then.
     */
    public View cellView;
    public View imageView;

    @Inject
    public StatusViewBinder(final DateFormatter timeFormatter,
                     @Named("expandedMessageIds") final Set<Long> expandedMessageIds) {
        this.timeFormatter = timeFormatter;
        this.expandedMessageIds = expandedMessageIds;
    }

    @Override
    public final void bindView(final View root) {
        statusView = root.findViewById(AppResources.Id.message_status);
        cellView = root.findViewById(AppResources.Id.chat_cell);
        imageView = root.findViewById(AppResources.Id.chat_image);
    }

    @Override
    public final void bind(final T item) {
        final ChatMessage chatMessage = item.getChatMessage();
        final ChatMessage.State state = chatMessage.getState();
        final boolean isExpanded = expandedMessageIds.contains(chatMessage.getId());
        // ChatMessageAdapter.isSmsType decides whether this view type counts as SMS.
        final boolean sentViaSms = ChatMessageAdapter.isSmsType(item.getViewType());

        statusView.setTimeFormatter(timeFormatter);
        statusView.provideMessageData(state, chatMessage.getProperTime(), sentViaSms);
        // Order matters: the SMS check wins over the expanded check, so an SMS row is VISIBLE even
        // when its id is not in the set.
        if (sentViaSms) {
            statusView.setVisibility(View.VISIBLE);
        } else if (isExpanded) {
            // a visible status stays visible, otherwise its space is kept
            statusView.setVisibility(statusView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        } else {
            // Non-SMS rows whose id is not in the expanded set take no space at all.
            statusView.setVisibility(View.GONE);
        }
    }

    public interface MessageStatusItem {
        ChatMessage getChatMessage();

        int getViewType();
    }
}
