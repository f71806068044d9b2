/*
 * Persists user profiles in the PROFILE table, one row per JID, mapping eleven columns to
 * ProfileEntity fields for greenDAO. The Properties ordinals 0 to 10, the column order in
 * createTable, the cursor indexes read in both readEntity methods and the bind parameters 1 to 11
 * all follow one sequence, so adding or moving a field means changing all of them together. Only
 * _id and JID are handled specially: JID is NOT NULL and UNIQUE and is read and bound without null
 * checks, while every other column is optional and a null field is stored as SQL NULL. The enabled
 * flag is stored as the integer 1 or 0.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.ProfileEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ProfileEntityDao extends AbstractDao<ProfileEntity, Long> {

    public static final String TABLENAME = "PROFILE";

    /**
     * Properties of entity ProfileEntity.
    */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal equals the column's position in the table and in the cursor, and its bind
         * parameter index is the ordinal plus one, so jid with ordinal 1 binds at parameter 2.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property status = new Property(3, String.class, "status", false, "STATUS");
        public final static Property phone = new Property(4, String.class, "phone", false, "PHONE");
        public final static Property pictureLocalFile = new Property(5, String.class, "pictureLocalFile", false, "PICTURE_LOCAL_FILE");
        public final static Property timestampLastOnline = new Property(6, Long.class, "timestampLastOnline", false, "TIMESTAMP_LAST_ONLINE");
        public final static Property timestampLastSynchronization = new Property(7, Long.class, "timestampLastSynchronization", false, "TIMESTAMP_LAST_SYNCHRONIZATION");
        /**
         * Declared Boolean while the column is INTEGER; readEntity and bindValues do the
         * conversion in both directions.
         */
        public final static Property enabled = new Property(8, Boolean.class, "enabled", false, "ENABLED");
        public final static Property version = new Property(9, Long.class, "version", false, "VERSION");
        public final static Property timeZone = new Property(10, String.class, "timeZone", false, "TIME_ZONE");
    }


    public ProfileEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        // JID being NOT NULL UNIQUE means a second profile with the same JID cannot be inserted;
        // there is no IF NOT EXISTS form, so this must run only when the table is absent.
        db.execSQL("CREATE TABLE " + "\"PROFILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"NICKNAME\" TEXT," + // 2: nickname
                "\"STATUS\" TEXT," + // 3: status
                "\"PHONE\" TEXT," + // 4: phone
                "\"PICTURE_LOCAL_FILE\" TEXT," + // 5: pictureLocalFile
                "\"TIMESTAMP_LAST_ONLINE\" INTEGER," + // 6: timestampLastOnline
                "\"TIMESTAMP_LAST_SYNCHRONIZATION\" INTEGER," + // 7: timestampLastSynchronization
                "\"ENABLED\" INTEGER," + // 8: enabled
                "\"VERSION\" INTEGER," + // 9: version
                "\"TIME_ZONE\" TEXT);"); // 10: timeZone
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        String sql = "DROP TABLE IF EXISTS \"PROFILE\"";
        db.execSQL(sql);
    }

    @Override
    public final Long getKey(ProfileEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final ProfileEntity readEntity(Cursor cursor, int offset) {
        // Columns are read by fixed index 0 to 10, so the cursor must expose them in table order
        // starting at column 0. Only JID, as a NOT NULL column, skips the isNull check.
        ProfileEntity entity = new ProfileEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // jid
            cursor.isNull(2) ? null : cursor.getString(2), // nickname
            cursor.isNull(3) ? null : cursor.getString(3), // status
            cursor.isNull(4) ? null : cursor.getString(4), // phone
            cursor.isNull(5) ? null : cursor.getString(5), // pictureLocalFile
            cursor.isNull(6) ? null : cursor.getLong(6), // timestampLastOnline
            cursor.isNull(7) ? null : cursor.getLong(7), // timestampLastSynchronization
            cursor.isNull(8) ? null : cursor.getShort(8) != 0, // enabled
            cursor.isNull(9) ? null : cursor.getLong(9), // version
            cursor.isNull(10) ? null : cursor.getString(10) // timeZone
        );
        return entity;
    }
     
    @Override
    public final void readEntity(Cursor cursor, ProfileEntity entity, int offset) {
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        // JID is read with no null check because its column is NOT NULL.
        entity.setJid(cursor.getString(1));
        entity.setNickname(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setStatus(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setPhone(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setPictureLocalFile(cursor.isNull(5) ? null : cursor.getString(5));
        entity.setTimestampLastOnline(cursor.isNull(6) ? null : cursor.getLong(6));
        entity.setTimestampLastSynchronization(cursor.isNull(7) ? null : cursor.getLong(7));
        // Any non-zero stored value reads as true, so 1 gives true and 0 gives false; a NULL
        // column gives null rather than false.
        entity.setEnabled(cursor.isNull(8) ? null : cursor.getShort(8) != 0);
        entity.setVersion(cursor.isNull(9) ? null : cursor.getLong(9));
        entity.setTimeZone(cursor.isNull(10) ? null : cursor.getString(10));
     }
    
    @Override
    public final void bindValues(SQLiteStatement stmt, ProfileEntity entity) {
        // Clearing first keeps a reused statement from carrying an earlier profile's values into
        // parameters that this profile leaves unbound, such as a nickname that is now null.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so SQLite assigns the next _id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // JID is bound unconditionally, so the entity must have a non-null jid before it is
        // stored: the column is NOT NULL and Android's SQLiteStatement binding rejects a null
        // string.
        stmt.bindString(2, entity.getJid());
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(5, phone);
        }
 
        String pictureLocalFile = entity.getPictureLocalFile();
        if (pictureLocalFile != null) {
            stmt.bindString(6, pictureLocalFile);
        }
 
        Long timestampLastOnline = entity.getTimestampLastOnline();
        if (timestampLastOnline != null) {
            stmt.bindLong(7, timestampLastOnline);
        }
 
        Long timestampLastSynchronization = entity.getTimestampLastSynchronization();
        if (timestampLastSynchronization != null) {
            stmt.bindLong(8, timestampLastSynchronization);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // Booleans go in as 1 or 0, so the non-zero test in readEntity restores the same
            // value; a null enabled leaves parameter 9 unbound and the column NULL.
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
 
        Long version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(10, version);
        }
 
        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(11, timeZone);
        }
    }

    /**
     * Same bindings as the SQLiteStatement overload above, made through greenDAO's
     * DatabaseStatement; the two must stay in step when a column is added or moved.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, ProfileEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(5, phone);
        }
 
        String pictureLocalFile = entity.getPictureLocalFile();
        if (pictureLocalFile != null) {
            stmt.bindString(6, pictureLocalFile);
        }
 
        Long timestampLastOnline = entity.getTimestampLastOnline();
        if (timestampLastOnline != null) {
            stmt.bindLong(7, timestampLastOnline);
        }
 
        Long timestampLastSynchronization = entity.getTimestampLastSynchronization();
        if (timestampLastSynchronization != null) {
            stmt.bindLong(8, timestampLastSynchronization);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
 
        Long version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(10, version);
        }
 
        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(11, timeZone);
        }
    }

    @Override
    public final Long readKey(Cursor cursor, int offset) {
        // Reads only the _id at column 0, giving null when that column is NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    @Override
    public final Long updateKeyAfterInsert(ProfileEntity entity, long rowId) {
        // Stores the id SQLite generated for the new row in the entity and returns it; an insert
        // that produced rowId 12 leaves the entity's id at 12.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public boolean hasKey(ProfileEntity entity) {
        // An entity without an id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks this entity type as updatable for greenDAO.
        return true;
    }
}
