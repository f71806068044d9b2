/*
 * Maps HistoryLogEntryEntity objects to rows of the HISTORY_LOG_ENTRY SQLite table through
 * greenDAO's AbstractDao. The static createTable and dropTable methods manage the table and its
 * two indexes. On writes, either bindValues overload copies entity fields into statement
 * parameters. On reads, readEntity builds or refreshes an entity from cursor columns. The key
 * methods treat the autoincrement _id as the identity, which is filled in after insert. Property
 * ordinals, column positions in createTable, cursor indexes and bind indexes all follow one shared
 * order.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.HistoryLogEntryEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class HistoryLogEntryEntityDao extends org.greenrobot.greendao.AbstractDao {

    public static final String TABLENAME = "HISTORY_LOG_ENTRY";

    /**
     * Properties of entity HistoryLogEntryEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in createTable and the cursor index used by
         * readEntity. The bind parameter is the ordinal plus one, so SyncNumber (ordinal 1) binds
         * at parameter 2. Reordering here means changing all of these together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SyncNumber = new Property(1, long.class, "syncNumber", false, "SYNC_NUMBER");
        public final static Property LastArchiveId = new Property(2, String.class, "lastArchiveId", false, "LAST_ARCHIVE_ID");
        public final static Property ClientTimestamp = new Property(3, long.class, "clientTimestamp", false, "CLIENT_TIMESTAMP");
        /**
         * ServerTimestamp is a Long wrapper, so it can be null, matching the nullable
         * SERVER_TIMESTAMP column. The fields typed as primitive long map to NOT NULL columns.
         */
        public final static Property ServerTimestamp = new Property(4, Long.class, "serverTimestamp", false, "SERVER_TIMESTAMP");
        public final static Property Duration = new Property(5, long.class, "duration", false, "DURATION");
        public final static Property MessagesStored = new Property(6, long.class, "messagesStored", false, "MESSAGES_STORED");
    }

    public HistoryLogEntryEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db) {
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. SYNC_NUMBER is UNIQUE,
        // so inserting a second entry with an existing sync number fails with a constraint error.
        db.execSQL("CREATE TABLE " + //
                "\"HISTORY_LOG_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYNC_NUMBER\" INTEGER NOT NULL UNIQUE ," + // 1: syncNumber
                "\"LAST_ARCHIVE_ID\" TEXT," + // 2: lastArchiveId
                "\"CLIENT_TIMESTAMP\" INTEGER NOT NULL ," + // 3: clientTimestamp
                "\"SERVER_TIMESTAMP\" INTEGER," + // 4: serverTimestamp
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"MESSAGES_STORED\" INTEGER NOT NULL );"); // 6: messagesStored
        db.execSQL("CREATE INDEX " + ("IDX_HISTORY_LOG_ENTRY_SYNC_NUMBER ON \"HISTORY_LOG_ENTRY\" (\"SYNC_NUMBER\");"));
        db.execSQL("CREATE INDEX " + ("IDX_HISTORY_LOG_ENTRY_LAST_ARCHIVE_ID ON \"HISTORY_LOG_ENTRY\" (\"LAST_ARCHIVE_ID\");"));
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        db.execSQL("DROP TABLE IF EXISTS \"HISTORY_LOG_ENTRY\"");
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Object obj) {
        HistoryLogEntryEntity entity = (HistoryLogEntryEntity) obj;
        // Clearing first means a nullable field that is skipped below is written as NULL, rather
        // than keeping the value bound for a previous entity on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite picks the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSyncNumber());

        String lastArchiveId = entity.getLastArchiveId();
        if (lastArchiveId != null) {
            stmt.bindString(3, lastArchiveId);
        }
        stmt.bindLong(4, entity.getClientTimestamp());

        Long serverTimestamp = entity.getServerTimestamp();
        if (serverTimestamp != null) {
            stmt.bindLong(5, serverTimestamp);
        }
        stmt.bindLong(6, entity.getDuration());
        stmt.bindLong(7, entity.getMessagesStored());
    }

    /**
     * Performs the same mapping as the SQLiteStatement overload above, so any change to one must
     * be made to both.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object obj) {
        HistoryLogEntryEntity entity = (HistoryLogEntryEntity) obj;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSyncNumber());

        String lastArchiveId = entity.getLastArchiveId();
        if (lastArchiveId != null) {
            stmt.bindString(3, lastArchiveId);
        }
        stmt.bindLong(4, entity.getClientTimestamp());

        Long serverTimestamp = entity.getServerTimestamp();
        if (serverTimestamp != null) {
            stmt.bindLong(5, serverTimestamp);
        }
        stmt.bindLong(6, entity.getDuration());
        stmt.bindLong(7, entity.getMessagesStored());
    }

    @Override
    public final Object getKey(Object obj) {
        HistoryLogEntryEntity entity = (HistoryLogEntryEntity) obj;
        // A null entity yields a null key instead of a ClassCastException or NullPointerException.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, so a NULL comes back as null rather than
        // as a number such as 0.
        HistoryLogEntryEntity entity = new HistoryLogEntryEntity( //
                cursor.isNull(0) ? null : cursor.getLong(0), // id
                cursor.getLong(1), // syncNumber
                cursor.isNull(2) ? null : cursor.getString(2), // lastArchiveId
                cursor.getLong(3), // clientTimestamp
                cursor.isNull(4) ? null : cursor.getLong(4), // serverTimestamp
                cursor.getLong(5), // duration
                cursor.getLong(6) // messagesStored
        );
        return entity;
    }

    @Override
    public final void readEntity(Cursor cursor, Object obj, int offset) {
        HistoryLogEntryEntity entity = (HistoryLogEntryEntity) obj;
        // Overwrites every field of the passed instance, so no value from its previous state
        // survives a reload.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setSyncNumber(cursor.getLong(1));
        entity.setLastArchiveId(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setClientTimestamp(cursor.getLong(3));
        entity.setServerTimestamp(cursor.isNull(4) ? null : cursor.getLong(4));
        entity.setDuration(cursor.getLong(5));
        entity.setMessagesStored(cursor.getLong(6));
    }

    /**
     * Copies the rowid returned by the insert into the entity. Because _id is INTEGER PRIMARY KEY,
     * the rowid is that column's value.
     */
    @Override
    public final Object updateKeyAfterInsert(Object obj, long rowId) {
        ((HistoryLogEntryEntity) obj).setId(rowId);
        return rowId;
    }

    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /**
     * A null id means the entity has not been inserted yet.
     */
    @Override
    public boolean hasKey(Object entity) {
        return ((HistoryLogEntryEntity) entity).getId() != null;
    }

    /**
     * Returning true lets greenDAO run updates against existing rows of this table.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
