/*
 * Builds outgoing chat messages, stores them locally, and sends them over XMPP as encrypted
 * stanzas wrapped in rx Completables. createMessage and createMessageWithEmotion build and save a
 * message. The send methods turn it into a stanza with toStanza, which encrypts the text or the
 * file metadata with a keyblock from KeyblockManager, and then hand it to Smack's one-to-one chat
 * or multi-user chat. A shared set of local ids stops two overlapping send calls for the same
 * message, and an outgoing-message listener moves the stored state to SENDING. resendMessage
 * routes an existing message through the same send paths.
 */
package com.meltarix.portal.mobilemessenger.gateway.sending;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.room.MucRoomClient;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;
import com.meltarix.portal.mobilemessenger.xmpp.ConnectionState;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.EncryptedTextElement;
import com.meltarix.portal.mobilemessenger.encryption.payload.FileTransferElement;
import com.meltarix.portal.mobilemessenger.xmpp.realemotion.RealEmotionElement;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import rx.Completable;
import rx.Notification;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;

public final class XmppMessageSender implements MessageSender {

    /**
     * Supplies the connection state through getRepository and the live XMPPConnection that both
     * send paths use.
     */
    final ChatService connectionManager;
    /**
     * Used only by toStanza, to look up the other members of a group; those members become the
     * receivers of the group keyblock.
     */
    final RoomManager groupMemberResolver;
    /**
     * Holds the persisted copy that the state changes made here (RETRY, SENDING, FAILED,
     * IN_PROGRESS) are written back to.
     */
    final ChatMessageStore messageStore;
    /**
     * Its label becomes the sender of each message built by buildMessage.
     */
    private final Labeled accountManager;
    /**
     * Chooses keyblocks and encrypts message text, emoticon ids and file metadata.
     */
    private final KeyblockManager keyblockProvider;
    /**
     * Holds local ids (getId, not the stanza messageId) of messages whose send has been claimed.
     * Every access locks the set itself.
     */
    private final Set<Long> sentMessageIds;

    public XmppMessageSender(final ChatService connectionManager,
                             final ChatMessageStore messageStore, final Labeled accountManager,
                             final KeyblockManager keyblockProvider, final RoomManager groupMemberResolver) {
        this.connectionManager = connectionManager;
        this.groupMemberResolver = groupMemberResolver;
        this.messageStore = messageStore;
        this.accountManager = accountManager;
        this.keyblockProvider = keyblockProvider;
        this.sentMessageIds = new HashSet<>();
    }

    /**
     * Releases the claim from tryClaimSending. doOnEach fires on both completion and error, so a
     * failed send can be retried. Removing an absent id does nothing.
     */
    private Action1<Notification<Object>> idRemovalAction(final long id) {
        return new Action1<Notification<Object>>() {
            @Override
            public final void call(final Notification<Object> notification) {
                synchronized (sentMessageIds) {
                    sentMessageIds.remove(id);
                }
            }
        };
    }

