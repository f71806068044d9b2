package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.MessageDraft;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ChatGateway {

    /**
     * Mutes and unmutes a chat.
     *
     * @param chatKey Chat to mute
     * @param until Time until the chat is muted
     */
    void setMuteUntil(@Nonnull String chatKey, long until);

    /**
     * Counts the chat messages which belong to a chat.
     *
     * @param owner Username of the local owner
     * @param chatKey ChatId of the chat
     * @return Number of messages
     */
    int countMessages(@Nonnull String owner, @Nonnull String chatKey);

    /**
     * Returns the chat associated with a user.
     *
     * @param ownName Username of the owner
     * @param username Username of the chat
     * @param muting Whether to mute the chat from creation
     * @return The chat instance
     */
    Chat getOrCreateChat(String ownName, String username, boolean muting);

    /**
     * Returns a page of chats, starting at an offset.
     *
     * @param offset Offset of the list
     * @param limit Maximum number of elements to fetch
     * @return A list of chats, subset of all chats
     */
    List<Chat> getChatPage(int offset, int limit);

    /**
     * Clear all chat information.
     */
    void clearChats();

    /**
     * Removes a chat from the local database.
     *
     * @param chatId chat to delete
     */
    void deleteChat(long chatId);

    /**
     * Saves the draft of the chat.
     *
     * @param chatId Chat to save the draft for
     * @param draft Draft text
     */
    void saveDraft(long chatId, @Nonnull String draft);

    /**
     * This method stores the chat.
     *
     * @param chat Chat to save
     */
    void saveChat(Chat chat);

    /**
     * Sets the time until which a chat is muted
     *
     * @param chat Chat to update
     * @param until Time until the chat is muted
     */
    void muteChatUntil(@Nonnull Chat chat, long until);

    /**
     * Removes the chats of a user.
     *
     * @param local Username of the local owner
     */
    void removeChatsOf(String local);

    /**
     * Sets the last activity of a chat.
     *
     * @param chatKey ChatId of the chat
     * @param date    Date of the activity
     */
    void setLastActivity(@Nonnull String chatKey, @Nonnull Date date);

    /**
     * Marks a chat as read until a defined time.
     *
     * @param chatKey  Chat
     * @param lastRead Time up to which chat messages are considered read
     */
    void markChatRead(@Nonnull String chatKey, long lastRead);

    /**
     * Retrieves a chat by its id.
     *
     * @param chatId Chat id
     * @return Chat record
     */
    Chat getChatById(long chatId);

    /**
     * Looks a chat up by its string key rather than its numeric id. It returns null when nothing
     * matches, so callers must check the result before use.
     */
    @Nullable
    Chat findChat(String chatKey);

    /**
     * Gets all chats for local user.
     *
     * @return List of all chats for local user
     */
    @Nonnull
    List<Chat> getAllChats();

    /**
     * Gets all chat messages which belong to a chatId.
     *
     * @param owner Username of the local owner
     * @param chatKey ChatId of the chat
     * @return List of chat messages
     */
    List<ChatMessage> getMessages(@Nonnull String owner, @Nonnull String chatKey);

    /**
     * Unmutes a chat.
     *
     * @param chat Chat to be unmuted
     */
    void unmuteChat(@Nonnull Chat chat);

    /**
     * Gets a chat by its database row id.
     *
     * @param id Row index in the chat list
     * @return Chat instance
     */
    Chat getChatByRowId(long id);

    /**
     * Gets the latest chat message which belongs to a chatId from the owner.
     *
     * @param owner Username of the local owner
     * @param chatKey ChatId of the chat
     * @return Latest ChatMessage
     */
    ChatMessage getLatestMessage(@Nonnull String owner, @Nonnull String chatKey);

    /**
     * Gets the list of chats.
     *
     * @return a list of chats
     */
    List<Chat> getChatList();

    /**
     * Marks all messages in the chat as seen.
     *
     * @param chatKey Chat whose messages are marked seen
     */
    void markAllMessagesSeen(@Nonnull String chatKey);

    /**
     * The number of unread chats for a given owner.
     *
     * @return Count of unread chats
     */
    int countUnreadChats(@Nonnull String local);

    /**
     * Retrieves the number of unread messages for this chat.
     *
     * @param owner the local contact
     * @param chatKey either the user id or the group id
     * @return Number of unread messages, could be 0.
     */
    int countUnreadMessages(@Nonnull String owner, @Nonnull String chatKey);

    /**
     * Retrieves the latest draft for a chatId.
     *
     * @param chatId ChatId of the chat
     * @return Draft entity instance or null if none
     */
    @Nullable
    MessageDraft getDraft(long chatId);

    /**
     * Retrieves the ids of all GROUP chats.
     *
     * @return Group chat ids
     */
    List<Long> getGroupChatIds();

    /**
     * Gets the last message text of a chat.
     *
     * @param chatKey  Chat.
     * @return The last message of the chat or null if none exists
     */
    @Nullable
    String getLastMessageText(@Nonnull String chatKey);

    /**
     * No nullness contract is declared for this list, unlike getAllChats. Callers should not
     * assume it is non-null.
     */
    List<Chat> getActiveChats();

    /**
     * Takes no owner, unlike countUnreadChats, which needs the local username.
     */
    boolean hasUnreadChats();

    /**
     * Returns a String rather than the long id used by getChatById and getDraft. It may be null,
     * so check it before use.
     */
    @Nullable
    String getSelectedChatId();
}
