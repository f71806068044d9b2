/*
 * Maps KeyblockEntity objects to rows of the KEYBLOCK table through greenDAO's AbstractDao, using
 * the same write, read and key flow as the other DAOs. createTable builds the table, a unique
 * constraint on KEYBLOCK_ID, and an index on the pair of public key ids. Either bindValues
 * overload writes the fifteen fields in column order; blobs and strings are bound directly,
 * integers through bindLong, and booleans as 0 or 1. readEntity reverses that mapping, turning
 * NULL columns into null wrappers. The _id column, assigned on insert, is the entity key.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.KeyblockEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class KeyblockEntityDao extends org.greenrobot.greendao.AbstractDao {

    public static final String TABLENAME = "KEYBLOCK";

    /**
     * Properties of entity KeyblockEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is both the column position read by readEntity and, plus one, the parameter
         * index in bindValues. For example, PeerJid (ordinal 4) is read at cursor index 4 and
         * bound at parameter 5. Changing the order requires editing createTable, both bindValues
         * overloads and both readEntity methods together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property KeyblockId = new Property(1, byte[].class, "keyblockId", false, "KEYBLOCK_ID");
        public final static Property MyPublicKeyId = new Property(2, byte[].class, "myPublicKeyId", false, "MY_PUBLIC_KEY_ID");
        public final static Property PeerPublicKeyId = new Property(3, byte[].class, "peerPublicKeyId", false, "PEER_PUBLIC_KEY_ID");
        public final static Property PeerJid = new Property(4, String.class, "peerJid", false, "PEER_JID");
        public final static Property Key = new Property(5, byte[].class, "key", false, "KEY");
        public final static Property Mac = new Property(6, byte[].class, "mac", false, "MAC");
        public final static Property UsageCount = new Property(7, Integer.class, "usageCount", false, "USAGE_COUNT");
        /**
         * SentToPeer is a Boolean wrapper, so it has three states, stored as NULL, 1 or 0.
         * SentByMe is a primitive boolean, and its column is NOT NULL.
         */
        public final static Property SentToPeer = new Property(8, Boolean.class, "sentToPeer", false, "SENT_TO_PEER");
        public final static Property SentByMe = new Property(9, boolean.class, "sentByMe", false, "SENT_BY_ME");
        public final static Property CreatedTimestamp = new Property(10, Long.class, "createdTimestamp", false, "CREATED_TIMESTAMP");
        public final static Property EncryptedDataId = new Property(11, Long.class, "encryptedDataId", false, "ENCRYPTED_DATA_ID");
        public final static Property ReceiversHash = new Property(12, Long.class, "receiversHash", false, "RECEIVERS_HASH");
        public final static Property ReceiverCount = new Property(13, Integer.class, "receiverCount", false, "RECEIVER_COUNT");
        public final static Property ReceiverPublicKeyIdsHash = new Property(14, Long.class, "receiverPublicKeyIdsHash", false, "RECEIVER_PUBLIC_KEY_IDS_HASH");
    }

    public KeyblockEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db) {
        // KEYBLOCK_ID is NOT NULL UNIQUE, so inserting a second row with an equal id blob fails
        // with a constraint error. Every other column except _id and SENT_BY_ME accepts NULL,
        // matching the wrapper and array types in Properties.
        db.execSQL("CREATE TABLE " + //
                "\"KEYBLOCK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEYBLOCK_ID\" BLOB NOT NULL UNIQUE ," + // 1: keyblockId
                "\"MY_PUBLIC_KEY_ID\" BLOB," + // 2: myPublicKeyId
                "\"PEER_PUBLIC_KEY_ID\" BLOB," + // 3: peerPublicKeyId
                "\"PEER_JID\" TEXT," + // 4: peerJid
                "\"KEY\" BLOB," + // 5: key
                "\"MAC\" BLOB," + // 6: mac
                "\"USAGE_COUNT\" INTEGER," + // 7: usageCount
                "\"SENT_TO_PEER\" INTEGER," + // 8: sentToPeer
                "\"SENT_BY_ME\" INTEGER NOT NULL ," + // 9: sentByMe
                "\"CREATED_TIMESTAMP\" INTEGER," + // 10: createdTimestamp
                "\"ENCRYPTED_DATA_ID\" INTEGER," + // 11: encryptedDataId
                "\"RECEIVERS_HASH\" INTEGER," + // 12: receiversHash
                "\"RECEIVER_COUNT\" INTEGER," + // 13: receiverCount
                "\"RECEIVER_PUBLIC_KEY_IDS_HASH\" INTEGER);"); // 14: receiverPublicKeyIdsHash
        db.execSQL("CREATE INDEX " + ("IDX_KEYBLOCK_KEYBLOCK_ID ON \"KEYBLOCK\" (\"KEYBLOCK_ID\");"));
        // This composite index serves lookups by the pair of own and peer public key ids. It is
        // not unique, so many keyblocks may share the same pair.
        db.execSQL("CREATE INDEX " + ("IDX_KEYBLOCK_MY_PUBLIC_KEY_ID_PEER_PUBLIC_KEY_ID ON \"KEYBLOCK\" (\"MY_PUBLIC_KEY_ID\",\"PEER_PUBLIC_KEY_ID\");"));
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"KEYBLOCK\"");
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Object obj) {
        KeyblockEntity entity = (KeyblockEntity) obj;
        // Clearing first means that every nullable field skipped below is written as NULL, instead
        // of keeping a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // keyblockId is bound without a null check, so callers must set it before insert or
        // update; its column is also NOT NULL.
        stmt.bindBlob(2, entity.getKeyblockId());

        byte[] myPublicKeyId = entity.getMyPublicKeyId();
        if (myPublicKeyId != null) {
            stmt.bindBlob(3, myPublicKeyId);
        }

        byte[] peerPublicKeyId = entity.getPeerPublicKeyId();
        if (peerPublicKeyId != null) {
            stmt.bindBlob(4, peerPublicKeyId);
        }

        String peerJid = entity.getPeerJid();
        if (peerJid != null) {
            stmt.bindString(5, peerJid);
        }

        byte[] key = entity.getKey();
        if (key != null) {
            stmt.bindBlob(6, key);
        }

        byte[] mac = entity.getMac();
        if (mac != null) {
            stmt.bindBlob(7, mac);
        }

        Integer usageCount = entity.getUsageCount();
        if (usageCount != null) {
            stmt.bindLong(8, usageCount);
        }

        Boolean sentToPeer = entity.getSentToPeer();
        if (sentToPeer != null) {
            // Booleans are stored as integers: true becomes 1 and false becomes 0. A null
            // sentToPeer is left unbound and is therefore stored as NULL.
            stmt.bindLong(9, sentToPeer ? 1L : 0L);
        }
        // sentByMe is primitive and is always bound, because its column is NOT NULL.
        stmt.bindLong(10, entity.getSentByMe() ? 1L : 0L);

        Long createdTimestamp = entity.getCreatedTimestamp();
        if (createdTimestamp != null) {
            stmt.bindLong(11, createdTimestamp);
        }

        Long encryptedDataId = entity.getEncryptedDataId();
        if (encryptedDataId != null) {
            stmt.bindLong(12, encryptedDataId);
        }

        Long receiversHash = entity.getReceiversHash();
        if (receiversHash != null) {
            stmt.bindLong(13, receiversHash);
        }

        Integer receiverCount = entity.getReceiverCount();
        if (receiverCount != null) {
            stmt.bindLong(14, receiverCount);
        }

        Long receiverPublicKeyIdsHash = entity.getReceiverPublicKeyIdsHash();
        if (receiverPublicKeyIdsHash != null) {
            stmt.bindLong(15, receiverPublicKeyIdsHash);
        }
    }

    /**
     * Performs the same binding as the SQLiteStatement overload above, so both must be kept in
     * step when a column changes.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object obj) {
        KeyblockEntity entity = (KeyblockEntity) obj;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindBlob(2, entity.getKeyblockId());

        byte[] myPublicKeyId = entity.getMyPublicKeyId();
        if (myPublicKeyId != null) {
            stmt.bindBlob(3, myPublicKeyId);
        }

        byte[] peerPublicKeyId = entity.getPeerPublicKeyId();
        if (peerPublicKeyId != null) {
            stmt.bindBlob(4, peerPublicKeyId);
        }

        String peerJid = entity.getPeerJid();
        if (peerJid != null) {
            stmt.bindString(5, peerJid);
        }

        byte[] key = entity.getKey();
        if (key != null) {
            stmt.bindBlob(6, key);
        }

        byte[] mac = entity.getMac();
        if (mac != null) {
            stmt.bindBlob(7, mac);
        }

        Integer usageCount = entity.getUsageCount();
        if (usageCount != null) {
            stmt.bindLong(8, usageCount);
        }

        Boolean sentToPeer = entity.getSentToPeer();
        if (sentToPeer != null) {
            stmt.bindLong(9, sentToPeer ? 1L : 0L);
        }
        stmt.bindLong(10, entity.getSentByMe() ? 1L : 0L);

        Long createdTimestamp = entity.getCreatedTimestamp();
        if (createdTimestamp != null) {
            stmt.bindLong(11, createdTimestamp);
        }

        Long encryptedDataId = entity.getEncryptedDataId();
        if (encryptedDataId != null) {
            stmt.bindLong(12, encryptedDataId);
        }

        Long receiversHash = entity.getReceiversHash();
        if (receiversHash != null) {
            stmt.bindLong(13, receiversHash);
        }

        Integer receiverCount = entity.getReceiverCount();
        if (receiverCount != null) {
            stmt.bindLong(14, receiverCount);
        }

        Long receiverPublicKeyIdsHash = entity.getReceiverPublicKeyIdsHash();
        if (receiverPublicKeyIdsHash != null) {
            stmt.bindLong(15, receiverPublicKeyIdsHash);
        }
    }

    @Override
    public final Object getKey(Object obj) {
        KeyblockEntity entity = (KeyblockEntity) obj;
        // A null entity gives a null key rather than failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. Every column except keyblockId and sentByMe
        // is checked with isNull, so NULL comes back as null. Booleans are read with getShort and
        // compared with zero, so any nonzero stored value reads as true.
        KeyblockEntity entity = new KeyblockEntity( //
                cursor.isNull(0) ? null : cursor.getLong(0), // id
                cursor.getBlob(1), // keyblockId
                cursor.isNull(2) ? null : cursor.getBlob(2), // myPublicKeyId
                cursor.isNull(3) ? null : cursor.getBlob(3), // peerPublicKeyId
                cursor.isNull(4) ? null : cursor.getString(4), // peerJid
                cursor.isNull(5) ? null : cursor.getBlob(5), // key
                cursor.isNull(6) ? null : cursor.getBlob(6), // mac
                cursor.isNull(7) ? null : cursor.getInt(7), // usageCount
                cursor.isNull(8) ? null : cursor.getShort(8) != 0, // sentToPeer
                cursor.getShort(9) != 0, // sentByMe
                cursor.isNull(10) ? null : cursor.getLong(10), // createdTimestamp
                cursor.isNull(11) ? null : cursor.getLong(11), // encryptedDataId
                cursor.isNull(12) ? null : cursor.getLong(12), // receiversHash
                cursor.isNull(13) ? null : cursor.getInt(13), // receiverCount
                cursor.isNull(14) ? null : cursor.getLong(14) // receiverPublicKeyIdsHash
        );
        return entity;
    }

    @Override
    public final void readEntity(Cursor cursor, Object obj, int offset) {
        KeyblockEntity entity = (KeyblockEntity) obj;
        // Overwrites all fifteen fields of the given instance from the current cursor row, so
        // every one of them is replaced.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setKeyblockId(cursor.getBlob(1));
        entity.setMyPublicKeyId(cursor.isNull(2) ? null : cursor.getBlob(2));
        entity.setPeerPublicKeyId(cursor.isNull(3) ? null : cursor.getBlob(3));
        entity.setPeerJid(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setKey(cursor.isNull(5) ? null : cursor.getBlob(5));
        entity.setMac(cursor.isNull(6) ? null : cursor.getBlob(6));
        entity.setUsageCount(cursor.isNull(7) ? null : cursor.getInt(7));
        // A NULL sentToPeer stays null, and any nonzero value counts as true, mirroring how
        // bindValues stores it.
        entity.setSentToPeer(cursor.isNull(8) ? null : cursor.getShort(8) != 0);
        entity.setSentByMe(cursor.getShort(9) != 0);
        entity.setCreatedTimestamp(cursor.isNull(10) ? null : cursor.getLong(10));
        entity.setEncryptedDataId(cursor.isNull(11) ? null : cursor.getLong(11));
        entity.setReceiversHash(cursor.isNull(12) ? null : cursor.getLong(12));
        entity.setReceiverCount(cursor.isNull(13) ? null : cursor.getInt(13));
        entity.setReceiverPublicKeyIdsHash(cursor.isNull(14) ? null : cursor.getLong(14));
    }

    /**
     * Copies the rowid produced by the insert into the entity's id; because _id is INTEGER PRIMARY
     * KEY, the two are the same value.
     */
    @Override
    public final Object updateKeyAfterInsert(Object obj, long rowId) {
        ((KeyblockEntity) obj).setId(rowId);
        return rowId;
    }

    /**
     * Reads only the _id column and returns null when it is NULL.
     */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /**
     * An entity with a null id is treated as not yet stored.
     */
    @Override
    public boolean hasKey(Object entity) {
        return ((KeyblockEntity) entity).getId() != null;
    }

    /**
     * Returning true allows greenDAO to update existing KEYBLOCK rows.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
