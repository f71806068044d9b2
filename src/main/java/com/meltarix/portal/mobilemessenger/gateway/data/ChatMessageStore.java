/*
 * Declares the storage contract for chat messages, their attached files and pending-send records.
 * Messages can be read by conversation, recipient, thread, local id, remote id, a pair of string
 * keys, a time range or a page around an anchor. Writes cover saving into a conversation or group,
 * updating state, files or whole messages, and deleting by id range, media type, local id or a
 * single message together with its chat. Only the nullness annotations below fix what callers may
 * pass or get back.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ChatMessageStore {
   List<ChatMessage> getByConversation(String conversationId);

   void removeRange(long fromId, long toId);

   void removeByMediaType(ChatMessage.FileMediaType mediaType);

   /**
    * Both the message and the new state must be non-null.
    */
   void updateState(@Nonnull ChatMessage message, @Nonnull ChatMessage.State state);

   void insertPending(PendingMessageInfo pendingMessageInfo);

   void updateFile(XFile file);

   /**
    * The message is picked by two keys rather than by an object; all three arguments are non-null.
    */
   void updateStateByKeys(@Nonnull String firstKey, @Nonnull String secondKey, @Nonnull ChatMessage.State state);

   void updateFiles(List<XFile> files);

   boolean saveMessage(ChatMessage message);

   boolean saveMessageTo(String conversationId, ChatMessage message);

   long countByConversation(String conversationId);

   /**
    * The returned file is non-null, so callers may use it without a check.
    */
   @Nonnull
   XFile saveFile(@Nonnull XFile file);

   List<ChatMessage> getUnsent();

   List<XFile> getFiles(long messageId);

   /**
    * The limit bounds how many messages come back from before the given timestamp.
    */
   List<ChatMessage> getMessagesBefore(long timestamp, int limit);

   /**
    * Reads up to limit messages starting offset positions from the anchor value.
    */
   List<ChatMessage> getMessagesWindow(long anchor, int offset, int limit);

   List<ChatMessage> getMessagesBetween(long from, long to);

   List<ChatMessage> getMessagesByKeys(String firstKey, String secondKey);

   void fillRecipientAndChatType(ChatMessage message);

   void updateMessages(List<ChatMessage> messages);

   boolean saveMessageToGroup(String conversationId, ChatMessage message);

   ChatMessage findByKeys(String firstKey, String secondKey);

   ChatMessage findByRemoteId(String remoteId);

   ChatMessage findByRemoteKeys(String firstKey, String secondKey);

   List<ChatMessage> getDeliveredOutsideGroupChats();

   /**
    * Takes a non-null message.
    */
   void deleteMessageAndEmptyChat(@Nonnull ChatMessage message);

   void markDeliveryAcknowledged(List<ChatMessage> messages);

   boolean deleteMessageByLocalId(long id);

   void resetUnfinishedToRetry();

   void updateMessage(ChatMessage message);

   PendingMessageInfo getPending(String messageId);

   int countByKeys(String firstKey, String secondKey);

   ChatMessage findLocal(long id);

   List<ChatMessage> getAll();

   List<ChatMessage> getByRecipient(String recipient);

   /**
    * Never returns null; an empty result is a list, not null.
    */
   @Nonnull
   List<ChatMessage> getLatest(long id, int limit);

   /**
    * May return null, so callers must check before use.
    */
   @Nullable
   ChatMessage findNewestInChat(long chatId);

   List<ChatMessage> getPage(long id, int offset, int limit);

   List<ChatMessage> getByThread(long threadId);

   void deletePending(long id);
}
