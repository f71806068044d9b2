package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;
import android.widget.ImageButton;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Shows the resend and delete buttons for messages that failed or are in an unknown state
 *
 */
public final class ResendDeleteRenderer<T extends ResendDeleteRenderer.ResendDeleteItem>
        implements ItemBinder<T> {

    /**
     * Weak reference to the actions to perform
     */
    final WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef;
    /**
     * The button to resend a message
     */
    private ImageButton resendButton;
    /**
     * The button to delete a message
     */
    private ImageButton deleteButton;

    @Inject
    public ResendDeleteRenderer(final WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef) {
        this.actionsRef = actionsRef;
    }

    @Override
    public void bindView(View itemView) {
        this.resendButton = (ImageButton) itemView.findViewById(AppResources.Id.resend_message);
        this.deleteButton = (ImageButton) itemView.findViewById(AppResources.Id.delete_message);
    }

    @Override
    public void bind(final T item) {
        // Hide both buttons first so a recycled view never keeps buttons left visible by an
        // earlier message.
        resendButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        final ChatMessage message = item.getChatMessage();
        ChatMessage.State messageState = message.getState();
        // Only FAILED and UNKNOWN messages get the buttons; every other state leaves them hidden.
        if (messageState == ChatMessage.State.FAILED || messageState == ChatMessage.State.UNKNOWN) {
            resendButton.setVisibility(View.VISIBLE);
            // Each listener captures the item bound now, so a click acts on this message even
            // after the binder is rebound.
            resendButton.setOnClickListener(view -> onResendClick(item, view));
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(view -> onDeleteClick(item, view));
        }
    }

    /**
     * Forwards the bound item's data to onItemSelected on the listener. The listener is held
     * weakly and must still be alive when the click arrives.
     */
    private void onResendClick(final T item,
                               final View view) {
        actionsRef.get().onItemSelected(item.getMessageData());
    }

    private void onDeleteClick(final T item,
                               final View view) {
        // Passes the item data to onItemRetry on the listener.
        actionsRef.get().onItemRetry(item.getMessageData());
    }

    /**
     * Contract for the items rendered by this binder
     */
    public interface ResendDeleteItem {
        /**
         * Returns the chat item data
         *
         * @return The chat item data
         */
        ChatMessageItem getMessageData();

        /**
         * Returns the {@link ChatMessage}, enclosed to the chat item
         *
         * @return The {@link ChatMessage}, enclosed to the chat item
         */
        ChatMessage getChatMessage();
    }
}
