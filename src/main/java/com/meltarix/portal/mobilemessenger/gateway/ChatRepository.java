/*
 * Deprecated generic chat store contract. T is the result type of every chat query (loadAll, the
 * loadChatsForMembers variants and the findChats variants), and U is what loadUser returns. Beyond
 * queries it covers clearing the store, deleting and saving chats, message lookup by id and state
 * updates, profile reads and updates, phone number changes, and resolving an id to a display name.
 */
package com.meltarix.portal.mobilemessenger.gateway;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;

import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
public interface ChatRepository<T, U> {
   void clear();

   void deleteChat(String chatId);

   void changePhoneNumber(String phoneNumber, String newPhoneNumber);

   ChatMessage findMessage(long messageId);

   Chat getOrCreateChat(String first, String second);

   Profile getProfile(String userId);

   T loadAll();

   T loadChatsForMembers(List<String> members, String first, String second);

   T loadChatsForMembersWithTitle(List<String> members, String first, String second, String title);

   U loadUser(String userId);

   String resolveName(@Nonnull String id);

   void saveChat(Chat chat);

   void updateMessageState(ChatMessage message, ChatMessage.State state);

   void updateProfile(String first, String second);

   T findChatsByUser(@Nonnull String userId);

   T findChatsByPair(@Nonnull String first, @Nonnull String second);

   T findChatsByMembers(List<String> members, String first, String second);

   T findChatsByMembersAndTitle(List<String> members, String first, String second, String title);
}
