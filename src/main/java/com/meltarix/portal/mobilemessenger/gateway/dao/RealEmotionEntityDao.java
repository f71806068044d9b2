/*
 * Maps RealEmotionEntity objects to rows of the REAL_EMOTION SQLite table for greenDAO's
 * AbstractDao, which calls these methods during inserts, updates and loads. The Properties
 * ordinals, the column order in createTable, the 1-based bind indexes in both bindValues overloads
 * and the cursor columns read in readKey and readEntity all describe one layout. A column is
 * therefore added or moved by changing all of them together. The id stays null until insert, when
 * updateKeyAfterInsert copies SQLite's row id into the entity; hasKey and getKey report it from
 * then on.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.RealEmotionEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RealEmotionEntityDao extends AbstractDao {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "REAL_EMOTION";

    /**
     * Each Property holds the column's ordinal, Java type, field name, primary-key flag and column
     * name. The ordinal is the cursor column, and the bind index is the ordinal plus one:
     * previewUrl, at 3, is read from column 3 and bound at index 4.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property realEmotionId = new Property(1, String.class, "realEmotionId", false, "REAL_EMOTION_ID");
        public final static Property version = new Property(2, int.class, "version", false, "VERSION");
        public final static Property previewUrl = new Property(3, String.class, "previewUrl", false, "PREVIEW_URL");
        public final static Property bgUrl = new Property(4, String.class, "bgUrl", false, "BG_URL");
        public final static Property fgUrl = new Property(5, String.class, "fgUrl", false, "FG_URL");
        public final static Property textColor = new Property(6, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property shadowColor = new Property(7, String.class, "shadowColor", false, "SHADOW_COLOR");
        public final static Property fgOpacity = new Property(8, float.class, "fgOpacity", false, "FG_OPACITY");
        public final static Property previewFile = new Property(9, String.class, "previewFile", false, "PREVIEW_FILE");
        public final static Property backgroundColor = new Property(10, String.class, "backgroundColor", false, "BACKGROUND_COLOR");
    }

    public RealEmotionEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, both the table statement and the index statement get IF NOT
        // EXISTS, so a repeated call leaves an existing schema as it is. Without it, a second call
        // fails because the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // REAL_EMOTION_ID is NOT NULL UNIQUE, so saving a second entity with the same
        // realEmotionId fails. VERSION and FG_OPACITY are NOT NULL because they hold primitive
        // fields.
        db.execSQL("CREATE TABLE " + constraint + "\"REAL_EMOTION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"REAL_EMOTION_ID\" TEXT NOT NULL UNIQUE ," + // 1: realEmotionId
                "\"VERSION\" INTEGER NOT NULL ," + // 2: version
                "\"PREVIEW_URL\" TEXT," + // 3: previewUrl
                "\"BG_URL\" TEXT," + // 4: bgUrl
                "\"FG_URL\" TEXT," + // 5: fgUrl
                "\"TEXT_COLOR\" TEXT," + // 6: textColor
                "\"SHADOW_COLOR\" TEXT," + // 7: shadowColor
                "\"FG_OPACITY\" REAL NOT NULL ," + // 8: fgOpacity
                "\"PREVIEW_FILE\" TEXT," + // 9: previewFile
                "\"BACKGROUND_COLOR\" TEXT);"); // 10: backgroundColor
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_REAL_EMOTION_REAL_EMOTION_ID" +
                " ON \"REAL_EMOTION\" (\"REAL_EMOTION_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"REAL_EMOTION\"");
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, Object object) {
        RealEmotionEntity entity = (RealEmotionEntity) object;
        // Clearing first makes each parameter skipped below for a null field bind as SQL NULL,
        // instead of keeping a value from the statement's previous use.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so NULL goes into the INTEGER PRIMARY KEY and SQLite
            // assigns the next row id on insert.
            stmt.bindLong(1, id);
        }
        // realEmotionId is bound without a null check, matching its NOT NULL column, so the entity
        // must carry a value before it is saved.
        stmt.bindString(2, entity.getRealEmotionId());
        stmt.bindLong(3, entity.getVersion());

        String previewUrl = entity.getPreviewUrl();
        if (previewUrl != null) {
            stmt.bindString(4, previewUrl);
        }

        String bgUrl = entity.getBgUrl();
        if (bgUrl != null) {
            stmt.bindString(5, bgUrl);
        }

        String fgUrl = entity.getFgUrl();
        if (fgUrl != null) {
            stmt.bindString(6, fgUrl);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(7, textColor);
        }

        String shadowColor = entity.getShadowColor();
        if (shadowColor != null) {
            stmt.bindString(8, shadowColor);
        }
        // The float opacity widens to double for the REAL column; readEntity narrows it back with
        // getFloat.
        stmt.bindDouble(9, entity.getFgOpacity());

        String previewFile = entity.getPreviewFile();
        if (previewFile != null) {
            stmt.bindString(10, previewFile);
        }

        String backgroundColor = entity.getBackgroundColor();
        if (backgroundColor != null) {
            stmt.bindString(11, backgroundColor);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object object) {
        RealEmotionEntity entity = (RealEmotionEntity) object;
        // Repeats the SQLiteStatement overload for greenDAO's own statement wrapper. The bind
        // indexes of the two overloads have to stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
        stmt.bindString(2, entity.getRealEmotionId());
        stmt.bindLong(3, entity.getVersion());

        String previewUrl = entity.getPreviewUrl();
        if (previewUrl != null) {
            stmt.bindString(4, previewUrl);
        }

        String bgUrl = entity.getBgUrl();
        if (bgUrl != null) {
            stmt.bindString(5, bgUrl);
        }

        String fgUrl = entity.getFgUrl();
        if (fgUrl != null) {
            stmt.bindString(6, fgUrl);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(7, textColor);
        }

        String shadowColor = entity.getShadowColor();
        if (shadowColor != null) {
            stmt.bindString(8, shadowColor);
        }
        // fgOpacity
        stmt.bindDouble(9, entity.getFgOpacity());

        String previewFile = entity.getPreviewFile();
        if (previewFile != null) {
            stmt.bindString(10, previewFile);
        }

        String backgroundColor = entity.getBackgroundColor();
        if (backgroundColor != null) {
            stmt.bindString(11, backgroundColor);
        }
    }

    /** @inheritdoc */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        // The key comes from column 0, the _id column, and is checked with isNull so that a
        // missing id becomes null rather than a number.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order. realEmotionId, version and fgOpacity are
        // read without isNull checks because their columns are NOT NULL.
        RealEmotionEntity entity = new RealEmotionEntity(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // realEmotionId
            cursor.getInt(2), // version
            cursor.isNull(3) ? null : cursor.getString(3), // previewUrl
            cursor.isNull(4) ? null : cursor.getString(4), // bgUrl
            cursor.isNull(5) ? null : cursor.getString(5), // fgUrl
            cursor.isNull(6) ? null : cursor.getString(6), // textColor
            cursor.isNull(7) ? null : cursor.getString(7), // shadowColor
            cursor.getFloat(8), // fgOpacity
            cursor.isNull(9) ? null : cursor.getString(9), // previewFile
            cursor.isNull(10) ? null : cursor.getString(10) // backgroundColor
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public final void readEntity(Cursor cursor, Object object, int offset) {
        // Overwrites every field of an existing entity from the current row, with the same column
        // indexes and null handling as the constructing readEntity.
        RealEmotionEntity entity = (RealEmotionEntity) object;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setRealEmotionId(cursor.getString(1));
        entity.setVersion(cursor.getInt(2));
        entity.setPreviewUrl(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setBgUrl(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setFgUrl(cursor.isNull(5) ? null : cursor.getString(5));
        entity.setTextColor(cursor.isNull(6) ? null : cursor.getString(6));
        entity.setShadowColor(cursor.isNull(7) ? null : cursor.getString(7));
        entity.setFgOpacity(cursor.getFloat(8));
        entity.setPreviewFile(cursor.isNull(9) ? null : cursor.getString(9));
        entity.setBackgroundColor(cursor.isNull(10) ? null : cursor.getString(10));
    }

    /** @inheritdoc */
    @Override
    public final Object updateKeyAfterInsert(Object object, long rowId) {
        ((RealEmotionEntity) object).setId(rowId);
        // Returns the row id after the setter stores it, so the caller and the entity hold the
        // same key.
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public final Object getKey(Object object) {
        RealEmotionEntity entity = (RealEmotionEntity) object;
        // A null entity yields null rather than a cast or dereference failure.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Object entity) {
        // True once an id is present, whether the caller set it or updateKeyAfterInsert wrote it;
        // a fresh entity with a null id reports false.
        return ((RealEmotionEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks this entity type as updateable for the base DAO, which relies on
        // the setters called in updateKeyAfterInsert and the in-place readEntity.
        return true;
    }
}
