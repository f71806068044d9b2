/*
 * Dims a message view while its send is pending or has failed, by setting the view's alpha from
 * the message state.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import javax.inject.Inject;

public final class MessageAlphaHelper {

    @Inject
    public MessageAlphaHelper() {

    }

    /**
     * SENDING and FAILED give alpha 0.3; every other state, and null, gives full opacity 1.0.
     */
    public static void applySendingAlpha(View view, ChatMessage.State state) {
        boolean isSending = state == ChatMessage.State.SENDING || state == ChatMessage.State.FAILED;
        setAlpha(view, isSending);
    }

    private static void setAlpha(View view, boolean isSending) {
        float alpha = isSending ? 0.3F : 1.0F;
        view.setAlpha(alpha);
    }
}
