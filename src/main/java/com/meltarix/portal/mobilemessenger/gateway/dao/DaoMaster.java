package com.meltarix.portal.mobilemessenger.gateway.dao;

import org.greenrobot.b.b.d_2;

/**
 * Master of DAO: knows all DAOs.
*/ 
public final class DaoMaster extends org.greenrobot.b.b_2 {
    /** Creates underlying database tables using DAOs. */
    public static void createAllTables(org.greenrobot.b.a.a_2 db) {
        // The tables are created without IF NOT EXISTS: the four calls that take a flag pass
        // false, and the rest take none. Running this on a database that already holds any of
        // these tables therefore fails at that table.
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

    public DaoMaster(org.greenrobot.b.a.a_2 db) {
        super(db);
        // The same fifteen DAO classes as in createAllTables, in the same order. A DAO added to
        // one list belongs in the other too.
        a(ChatMessageEntityDao.class);
        a(UserEntityDao.class);
        a(UserDetailsEntityDao.class);
        a(ChatEntityDao.class);
        a(HistoryLogEntryEntityDao.class);
        a(XFileEntityDao.class);
        a(PublicKeyEntityDao.class);
        a(KeyblockKeyEntityDao.class);
        a(KeyblockEntityDao.class);
        a(EncryptedDataEntityDao.class);
        a(PendingMessageInfoEntityDao.class);
        a(ProfileEntityDao.class);
        a(TrustedUserEntityDao.class);
        a(MessageDraftEntityDao.class);
        a(RealEmotionEntityDao.class);
    }
    
    public final MobileMessengerDaoSession newSession() {
        // Each call builds a new session object.
        return new MobileMessengerDaoSession(a, d_2.Session, c);
    }
    
}
