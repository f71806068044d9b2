/*
 * Copies values between each persisted *Entity class and its matching domain class, in both
 * directions. Each static method reads every getter of the source and passes the values by
 * position into the target's constructor. Entity-to-domain methods return null for a null argument
 * and fill a few null fields with defaults: chat id, name and type, message state and type, draft
 * text, pending state, and file type. Domain-to-entity methods check nothing and copy values as
 * they are, apart from an XFile id of -1. The list methods loop over an Iterable, call the
 * single-object method for each element and keep input order.
 */
package com.meltarix.portal.mobilemessenger.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only static methods, so a result depends on the argument alone and nothing is
 * shared between calls. Every constructor call passes arguments by position, so the order of
 * getters must match the target constructor's parameter order. Two swapped arguments of the same
 * type would still compile and silently land in the wrong fields.
 */
public final class EntityConverter {

    /**
     * Returns null when chatEntity is null. Otherwise it builds a Chat whose id, name and type are
     * never null. Every other field, title and image included, is passed on as the entity holds
     * it, null or not.
     */
    public static final Chat toChat(ChatEntity chatEntity) {
        Chat chat = null;

        if (chatEntity != null) {
            // Example: an entity with id null, name null and type null yields a Chat with id -1,
            // name "" and type "UNKNOWN_USER". An entity with id 12 and name "team" keeps 12 and
            // "team".
            chat = new Chat(
                    chatEntity.getId() != null ? chatEntity.getId() : -1,
                    chatEntity.getTitle(),
                    chatEntity.getImage(),
                    chatEntity.getName() != null ? chatEntity.getName() : "",
                    chatEntity.getType() != null ? chatEntity.getType() : "UNKNOWN_USER",
                    chatEntity.getSyncOldestTime(),
                    chatEntity.getSyncOldestArchiveId(),
                    chatEntity.getSyncNewestTime(),
                    chatEntity.getSyncNewestArchiveId(),
                    chatEntity.getSyncOldestComplete(),
                    chatEntity.getNumOfParticipants(),
                    chatEntity.getCurrentKeyblockId(),
                    chatEntity.getDirty(),
                    chatEntity.getLastSeenMessageTimestamp(),
                    chatEntity.getMuteUntilTime(),
                    chatEntity.getIsDeleted(),
                    chatEntity.getLastMessageTimestamp()
            );
        }

        return chat;
    }

    /**
     * Dereferences chat at once, so a null argument throws NullPointerException. Values are copied
     * without defaults or mapping, so a -1 id or an empty name produced by toChat is written to
     * the entity as -1 and "", not as null. The deleted flag is read through isDeleted() here,
     * while toChat reads it through getIsDeleted().
     */
    public static final ChatEntity toChatEntity(Chat chat) {
        return new ChatEntity(
                chat.getId(),
                chat.getTitle(),
                chat.getImage(),
                chat.getName(),
                chat.getType(),
                chat.getSyncOldestTime(),
                chat.getSyncOldestArchiveId(),
                chat.getSyncNewestTime(),
                chat.getSyncNewestArchiveId(),
                chat.getSyncOldestComplete(),
                chat.getNumOfParticipants(),
                chat.getCurrentKeyblockId(),
                chat.getDirty(),
                chat.getLastSeenMessageTimestamp(),
                chat.getMuteUntilTime(),
                chat.isDeleted(),
                chat.getLastMessageTimestamp()
        );
    }

