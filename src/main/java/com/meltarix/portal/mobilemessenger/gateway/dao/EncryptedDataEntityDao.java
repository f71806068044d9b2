/*
 * Maps EncryptedDataEntity objects to rows of the ENCRYPTED_DATA table, which stores a row id, an
 * optional key block id, and the ciphertext, IV and MAC as BLOB columns. createTable defines the
 * columns in the Properties order. bindValues writes ordinal n to statement slot n+1, and
 * readEntity reads ordinal n from cursor column n. updateKeyAfterInsert stores the assigned row id
 * back into the entity.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.EncryptedDataEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ENCRYPTED_DATA".
*/
public class EncryptedDataEntityDao extends AbstractDao<EncryptedDataEntity, Long> {

    /**
     * Table name shared with the quoted literals in createTable and dropTable.
     */
    public static final String TABLENAME = "ENCRYPTED_DATA";

    /** Properties of entity EncryptedDataEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * keyblockId is the only nullable blob; ciphertext, iv and mac map to NOT NULL columns.
         */
        public final static Property KeyblockId = new Property(1, byte[].class, "keyblockId", false, "KEYBLOCK_ID");
        public final static Property Ciphertext = new Property(2, byte[].class, "ciphertext", false, "CIPHERTEXT");
        public final static Property Iv = new Property(3, byte[].class, "iv", false, "IV");
        public final static Property Mac = new Property(4, byte[].class, "mac", false, "MAC");
    }
    

    public EncryptedDataEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        StringBuilder constraint = new StringBuilder();
        
        // The KEYBLOCK_ID index speeds up lookups of rows by key block id.
        db.execSQL("CREATE TABLE " + constraint + "\"ENCRYPTED_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEYBLOCK_ID\" BLOB," + // 1: keyblockId
                "\"CIPHERTEXT\" BLOB NOT NULL ," + // 2: ciphertext
                "\"IV\" BLOB NOT NULL ," + // 3: iv
                "\"MAC\" BLOB NOT NULL );"); // 4: mac
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ENCRYPTED_DATA_KEYBLOCK_ID ON \"ENCRYPTED_DATA\"" +
                " (\"KEYBLOCK_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        // IF EXISTS makes this harmless when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS \"ENCRYPTED_DATA\"");
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, EncryptedDataEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(2, keyblockId);
        }
        // Ciphertext, IV and MAC are bound without a null check, so the entity must supply all
        // three arrays; a missing value cannot be stored in the NOT NULL columns.
        stmt.bindBlob(3, entity.getCiphertext());
        stmt.bindBlob(4, entity.getIv());
        stmt.bindBlob(5, entity.getMac());
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, EncryptedDataEntity entity) {
        // Clearing first sets every slot to NULL, so a null keyblockId or id is stored as NULL
        // even on a reused statement; this method must keep the same layout as the
        // DatabaseStatement overload.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(2, keyblockId);
        }
        stmt.bindBlob(3, entity.getCiphertext());
        stmt.bindBlob(4, entity.getIv());
        stmt.bindBlob(5, entity.getMac());
    }

    /** Reads the primary key from the first column of the cursor. */
    @Override
    public final Long readKey(Cursor cursor, int offset) {
        // The key always comes from column 0, the _id position.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    /** Creates a new entity from the current cursor row. */
    @Override
    public final EncryptedDataEntity readEntity(Cursor cursor, int offset) {
        // Columns 2 to 4 are read without isNull checks because the schema forbids NULL there,
        // while id and keyblockId map NULL to null.
        EncryptedDataEntity entity = new EncryptedDataEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getBlob(1), // keyblockId
            cursor.getBlob(2), // ciphertext
            cursor.getBlob(3), // iv
            cursor.getBlob(4) // mac
        );
        return entity;
    }
     
    /** Fills the given entity from the current cursor row. */
    @Override
    public final void readEntity(Cursor cursor, EncryptedDataEntity entity, int offset) {
        // Every field is overwritten, so a NULL KEYBLOCK_ID clears any old key block id on the
        // reused entity.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setKeyblockId(cursor.isNull(1) ? null : cursor.getBlob(1));
        entity.setCiphertext(cursor.getBlob(2));
        entity.setIv(cursor.getBlob(3));
        entity.setMac(cursor.getBlob(4));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(EncryptedDataEntity entity, long rowId) {
        // Copies the row id SQLite assigned on insert into the entity so later updates and deletes
        // target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the primary key of the entity, or null for a null entity. */
    @Override
    public final Long getKey(EncryptedDataEntity entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(EncryptedDataEntity entity) {
        // The entity must be non-null here; a null id means it has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao write into existing entities, as readEntity with an
        // entity argument and updateKeyAfterInsert do.
        return true;
    }
}
