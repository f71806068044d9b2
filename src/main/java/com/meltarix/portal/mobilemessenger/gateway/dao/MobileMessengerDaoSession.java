/*
 * Builds a greenDAO session holding one data access object for each of fifteen entity tables. The
 * constructor takes the per-DAO configurations from the map and gives each one a private copy with
 * the requested identity scope. It then creates the DAO on that copy, with this session as owner,
 * and registers the DAO under its entity class. Callers reach a table either through the public
 * DAO fields or through the inherited session methods that look up a DAO by the entity's class.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import com.meltarix.portal.mobilemessenger.data.ChatEntity;
import com.meltarix.portal.mobilemessenger.data.ChatMessageEntity;
import com.meltarix.portal.mobilemessenger.data.EncryptedDataEntity;
import com.meltarix.portal.mobilemessenger.data.HistoryLogEntryEntity;
import com.meltarix.portal.mobilemessenger.data.KeyblockEntity;
import com.meltarix.portal.mobilemessenger.data.KeyblockKeyEntity;
import com.meltarix.portal.mobilemessenger.data.MessageDraftEntity;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfoEntity;
import com.meltarix.portal.mobilemessenger.data.ProfileEntity;
import com.meltarix.portal.mobilemessenger.data.PublicKeyEntity;
import com.meltarix.portal.mobilemessenger.data.RealEmotionEntity;
import com.meltarix.portal.mobilemessenger.data.TrustedUserEntity;
import com.meltarix.portal.mobilemessenger.data.UserDetailsEntity;
import com.meltarix.portal.mobilemessenger.data.UserEntity;
import com.meltarix.portal.mobilemessenger.data.XFileEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Final and built entirely in the constructor, so each field below is assigned exactly once and
 * the set of tables is fixed for the session's lifetime.
 */