    /**
     * Returns null for a null entity. Otherwise state and type fall back to
     * ChatMessage.State.UNKNOWN and ChatMessage.Type.UNKNOWN when the entity holds null, so the
     * returned message never has a null state or type. The failure reason, file media type and
     * every other field are copied as the entity holds them.
     */
    public static final ChatMessage toChatMessage(ChatMessageEntity chatMessageEntity) {
        ChatMessage chatMessage = null;

        if (chatMessageEntity != null) {
            // Example: an entity with state null and type null gives a message with State.UNKNOWN
            // and Type.UNKNOWN; a non-null state or type is copied as it is.
            chatMessage = new ChatMessage(
                chatMessageEntity.getId(),
                chatMessageEntity.getTime(),
                chatMessageEntity.getServerTime(),
                chatMessageEntity.getProperTime(),
                chatMessageEntity.getFrom(),
                chatMessageEntity.getMessage(),
                chatMessageEntity.getState() != null ? chatMessageEntity.getState() : ChatMessage.State.UNKNOWN,
                chatMessageEntity.getType() != null ? chatMessageEntity.getType() : ChatMessage.Type.UNKNOWN,
                chatMessageEntity.getFailureReason(),
                chatMessageEntity.getArchiveId(),
                chatMessageEntity.getChatId(),
                chatMessageEntity.getMessageId(),
                chatMessageEntity.getEncryptedDataId(),
                chatMessageEntity.getFileMediaType(),
                chatMessageEntity.getFileMediaTypeEncryptedDataId(),
                chatMessageEntity.getIsDeleted(),
                chatMessageEntity.getRealEmotionElementId(),
                chatMessageEntity.getEncryptedRealEmotionDataId(),
                chatMessageEntity.getMimeType(),
                chatMessageEntity.getMimeTypeEncryptedDataId()
            );
        }

        return chatMessage;
    }

    /**
     * Throws NullPointerException for a null chatMessage. State and type are copied without
     * mapping, so an UNKNOWN set by toChatMessage is stored as UNKNOWN rather than as null.
     */
    public static final ChatMessageEntity toChatMessageEntity(ChatMessage chatMessage) {
        return new ChatMessageEntity(
            chatMessage.getId(),
            chatMessage.getTime(),
            chatMessage.getServerTime(),
            chatMessage.getProperTime(),
            chatMessage.getFrom(),
            chatMessage.getMessage(),
            chatMessage.getState(),
            chatMessage.getType(),
            chatMessage.getFailureReason(),
            chatMessage.getArchiveId(),
            chatMessage.getChatId(),
            chatMessage.getMessageId(),
            chatMessage.getEncryptedDataId(),
            chatMessage.getFileMediaType(),
            chatMessage.getFileMediaTypeEncryptedDataId(),
            chatMessage.isDeleted(),
            chatMessage.getRealEmotionElementId(),
            chatMessage.getEncryptedRealEmotionDataId(),
            chatMessage.getMimeType(),
            chatMessage.getMimeTypeEncryptedDataId()
        );
    }

    /**
     * Returns null for a null entity. Otherwise this is a plain field-for-field copy with no
     * defaults, so any value the entity holds as null stays null.
     */
    public static final Keyblock toKeyblock(KeyblockEntity keyblockEntity) {
        Keyblock keyblock = null;

        if (keyblockEntity != null) {
            keyblock = new Keyblock(
                keyblockEntity.getId(),
                keyblockEntity.getKeyblockId(),
                keyblockEntity.getMyPublicKeyId(),
                keyblockEntity.getPeerPublicKeyId(),
                keyblockEntity.getPeerJid(),
                keyblockEntity.getKey(),
                keyblockEntity.getMac(),
                keyblockEntity.getUsageCount(),
                keyblockEntity.getSentToPeer(),
                keyblockEntity.getSentByMe(),
                keyblockEntity.getCreatedTimestamp(),
                keyblockEntity.getEncryptedDataId(),
                keyblockEntity.getReceiversHash(),
                keyblockEntity.getReceiverCount(),
                keyblockEntity.getReceiverPublicKeyIdsHash()
            );

        }

        return keyblock;
    }

    /**
     * Throws NullPointerException for a null keyblock. It passes the fifteen values in the same
     * order toKeyblock reads them, and neither direction alters any value.
     */
    public static final KeyblockEntity toKeyblockEntity(Keyblock keyblock) {
        return new KeyblockEntity(
            keyblock.getId(),
            keyblock.getKeyblockId(),
            keyblock.getMyPublicKeyId(),
            keyblock.getPeerPublicKeyId(),
            keyblock.getPeerJid(),
            keyblock.getKey(),
            keyblock.getMac(),
            keyblock.getUsageCount(),
            keyblock.getSentToPeer(),
            keyblock.getSentByMe(),
            keyblock.getCreatedTimestamp(),
            keyblock.getEncryptedDataId(),
            keyblock.getReceiversHash(),
            keyblock.getReceiverCount(),
            keyblock.getReceiverPublicKeyIdsHash()
        );
    }

