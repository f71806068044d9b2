/*
 * Pairs a chat message with a Uri. Both references are final, but the class itself is not final
 * and may be extended.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public class MessageUri {
    public final ChatMessage message;
    public final Uri uri;

    public MessageUri(ChatMessage message, Uri uri) {
        this.message = message;
        this.uri = uri;
    }
}