    /**
     * Returns an already completed Completable without sending when the chat type is missing or
     * another send of the same id holds the claim. Otherwise the claim is taken when this method
     * is called, not on subscription, and it is released when the returned Completable terminates.
     */
    @Override
    public final Completable sendPrivateMessage(final ChatMessage chatMessage) {
        // Checked before claiming, so a message rejected here leaves no id in the set.
        if (chatMessage.getChatType() == null) {
            Logger2.debug2("XMPPPMessageSender",
                    "Chat type should not be null! message was: " + chatMessage);
            return Completable.complete();
        }
        if (tryClaimSending(chatMessage)) {
            Logger2.debug2("XMPPPMessageSender", "Not sending anything");
            return Completable.complete();
        }

        Logger2.debug2("XMPPPMessageSender",
                "Sending private message to " + chatMessage.getTo());

        // Everything inside runs on subscription. A lost connection or an I/O failure stores the
        // message as RETRY and fails the Completable. An encryption failure stores FAILED and
        // completes normally. An IllegalArgumentException from toStanza is not caught, so it fails
        // the Completable without a state change.
        return Completable.fromAction(new Action0() {
            @Override
            public final void call() {
                try {

                    // An offline state is turned into NotConnectedException so that it takes the
                    // same RETRY path as a dropped connection.
                    if (connectionManager.getRepository() != ConnectionState.ONLINE) {
                        throw new SmackException.NotConnectedException("Failed: app has not yet connected to server");
                    }

                    XMPPConnection connection = connectionManager.getConnection();
                    Message stanza = toStanza(chatMessage);
                    // The listener is added to chat2's ChatManager before the send, while the send
                    // itself goes through the older org.jivesoftware.smack.chat API.
                    registerOutgoingListener(connection, chatMessage, stanza);

                    org.jivesoftware.smack.chat.ChatManager.getInstanceFor(connection).createChat(
                            stanza.getTo().asEntityJidIfPossible()).sendMessage(stanza);

                } catch (SmackException.NotConnectedException | IOException | InterruptedException e) {
                    // Written back so the stored copy shows RETRY before the error reaches the
                    // subscriber.
                    chatMessage.setState(ChatMessage.State.RETRY);
                    messageStore.updateMessage(chatMessage);
                    // Exceptions.propagate wraps the checked exception in a RuntimeException so
                    // that fromAction can emit it as onError.
                    throw Exceptions.propagate(e);
                } catch (GeneralSecurityException e) {
                    // Not rethrown, so the subscriber sees completion even though the message is
                    // now FAILED.
                    markFailed(e.getMessage(), chatMessage);
                }
            }
        }).doOnEach(idRemovalAction(chatMessage.getId()));
    }