    /**
     * Returns null for a null entity. Otherwise the id, keyblock id, ciphertext, IV and MAC are
     * copied unchanged.
     */
    public static final EncryptedData toEncryptedData(EncryptedDataEntity encryptedDataEntity) {
        EncryptedData encryptedData = null;

        if (encryptedDataEntity != null) {
            encryptedData = new EncryptedData(
                    encryptedDataEntity.getId(),
                    encryptedDataEntity.getKeyblockId(),
                    encryptedDataEntity.getCiphertext(),
                    encryptedDataEntity.getIv(),
                    encryptedDataEntity.getMac()
            );
        }

        return encryptedData;
    }

    /**
     * Throws NullPointerException for a null encryptedData. This is the reverse of
     * toEncryptedData, also with no defaults.
     */
    public static final EncryptedDataEntity toEncryptedDataEntity(EncryptedData encryptedData) {
        return new EncryptedDataEntity(
                encryptedData.getId(),
                encryptedData.getKeyblockId(),
                encryptedData.getCiphertext(),
                encryptedData.getIv(),
                encryptedData.getMac()
        );
    }

    /**
     * Throws NullPointerException for a null historyLogEntry. The sync number, last archive id,
     * both timestamps, the duration and the stored-message count are copied unchanged.
     */
    public static final HistoryLogEntryEntity toHistoryLogEntryEntity(HistoryLogEntry historyLogEntry) {
        return new HistoryLogEntryEntity(
                historyLogEntry.getId(),
                historyLogEntry.getSyncNumber(),
                historyLogEntry.getLastArchiveId(),
                historyLogEntry.getClientTimestamp(),
                historyLogEntry.getServerTimestamp(),
                historyLogEntry.getDuration(),
                historyLogEntry.getMessagesStored()
        );
    }

    /**
     * Returns null for a null entity. Otherwise no field gets a default, and whatever the entity
     * holds is passed on unchanged.
     */
    public static final HistoryLogEntry toHistoryLogEntry(HistoryLogEntryEntity historyLogEntryEntity) {
        HistoryLogEntry historyLogEntry = null;

        if (historyLogEntryEntity != null) {
            historyLogEntry = new HistoryLogEntry(
                    historyLogEntryEntity.getId(),
                    historyLogEntryEntity.getSyncNumber(),
                    historyLogEntryEntity.getLastArchiveId(),
                    historyLogEntryEntity.getClientTimestamp(),
                    historyLogEntryEntity.getServerTimestamp(),
                    historyLogEntryEntity.getDuration(),
                    historyLogEntryEntity.getMessagesStored()
            );
        }

        return historyLogEntry;
    }

    /**
     * Spelled toKeyBlockKey, with a capital B, unlike its reverse toKeyblockKeyEntity. Returns
     * null for a null entity and otherwise copies the send and receive keys and MACs unchanged.
     */
    public static final KeyblockKey toKeyBlockKey(KeyblockKeyEntity keyblockKeyEntity) {
        KeyblockKey keyblockKey = null;
        if (keyblockKeyEntity != null) {

            keyblockKey = new KeyblockKey(
                    keyblockKeyEntity.getId(),
                    keyblockKeyEntity.getMyPublicKeyId(),
                    keyblockKeyEntity.getPeerPublicKeyId(),
                    keyblockKeyEntity.getKeySend(),
                    keyblockKeyEntity.getKeyReceive(),
                    keyblockKeyEntity.getMacSend(),
                    keyblockKeyEntity.getMacReceive()
            );
        }
        return keyblockKey;
    }

    /**
     * Throws NullPointerException for a null keyblockKey. It keeps the send-then-receive order
     * used by toKeyBlockKey; exchanging the two would still compile, because both are passed by
     * position.
     */
    public static final KeyblockKeyEntity toKeyblockKeyEntity(KeyblockKey keyblockKey) {
        return new KeyblockKeyEntity(
                keyblockKey.getId(),
                keyblockKey.getMyPublicKeyId(),
                keyblockKey.getPeerPublicKeyId(),
                keyblockKey.getKeySend(),
                keyblockKey.getKeyReceive(),
                keyblockKey.getMacSend(),
                keyblockKey.getMacReceive()
        );
    }

