/*
 * Turns incoming message stanzas into the messenger's own types. classifyMessage sorts a stanza by
 * its type and the extensions it carries. createParsedMessage wraps that class in a
 * ChatMessageEvent. toChatMessage builds a ChatMessage field by field, calling decryptBody and the
 * KeyblockManager to decrypt text, file metadata and real emotion ids. toGroupChatMessage reuses
 * toChatMessage and upgrades room affiliation or config notices to RoomStatusMessage. All methods
 * are static and share no state, so they can be called in any order.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomStatusMessage;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.MessageTextExtractor;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.EncryptedTextElement;
import com.meltarix.portal.mobilemessenger.encryption.payload.FileTransferElement;
import com.meltarix.portal.mobilemessenger.xmpp.muclight.MucLightConfigElement;
import com.meltarix.portal.mobilemessenger.xmpp.muclight.MucLightItemsElement;
import com.meltarix.portal.mobilemessenger.xmpp.realemotion.RealEmotionElement;
import com.meltarix.portal.mobilemessenger.xmpp.sms.SmsExtension;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.packet.MUCItem;

/**
 * Classifies message stanzas and converts them to chat messages.
 *
 */
public final class MessageParser {

    /**
     * Classifies a message stanza by its type and its extensions.
     */
    public static MessageType classifyMessage(final Message message) {
        // The checks run in a fixed order and the first match wins, so a stanza carrying several
        // extensions gets the class of the earliest one checked.
        Message.Type messageType = message.getType();

        // Room affiliation and config notices are tested before the shared chat and groupchat
        // checks, so a groupchat stanza with either extension never reaches the chat-state or
        // encrypted-content tests.
        if (messageType == Message.Type.groupchat) {
            if (message.hasExtension("x", "mongooseim:muc:light")) {
                return MessageType.ROOM_AFFILIATION;
            } else if (message.hasExtension("x", "mongooseim:muc:light:config_change")) {
                return MessageType.ROOM_CONFIG;
            }
        }

        // Chat states come before encrypted content, so a chat stanza holding both a composing
        // state and an encrypted text element is classified as COMPOSING, not TEXT.
        if (messageType == Message.Type.chat || messageType == Message.Type.groupchat) {
            // The chat-state element name is built from the enum constant name in lower case, for
            // example COMPOSING becomes "composing".
            if (message.hasExtension(TypingIndication.Indication.COMPOSING.name().toLowerCase(Locale.ROOT), "http://jabber.org/protocol/chatstates")) {
                return MessageType.COMPOSING;
            } else if (message.hasExtension(TypingIndication.Indication.ACTIVE.name().toLowerCase(Locale.ROOT), "http://jabber.org/protocol/chatstates")) {
                return MessageType.ACTIVE;
            } else if (message.hasExtension(TypingIndication.Indication.GONE.name().toLowerCase(), "http://jabber.org/protocol/chatstates")) {
                return MessageType.GONE;
            } else if (message.hasExtension(TypingIndication.Indication.INACTIVE.name().toLowerCase(Locale.ROOT), "http://jabber.org/protocol/chatstates")) {
                return MessageType.INACTIVE;
            } else if (message.hasExtension(TypingIndication.Indication.PAUSED.name().toLowerCase(), "http://jabber.org/protocol/chatstates")) {
                return MessageType.PAUSED;
            } else if (message.hasExtension("filetransfer", "urn:1and1:xmpp:encrypted")) {
                return MessageType.FILE;
            } else if (message.hasExtension("sms", "urn:1and1:xmpp:sms")) {
                return MessageType.SMS_INVITATION;
            } else if (message.hasExtension("keyblock", "urn:1and1:xmpp:encrypted")) {
                return MessageType.KEYBLOCK;
            } else if (message.hasExtension("text", "urn:1and1:xmpp:encrypted")) {
                return MessageType.TEXT;
            } else if (message.hasExtension("archived", "jabber:client")) {
                return MessageType.ARCHIVED_ACK;
            }
        }
        // Normal stanzas only carry history results or delivery receipts; history results are
        // checked first.
        if (messageType == Message.Type.normal) {
            if (message.hasExtension("result", "urn:1and1:xmpp:mam")) {
                return MessageType.HISTORY_RESULT;
            } else if (message.hasExtension("received", "urn:xmpp:receipts")) {
                return MessageType.RECEIPT_DELIVERED;
            }
        }
        // Reached for every other stanza type (such as headline or error) and for any chat,
        // groupchat or normal stanza with none of the listed extensions.
        return MessageType.UNKNOWN;
    }