    /**
     * Same claim and encryption-failure handling as sendPrivateMessage, except that connection and
     * I/O failures propagate without writing RETRY to the store.
     */
    @Override
    public final Completable sendGroupMessage(@Nonnull final ChatMessage chatMessage) {
        if (chatMessage.getChatType() == null) {
            Logger2.debug2("XMPPPMessageSender",
                    "Chat type should not be null! message was: " + chatMessage);
            return Completable.complete();
        }
        // Unlike the private path, a duplicate is dropped here without a log line.
        if (tryClaimSending(chatMessage)) {
            return Completable.complete();
        }

        Logger2.debug2("XMPPPMessageSender",
                "Sending group message to " + chatMessage.getTo());

        return Completable.fromAction(new Action0() {
            @Override
            public final void call() {
                try {

                    if (connectionManager.getRepository() != ConnectionState.ONLINE) {
                        throw new SmackException.NotConnectedException("Failed: app has not yet connected to server");
                    }

                    XMPPConnection connection = connectionManager.getConnection();
                    Message stanza = toStanza(chatMessage);
                    // Registered before sending. chat2 reports no group chat stanzas to it, so it
                    // is removed again once this stanza is sent.
                    OutgoingChatMessageListener listener = registerOutgoingListener(connection, chatMessage, stanza);
                    // The room JID comes from MucRoomClient.toRoomJid applied to the stanza's
                    // recipient, which toStanza copied from chatMessage.getTo().
                    MultiUserChatManager.getInstanceFor(connection)
                            .getMultiUserChat(JidCreate.entityBareFrom(MucRoomClient.toRoomJid(stanza.getTo().toString(), connection)))
                            .sendMessage(stanza);
                    org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).removeOutgoingListener(listener);
                } catch (SmackException.NotConnectedException | IOException | InterruptedException e) {
                    // No RETRY state is written on this path; the subscriber only gets the error.
                    throw Exceptions.propagate(e);
                } catch (GeneralSecurityException e) {
                    markFailed(e.getMessage(), chatMessage);
                }
            }
        }).doOnEach(idRemovalAction(chatMessage.getId()));
    }

    /**
     * File messages carry encrypted file metadata in a FileTransferElement, and text messages
     * carry encrypted text in an EncryptedTextElement. Both use the messageId as stanza id, get a
     * fixed placeholder body and request a delivery receipt. Validation failures throw
     * IllegalArgumentException, which the send paths do not catch.
     */
    final Message toStanza(final ChatMessage chatMessage) throws IOException, GeneralSecurityException {
        // The file branch is chosen by message type and ignores the chat type; its keyblock
        // depends only on the files.
        if (chatMessage.getType() == ChatMessage.Type.FILE) {
            if (chatMessage.getMessageId() == null) {
                throw new IllegalArgumentException("ChatMessage without messageId is not allowed: " + chatMessage);
            }
            if (chatMessage.getFiles() == null) {
                throw new IllegalArgumentException("Chat message without list of files is not allowed: " + chatMessage);
            }


            Message message = new Message();
            message.setBody("FILE_MESSAGE_BODY");
            message.setTo(JidCreate.from(chatMessage.getTo()));
            // Using the messageId as stanza id ties the stanza and its delivery receipt to the
            // stored message's identifier.
            message.setStanzaId(chatMessage.getMessageId());

            Keyblock keyblock = keyblockProvider.getKeyblockForFiles(chatMessage.getFiles());

            // include delivery receipt request extension
            DeliveryReceiptRequest.addTo(message);

            // build FileTransferElement and add to stanza
            EncryptedPayload fileType = EncryptedPayload.Companion.fromEncryptionResult(keyblockProvider.encryptText(keyblock, chatMessage.getFileMediaType().getString()));
            // Media type and MIME type are encrypted with the same keyblock as the files, and the
            // element carries that keyblock's id in Base64 next to the ciphertexts.
            EncryptedPayload mimeType = EncryptedPayload.Companion.fromEncryptionResult(
                    keyblockProvider.encryptText(keyblock, chatMessage.getMimeType()));
            String encodedKeyblockId = StringUtils.toBase64(keyblock.getKeyblockId());


            // Changes the XFile objects in the message's own list before that list is passed to
            // FileTransferElement.
            encryptFileMetadata(chatMessage.getFiles(), keyblock);
            FileTransferElement fileTransferElement = new FileTransferElement(chatMessage.getFiles(), fileType, mimeType, encodedKeyblockId);
            message.addExtension(fileTransferElement);

            return message;
        } else {
            // Text branch: the files are not checked here, and the keyblock is chosen by chat
            // type.
            if (chatMessage.getMessageId() == null) {
                throw new IllegalArgumentException("ChatMessage without messageId is not allowed: " + chatMessage);
            }

            Message message = new Message();

            Keyblock keyblock;
            // A null chat type would throw in this switch, but the send methods reject null before
            // calling toStanza. Example: for a GROUP message to room g whose other members are [a,
            // b], the keyblock is requested for g with [a, b]; for USER only the single recipient
            // is passed.
            switch (chatMessage.getChatType()) {
                case GROUP:
                    List<String> members = groupMemberResolver.getOtherMembers(chatMessage.getTo());
                    keyblock = keyblockProvider.getKeyblockForReceivers(chatMessage.getTo(), members);
                    break;
                case USER:
                    keyblock = keyblockProvider.getKeyblockForSingleReceiver(chatMessage.getTo());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown chat type: " + chatMessage.getChatType());
            }
            message.setTo(chatMessage.getTo());

            // build encrypted message text and add to stanza
            EncryptedPayload encryptedPayload = EncryptedPayload.Companion.fromEncryptionResult(keyblockProvider.encryptText(keyblock, chatMessage.getMessage()));
            String encodedKeyblockId = StringUtils.toBase64(keyblock.getKeyblockId());
            EncryptedTextElement encryptedTextElement = new EncryptedTextElement(encodedKeyblockId, encryptedPayload);
            message.addExtension(encryptedTextElement);

            message.setStanzaId(chatMessage.getMessageId());
            // Placeholder body; the real text travels only in encrypted form inside the extension.
            message.setBody("DUMMY_MESSAGE_BODY");

            // The emoticon id is encrypted with the same keyblock, and its element repeats the
            // same Base64 keyblock id as the text element.
            if (chatMessage.getRealEmotionElementId() != null) {
                String encodedKey = StringUtils.toBase64(keyblock.getKeyblockId());
                EncryptedPayload encryptedPayloadEmoticonId = EncryptedPayload.Companion.fromEncryptionResult(keyblockProvider.encryptText(keyblock, chatMessage.getRealEmotionElementId()));
                message.addExtension(new RealEmotionElement(encodedKey, encryptedPayloadEmoticonId));
            }

            DeliveryReceiptRequest.addTo(message);
            return message;
        }
    }

    /**
     * Listens for this exact stanza (matched with equals) and removes itself on the first match.
     * Returns the listener.
     */
    final OutgoingChatMessageListener registerOutgoingListener(final XMPPConnection connection,
                                                               final ChatMessage chatMessage,
                                                               final Message stanza) {
        // The stanza is captured, so only the stanza built for this call matches. Any other
        // outgoing chat2 message is ignored and leaves the listener registered.
        OutgoingChatMessageListener listener = new OutgoingChatMessageListener() {

            @Override
            public final void newOutgoingMessage(EntityBareJid to, Message message, Chat chat) {
                if (message.equals(stanza)) {
                    // Removed first, so that a later outgoing message cannot trigger it again.
                    org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).removeOutgoingListener(this);

                    // The state is read from the store rather than from chatMessage, because the
                    // store may hold a later state than this in-memory object. Example: if the
                    // store says DELIVERED, nothing is written; if it says IN_PROGRESS or RETRY,
                    // chatMessage is saved as SENDING.
                    ChatMessage localMessage = messageStore.findLocal(chatMessage.getId());
                    ChatMessage.State actualState = localMessage.getState();
                    if (actualState != ChatMessage.State.SENT &&
                            actualState != ChatMessage.State.DELIVERED &&
                            actualState != ChatMessage.State.DELIVERY_ACKNOWLEDGED) {

                        // the stored message has not progressed past sending yet
                        chatMessage.setState(ChatMessage.State.SENDING);
                        messageStore.updateMessage(chatMessage);
                    }

                }
            }
        };
        org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(connection).addOutgoingListener(listener);
        return listener;
    }

    @Override
    public final Completable sendPrivateMessageTracked(@Nonnull ChatMessage chatMessage) {
        // The id is released inside sendPrivateMessage when sending ends.
        return sendPrivateMessage(chatMessage);
    }

    /**
     * Adds nothing to sendGroupMessage; the claim and its release happen there.
     */
    @Override
    public final Completable sendGroupMessageTracked(@Nonnull ChatMessage chatMessage) {
        return sendGroupMessage(chatMessage);
    }

    /**
     * Archived messages are skipped. Other messages are set to IN_PROGRESS, stored, and then
     * routed by chat type. A chat type other than USER or GROUP, including null, yields an empty
     * Completable and leaves the message IN_PROGRESS.
     */
    @Override
    public final Completable resendMessage(@Nonnull ChatMessage chatMessage) {
        // A message with an archive id is left untouched and reported as complete.
        if (chatMessage.getArchiveId() != null) {
            return Completable.complete();
        }
        // set state in progress
        chatMessage.setState(ChatMessage.State.IN_PROGRESS);
        // Written before the send Completable is built, so the stored state is IN_PROGRESS even if
        // that Completable is never subscribed.
        messageStore.updateMessage(chatMessage);
        // Recipient and chat type are filled in only when a chat id is known.
        if (chatMessage.getChatId() != null) {
            messageStore.fillRecipientAndChatType(chatMessage);
        }

        Logger2.debug2("XMPPPMessageSender",
                "Ready to resend the message: " + chatMessage);

        Completable send;
        // Decided after fillRecipientAndChatType, so a chat type filled in from the chat id is the
        // one used.
        if (chatMessage.getChatType() == ChatMessage.ChatType.USER) {
            // If another send of the same id holds the claim, this returns a completed Completable
            // and the state stays IN_PROGRESS.
            send = sendPrivateMessage(chatMessage);
        } else if (chatMessage.getChatType() == ChatMessage.ChatType.GROUP) {
            send = sendGroupMessage(chatMessage);
        } else {
            send = Completable.complete();
        }
        return send;
    }

    // returns true if the message is already being sent, otherwise marks it as being sent
    private boolean tryClaimSending(@Nonnull final ChatMessage chatMessage) {
        // The check and the add run under one lock, so two concurrent callers cannot both find the
        // id absent. Example: for two calls with id 7, the first adds 7 and returns false; the
        // second finds 7 and returns true until the first send terminates.
        synchronized (this.sentMessageIds) {
            if (sentMessageIds.contains(chatMessage.getId())) {
                return true;
            } else {
                sentMessageIds.add(chatMessage.getId());
                return false;
            }
        }
    }

    /**
     * Overwrites the message's recipient with to before delegating. toStanza picks the file branch
     * from the message type, not from which method was called.
     */
    @Override
    public final Completable sendPrivateFileMessage(@Nonnull String to,
                                                    @Nonnull final ChatMessage chatMessage) {
        Logger2.debug2("XMPPPMessageSender",
                "Sending new file message: " + chatMessage);

        chatMessage.setTo(to);

        return sendPrivateMessage(chatMessage);
    }

    /**
     * Same as sendPrivateFileMessage but through the group path, so to goes through
     * MucRoomClient.toRoomJid to find the room.
     */
    @Override
    public final Completable sendGroupFileMessage(@Nonnull String to,
                                                  @Nonnull ChatMessage chatMessage) {
        Logger2.debug2("XMPPPMessageSender",
                "Sending new group file message: " + chatMessage);

        chatMessage.setTo(to);

        return sendGroupMessage(chatMessage);
    }

    /**
     * Builds a TEXT message and saves it under the recipient or the group. For any other chat
     * type, including null, the message is returned without being saved. Nothing is sent here.
     */
    @Override
    public final ChatMessage createMessage(String to, String message, ChatMessage.ChatType chatType) {
        ChatMessage chatMessage = buildMessage(to, message, ChatMessage.Type.TEXT, chatType);
        // store message locally
        if (chatType == ChatMessage.ChatType.USER) {
            this.messageStore.saveMessageTo(to, chatMessage);
        } else if (chatType == ChatMessage.ChatType.GROUP) {
            this.messageStore.saveMessageToGroup(to, chatMessage);
        }
        return chatMessage;
    }

    @Override
    public final ChatMessage createMessageWithEmotion(
            String to,
            String message,
            String emotionId,
            ChatMessage.ChatType chatType) {

        ChatMessage chatMessage = buildMessage(to, message, ChatMessage.Type.TEXT, chatType);
        // Set before saving, so the stored copy carries the emoticon id that toStanza later
        // encrypts.
        chatMessage.setRealEmotionElementId(emotionId);

        // store message locally
        if (chatType == ChatMessage.ChatType.USER) {
            this.messageStore.saveMessageTo(to, chatMessage);
        } else if (chatType == ChatMessage.ChatType.GROUP) {
            this.messageStore.saveMessageToGroup(to, chatMessage);
        }
        return chatMessage;
    }

    /**
     * Each new message gets a fresh messageId, which later becomes the stanza id, the current time
     * in milliseconds, and the account label as sender.
     */
    private ChatMessage buildMessage(String to, String message, ChatMessage.Type type, ChatMessage.ChatType chatType) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageId(StringUtils.generateId());
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setFrom(this.accountManager.getLabel());
        chatMessage.setTo(to);
        chatMessage.setMessage(message);
        // IN_PROGRESS is the starting state; registerOutgoingListener later moves it to SENDING.
        chatMessage.setState(ChatMessage.State.IN_PROGRESS);
        chatMessage.setType(type);
        chatMessage.setChatType(chatType);
        chatMessage.setDeleted(false);
        return chatMessage;
    }

    /**
     * Called only for encryption failures. The caller then completes normally, so FAILED in the
     * store is the only record of the failure.
     */
    final void markFailed(String errorMsg, ChatMessage chatMessage) {
        Logger2.debug2("XMPPPMessageSender",
                "Setting message to state FAILED: " + errorMsg);
        chatMessage.setState(ChatMessage.State.FAILED);
        messageStore.updateMessage(chatMessage);
    }

    /**
     * Fills each file's encrypted type and MIME type only while they are still null, so a resend
     * keeps the ciphertext from the first attempt instead of encrypting again with the current
     * keyblock.
     */
    private void encryptFileMetadata(Iterable<XFile> files, Keyblock keyblock) {
        for (XFile xFile : files) {
            if (xFile.getEncryptedFileType() == null) {
                xFile.setEncryptedFileType(EncryptedPayload.Companion.fromEncryptionResult(keyblockProvider.encryptText(keyblock, xFile.getType().getString())));
            }
            if (xFile.getEncryptedMimeType() == null) {
                xFile.setEncryptedMimeType(EncryptedPayload.Companion.fromEncryptionResult(
                        keyblockProvider.encryptText(keyblock, xFile.getMimeType())));
            }
        }
    }

}