    /**
     * Throws NullPointerException for a null messageDraft. The text is copied as it is, so an
     * empty string produced by toMessageDraft is stored as empty, not as null.
     */
    public static final MessageDraftEntity toMessageDraftEntity(MessageDraft messageDraft) {
        return new MessageDraftEntity(
                messageDraft.getId(),
                messageDraft.getChatId(),
                messageDraft.getText()
        );
    }

    /**
     * Returns null for a null entity; a null text becomes "", so a draft read back always has a
     * non-null text. Example: an entity with chat id 5 and text null gives a draft for chat 5 with
     * text "".
     */
    public static final MessageDraft toMessageDraft(MessageDraftEntity messageDraftEntity) {
        MessageDraft messageDraft = null;

        if (messageDraftEntity != null) {
            messageDraft = new MessageDraft(
                    messageDraftEntity.getId(),
                    messageDraftEntity.getChatId(),
                    messageDraftEntity.getText() != null ? messageDraftEntity.getText() : ""
            );
        }
        return messageDraft;
    }

    /**
     * Throws NullPointerException for a null pendingMessageInfo. The ChatMessage.State value is
     * copied as it is.
     */
    public static final PendingMessageInfoEntity toPendingMessageInfoEntity(PendingMessageInfo pendingMessageInfo) {
        return new PendingMessageInfoEntity(
                pendingMessageInfo.getId(),
                pendingMessageInfo.getMessageId(),
                pendingMessageInfo.getState()
        );
    }

    /**
     * Returns null for a null entity. A null state falls back to ChatMessage.State.UNKNOWN, the
     * same default toChatMessage uses, so pending info and messages read an unset state the same
     * way.
     */
    public static final PendingMessageInfo toPendingMessageInfo(PendingMessageInfoEntity pendingMessageInfoEntity) {
        PendingMessageInfo pendingMessageInfo = null;

        if(pendingMessageInfoEntity != null) {
            pendingMessageInfo = new PendingMessageInfo(
                    pendingMessageInfoEntity.getId(),
                    pendingMessageInfoEntity.getMessageId(),
                    pendingMessageInfoEntity.getState() != null ? pendingMessageInfoEntity.getState() : ChatMessage.State.UNKNOWN
            );
        }

        return pendingMessageInfo;
    }

    /**
     * Throws NullPointerException for a null profile. The time zone is read through getTimezone
     * here, while toProfile reads the entity's getTimeZone, so a rename on either class touches
     * only its own spelling.
     */
    public static final ProfileEntity toProfileEntity(Profile profile) {
        return new ProfileEntity(
                profile.getId(),
                profile.getJid(),
                profile.getNickname(),
                profile.getStatus(),
                profile.getPhone(),
                profile.getPictureLocalFile(),
                profile.getTimestampLastOnline(),
                profile.getTimestampLastSynchronization(),
                profile.getEnabled(),
                profile.getVersion(),
                profile.getTimezone()
        );
    }

    /**
     * Returns null for a null entity. Otherwise the eleven values are copied with no defaults, the
     * time zone coming from the entity's getTimeZone.
     */
    public static final Profile toProfile(ProfileEntity profileEntity) {
        Profile profile = null;

        if (profileEntity != null) {
            profile = new Profile(
                    profileEntity.getId(),
                    profileEntity.getJid(),
                    profileEntity.getNickname(),
                    profileEntity.getStatus(),
                    profileEntity.getPhone(),
                    profileEntity.getPictureLocalFile(),
                    profileEntity.getTimestampLastOnline(),
                    profileEntity.getTimestampLastSynchronization(),
                    profileEntity.getEnabled(),
                    profileEntity.getVersion(),
                    profileEntity.getTimeZone()
            );
        }

        return profile;
    }

    /**
     * Throws NullPointerException for a null publicKey. The key, its hash, the jid and the
     * last-checked value are copied unchanged.
     */
    public static final PublicKeyEntity toPublicKeyEntity(PublicKey publicKey) {
        return new PublicKeyEntity(
                publicKey.getId(),
                publicKey.getPublicKeyId(),
                publicKey.getPublicKey(),
                publicKey.getPublicKeyHash(),
                publicKey.getJid(),
                publicKey.getLastCheckedIsCurrent()
        );
    }

