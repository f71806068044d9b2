package com.meltarix.portal.mobilemessenger.library.chat;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;

import rx.Completable;
import rx.Observable;

/**
 * Controls the linked chat messenger to indicate the logged in user is typing a message in a chat.
 */
public interface TypingIndicationService {


    /**
     * Observes indications on other participants to determine whether they are typing.
     *
     * @param currentChat room or chat id the user is currently inside of
     */
    Observable<TypingIndication> observeTypingIndications(final String currentChat);

    /**
     * Indicates the user activity on the currently opened chat to the chat messenger server.
     *
     * @param recipient     full username of the user to send indications to
     * @param userActivity  type of current user activity
     */
    Completable sendTypingIndication(ChatMessage.ChatType chatType, final String recipient,
                                               final TypingIndication.Indication userActivity);

}
