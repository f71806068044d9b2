/*
 * Keeps public keys in the PUBLIC_KEY table for greenDAO; each row holds a key id and key bytes as
 * blobs, a numeric hash, an optional JID and an optional lastCheckedIsCurrent value. The blobs and
 * the hash are NOT NULL, so both readEntity methods read them directly and both bindValues methods
 * bind them without checks, while JID and lastCheckedIsCurrent are null-checked on read and
 * skipped on bind when null. createTable also builds indexes on PUBLIC_KEY_ID and JID for lookups
 * by key id or by JID.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.PublicKeyEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PublicKeyEntityDao extends AbstractDao<PublicKeyEntity, Long> {

    public static final String TABLENAME = "PUBLIC_KEY";

    /**
     * Properties of entity PublicKeyEntity.
    */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * byte[] properties map to BLOB columns; both PUBLIC_KEY_ID and PUBLIC_KEY are UNIQUE, so
         * the same key or the same key id cannot be stored in two rows.
         */
        public final static Property publicKeyId = new Property(1, byte[].class, "publicKeyId", false, "PUBLIC_KEY_ID");
        public final static Property publicKey = new Property(2, byte[].class, "publicKey", false, "PUBLIC_KEY");
        /**
         * A primitive long always has a value, which matches the NOT NULL hash column; it is read
         * and bound without null handling.
         */
        public final static Property publicKeyHash = new Property(3, long.class, "publicKeyHash", false, "PUBLIC_KEY_HASH");
        public final static Property jid = new Property(4, String.class, "jid", false, "JID");
        public final static Property lastCheckedIsCurrent = new Property(5, Long.class, "lastCheckedIsCurrent", false, "LAST_CHECKED_IS_CURRENT");
    }


    public PublicKeyEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        db.execSQL("CREATE TABLE " + "\"PUBLIC_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PUBLIC_KEY_ID\" BLOB NOT NULL UNIQUE ," + // 1: publicKeyId
                "\"PUBLIC_KEY\" BLOB NOT NULL UNIQUE ," + // 2: publicKey
                "\"PUBLIC_KEY_HASH\" INTEGER NOT NULL ," + // 3: publicKeyHash
                "\"JID\" TEXT," + // 4: jid
                "\"LAST_CHECKED_IS_CURRENT\" INTEGER);"); // 5: lastCheckedIsCurrent
        // Add Indexes
        db.execSQL("CREATE INDEX " + "IDX_PUBLIC_KEY_PUBLIC_KEY_ID ON \"PUBLIC_KEY\"" +
                " (\"PUBLIC_KEY_ID\");");
        // The indexes are created after the CREATE TABLE because each needs its table to exist;
        // neither uses IF NOT EXISTS, so running createTable twice fails.
        db.execSQL("CREATE INDEX " + "IDX_PUBLIC_KEY_JID ON \"PUBLIC_KEY\"" +
                " (\"JID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        String sql = "DROP TABLE IF EXISTS \"PUBLIC_KEY\"";
        db.execSQL(sql);
    }

    @Override
    public final Long getKey(PublicKeyEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final PublicKeyEntity readEntity(Cursor cursor, int offset) {
        // Blob columns and the hash are read without null checks since the table forbids NULL
        // there; the JID at 4 and lastCheckedIsCurrent at 5 may be NULL and come back as null.
        PublicKeyEntity entity = new PublicKeyEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getBlob(1), // publicKeyId
            cursor.getBlob(2), // publicKey
            cursor.getLong(3), // publicKeyHash
            cursor.isNull(4) ? null : cursor.getString(4), // jid
            cursor.isNull(5) ? null : cursor.getLong(5) // lastCheckedIsCurrent
        );
        return entity;
    }
     
    @Override
    public final void readEntity(Cursor cursor, PublicKeyEntity entity, int offset) {
        // Updates an existing entity with the same column-to-field mapping as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setPublicKeyId(cursor.getBlob(1));
        entity.setPublicKey(cursor.getBlob(2));
        entity.setPublicKeyHash(cursor.getLong(3));
        entity.setJid(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setLastCheckedIsCurrent(cursor.isNull(5) ? null : cursor.getLong(5));
     }
    
    @Override
    public final void bindValues(SQLiteStatement stmt, PublicKeyEntity entity) {
        // Clearing first means a null jid or lastCheckedIsCurrent is stored as SQL NULL instead of
        // keeping a value bound for an earlier entity on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Both blobs are bound without checks, so publicKeyId and publicKey must be set before
        // storing; their columns are NOT NULL and Android's SQLiteStatement binding rejects a null
        // array.
        stmt.bindBlob(2, entity.getPublicKeyId());
        stmt.bindBlob(3, entity.getPublicKey());
        stmt.bindLong(4, entity.getPublicKeyHash());
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }
 
        Long lastCheckedIsCurrent = entity.getLastCheckedIsCurrent();
        if (lastCheckedIsCurrent != null) {
            stmt.bindLong(6, lastCheckedIsCurrent);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, PublicKeyEntity entity) {
        // Same parameter order as the SQLiteStatement overload: id 1, key id 2, key 3, hash 4, JID
        // 5, lastCheckedIsCurrent 6.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindBlob(2, entity.getPublicKeyId());
        stmt.bindBlob(3, entity.getPublicKey());
        stmt.bindLong(4, entity.getPublicKeyHash());
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }
 
        Long lastCheckedIsCurrent = entity.getLastCheckedIsCurrent();
        if (lastCheckedIsCurrent != null) {
            stmt.bindLong(6, lastCheckedIsCurrent);
        }
    }

    @Override
    public final Long readKey(Cursor cursor, int offset) {
        // Takes the key from column 0 only; the other columns are not touched.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    @Override
    public final Long updateKeyAfterInsert(PublicKeyEntity entity, long rowId) {
        // Puts the generated row id into the entity so it can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public boolean hasKey(PublicKeyEntity entity) {
        // An entity without an id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks PublicKeyEntity as updatable for greenDAO.
        return true;
    }
}