    /**
     * Returns null for a null entity. Otherwise this is the reverse of toPublicKeyEntity, with no
     * defaults.
     */
    public static final PublicKey toPublicKey(PublicKeyEntity publicKeyEntity) {
        PublicKey publicKey = null;

        if (publicKeyEntity != null) {
            publicKey = new PublicKey(
                    publicKeyEntity.getId(),
                    publicKeyEntity.getPublicKeyId(),
                    publicKeyEntity.getPublicKey(),
                    publicKeyEntity.getPublicKeyHash(),
                    publicKeyEntity.getJid(),
                    publicKeyEntity.getLastCheckedIsCurrent()
            );
        }

        return publicKey;
    }

    /**
     * Throws NullPointerException for a null realEmotion. The URLs, colours, opacity and preview
     * file are copied unchanged, in the same order toRealEmotion passes them.
     */
    public static final RealEmotionEntity toRealEmotionEntity(RealEmotion realEmotion) {
        return new RealEmotionEntity(
                realEmotion.getId(),
                realEmotion.getRealEmotionId(),
                realEmotion.getVersion(),
                realEmotion.getPreviewUrl(),
                realEmotion.getBgUrl(),
                realEmotion.getFgUrl(),
                realEmotion.getTextColor(),
                realEmotion.getShadowColor(),
                realEmotion.getFgOpacity(),
                realEmotion.getPreviewFile(),
                realEmotion.getBackgroundColor()
        );
    }

    /**
     * Returns null for a null entity. No field gets a default, so any null value reaches the
     * domain object as null.
     */
    public static final RealEmotion toRealEmotion(RealEmotionEntity realEmotionEntity) {
        RealEmotion realEmotion = null;

        if (realEmotionEntity != null) {
            realEmotion = new RealEmotion(
                    realEmotionEntity.getId(),
                    realEmotionEntity.getRealEmotionId(),
                    realEmotionEntity.getVersion(),
                    realEmotionEntity.getPreviewUrl(),
                    realEmotionEntity.getBgUrl(),
                    realEmotionEntity.getFgUrl(),
                    realEmotionEntity.getTextColor(),
                    realEmotionEntity.getShadowColor(),
                    realEmotionEntity.getFgOpacity(),
                    realEmotionEntity.getPreviewFile(),
                    realEmotionEntity.getBackgroundColor()

            );
        }

        return realEmotion;
    }

    /**
     * Throws NullPointerException for a null trustedUser. It copies the id, jid and trusted key id
     * unchanged.
     */
    public static final TrustedUserEntity toTrustedUserEntity(TrustedUser trustedUser) {
        return new TrustedUserEntity(
                trustedUser.getId(),
                trustedUser.getJid(),
                trustedUser.getTrustedKeyId()
        );
    }

    /**
     * Returns null for a null entity. Otherwise this is the reverse of toTrustedUserEntity.
     */
    public static final TrustedUser toTrustedUser(TrustedUserEntity trustedUserEntity) {
        TrustedUser trustedUser = null;

        if (trustedUserEntity != null) {
            trustedUser = new TrustedUser(
                    trustedUserEntity.getId(),
                    trustedUserEntity.getJid(),
                    trustedUserEntity.getTrustedKeyId()
            );
        }

        return trustedUser;
    }

     /**
      * Throws NullPointerException for a null user. The raw contact id, starred value and both
      * counts pass through unchanged.
      */
     public static final UserEntity toUserEntity(User user) {
        return new UserEntity(
                user.getId(),
                user.getRawContactId(),
                user.getName(),
                user.getContactImageUri(),
                user.getStarred(),
                user.getTimesContacted(),
                user.getNumPhoneNumbers()
        );
    }

