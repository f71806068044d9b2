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
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.b.d.i;
import org.greenrobot.b.d.j;
import org.greenrobot.b.d.l;
import org.greenrobot.b.g_2;

/**
 * Database side of the encryption layer: public keys, keyblocks, keyblock keys, encrypted data and
 * user details.
 */
public final class CryptoStore implements CryptoDatabase {
    private final XFileEntityDao xFileDao;
    private final UserDetailsEntityDao userDetailsDao;
    private final PublicKeyEntityDao publicKeyDao;
    private final EncryptedDataEntityDao encryptedDataDao;
    private final KeyblockEntityDao keyblockDao;
    private final KeyblockKeyEntityDao keyblockKeyDao;
    private final ChatMessageEntityDao chatMessageDao;
    private final i<KeyblockEntity> keyblockQuery;

    public CryptoStore(final MobileMessengerDaoSession daoSession) {
        this.encryptedDataDao = daoSession.encryptedDataEntityDao;
        this.keyblockDao = daoSession.keyblockEntityDao;
        this.keyblockKeyDao = daoSession.keyblockKeyEntityDao;
        this.publicKeyDao = daoSession.publicKeyEntityDao;
        this.userDetailsDao = daoSession.userDetailsEntityDao;
        this.chatMessageDao = daoSession.chatMessageEntityDao;
        this.xFileDao = daoSession.xFileEntityDao;
        final j keyblockQuery = j.a(this.keyblockDao);
        keyblockQuery.a(KeyblockEntityDao.Properties.key.a(), new l[0]);
        keyblockQuery.a(KeyblockEntityDao.Properties.keyblockId, EncryptedDataEntity.class, EncryptedDataEntityDao.Properties.keyblockId)
                .a(EncryptedDataEntityDao.Properties.keyblockId.a());
        this.keyblockQuery = keyblockQuery.a();
    }

    // Matches a binary column against the value written as a hex literal
    private static l.c_2 hexCondition(final g_2 property, final byte[] value) {
        return new l.c_2(property.e + "=X'" + StringUtils.bytesToHex(value) + '\'');
    }

    @Override
    public final PublicKey getPublicKeyByBytes(final byte[] publicKeyId) {
        return EntityConverter.toPublicKey((PublicKeyEntity) j.a(this.publicKeyDao)
                .a(hexCondition(PublicKeyEntityDao.Properties.publicKeyId, publicKeyId), new l[0]).a().e());
    }

    @Override
    public final void savePublicKey(final PublicKey publicKey) {
        publicKey.setId(this.publicKeyDao.d(EntityConverter.toPublicKeyEntity(publicKey)));
    }

    @Override
    public final void deletePublicKey(final PublicKey publicKey) {
        this.publicKeyDao.h(EntityConverter.toPublicKeyEntity(publicKey));
    }

    @Override
    public final KeyblockKey findKeyblockKey(final byte[] myPublicKeyId, final byte[] peerPublicKeyId) {
        // A keyblock key is found only when both the own and the peer public key ids match.
        return EntityConverter.toKeyBlockKey((KeyblockKeyEntity) j.a(this.keyblockKeyDao)
                .a(hexCondition(KeyblockKeyEntityDao.Properties.myPublicKeyId, myPublicKeyId),
                        new l[]{hexCondition(KeyblockKeyEntityDao.Properties.peerPublicKeyId, peerPublicKeyId)}).a().e());
    }

    @Override
    public final void saveKeyblockKey(final KeyblockKey keyblockKey) {
        keyblockKey.setId(this.keyblockKeyDao.d(EntityConverter.toKeyblockKeyEntity(keyblockKey)));
    }

    @Override
    public final Keyblock getKeyblock(final byte[] keyblockId) {
        return EntityConverter.toKeyblock((KeyblockEntity) j.a(this.keyblockDao)
                .a(hexCondition(KeyblockEntityDao.Properties.keyblockId, keyblockId), new l[0]).a().e());
    }

    @Override
    public final Keyblock getKeyblockByUser(final String jid) {
        // The keyblock is reached through the chat whose jid matches, using that chat's
        // currentKeyblockId.
        final j query = j.a(this.keyblockDao);
        query.a(ChatEntity.class, ChatEntityDao.Properties.currentKeyblockId).a(ChatEntityDao.Properties.jid.a(jid));
        return EntityConverter.toKeyblock((KeyblockEntity) query.a().e());
    }

    @Override
    public final KeyblockKey getKeyblockKey(final String jid) {
        // Reached through the user details row for jid, using its currentKeyblockKeyId.
        final j query = j.a(this.keyblockKeyDao);
        query.a(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentKeyblockKeyId).a(UserDetailsEntityDao.Properties.jid.a(jid));
        return EntityConverter.toKeyBlockKey((KeyblockKeyEntity) query.a().e());
    }

    @Override
    public final List<Keyblock> findKeyblocks(final byte[] myPublicKeyId, final byte[] peerPublicKeyId) {
        // Both public key ids must match, plus a further condition on encryptedDataId.
        return EntityConverter.toKeyblockList(j.a(this.keyblockDao)
                .a(hexCondition(KeyblockEntityDao.Properties.myPublicKeyId, myPublicKeyId),
                        new l[]{hexCondition(KeyblockEntityDao.Properties.peerPublicKeyId, peerPublicKeyId),
                                KeyblockEntityDao.Properties.encryptedDataId.a()}).a().c());
    }

