/*
 * Wires the messenger's SQLite schema together. createAllTables issues the CREATE statements for
 * the same fifteen tables whose DAO classes the constructor registers, and each registerDaoClass
 * call records a per-DAO configuration in the inherited daoConfigMap. newSession hands that map
 * and the database to a MobileMessengerDaoSession. A DaoMaster must therefore be built before any
 * session exists, and the tables must exist before a session reads or writes them.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO: knows all DAOs.
*/ 
public final class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    /** The schema that AlohaDatabaseHelper.onUpgrade brings every older version up to. */
    public static final int SCHEMA_VERSION = 77;

    /** Creates underlying database tables using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db) {
        // Meant for a database that lacks these tables: the calls shown issue CREATE TABLE without
        // IF NOT EXISTS, so a table that already exists makes SQLite throw partway through the
        // list.
        ChatMessageEntityDao.createTable(db);
        UserEntityDao.createTable(db, false);
        UserDetailsEntityDao.createTable(db, false);
        ChatEntityDao.createTable(db);
        HistoryLogEntryEntityDao.createTable(db);
        XFileEntityDao.createTable(db);
        PublicKeyEntityDao.createTable(db);
        KeyblockKeyEntityDao.createTable(db);
        KeyblockEntityDao.createTable(db);
        EncryptedDataEntityDao.createTable(db);
        PendingMessageInfoEntityDao.createTable(db);
        ProfileEntityDao.createTable(db);
        TrustedUserEntityDao.createTable(db);
        MessageDraftEntityDao.createTable(db, false);
        RealEmotionEntityDao.createTable(db, false);
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO class must be registered here, because sessions are built only from the
        // configurations collected in daoConfigMap.
        registerDaoClass(ChatMessageEntityDao.class);
        registerDaoClass((Class) UserEntityDao.class);
        registerDaoClass((Class) UserDetailsEntityDao.class);
        registerDaoClass((Class) ChatEntityDao.class);
        registerDaoClass((Class) HistoryLogEntryEntityDao.class);
        registerDaoClass((Class) XFileEntityDao.class);
        registerDaoClass(PublicKeyEntityDao.class);
        registerDaoClass((Class) KeyblockKeyEntityDao.class);
        registerDaoClass((Class) KeyblockEntityDao.class);
        registerDaoClass(EncryptedDataEntityDao.class);
        registerDaoClass(PendingMessageInfoEntityDao.class);
        registerDaoClass(ProfileEntityDao.class);
        registerDaoClass((Class) TrustedUserEntityDao.class);
        registerDaoClass(MessageDraftEntityDao.class);
        registerDaoClass((Class) RealEmotionEntityDao.class);
    }
    
    public final MobileMessengerDaoSession newSession() {
        // Session scope caches loaded entities by key inside the session, so loading the same row
        // twice returns the same object.
        return new MobileMessengerDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public final MobileMessengerDaoSession newSession(IdentityScopeType type) {
        return new MobileMessengerDaoSession(db, type, daoConfigMap);
    }
}