    /**
     * Returns null for a null entity. Otherwise this is a plain copy of the seven values.
     */
    public static final User toUser(UserEntity userEntity) {
        User user = null;

        if (userEntity != null) {
            user = new User(
                    userEntity.getId(),
                    userEntity.getRawContactId(),
                    userEntity.getName(),
                    userEntity.getContactImageUri(),
                    userEntity.getStarred(),
                    userEntity.getTimesContacted(),
                    userEntity.getNumPhoneNumbers()
            );
        }

        return user;
    }

    /**
     * Throws NullPointerException for a null userDetails. The current public key id and current
     * keyblock key id are copied as plain values; nothing is looked up.
     */
    public static final UserDetailsEntity toUserDetailsEntity(UserDetails userDetails) {
        return new UserDetailsEntity(
                userDetails.getId(),
                userDetails.getRawContactId(),
                userDetails.getPhoneNumber(),
                userDetails.getMailAddress(),
                userDetails.getJid(),
                userDetails.getProfileImageUri(),
                userDetails.getSentToServer(),
                userDetails.getSyncVersion(),
                userDetails.getCurrentPublicKeyId(),
                userDetails.getCurrentKeyblockKeyId()
        );
    }

    /**
     * Returns null for a null entity. Otherwise this is the reverse of toUserDetailsEntity, and
     * toUserDetailsList calls it for each element.
     */
    public static final UserDetails toUserDetails(UserDetailsEntity userDetailsEntity) {
        UserDetails userDetails = null;

        if (userDetailsEntity != null) {
            userDetails = new UserDetails(
                    userDetailsEntity.getId(),
                    userDetailsEntity.getRawContactId(),
                    userDetailsEntity.getPhoneNumber(),
                    userDetailsEntity.getMailAddress(),
                    userDetailsEntity.getJid(),
                    userDetailsEntity.getProfileImageUri(),
                    userDetailsEntity.getSentToServer(),
                    userDetailsEntity.getSyncVersion(),
                    userDetailsEntity.getCurrentPublicKeyId(),
                    userDetailsEntity.getCurrentKeyblockKeyId()
            );
        }

        return userDetails;
    }

    /**
     * Throws NullPointerException for a null xFile. This is the only domain-to-entity method that
     * changes a value, and the value is the id. The file type is copied as it is, so an UNKNOWN
     * type set by toXFile is stored as UNKNOWN.
     */
    public static final XFileEntity toXFileEntity(XFile xFile) {
        // The id mapping, traced: id 7 passes the inequality test and stays 7, and id null
        // short-circuits at the null test and stays null. Only -1 fails both tests and becomes
        // null. The inequality unboxes the id, so the null test must come first to avoid a
        // NullPointerException.
        return new XFileEntity(
            // an id of -1 is stored as null
            (xFile.getId() == null || xFile.getId() != -1) ? xFile.getId() : null,
            xFile.getMessageId(),
            xFile.getFileId(),
            xFile.getUploadUrl(),
            xFile.getLocalFile(),
            xFile.getEncryptedUploadFile(),
            xFile.getEncryptedUploadFileIv(),
            xFile.getEncryptedUploadFileMac(),
            xFile.getTotalSizeEncrypted(),
            xFile.getTotalSizeDecrypted(),
            xFile.getReferenceId(),
            xFile.getStoreId(),
            xFile.getType(),
            xFile.getTypeEncryptedDataId(),
            xFile.getChunkSize(),
            xFile.getUploadedChunks(),
            xFile.getKeyblockId(),
            xFile.getDateStored(),
            xFile.getMimeType(),
            xFile.getMimeTypeEncryptedDataId()
        );
    }

    /**
     * Returns null for a null entity; a null type becomes XFile.FileType.UNKNOWN. The id is copied
     * as it is, so a null id stored by toXFileEntity comes back as null, not as -1.
     */
    public static final XFile toXFile(XFileEntity xFileEntity) {
        XFile xFile = null;

        if (xFileEntity != null) {
            xFile = new XFile(
                    xFileEntity.getId(),
                    xFileEntity.getMessageId(),
                    xFileEntity.getFileId(),
                    xFileEntity.getUploadUrl(),
                    xFileEntity.getLocalFile(),
                    xFileEntity.getEncryptedUploadFile(),
                    xFileEntity.getEncryptedUploadFileIv(),
                    xFileEntity.getEncryptedUploadFileMac(),
                    xFileEntity.getTotalSizeEncrypted(),
                    xFileEntity.getTotalSizeDecrypted(),
                    xFileEntity.getReferenceId(),
                    xFileEntity.getStoreId(),
                    xFileEntity.getType() != null ? xFileEntity.getType() : XFile.FileType.UNKNOWN,
                    xFileEntity.getTypeEncryptedDataId(),
                    xFileEntity.getChunkSize(),
                    xFileEntity.getUploadedChunks(),
                    xFileEntity.getKeyblockId(),
                    xFileEntity.getDateStored(),
                    xFileEntity.getMimeType(),
                    xFileEntity.getMimeTypeEncryptedDataId()
            );
        }

        return xFile;
    }

