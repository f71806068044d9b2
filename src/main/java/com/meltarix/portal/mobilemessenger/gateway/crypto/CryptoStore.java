/*
 * Persists and queries the messenger's encryption records through greenDAO DAOs taken from one
 * session: public keys, keyblocks, keyblock keys and encrypted data, plus the user and
 * chat-message rows linked to them. Byte-array identifiers are matched with raw SQL blob literals
 * built by hexCondition. Per-user lookups join through the user-details or chat rows that hold the
 * current key ids. Save methods write the generated row id back into the model object, and the
 * update methods need that id to address the same row. saveKeyblock first removes the encrypted
 * data of the keyblock it replaces.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.data.ChatEntity;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.ChatMessageEntity;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.EncryptedDataEntity;
import com.meltarix.portal.mobilemessenger.data.EntityConverter;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockEntity;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.KeyblockKeyEntity;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.PublicKeyEntity;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.UserDetailsEntity;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.EncryptedDataEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockKeyEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.PublicKeyEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.XFileEntityDao;
import com.meltarix.portal.mobilemessenger.encoding.HexKt;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public final class CryptoStore implements CryptoDatabase {
    private final XFileEntityDao xFileDao;
    private final UserDetailsEntityDao userDetailsDao;
    private final PublicKeyEntityDao publicKeyDao;
    private final EncryptedDataEntityDao encryptedDataDao;
    private final KeyblockEntityDao keyblockDao;
    private final KeyblockKeyEntityDao keyblockKeyDao;
    private final ChatMessageEntityDao chatMessageDao;
    private final Query<KeyblockEntity> keyblockQuery;

    /**
     * Reads each DAO from the given session; no rows are read or written while constructing.
     */
    public CryptoStore(final MobileMessengerDaoSession daoSession) {
        this.encryptedDataDao = daoSession.encryptedDataDao;
        this.keyblockDao = daoSession.keyblockDao;
        this.keyblockKeyDao = daoSession.keyblockKeyDao;
        this.publicKeyDao = daoSession.publicKeyDao;
        this.userDetailsDao = daoSession.userDetailsDao;
        this.chatMessageDao = daoSession.chatMessageDao;
        this.xFileDao = daoSession.xFileDao;
        final QueryBuilder<KeyblockEntity> keyblockQuery = this.keyblockDao.queryBuilder();
        keyblockQuery.where(KeyblockEntityDao.Properties.Key.isNotNull());
        keyblockQuery.join(KeyblockEntityDao.Properties.KeyblockId, EncryptedDataEntity.class, EncryptedDataEntityDao.Properties.KeyblockId)
                .where(EncryptedDataEntityDao.Properties.KeyblockId.isNotNull());
        this.keyblockQuery = keyblockQuery.build();
    }

    // Matches a binary column against the value written as a hex literal
    private static WhereCondition.StringCondition hexCondition(final Property property, final byte[] value) {
        // Builds the raw SQL text column=X'<hex>' from the property's column name, so the blob
        // column is compared byte for byte with value; for the two bytes 0x01 and 0xAB the text is
        // <column>=X'01AB' or X'01ab', which SQLite reads as the same two-byte blob.
        return new WhereCondition.StringCondition(property.columnName + "=X'" + HexKt.toHex(value) + '\'');
    }

    @Override
    public final PublicKey getPublicKeyByBytes(final byte[] publicKeyId) {
        // unique() yields null when no row has this id and throws when more than one does, so
        // publicKeyId is expected to identify at most one row.
        return EntityConverter.toPublicKey(this.publicKeyDao.queryBuilder()
                .where(hexCondition(PublicKeyEntityDao.Properties.publicKeyId, publicKeyId)).build().unique());
    }

    @Override
    public final void savePublicKey(final PublicKey publicKey) {
        // insertOrReplace returns the row id, which is copied into publicKey so a later
        // updatePublicKey addresses the same row.
        publicKey.setId(this.publicKeyDao.insertOrReplace(EntityConverter.toPublicKeyEntity(publicKey)));
    }

    @Override
    public final void updatePublicKey(final PublicKey publicKey) {
        // greenDAO's update finds the row by primary key, so publicKey must already carry the id
        // set by savePublicKey or by a load.
        this.publicKeyDao.update(EntityConverter.toPublicKeyEntity(publicKey));
    }

    @Override
    public final KeyblockKey findKeyblockKey(final byte[] myPublicKeyId, final byte[] peerPublicKeyId) {
        // Both key ids must match on the same row; a second matching row makes unique() throw.
        return EntityConverter.toKeyBlockKey((KeyblockKeyEntity) this.keyblockKeyDao.queryBuilder()
                .where(hexCondition(KeyblockKeyEntityDao.Properties.MyPublicKeyId, myPublicKeyId),
                        hexCondition(KeyblockKeyEntityDao.Properties.PeerPublicKeyId, peerPublicKeyId)).build().unique());
    }

    @Override
    public final void saveKeyblockKey(final KeyblockKey keyblockKey) {
        // Copies the generated row id back into keyblockKey, as savePublicKey does.
        keyblockKey.setId(this.keyblockKeyDao.insertOrReplace(EntityConverter.toKeyblockKeyEntity(keyblockKey)));
    }

    @Override
    public final Keyblock getKeyblock(final byte[] keyblockId) {
        // Looks the keyblock up by its binary keyblockId, not by row id; saveKeyblock relies on
        // this to find the row it replaces.
        return EntityConverter.toKeyblock((KeyblockEntity) this.keyblockDao.queryBuilder()
                .where(hexCondition(KeyblockEntityDao.Properties.KeyblockId, keyblockId)).build().unique());
    }

    @Override
    public final Keyblock getKeyblockByUser(final String jid) {
        final QueryBuilder<KeyblockEntity> query = this.keyblockDao.queryBuilder();
        // Joins the keyblock's primary key to the chat's currentKeyblockId, so only the keyblock
        // currently set on the chat named jid is found, and the query finds no row when that chat
        // has none.
        query.join(ChatEntity.class, ChatEntityDao.Properties.currentKeyblockId).where(ChatEntityDao.Properties.name.eq(jid));
        return EntityConverter.toKeyblock(query.build().unique());
    }

    @Override
    public final KeyblockKey getKeyblockKey(final String jid) {
        final QueryBuilder<KeyblockKeyEntity> query = this.keyblockKeyDao.queryBuilder();
        // Follows the user-details row with this jid to the keyblock key it currently points at;
        // older keyblock keys of the same user are not reachable here.
        query.join(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentKeyblockKeyId).where(UserDetailsEntityDao.Properties.jid.eq(jid));
        return EntityConverter.toKeyBlockKey(query.build().unique());
    }

    @Override
    public final List<Keyblock> findKeyblocks(final byte[] myPublicKeyId, final byte[] peerPublicKeyId) {
        // Returns the keyblocks for this key pair that have encrypted data attached; rows with a
        // null EncryptedDataId are left out.
        return EntityConverter.toKeyblockList(this.keyblockDao.queryBuilder()
                .where(hexCondition(KeyblockEntityDao.Properties.MyPublicKeyId, myPublicKeyId),
                        hexCondition(KeyblockEntityDao.Properties.PeerPublicKeyId, peerPublicKeyId),
                                KeyblockEntityDao.Properties.EncryptedDataId.isNotNull()).build().list());
    }

    @Override
    public final PublicKey getPublicKey(final String jid) {
        final QueryBuilder<PublicKeyEntity> query = this.publicKeyDao.queryBuilder();
        // Same join pattern as getKeyblockKey, through the user's currentPublicKeyId.
        query.join(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentPublicKeyId).where(UserDetailsEntityDao.Properties.jid.eq(jid));
        return EntityConverter.toPublicKey(query.build().unique());
    }

    @Override
    public final List<PublicKey> getPublicKeys(List<String> jidsList) {
        QueryBuilder<PublicKeyEntity> query = this.publicKeyDao.queryBuilder();
        // One IN query for all jids; a jid without a user row or without a current public key
        // contributes nothing, and the result order is not tied to the order of jidsList.
        query.join(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentPublicKeyId).where(UserDetailsEntityDao.Properties.jid.in(jidsList));
        List results = query.build().list();
        return EntityConverter.toPublicKeyList(results);
    }

    @Override
    public final void saveKeyblock(final Keyblock keyblock) {
        // The previous keyblock must be read before insertOrReplace, because this lookup by
        // keyblockId is what finds the encrypted-data row it owned.
        final Keyblock oldKeyblock = this.getKeyblock(keyblock.getKeyblockId());
        if (oldKeyblock != null) {
            final Long encryptedDataId = oldKeyblock.getEncryptedDataId();
            if (encryptedDataId != null) {
                // Removes the previous keyblock's encrypted data so replacing the keyblock leaves
                // no such row behind; a previous keyblock without encrypted data skips this step.
                this.deleteEncryptedData(encryptedDataId.longValue());
            }
        }
        keyblock.setId(this.keyblockDao.insertOrReplace(EntityConverter.toKeyblockEntity(keyblock)));
    }

    @Override
    public final EncryptedData getEncryptedData(final long encryptedDataId) {
        // Loads by primary key; the id is the one saveEncryptedData wrote back into the model.
        return EntityConverter.toEncryptedData(this.encryptedDataDao.load(encryptedDataId));
    }

    @Override
    public final void deleteEncryptedData(final long encryptedDataId) {
        // A row id that does not exist deletes nothing.
        this.encryptedDataDao.deleteByKey(encryptedDataId);
    }

    @Override
    public final void deleteEncryptedDataByIds(List<Long> encryptedDataIds) {
        // Removes all given rows inside one transaction instead of one statement per id.
        this.encryptedDataDao.deleteByKeyInTx(encryptedDataIds);
    }

    @Override
    public final void saveEncryptedData(final EncryptedData encryptedData) {
        // The generated row id is written back so getEncryptedData and deleteEncryptedData can
        // address this row.
        encryptedData.setId(this.encryptedDataDao.insertOrReplace(EntityConverter.toEncryptedDataEntity(encryptedData)));
    }

    @Override
    public final void updateKeyblock(final Keyblock keyblock) {
        final KeyblockEntity entity = EntityConverter.toKeyblockEntity(keyblock);
        // Updates by the primary key carried in keyblock; unlike saveKeyblock it leaves any
        // earlier encrypted data untouched.
        this.keyblockDao.update(entity);
    }

    @Override
    public final List<UserDetails> getAllUsers() {
        final Property currentPublicKeyIdProperty = UserDetailsEntityDao.Properties.currentPublicKeyId;
        final WhereCondition jidCondition = UserDetailsEntityDao.Properties.jid.isNotNull();
        // First set: users that have a jid but no current public key yet.
        List missingPublicKeys = this.userDetailsDao.queryBuilder()
                .where(jidCondition, new WhereCondition.PropertyCondition(currentPublicKeyIdProperty, " IS NULL")).build().list();
        final QueryBuilder<UserDetailsEntity> query = this.userDetailsDao.queryBuilder().where(jidCondition);
        // five minutes before now
        long checkedBefore = System.currentTimeMillis() - 300000L;
        // Second set: users whose current public key was last checked strictly before the cutoff;
        // at now = 1,000,000 ms the cutoff is 700,000, so a key checked at 650,000 is included and
        // one checked at 800,000 is not.
        query.join(currentPublicKeyIdProperty, PublicKeyEntity.class).where(PublicKeyEntityDao.Properties.lastCheckedIsCurrent.lt(Long.valueOf(checkedBefore)));
        final List candidates = query.build().list();
        // The join needs a non-null currentPublicKeyId while the first query requires a null one,
        // so no user appears in both sets; users missing a key come first.
        final List verificationList = new ArrayList<>(missingPublicKeys.size() + candidates.size());
        verificationList.addAll(missingPublicKeys);
        verificationList.addAll(candidates);
        return EntityConverter.toUserDetailsList(verificationList);
    }

    @Override
    public final List<ChatMessage> getChatMessages(byte[] keyblockId) {
        final QueryBuilder<ChatMessageEntity> queryText = this.chatMessageDao.queryBuilder();
        // Messages whose text content is encrypted data belonging to this keyblock.
        queryText.join(ChatMessageEntityDao.Properties.EncryptedDataId, EncryptedDataEntity.class)
                .where(hexCondition(EncryptedDataEntityDao.Properties.KeyblockId, keyblockId));
        final List messages = new ArrayList<>(queryText.build().list());
        final QueryBuilder<ChatMessageEntity> queryFile = this.chatMessageDao.queryBuilder();
        // Messages whose file media type is encrypted data belonging to this keyblock.
        queryFile.join(ChatMessageEntityDao.Properties.FileMediaTypeEncryptedDataId, EncryptedDataEntity.class)
                .where(hexCondition(EncryptedDataEntityDao.Properties.KeyblockId, keyblockId));
        for (ChatMessageEntity chatMessageEntity : queryFile.build().list()) {
            // A message matched by both queries is added only once when contains finds it among
            // the text matches; text matches keep their place ahead of file-only matches.
            if (!messages.contains(chatMessageEntity)) {
                messages.add(chatMessageEntity);
            }
        }
        return EntityConverter.toChatMessageList(messages);
    }

    @Override
    public final void logUsersAndPublicKeys() {
        // Debug dump of every user-details row and every public-key row under the EncDB tag; it
        // loads whole tables, so its cost grows with their size.
        for (UserDetailsEntity entity : (List<UserDetailsEntity>) this.userDetailsDao.loadAll()) {
            Logger2.debug2("EncDB", "UserDetails ID=" + entity.getId() + ", JID=" + entity.getJid()
                    + ", contact:" + entity.getRawContactId() + ", PK=" + entity.getCurrentPublicKeyId()
                    + ", KBK=" + entity.getCurrentKeyblockKeyId());
        }

        for (PublicKeyEntity entity : this.publicKeyDao.loadAll()) {
            Logger2.debug2("EncDB", "PK ID=" + entity.getId() + ", JID=" + entity.getJid()
                    + ", KeyID=" + StringUtils.toLogString(entity.getPublicKeyId())
                    + ", date=" + entity.getLastCheckedIsCurrent());
        }
    }
}
