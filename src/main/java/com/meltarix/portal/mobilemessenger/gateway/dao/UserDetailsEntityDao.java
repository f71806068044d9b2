/*
 * Maps UserDetailsEntity objects (contact identifiers, a sent-to-server flag and three optional
 * numeric ids) to the USER_DETAILS table for greenDAO's AbstractDao. The Properties ordinals,
 * createTable's column order, the 1-based bind indexes of both bindValues overloads and the cursor
 * columns in readEntity describe one layout and must change together. Every column other than _id
 * and SENT_TO_SERVER may be NULL, so each such field is bound only when present and read back with
 * an isNull check, while the boolean is stored as 1 or 0. The id is null until insert, when
 * updateKeyAfterInsert writes SQLite's row id into the entity.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.UserDetailsEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UserDetailsEntityDao extends AbstractDao {

    public static final String TABLENAME = "USER_DETAILS";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property rawContactId = new Property(1, String.class, "rawContactId", false, "RAW_CONTACT_ID");
        public final static Property phoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property mailAddress = new Property(3, String.class, "mailAddress", false, "MAIL_ADDRESS");
        public final static Property jid = new Property(4, String.class, "jid", false, "JID");
        public final static Property profileImageUri = new Property(5, String.class, "profileImageUri", false, "PROFILE_IMAGE_URI");
        /**
         * The boolean maps to an INTEGER column, which bindValues fills with 1 or 0.
         */
        public final static Property sentToServer = new Property(6, boolean.class, "sentToServer", false, "SENT_TO_SERVER");
        /**
         * The boxed Long lets a missing value map to NULL rather than 0, as do the two key ids
         * below.
         */
        public final static Property syncVersion = new Property(7, Long.class, "syncVersion", false, "SYNC_VERSION");
        public final static Property currentPublicKeyId = new Property(8, Long.class, "currentPublicKeyId", false, "CURRENT_PUBLIC_KEY_ID");
        public final static Property currentKeyblockKeyId = new Property(9, Long.class, "currentKeyblockKeyId", false, "CURRENT_KEYBLOCK_KEY_ID");
    }

    public UserDetailsEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, IF NOT EXISTS is added to both the table statement and the index
        // statement, so a repeated call leaves an existing schema as it is.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // PHONE_NUMBER, MAIL_ADDRESS and JID are each UNIQUE but nullable. SQLite treats NULLs as
        // distinct, so many rows may lack a phone number, while two rows with the same non-null
        // number cannot both be stored.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_DETAILS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RAW_CONTACT_ID\" TEXT," + // 1: rawContactId
                "\"PHONE_NUMBER\" TEXT UNIQUE ," + // 2: phoneNumber
                "\"MAIL_ADDRESS\" TEXT UNIQUE ," + // 3: mailAddress
                "\"JID\" TEXT UNIQUE ," + // 4: jid
                "\"PROFILE_IMAGE_URI\" TEXT," + // 5: profileImageUri
                "\"SENT_TO_SERVER\" INTEGER NOT NULL ," + // 6: sentToServer
                "\"SYNC_VERSION\" INTEGER," + // 7: syncVersion
                "\"CURRENT_PUBLIC_KEY_ID\" INTEGER," + // 8: currentPublicKeyId
                "\"CURRENT_KEYBLOCK_KEY_ID\" INTEGER);"); // 9: currentKeyblockKeyId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_USER_DETAILS_RAW_CONTACT_ID" +
                " ON \"USER_DETAILS\" (\"RAW_CONTACT_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"USER_DETAILS\"");
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, Object object) {
        UserDetailsEntity entity = (UserDetailsEntity) object;
        // Clearing the bindings first turns each field skipped for null into SQL NULL, instead of
        // a value left from the statement's previous use.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound id inserts NULL into the INTEGER PRIMARY KEY, so SQLite assigns the next
            // row id.
            stmt.bindLong(1, id);
        }

        String rawContactId = entity.getRawContactId();
        if (rawContactId != null) {
            stmt.bindString(2, rawContactId);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String mailAddress = entity.getMailAddress();
        if (mailAddress != null) {
            stmt.bindString(4, mailAddress);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }

        String profileImageUri = entity.getProfileImageUri();
        if (profileImageUri != null) {
            stmt.bindString(6, profileImageUri);
        }
        // true becomes 1 and false 0, matching the NOT NULL INTEGER column.
        stmt.bindLong(7, entity.getSentToServer() ? 1L : 0L);

        Long syncVersion = entity.getSyncVersion();
        if (syncVersion != null) {
            // A null syncVersion stays unbound and is stored as NULL, which readEntity turns back
            // into null rather than 0.
            stmt.bindLong(8, syncVersion);
        }

        Long currentPublicKeyId = entity.getCurrentPublicKeyId();
        if (currentPublicKeyId != null) {
            stmt.bindLong(9, currentPublicKeyId);
        }

        Long currentKeyblockKeyId = entity.getCurrentKeyblockKeyId();
        if (currentKeyblockKeyId != null) {
            stmt.bindLong(10, currentKeyblockKeyId);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object object) {
        UserDetailsEntity entity = (UserDetailsEntity) object;
        // Same bindings as the SQLiteStatement overload, for greenDAO's statement wrapper; the
        // indexes in both must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }

        String rawContactId = entity.getRawContactId();
        if (rawContactId != null) {
            stmt.bindString(2, rawContactId);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String mailAddress = entity.getMailAddress();
        if (mailAddress != null) {
            stmt.bindString(4, mailAddress);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }

        String profileImageUri = entity.getProfileImageUri();
        if (profileImageUri != null) {
            stmt.bindString(6, profileImageUri);
        }
        stmt.bindLong(7, entity.getSentToServer() ? 1L: 0L);

        Long syncVersion = entity.getSyncVersion();
        if (syncVersion != null) {
            stmt.bindLong(8, syncVersion.longValue());
        }

        Long currentPublicKeyId = entity.getCurrentPublicKeyId();
        if (currentPublicKeyId != null) {
            stmt.bindLong(9, currentPublicKeyId.longValue());
        }

        Long currentKeyblockKeyId = entity.getCurrentKeyblockKeyId();
        if (currentKeyblockKeyId != null) {
            stmt.bindLong(10, currentKeyblockKeyId.longValue());
        }
    }

    /** @inheritdoc */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        // Reads the key from column 0 with an isNull check, so an absent id yields null.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order. sentToServer is the only field read
        // without isNull, and any non-zero value counts as true: 1 gives true and 0 gives false.
        UserDetailsEntity entity = new UserDetailsEntity(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getString(1), // rawContactId
            cursor.isNull(2) ? null : cursor.getString(2), // phoneNumber
            cursor.isNull(3) ? null : cursor.getString(3), // mailAddress
            cursor.isNull(4) ? null : cursor.getString(4), // jid
            cursor.isNull(5) ? null : cursor.getString(5), // profileImageUri
            cursor.getShort(6) != 0, // sentToServer
            cursor.isNull(7) ? null : cursor.getLong(7), // syncVersion
            cursor.isNull(8) ? null : cursor.getLong(8), // currentPublicKeyId
            cursor.isNull(9) ? null : cursor.getLong(9) // currentKeyblockKeyId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public final void readEntity(Cursor cursor, Object object, int offset) {
        // Refreshes an existing entity in place from the current row, with the same column indexes
        // and null handling as the constructing readEntity.
        UserDetailsEntity entity = (UserDetailsEntity) object;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setRawContactId(cursor.isNull(1) ? null : cursor.getString(1));
        entity.setPhoneNumber(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setMailAddress(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setJid(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setProfileImageUri(cursor.isNull(5) ? null : cursor.getString(5));
        entity.setSentToServer(cursor.getShort(6) != 0);
        entity.setSyncVersion(cursor.isNull(7) ? null : cursor.getLong(7));
        entity.setCurrentPublicKeyId(cursor.isNull(8) ? null : cursor.getLong(8));
        entity.setCurrentKeyblockKeyId(cursor.isNull(9) ? null : cursor.getLong(9));
    }

    /** @inheritdoc */
    @Override
    public final Object updateKeyAfterInsert(Object object, long rowId) {
        ((UserDetailsEntity) object).setId(rowId);
        // Returns the row id after storing it in the entity, so later getKey and hasKey calls see
        // the saved key.
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public final Object getKey(Object object) {
        UserDetailsEntity entity = (UserDetailsEntity) object;
        // A null entity yields null rather than a dereference failure.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Object entity) {
        // True once an id has been set by the caller or by updateKeyAfterInsert.
        return ((UserDetailsEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks this entity type as updateable for the base DAO, which relies on
        // the setters used above.
        return true;
    }
}