    /**
     * Sizes the new ArrayList with Kotlin's collectionSizeOrDefault. That gives the element count
     * when the Iterable is a Collection, and otherwise 10 as a starting capacity that grows as
     * needed.
     */
    public static final List<KeyblockEntity> toKeyblockEntityList(Iterable<Keyblock> keyblocks) {
        // Example: a List of three keyblocks gives capacity 3 and, after the loop, three entities
        // in the same order.
        List<KeyblockEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(keyblocks, 10));
        // A null element throws NullPointerException inside toKeyblockEntity, and the partly
        // filled list is never returned.
        for (final Keyblock source : keyblocks) {
            result.add(toKeyblockEntity(source));
        }

        return result;
    }

    /**
     * Accepts any Iterable of KeyblockEntity or its subtypes. A null element maps to a null entry
     * through toKeyblock, so the result has one entry per element, nulls included. An empty
     * Iterable yields an empty list.
     */
    public static final List<Keyblock> toKeyblockList(Iterable<? extends KeyblockEntity> keyblockEntities) {
        List<Keyblock> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(keyblockEntities, 10));
        for (final KeyblockEntity source : keyblockEntities) {
            result.add(toKeyblock(source));
        }

        return result;
    }


    /**
     * One UserDetailsEntity per element, in input order; a null element throws
     * NullPointerException.
     */
    public static final List<UserDetailsEntity> toUserDetailsEntityList(Iterable<UserDetails> userDetailsList) {
        List<UserDetailsEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(userDetailsList, 10));
        for (final UserDetails source : userDetailsList) {
            result.add(toUserDetailsEntity(source));
        }

        return result;
    }

     /**
      * One UserDetails per entity, in order; a null entity gives a null entry.
      */
     public static final List<UserDetails> toUserDetailsList(Iterable<? extends UserDetailsEntity> userDetailsEntities) {
        List<UserDetails> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(userDetailsEntities, 10));
        for (final UserDetailsEntity source : userDetailsEntities) {
            result.add(toUserDetails(source));
        }

        return result;
    }

    /**
     * Unlike most domain-to-entity list methods here, it accepts Iterable<? extends ChatMessage>.
     * A null element still throws NullPointerException.
     */
    public static final List<ChatMessageEntity> toChatMessageEntityList(Iterable<? extends ChatMessage> chatMessages) {
        List<ChatMessageEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(chatMessages, 10));
        for (final ChatMessage source : chatMessages) {
            result.add(toChatMessageEntity(source));
        }

        return result;
    }

    /**
     * Each entity goes through toChatMessage, so every non-null entry has a non-null state and
     * type. A null entity gives a null entry.
     */
    public static final List<ChatMessage> toChatMessageList(Iterable<? extends ChatMessageEntity> chatMessagesEntities) {
        List<ChatMessage> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(chatMessagesEntities, 10));
        for (final ChatMessageEntity source : chatMessagesEntities) {
            result.add(toChatMessage(source));
        }

        return result;
    }

    /**
     * One ChatEntity per Chat, in order, with ids and all other values copied without mapping; a
     * null element throws.
     */
    public static final List<ChatEntity> toChatEntityList(Iterable<Chat> chats) {
        List<ChatEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(chats, 10));
        for (final Chat source : chats) {
            result.add(toChatEntity(source));
        }

        return result;
    }

    /**
     * Each element goes through toChat, so every non-null entry has an id, name and type. A null
     * entity gives a null entry.
     */
    public static final List<Chat> toChatList(Iterable<? extends ChatEntity> chatEntities) {
        List<Chat> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(chatEntities, 10));
        for (final ChatEntity source : chatEntities) {
            result.add(toChat(source));
        }

        return result;
    }

    /**
     * Each element goes through toXFileEntity, so -1 ids become null in the result; a null element
     * throws.
     */
    public static final List<XFileEntity> toXFileEntityList(Iterable<XFile> xFileIterable) {
        List<XFileEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(xFileIterable, 10));
        for (final XFile source : xFileIterable) {
            result.add(toXFileEntity(source));
        }

        return result;
    }

    /**
     * Each element goes through toXFile, so null types become XFile.FileType.UNKNOWN. A null
     * entity gives a null entry.
     */
    public static final List<XFile> toXFileList(Iterable<? extends XFileEntity> xFileEntityIterable) {
        List<XFile> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(xFileEntityIterable, 10));
        for (final XFileEntity source : xFileEntityIterable) {
            result.add(toXFile(source));
        }

        return result;
    }

    /**
     * One PublicKeyEntity per PublicKey, in order; a null element throws NullPointerException.
     */
    public static final List<PublicKeyEntity> toPublicKeyEntityList(Iterable<PublicKey> publicKeyIterable) {
        List<PublicKeyEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(publicKeyIterable, 10));
        for (final PublicKey source : publicKeyIterable) {
            result.add(toPublicKeyEntity(source));
        }

        return result;
    }

    /**
     * One PublicKey per entity, in order; a null entity gives a null entry.
     */
    public static final List<PublicKey> toPublicKeyList(Iterable<? extends PublicKeyEntity> keyEntityIterable) {
        List<PublicKey> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(keyEntityIterable, 10));
        for (final PublicKeyEntity source : keyEntityIterable) {
            result.add(toPublicKey(source));
        }

        return result;
    }

    /**
     * One RealEmotionEntity per RealEmotion, in order; a null element throws NullPointerException.
     */
    public static final List<RealEmotionEntity> toRealEmotionEntityList(Iterable<RealEmotion> realEmotionIterable) {
        List<RealEmotionEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(realEmotionIterable, 10));
        for (final RealEmotion source : realEmotionIterable) {
            result.add(toRealEmotionEntity(source));
        }

        return result;
    }

    /**
     * One RealEmotion per entity, in order; a null entity gives a null entry.
     */
    public static final List<RealEmotion> toRealEmotionList(Iterable<? extends RealEmotionEntity> realEmotionEntityIterable) {
        List<RealEmotion> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(realEmotionEntityIterable, 10));
        for (final RealEmotionEntity source : realEmotionEntityIterable) {
            result.add(toRealEmotion(source));
        }

        return result;
    }

    /**
     * One UserEntity per User, in order; a null element throws NullPointerException.
     */
    public static final List<UserEntity> toUserEntityList(Iterable<User> userIterable) {
        List<UserEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(userIterable, 10));
        for (final User source : userIterable) {
            result.add(toUserEntity(source));
        }

        return result;
    }

     /**
      * One User per entity, in order; a null entity gives a null entry.
      */
     public static final List<User> toUserList(Iterable<? extends UserEntity> userEntityIterable) {
        List<User> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(userEntityIterable, 10));
        for (final UserEntity source : userEntityIterable) {
            result.add(toUser(source));
        }

        return result;
    }

    /**
     * One ProfileEntity per Profile, in order; a null element throws NullPointerException.
     */
    public static final List<ProfileEntity> toProfileEntityList(Iterable<Profile> profileIterable) {
        List<ProfileEntity> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(profileIterable, 10));
        for (final Profile source : profileIterable) {
            result.add(toProfileEntity(source));
        }

        return result;
    }

    /**
     * One Profile per entity, in order; a null entity gives a null entry, and an empty Iterable
     * yields an empty list.
     */
    public static final List<Profile> toProfileList(Iterable<? extends ProfileEntity> profileEntityIterable) {
        List<Profile> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(profileEntityIterable, 10));
        for (final ProfileEntity source : profileEntityIterable) {
            result.add(toProfile(source));
        }

        return result;
    }
}
