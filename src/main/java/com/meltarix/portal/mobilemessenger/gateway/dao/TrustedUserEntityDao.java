/*
 * Maps TrustedUserEntity objects to the TRUSTED_USER table for greenDAO's AbstractDao. Each row
 * holds a unique jid text and an optional trustedKeyId blob under an auto-incremented row id. The
 * Properties ordinals, createTable's column order, the bind indexes in both bindValues overloads
 * and the cursor columns in readEntity share one layout, in which the bind index is the ordinal
 * plus one. The id stays null until insert, when updateKeyAfterInsert stores SQLite's row id in
 * the entity.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.TrustedUserEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TrustedUserEntityDao extends AbstractDao {

    public static final String TABLENAME = "TRUSTED_USER";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property trustedKeyId = new Property(2, byte[].class, "trustedKeyId", false, "TRUSTED_KEY_ID");
    }

    public TrustedUserEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        // There is no IF NOT EXISTS option and no index here, so calling this when the table
        // exists fails. JID is NOT NULL UNIQUE, so saving a second entity with the same jid fails.
        db.execSQL("CREATE TABLE \"TRUSTED_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"JID\" TEXT NOT NULL UNIQUE ," + // 1: jid
                "\"TRUSTED_KEY_ID\" BLOB);"); // 2: trustedKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"TRUSTED_USER\"");
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, Object object) {
        TrustedUserEntity entity = (TrustedUserEntity) object;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // jid is bound without a null check, matching its NOT NULL column, so it must be set
        // before saving.
        stmt.bindString(2, entity.getJid());

        byte[] trustedKeyId = entity.getTrustedKeyId();
        if (trustedKeyId != null) {
            // The byte array is stored as a BLOB. A null array is left unbound, and after
            // clearBindings it is stored as NULL.
            stmt.bindBlob(3, trustedKeyId);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object object) {
        TrustedUserEntity entity = (TrustedUserEntity) object;
        // Same bindings as the SQLiteStatement overload, for greenDAO's statement wrapper; the
        // indexes in both must be kept identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getJid());

        byte[] trustedKeyId = entity.getTrustedKeyId();
        if (trustedKeyId != null) {
            stmt.bindBlob(3, trustedKeyId);
        }
    }

    /** @inheritdoc */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Only trustedKeyId and id are null-checked, because jid comes from a NOT NULL column.
        TrustedUserEntity entity = new TrustedUserEntity(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // jid
            cursor.isNull(2) ? null : cursor.getBlob(2) // trustedKeyId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public final void readEntity(Cursor cursor, Object object, int offset) {
        TrustedUserEntity entity = (TrustedUserEntity) object;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setJid(cursor.getString(1));
        entity.setTrustedKeyId(cursor.isNull(2) ? null : cursor.getBlob(2));
    }

    /** @inheritdoc */
    @Override
    public final Object updateKeyAfterInsert(Object object, long rowId) {
        ((TrustedUserEntity) object).setId(rowId);
        // Hands back the new row id after storing it, so getKey and hasKey see the key from then
        // on.
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public final Object getKey(Object object) {
        TrustedUserEntity entity = (TrustedUserEntity) object;
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Object entity) {
        // False for an entity that has not been inserted and was given no id.
        return ((TrustedUserEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
