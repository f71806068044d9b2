/*
 * Maps KeyblockKeyEntity objects to rows of the KEYBLOCK_KEY table through greenDAO's AbstractDao.
 * The table holds four blob values for each pair of own and peer public key ids, and a unique
 * index allows only one row per pair. All six blob columns are NOT NULL, so bindValues binds them
 * without null checks and readEntity reads them without isNull tests. The autoincrement _id is the
 * entity key and is assigned after insert.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.KeyblockKeyEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class KeyblockKeyEntityDao extends org.greenrobot.greendao.AbstractDao {

    public static final String TABLENAME = "KEYBLOCK_KEY";

    /**
     * Properties of entity KeyblockKeyEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor index, and the ordinal plus one is its bind
         * parameter; for example, KeySend has ordinal 3, cursor index 3 and parameter 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MyPublicKeyId = new Property(1, byte[].class, "myPublicKeyId", false, "MY_PUBLIC_KEY_ID");
        public final static Property PeerPublicKeyId = new Property(2, byte[].class, "peerPublicKeyId", false, "PEER_PUBLIC_KEY_ID");
        public final static Property KeySend = new Property(3, byte[].class, "keySend", false, "KEY_SEND");
        public final static Property KeyReceive = new Property(4, byte[].class, "keyReceive", false, "KEY_RECEIVE");
        public final static Property MacSend = new Property(5, byte[].class, "macSend", false, "MAC_SEND");
        public final static Property MacReceive = new Property(6, byte[].class, "macReceive", false, "MAC_RECEIVE");
    }

    public KeyblockKeyEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db) {
        // Every column except _id is declared NOT NULL, so a row can be stored only when all six
        // blobs are present.
        db.execSQL("CREATE TABLE " + //
                "\"KEYBLOCK_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MY_PUBLIC_KEY_ID\" BLOB NOT NULL ," + // 1: myPublicKeyId
                "\"PEER_PUBLIC_KEY_ID\" BLOB NOT NULL ," + // 2: peerPublicKeyId
                "\"KEY_SEND\" BLOB NOT NULL ," + // 3: keySend
                "\"KEY_RECEIVE\" BLOB NOT NULL ," + // 4: keyReceive
                "\"MAC_SEND\" BLOB NOT NULL ," + // 5: macSend
                "\"MAC_RECEIVE\" BLOB NOT NULL );"); // 6: macReceive
        // Because the index is unique, inserting a second row for the same own and peer key id
        // pair fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX " + ("IDX_KEYBLOCK_KEY_MY_PUBLIC_KEY_ID_PEER_PUBLIC_KEY_ID ON \"KEYBLOCK_KEY\" (\"MY_PUBLIC_KEY_ID\",\"PEER_PUBLIC_KEY_ID\");"));
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"KEYBLOCK_KEY\"");
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Object obj) {
        KeyblockKeyEntity entity = (KeyblockKeyEntity) obj;
        // Clearing leaves parameter 1 as NULL when the id is null, so SQLite assigns a new rowid
        // on insert.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The six blobs are bound without null checks, so every array must be non-null before the
        // entity is written.
        stmt.bindBlob(2, entity.getMyPublicKeyId());
        stmt.bindBlob(3, entity.getPeerPublicKeyId());
        stmt.bindBlob(4, entity.getKeySend());
        stmt.bindBlob(5, entity.getKeyReceive());
        stmt.bindBlob(6, entity.getMacSend());
        stmt.bindBlob(7, entity.getMacReceive());
    }

    /**
     * Performs the same binding as the SQLiteStatement overload above, so both must change
     * together.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object obj) {
        KeyblockKeyEntity entity = (KeyblockKeyEntity) obj;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindBlob(2, entity.getMyPublicKeyId());
        stmt.bindBlob(3, entity.getPeerPublicKeyId());
        stmt.bindBlob(4, entity.getKeySend());
        stmt.bindBlob(5, entity.getKeyReceive());
        stmt.bindBlob(6, entity.getMacSend());
        stmt.bindBlob(7, entity.getMacReceive());
    }

    @Override
    public final Object getKey(Object obj) {
        KeyblockKeyEntity entity = (KeyblockKeyEntity) obj;
        // A null entity yields a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Only id is checked for NULL. The six blob columns are NOT NULL, so they are read
        // directly in column order.
        KeyblockKeyEntity entity = new KeyblockKeyEntity( //
                cursor.isNull(0) ? null : cursor.getLong(0), // id
                cursor.getBlob(1), // myPublicKeyId
                cursor.getBlob(2), // peerPublicKeyId
                cursor.getBlob(3), // keySend
                cursor.getBlob(4), // keyReceive
                cursor.getBlob(5), // macSend
                cursor.getBlob(6) // macReceive
        );
        return entity;
    }

    @Override
    public final void readEntity(Cursor cursor, Object obj, int offset) {
        KeyblockKeyEntity entity = (KeyblockKeyEntity) obj;
        // Replaces all seven fields of the given instance from the current row.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setMyPublicKeyId(cursor.getBlob(1));
        entity.setPeerPublicKeyId(cursor.getBlob(2));
        entity.setKeySend(cursor.getBlob(3));
        entity.setKeyReceive(cursor.getBlob(4));
        entity.setMacSend(cursor.getBlob(5));
        entity.setMacReceive(cursor.getBlob(6));
    }

    /**
     * Stores the rowid returned by the insert as the entity's id, since _id is INTEGER PRIMARY
     * KEY.
     */
    @Override
    public final Object updateKeyAfterInsert(Object obj, long rowId) {
        ((KeyblockKeyEntity) obj).setId(rowId);
        return rowId;
    }

    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /**
     * A null id marks an entity that has not been inserted.
     */
    @Override
    public boolean hasKey(Object entity) {
        return ((KeyblockKeyEntity) entity).getId() != null;
    }

    /**
     * Returning true lets greenDAO run updates against existing KEYBLOCK_KEY rows.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
