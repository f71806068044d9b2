package com.meltarix.portal.mobilemessenger.library.chat;

import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;

import rx.Single;

/**
 * Describes {@link com.meltarix.portal.mobilemessenger.data.Chat} instances as {@link ChatTitle} instances.
 */
public interface ChatDisplayProvider {

    /**
     * Describes a chat when subscribed.
     *
     * @param chatJid the chat JID to describe
     * @return display text for the chat in single representation
     */
    Single<ChatTitle> describeChat(String chatJid);


    /**
     * Creates a chat info about the user.
     *
     * @param presence the latest user presence info
     */
    ChatTitle describePresence(BuddyPresence presence);


    /**
     * Creates a chat info about a composing user.
     *
     * @param indication the currently ongoing composing Indication
     */
    ChatTitle describeTyping(TypingIndication indication);

    /**
     * Synchronously creates a chat info about a chat.
     *
     * @param chatJid the chat JID that should be described.
     * @return a new {@link ChatTitle} with the chats title.
     */
    ChatTitle describeChatSync(final String chatJid);

    /**
     * Provides the display name for a user or chat.
     *
     * @param juid user juid to find name for
     * @return loaded user name
     */
    String getDisplayName(final String juid);

}
