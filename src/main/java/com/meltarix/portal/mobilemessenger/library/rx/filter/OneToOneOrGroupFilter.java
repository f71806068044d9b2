/*
 * Keeps one-to-one chats, and keeps other chats only when they have at least two participants, so
 * a non-one-to-one chat with one participant is dropped.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import com.meltarix.portal.mobilemessenger.data.Chat;

import rx.functions.Func1;

public final class OneToOneOrGroupFilter implements Func1 {
    @Override
    public final Object call(Object object) {
        Chat chat = (Chat)object;
        return chat.isOneToOneChat() ||
                chat.getNumOfParticipants() > 1;
    }
}