public final class MobileMessengerDaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configurations, one for each DAO below, each carrying this
     * session's identity scope.
     */
    public final DaoConfig chatMessageConfig;
    public final DaoConfig userConfig;
    public final DaoConfig userDetailsConfig;
    public final DaoConfig chatConfig;
    public final DaoConfig historyLogEntryConfig;
    public final DaoConfig xFileConfig;
    public final DaoConfig publicKeyConfig;
    public final DaoConfig keyblockKeyConfig;
    public final DaoConfig keyblockConfig;
    public final DaoConfig encryptedDataConfig;
    public final DaoConfig pendingMessageInfoConfig;
    public final DaoConfig profileConfig;
    public final DaoConfig trustedUserConfig;
    public final DaoConfig messageDraftConfig;
    public final DaoConfig realEmotionConfig;

    /**
     * Public handles for direct table access; each is also registered below, so the field and a
     * lookup by entity class reach the same instance.
     */
    public final ChatMessageEntityDao chatMessageDao;
    public final UserEntityDao userDao;
    public final UserDetailsEntityDao userDetailsDao;
    public final ChatEntityDao chatDao;
    public final HistoryLogEntryEntityDao historyLogEntryDao;
    public final XFileEntityDao xFileDao;
    public final PublicKeyEntityDao publicKeyDao;
    public final KeyblockKeyEntityDao keyblockKeyDao;
    public final KeyblockEntityDao keyblockDao;
    public final EncryptedDataEntityDao encryptedDataDao;
    public final PendingMessageInfoEntityDao pendingMessageInfoDao;
    public final ProfileEntityDao profileDao;
    public final TrustedUserEntityDao trustedUserDao;
    public final MessageDraftEntityDao messageDraftDao;
    public final RealEmotionEntityDao realEmotionDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used here; a missing key makes get
     * return null and the clone call throw NullPointerException. The same identityScope applies to
     * all tables. For example, Session caches loaded entities by key within this session, while
     * None skips caching.
     */
    public MobileMessengerDaoSession(Database db, IdentityScopeType identityScope,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // Hands the database to the base session, which uses it for session-wide work such as
        // transactions.
        super(db);

        // Cloning leaves the map's configuration untouched, so several sessions built from the
        // same map each get their own identity scope instead of sharing one cache.
        chatMessageConfig = daoConfigMap.get(ChatMessageEntityDao.class).clone();
        // Must run before the DAO is created on this config, because the DAO reads its identity
        // scope from the config when it is constructed.
        chatMessageConfig.initIdentityScope(identityScope);

        userConfig = daoConfigMap.get(UserEntityDao.class).clone();
        userConfig.initIdentityScope(identityScope);

        userDetailsConfig = daoConfigMap.get(UserDetailsEntityDao.class).clone();
        userDetailsConfig.initIdentityScope(identityScope);

        chatConfig = daoConfigMap.get(ChatEntityDao.class).clone();
        chatConfig.initIdentityScope(identityScope);

        historyLogEntryConfig = daoConfigMap.get(HistoryLogEntryEntityDao.class).clone();
        historyLogEntryConfig.initIdentityScope(identityScope);

        xFileConfig = daoConfigMap.get(XFileEntityDao.class).clone();
        xFileConfig.initIdentityScope(identityScope);

        publicKeyConfig = daoConfigMap.get(PublicKeyEntityDao.class).clone();
        publicKeyConfig.initIdentityScope(identityScope);

        keyblockKeyConfig = daoConfigMap.get(KeyblockKeyEntityDao.class).clone();
        keyblockKeyConfig.initIdentityScope(identityScope);

        keyblockConfig = daoConfigMap.get(KeyblockEntityDao.class).clone();
        keyblockConfig.initIdentityScope(identityScope);

        encryptedDataConfig = daoConfigMap.get(EncryptedDataEntityDao.class).clone();
        encryptedDataConfig.initIdentityScope(identityScope);

        pendingMessageInfoConfig = daoConfigMap.get(PendingMessageInfoEntityDao.class).clone();
        pendingMessageInfoConfig.initIdentityScope(identityScope);

        profileConfig = daoConfigMap.get(ProfileEntityDao.class).clone();
        profileConfig.initIdentityScope(identityScope);

        trustedUserConfig = daoConfigMap.get(TrustedUserEntityDao.class).clone();
        trustedUserConfig.initIdentityScope(identityScope);

        messageDraftConfig = daoConfigMap.get(MessageDraftEntityDao.class).clone();
        messageDraftConfig.initIdentityScope(identityScope);

        realEmotionConfig = daoConfigMap.get(RealEmotionEntityDao.class).clone();
        realEmotionConfig.initIdentityScope(identityScope);

        // Each DAO receives this session while the constructor is still running, so a DAO
        // constructor must not rely on session fields that are assigned after its own.
        chatMessageDao = new ChatMessageEntityDao(chatMessageConfig, this);
        userDao = new UserEntityDao(userConfig, this);
        userDetailsDao = new UserDetailsEntityDao(userDetailsConfig, this);
        chatDao = new ChatEntityDao(chatConfig, this);
        historyLogEntryDao = new HistoryLogEntryEntityDao(historyLogEntryConfig, this);
        xFileDao = new XFileEntityDao(xFileConfig, this);
        publicKeyDao = new PublicKeyEntityDao(publicKeyConfig, this);
        keyblockKeyDao = new KeyblockKeyEntityDao(keyblockKeyConfig, this);
        keyblockDao = new KeyblockEntityDao(keyblockConfig, this);
        encryptedDataDao = new EncryptedDataEntityDao(encryptedDataConfig, this);
        pendingMessageInfoDao = new PendingMessageInfoEntityDao(pendingMessageInfoConfig, this);
        profileDao = new ProfileEntityDao(profileConfig, this);
        trustedUserDao = new TrustedUserEntityDao(trustedUserConfig, this);
        messageDraftDao = new MessageDraftEntityDao(messageDraftConfig, this);
        realEmotionDao = new RealEmotionEntityDao(realEmotionConfig, this);

        // Maps each entity class to its DAO so the inherited generic session methods, such as
        // inserting or loading by entity class, can route the call. An entity class left out here
        // is reachable only through its field.
        registerDao(ChatMessageEntity.class, chatMessageDao);
        registerDao(UserEntity.class, userDao);
        registerDao(UserDetailsEntity.class, userDetailsDao);
        registerDao(ChatEntity.class, chatDao);
        registerDao(HistoryLogEntryEntity.class, historyLogEntryDao);
        registerDao(XFileEntity.class, xFileDao);
        registerDao(PublicKeyEntity.class, publicKeyDao);
        registerDao(KeyblockKeyEntity.class, keyblockKeyDao);
        registerDao(KeyblockEntity.class, keyblockDao);
        registerDao(EncryptedDataEntity.class, encryptedDataDao);
        registerDao(PendingMessageInfoEntity.class, pendingMessageInfoDao);
        registerDao(ProfileEntity.class, profileDao);
        registerDao(TrustedUserEntity.class, trustedUserDao);
        registerDao(MessageDraftEntity.class, messageDraftDao);
        // Registration has to follow DAO creation; registering earlier would store null under
        // these classes.
        registerDao(RealEmotionEntity.class, realEmotionDao);
    }
}