    /**
     * The group flag comes from the stanza type alone, independent of how the stanza was
     * classified.
     */
    public static ChatMessageEvent createParsedMessage(final Message message, final int receivedFlags) {
        MessageType messageType = classifyMessage(message);
        boolean groupMessage = message.getType() == Message.Type.groupchat;
        return new ChatMessageEvent(message, message.getStanzaId(), messageType, groupMessage, receivedFlags);
    }

    /**
     * Creates a chat message from a message stanza.
     * Decrypts the encrypted text element if present and
     * populates message content fields from either the message body or encrypted message content.
     *
     * @param message A message stanza.
     * @param keyblockManager Handles {@link com.meltarix.portal.mobilemessenger.data.Keyblock} objects and encryption keys.
     * @return A chat message.
     * @throws RuntimeException if decrypting a part of the message fails.
     */
    public static ChatMessage toChatMessage(final Message message, final KeyblockManager keyblockManager) {
        final ChatMessage chatMessage = new ChatMessage();
        // A missing stanza id becomes an empty string, so the message id is never null.
        chatMessage.setMessageId(message.getStanzaId() == null ? "" : message.getStanzaId());
        // This is the local creation time; the server's timestamp is stored separately from the
        // delay extension below.
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setDeleted(false);

        final MessageTextExtractor textExtractor = MessageTextExtractor.create();

        // Sender and group JID are taken from the extractor after parsing, not read from the
        // stanza directly.
        textExtractor.parse(message, null);

        chatMessage.setFrom(textExtractor.from);
        chatMessage.setParsedGroupJid(textExtractor.groupJid);

        // When the stanza has no recipient, the to fields are left untouched.
        final org.jxmpp.jid.Jid to = message.getTo();
        if (null != to) {
            // asEntityBareJidIfPossible returns null for a JID without a local part, such as a
            // bare domain, and the bare recipient is then stored as null.
            final org.jxmpp.jid.EntityBareJid bareTo = to.asEntityBareJidIfPossible();
            final org.jxmpp.jid.parts.Resourcepart resourceTo = to.getResourceOrNull();
            chatMessage.setTo(bareTo != null ? bareTo.toString() : null);
            chatMessage.setToResource(resourceTo != null ? resourceTo.toString() : null);
        }

        // toGroupChatMessage overrides this with GROUP regardless of the stanza type.
        chatMessage.setChatType(Message.Type.groupchat.equals(message.getType())
                ? ChatMessage.ChatType.GROUP
                : ChatMessage.ChatType.USER);

        // body or decrypted text element
        final EncryptedData[] encryptedData = new EncryptedData[1];
        // The one-element array is an out parameter: decryptBody returns the text, while the
        // KeyblockManager may put an EncryptedData into slot 0.
        final String body = decryptBody(message, keyblockManager, encryptedData);
        // When slot 0 is filled, only the id of that encrypted data is kept and the text is a
        // fixed masked string. Plain text is stored only when no encrypted data came back. If
        // neither is present, message and type stay untouched.
        if (null != encryptedData[0]) {
            chatMessage.setEncryptedDataId(encryptedData[0].getId());
            chatMessage.setMessage("*****");
            chatMessage.setType(ChatMessage.Type.TEXT);

        } else if (null != body) {
            chatMessage.setMessage(body);
            chatMessage.setType(ChatMessage.Type.TEXT);
        }


        // Messages from the archive carry their archive id so they can be matched later.
        final ArchivedExtension archivedElement = ArchivedExtension.fromStanza(message);
        if (null != archivedElement) {
            chatMessage.setArchiveId(archivedElement.id);
        }

        // A delay extension supplies the server time in epoch milliseconds. If it is missing or
        // has no stamp, the server time is not set.
        final DelayInformation delay = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (null != delay) {
            final Date delayStamp = delay.getStamp();
            if (null != delayStamp) {
                chatMessage.setServerTime(delayStamp.getTime());
            }
        }


        // filetransfer
        final FileTransferElement filetransfer = message.getExtension("filetransfer", "urn:1and1:xmpp:encrypted");
        if (null != filetransfer) {

            final EncryptedPayload meta = filetransfer.meta;
            final EncryptedPayload mime = filetransfer.mimeType;

            // One decoded key serves the media type, the MIME type and the file fields.
            final byte[] key = StringUtils.decodeBase64(filetransfer.keyBlock);
            final List<XFile> files = filetransfer.files;

            try {
                if (chatMessage.getFileMediaType() != null) {
                    throw new IllegalStateException("Type already set");
                }
                EncryptedData[] encryptedDataMedia = new EncryptedData[1];
                // The decrypted media type also yields a default MIME type through MediaMimeTypes.
                // An encrypted MIME element, when present, overwrites that default a few lines
                // below.
                final String decryptedMediaType = keyblockManager.decryptOrPostpone(key, meta.toEncryptionResult(), encryptedDataMedia);
                final ChatMessage.FileMediaType fileMediaType = ChatMessage.FileMediaType.fromString(decryptedMediaType);
                chatMessage.setFileMediaType(fileMediaType);
                chatMessage.setMimeType(MediaMimeTypes.mimeTypeFor(fileMediaType));

                if (null != encryptedDataMedia[0]) {
                    chatMessage.setFileMediaTypeEncryptedDataId(encryptedDataMedia[0].getId());
                }

                if (null != mime) {
                    EncryptedData[] encryptedDataMime = new EncryptedData[1];
                    String decryptedMimeType = keyblockManager.decryptOrPostpone(key, mime.toEncryptionResult(), encryptedDataMime);
                    chatMessage.setMimeType(decryptedMimeType);

                    if (null != encryptedDataMime[0]) {
                        chatMessage.setMimeTypeEncryptedDataId(encryptedDataMime[0].getId());
                    }
                }

                // This must run after the MIME type is settled, because decryptFileFields receives
                // the final value from chatMessage.
                keyblockManager.decryptFileFields(files, chatMessage.getMimeType());

            } catch (final IOException | GeneralSecurityException iogex) {
                // Only checked decryption errors are wrapped here, with the stanza id in the
                // message; runtime exceptions from this block pass through unchanged.
                throw new RuntimeException("Could not decrypt file in msg " + message.getStanzaId(), iogex);
            }

            // FILE replaces the TEXT type that may have been set from the body above.
            chatMessage.setFiles(files);
            chatMessage.setType(ChatMessage.Type.FILE);
        }


        // real emotion
        final RealEmotionElement realEmotion = message.getExtension("real-emotion", "urn:1and1:xmpp:real-emotion-v2");
        if (null != realEmotion) {

            final EncryptedData[] encryptedRealEmotionData = new EncryptedData[1];
            // Like the file transfer, the real emotion carries its own base64 keyblock, which is
            // decoded and used for its single encrypted block.
            final byte[] key = StringUtils.decodeBase64(realEmotion.keyblock);
            final EncryptedPayload encryptedRealEmotion = realEmotion.block;

            try {
                final String decryptedRealEmotionId = keyblockManager.decryptOrPostpone(key, encryptedRealEmotion.toEncryptionResult(), encryptedRealEmotionData);

                if (encryptedRealEmotionData[0] != null) {
                    chatMessage.setEncryptedRealEmotionDataId(encryptedRealEmotionData[0].getId());
                } else {
                    chatMessage.setRealEmotionElementId(decryptedRealEmotionId);
                }

                chatMessage.setRealEmotionElementId(decryptedRealEmotionId);

            } catch (final IOException | GeneralSecurityException | RuntimeException ioOrSgsOrRex) {
                // Unlike the file branch, runtime exceptions are wrapped too, and the message does
                // not include the stanza id.
                throw new RuntimeException("Could not decrypt real emotion ID!", ioOrSgsOrRex);
            }
        }

        return chatMessage;
    }

