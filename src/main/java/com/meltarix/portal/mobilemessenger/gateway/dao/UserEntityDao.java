/*
 * Maps UserEntity objects to rows of the USERS table and back. The Properties ordinals fix each
 * field's position: the field with ordinal n is bound to statement parameter n+1 by bindValues and
 * read from cursor column n by readEntity. The CREATE TABLE column order, the Properties list and
 * all four read and bind methods must therefore change together. After an insert with a null id,
 * updateKeyAfterInsert copies SQLite's new row id into the entity, and getKey and hasKey then
 * report that id.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.UserEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

/**
 * DAO for table "USERS".
 */
public class UserEntityDao extends org.greenrobot.greendao.AbstractDao {

    public static final String TABLENAME = "USERS";

    /**
     * Properties of entity UserEntity.
    */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property rawContactId = new Property(1, String.class, "rawContactId", false, "RAW_CONTACT_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property contactImageUri = new Property(3, String.class, "contactImageUri", false, "CONTACT_IMAGE_URI");
        public final static Property starred = new Property(4, Boolean.class, "starred", false, "STARRED");
        public final static Property timesContacted = new Property(5, Integer.class, "timesContacted", false, "TIMES_CONTACTED");
        public final static Property numPhoneNumbers = new Property(6, Integer.class, "numPhoneNumbers", false, "NUM_PHONE_NUMBERS");
    }


    public UserEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // on an existing table; with false, an existing USERS table makes it throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // RAW_CONTACT_ID is UNIQUE, so a second row with the same non-null value violates the
        // constraint, while any number of rows may hold NULL there.
        db.execSQL("CREATE TABLE " + constraint + "\"USERS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RAW_CONTACT_ID\" TEXT UNIQUE ," + // 1: rawContactId
                "\"NAME\" TEXT," + // 2: name
                "\"CONTACT_IMAGE_URI\" TEXT," + // 3: contactImageUri
                "\"STARRED\" INTEGER," + // 4: starred
                "\"TIMES_CONTACTED\" INTEGER," + // 5: timesContacted
                "\"NUM_PHONE_NUMBERS\" INTEGER);"); // 6: numPhoneNumbers
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        String sql = "DROP TABLE IF EXISTS \"USERS\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Object o) {
        UserEntity entity = (UserEntity) o;
        // Clearing first resets every parameter to NULL, so a field skipped below because it is
        // null is stored as NULL instead of keeping a value bound for an earlier entity on a
        // reused statement.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, and the INTEGER PRIMARY KEY AUTOINCREMENT column then
        // receives a fresh row id from SQLite.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String rawContactId = entity.getRawContactId();
        if (rawContactId != null) {
            stmt.bindString(2, rawContactId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String contactImageUri = entity.getContactImageUri();
        if (contactImageUri != null) {
            stmt.bindString(4, contactImageUri);
        }
 
        Boolean starred = entity.getStarred();
        if (starred != null) {
            // Booleans are stored as 1 or 0 in the INTEGER column, and readEntity turns any
            // nonzero value back into true, so true is written as 1 and read back as true.
            stmt.bindLong(5, starred ? 1L: 0L);
        }
 
        Integer timesContacted = entity.getTimesContacted();
        if (timesContacted != null) {
            stmt.bindLong(6, timesContacted);
        }
 
        Integer numPhoneNumbers = entity.getNumPhoneNumbers();
        if (numPhoneNumbers != null) {
            stmt.bindLong(7, numPhoneNumbers);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Object o) {
        UserEntity entity = (UserEntity) o;
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String rawContactId = entity.getRawContactId();
        if (rawContactId != null) {
            stmt.bindString(2, rawContactId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String contactImageUri = entity.getContactImageUri();
        if (contactImageUri != null) {
            stmt.bindString(4, contactImageUri);
        }
 
        Boolean starred = entity.getStarred();
        if (starred != null) {
            stmt.bindLong(5, starred ? 1L: 0L);
        }
 
        Integer timesContacted = entity.getTimesContacted();
        if (timesContacted != null) {
            stmt.bindLong(6, timesContacted);
        }
 
        Integer numPhoneNumbers = entity.getNumPhoneNumbers();
        if (numPhoneNumbers != null) {
            stmt.bindLong(7, numPhoneNumbers);
        }
    }

    /** Reads the primary key from the current cursor row. */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        // Column 0 holds _id; a NULL there yields a null key rather than 0.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    /** Creates an entity from the current cursor row. */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because the primitive cursor getters cannot
        // return null. For example, a NULL TIMES_CONTACTED becomes a null timesContacted, not 0.
        UserEntity entity = new UserEntity(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getString(1), // rawContactId
            cursor.isNull(2) ? null : cursor.getString(2), // name
            cursor.isNull(3) ? null : cursor.getString(3), // contactImageUri
            cursor.isNull(4) ? null : cursor.getShort(4) != 0, // starred
            cursor.isNull(5) ? null : cursor.getInt(5), // timesContacted
            cursor.isNull(6) ? null : cursor.getInt(6) // numPhoneNumbers
        );
        return entity;
    }
     
    /** Fills an existing entity from the current cursor row. */
    @Override
    public final void readEntity(Cursor cursor, Object o, int offset) {
        // Overwrites every field of an existing entity, id included, from the same columns the
        // constructor form uses, so an object can be refreshed in place.
        UserEntity entity = (UserEntity) o;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setRawContactId(cursor.isNull(1) ? null : cursor.getString(1));
        entity.setName(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setContactImageUri(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setStarred(cursor.isNull(4) ? null : cursor.getShort(4) != 0);
        entity.setTimesContacted(cursor.isNull(5) ? null : cursor.getInt(5));
        entity.setNumPhoneNumbers(cursor.isNull(6) ? null : cursor.getInt(6));
     }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    public final Object updateKeyAfterInsert(Object o, long rowId) {
        UserEntity entity = (UserEntity) o;
        // Runs after an insert; rowId is SQLite's row id, which for this INTEGER PRIMARY KEY table
        // is the same number as _id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public final Object getKey(Object o) {
        UserEntity entity = (UserEntity) o;
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Object entity) {
        // Unlike getKey, this casts and dereferences directly, so the argument must not be null;
        // false means the entity has no id yet.
        return ((UserEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true because UserEntity has a setter for every column, which the in-place
        // readEntity above relies on.
        return true;
    }
}
