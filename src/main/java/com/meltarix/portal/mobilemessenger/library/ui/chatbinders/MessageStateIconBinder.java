/*
 * Passes each row's send state to a MessageStateIconView. bindView must run first to find the icon
 * view. bind then calls setState with whatever getState2 returns, without any check, so the view
 * alone decides how each state, including null, looks.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageStateIconView;

import javax.inject.Inject;

public final class MessageStateIconBinder<T extends MessageStateIconBinder.StateItem> implements ItemBinder<T> {
    private MessageStateIconView stateIconView;

    @Inject
    public MessageStateIconBinder() {

    }

    @Override
    public final void bindView(final View root) {
        stateIconView = root.findViewById(AppResources.Id.message_state_icon);
    }

    @Override
    public final void bind(final T model) {
        stateIconView.setState(model.getState2());
    }

    public interface StateItem {
        ChatMessage.State getState2();
    }
}