    /**
     * The encrypted text element wins over an SMS extension. The plain body is returned only for
     * SMS stanzas without encrypted text, and null otherwise.
     */
    private static String decryptBody(final Message message, final KeyblockManager keyblockManager, final EncryptedData[] encryptedDataResult) {
        final EncryptedTextElement messageElement = message.getExtension("text", "urn:1and1:xmpp:encrypted");
        if (null == messageElement) {
            // check for an SMS message
            final SmsExtension smsElement = message.getExtension("sms", "urn:1and1:xmpp:sms");
            if (null != smsElement) {
                return message.getBody();
            }
            return null;
        }

        final EncryptedPayload payload = messageElement.payload;
        final byte[] key = StringUtils.decodeBase64(messageElement.keyblock);

        try {
            // A filled encryptedDataResult slot tells toChatMessage to keep the encrypted data id
            // instead of the returned text.
            return keyblockManager.decryptOrPostpone(key, payload.toEncryptionResult(), encryptedDataResult);

        } catch (final IOException | GeneralSecurityException | RuntimeException ioOrSgsOrRex) {
            throw new RuntimeException("Could not decrypt message " + message.getStanzaId(), ioOrSgsOrRex);
        }
    }

    /**
     * The affiliation extension is checked before the config-change extension. A stanza with
     * neither comes back as a plain ChatMessage, now marked GROUP.
     */
    public static ChatMessage toGroupChatMessage(final Message message, final KeyblockManager keyblockManager) {
        final ChatMessage chatMessage = toChatMessage(message, keyblockManager);
        chatMessage.setChatType(ChatMessage.ChatType.GROUP);

        final MucLightItemsElement mucLightItems = message.getExtension("x", "mongooseim:muc:light");
        if (null != mucLightItems) {
            final Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges = parseAffiliations(mucLightItems);
            return new RoomStatusMessage(chatMessage, null, affiliationChanges);
        }

        final MucLightConfigElement mucLightConfig = message.getExtension("x", "mongooseim:muc:light:config_change");
        if (null != mucLightConfig) {
            // A config change carries the new room name and an empty affiliation map.
            return new RoomStatusMessage(chatMessage, mucLightConfig.roomName, Collections.<String, RoomStatusMessage.AffiliationChange>emptyMap());
        }

        return chatMessage;
    }

    /**
     * Maps each listed JID to a change: owner to OWNER_CHANGED, member to MEMBER_ADDED and none to
     * MEMBER_LEFT. Other affiliations are skipped. If a JID appears twice, the later item wins:
     * items [a@x member, a@x none] give {a@x: MEMBER_LEFT}.
     */
    private static Map<String, RoomStatusMessage.AffiliationChange> parseAffiliations(final MucLightItemsElement mucLightItems) {
        final Map<String, RoomStatusMessage.AffiliationChange> affiliations = new HashMap<>();

        for (final MUCItem item : Collections.unmodifiableList(mucLightItems.items)) {
            switch (item.getAffiliation()) {
                case owner:
                    affiliations.put(item.getJid().toString(), RoomStatusMessage.AffiliationChange.OWNER_CHANGED);
                    break;
                case member:
                    affiliations.put(item.getJid().toString(), RoomStatusMessage.AffiliationChange.MEMBER_ADDED);
                    break;
                case none:
                    affiliations.put(item.getJid().toString(), RoomStatusMessage.AffiliationChange.MEMBER_LEFT);
            }
        }

        return affiliations;
    }

}