    @Override
    public final PublicKey getPublicKey(final String jid) {
        // Reached through the user's currentPublicKeyId, so only the key currently assigned to jid
        // comes back.
        final j query = j.a(this.publicKeyDao);
        query.a(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentPublicKeyId).a(UserDetailsEntityDao.Properties.jid.a(jid));
        return EntityConverter.toPublicKey((PublicKeyEntity) query.a().e());
    }

    @Override
    public final List<PublicKey> getPublicKeys(List<String> jidsList) {
        j query = j.a(this.publicKeyDao);
        query.a(UserDetailsEntity.class, UserDetailsEntityDao.Properties.currentPublicKeyId).a(UserDetailsEntityDao.Properties.jid.a(jidsList));
        List results = query.a().c();
        return EntityConverter.toPublicKeyList(results);
    }

    @Override
    public final void saveKeyblock(final Keyblock keyblock) {
        // Encrypted data of a keyblock already stored under this id is deleted first, so replacing
        // a keyblock leaves no stale payload behind.
        final Keyblock oldKeyblock = this.getKeyblock(keyblock.getKeyblockId());
        if (oldKeyblock != null) {
            final Long encryptedDataId = oldKeyblock.getEncryptedDataId();
            if (encryptedDataId != null) {
                this.deleteEncryptedData(encryptedDataId.longValue());
            }
        }
        keyblock.setId(this.keyblockDao.d(EntityConverter.toKeyblockEntity(keyblock)));
    }

    @Override
    public final EncryptedData getEncryptedData(final long encryptedDataId) {
        return EntityConverter.toEncryptedData((EncryptedDataEntity) this.encryptedDataDao.b(encryptedDataId));
    }

    @Override
    public final void deleteEncryptedData(final long encryptedDataId) {
        this.encryptedDataDao.f(encryptedDataId);
    }

    @Override
    public final void deleteMessages(List<Long> encryptedDataIds) {
        this.encryptedDataDao.a(null, encryptedDataIds);
    }

    @Override
    public final void saveEncryptedData(final EncryptedData encryptedData) {
        encryptedData.setId(this.encryptedDataDao.d(EntityConverter.toEncryptedDataEntity(encryptedData)));
    }

    @Override
    public final void deleteKeyblock(final Keyblock keyblock) {
        final KeyblockEntity entity = EntityConverter.toKeyblockEntity(keyblock);
        this.keyblockDao.h(entity);
    }

    @Override
    public final List<UserDetails> getAllUsers() {
        // Collects users whose public key needs checking: first those with no current key, then
        // those whose key was last checked before the cutoff.
        final g_2 currentPublicKeyIdProperty = UserDetailsEntityDao.Properties.currentPublicKeyId;
        final l jidCondition = UserDetailsEntityDao.Properties.jid.a();
        List missingPublicKeys = j.a(this.userDetailsDao)
                .a(jidCondition, new l[]{new l.b_2(currentPublicKeyIdProperty, " IS NULL")}).a().c();
        final j query = j.a(this.userDetailsDao).a(jidCondition, new l[0]);
        // five minutes before now
        long checkedBefore = System.currentTimeMillis() - 300000L;
        query.a(currentPublicKeyIdProperty, PublicKeyEntity.class).a(PublicKeyEntityDao.Properties.lastCheckedIsCurrent.d(Long.valueOf(checkedBefore)));
        final List candidates = query.a().c();
        // Sized to hold both lists; users without a key come first.
        final List verificationList = new ArrayList<>(missingPublicKeys.size() + candidates.size());
        verificationList.addAll(missingPublicKeys);
        verificationList.addAll(candidates);
        return EntityConverter.toUserDetailsList(verificationList);
    }

    @Override
    public final List<ChatMessage> getChatMessages(byte[] keyblockId) {
        // A message can reach the keyblock through its text data or through its file media type
        // data, so both links are queried and the results merged.
        final j queryText = j.a(this.chatMessageDao);
        queryText.a(ChatMessageEntityDao.Properties.encryptedDataId, EncryptedDataEntity.class)
                .a(hexCondition(EncryptedDataEntityDao.Properties.keyblockId, keyblockId));
        final List messages = new ArrayList<>(queryText.a().c());
        final j queryFile = j.a(this.chatMessageDao);
        queryFile.a(ChatMessageEntityDao.Properties.fileMediaTypeEncryptedDataId, EncryptedDataEntity.class)
                .a(hexCondition(EncryptedDataEntityDao.Properties.keyblockId, keyblockId));
        for (ChatMessageEntity chatMessageEntity : (List<ChatMessageEntity>) queryFile.a().c()) {
            // A message that matches both queries is added only once; duplicates are detected with
            // ChatMessageEntity.equals.
            if (!messages.contains(chatMessageEntity)) {
                messages.add(chatMessageEntity);
            }
        }
        return EntityConverter.toChatMessageList(messages);
    }

    @Override
    public final void clear() {
        for (UserDetailsEntity entity : this.userDetailsDao.f()) {
            Logger2.debug2("EncDB", "UserDetails ID=" + entity.getId() + ", JID=" + entity.getJid()
                    + ", contact:" + entity.getRawContactId() + ", PK=" + entity.getCurrentPublicKeyId()
                    + ", KBK=" + entity.getCurrentKeyblockKeyId());
        }

        for (PublicKeyEntity entity : this.publicKeyDao.f()) {
            Logger2.debug2("EncDB", "PK ID=" + entity.getId() + ", JID=" + entity.getJid()
                    + ", KeyID=" + StringUtils.formatKeyId(entity.getPublicKeyId())
                    + ", date=" + entity.getLastCheckedIsCurrent());
        }
    }
}
