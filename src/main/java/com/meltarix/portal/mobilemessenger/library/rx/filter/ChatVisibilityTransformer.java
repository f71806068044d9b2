/*
 * Filters a stream of chats down to those that stay visible. Chats that are not group chats always
 * pass. Any other chat passes only if the room service reports the account's label as a member of
 * the room named by the chat.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import java.io.IOException;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public final class ChatVisibilityTransformer implements Observable.Transformer {
    final ServiceConnection serviceRegistry;
    private final UserPreferences accountSettings;

    @Override
    public final Object call(Object observable) {
        ChatVisibilityTransformer transformer = this;
        return ((Observable)observable).filter((Func1<Chat, Boolean>) chat -> transformer.isVisibleChat(chat));
    }

    public ChatVisibilityTransformer(ServiceConnection serviceRegistry, UserPreferences accountSettings) {
        this.serviceRegistry = serviceRegistry;
        this.accountSettings = accountSettings;
    }

    // Blocks until the room membership of a group chat has been checked
    private Boolean isVisibleChat(Chat chat) {
        // Short-circuits for one-to-one chats, so the room service is only fetched for other
        // chats.
        return chat.isOneToOneChat() ||
            serviceRegistry.getService(RoomManager.class)
                .map(roomManager -> isAccessibleChat(chat, roomManager))
            .toBlocking().value();
    }

    private Boolean isAccessibleChat(Chat chat, RoomManager rooms) {
        try {
            return rooms.isMember(chat.getName(), accountSettings.getLabel());
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception so it can leave the lambda.
            // When it is thrown from the filter predicate, it ends the stream with an error.
            throw Exceptions.propagate(e);
        }
    }
}
