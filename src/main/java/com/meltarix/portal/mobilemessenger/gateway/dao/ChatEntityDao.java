/*
 * Maps ChatEntity objects to and from rows of the CHATS SQLite table for greenDAO. createTable
 * defines seventeen columns in one order, and that order must match the Properties ordinals, the
 * statement positions in both bindValues methods (ordinal plus one) and the cursor indices used by
 * readEntity, so all four must change together. An insert binds the entity's fields, then
 * updateKeyAfterInsert copies the new row id back onto the entity. A read builds a new entity from
 * a cursor row or refills an existing one. Booleans are stored as 1 or 0 integers, and null
 * wrapper fields become SQL NULL.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.ChatEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

/**
 * Every override casts its Object argument to ChatEntity, so passing an entity of another type
 * throws ClassCastException.
 */
public class ChatEntityDao extends org.greenrobot.greendao.AbstractDao {

    /**
     * createTable and dropTable spell the table name as their own literals instead of reading this
     * constant, so renaming the table needs all three edited.
     */
    public static final String TABLENAME = "CHATS";

    /**
     * Properties of entity ChatEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary key: it maps to _id, the AUTOINCREMENT row id, which is
         * bound at statement position 1 and read from cursor column 0.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property title = new Property(1, String.class, "title", false, "CHAT_TITLE");
        public final static Property image = new Property(2, String.class, "image", false, "CHAT_IMAGE");
        public final static Property name = new Property(3, String.class, "name", false, "CHAT_NAME");
        public final static Property type = new Property(4, String.class, "type", false, "TYPE");

        public final static Property syncOldestTime = new Property(5, Long.class, "syncOldestTime", false, "SYNC_OLDEST_TIME");
        public final static Property syncOldestArchiveId = new Property(6, String.class, "syncOldestArchiveId", false, "SYNC_OLDEST_ARCHIVE_ID");
        public final static Property syncNewestTime = new Property(7, Long.class, "syncNewestTime", false, "SYNC_NEWEST_TIME");
        public final static Property syncNewestArchiveId = new Property(8, String.class, "syncNewestArchiveId", false, "SYNC_NEWEST_ARCHIVE_ID");
        /**
         * A primitive boolean, so its column is NOT NULL and bindValues always binds it, with
         * false written as 0.
         */
        public final static Property syncOldestComplete = new Property(9, boolean.class, "syncOldestComplete", false, "SYNC_OLDEST_COMPLETE");

        /**
         * A primitive int, always bound at position 11 and read back with getInt from cursor
         * column 10.
         */
        public final static Property numOfParticipants = new Property(10, int.class, "numOfParticipants", false, "NUM_OF_PARTICIPANTS");
        public final static Property currentKeyblockId = new Property(11, Long.class, "currentKeyblockId", false, "CURRENT_KEYBLOCK_ID");

        /**
         * A boxed Boolean, so three states survive a round trip: null stays SQL NULL, true is
         * stored as 1 and false as 0.
         */
        public final static Property dirty = new Property(12, Boolean.class, "dirty", false, "DIRTY");

        public final static Property lastSeenMessageTimestamp = new Property(13, Long.class, "lastSeenMessageTimestamp", false, "LAST_SEEN_MESSAGE_TIMESTAMP");
        /**
         * Primitive long fields such as this one and lastMessageTimestamp back NOT NULL columns
         * and are bound unconditionally.
         */
        public final static Property muteUntilTime = new Property(14, long.class, "muteUntilTime", false, "MUTE_UNTIL_TIME");
        public final static Property isDeleted = new Property(15, boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property lastMessageTimestamp = new Property(16, long.class, "lastMessageTimestamp", false, "LAST_MESSAGE_TIMESTAMP");
    }


    public ChatEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db) {
        String constraint = "";
        // CHAT_NAME is UNIQUE, so inserting a second chat with the same non-null name fails with a
        // constraint error, while SQLite still allows several NULL names. There is no IF NOT
        // EXISTS, so running this against an existing table fails.
        db.execSQL("CREATE TABLE " + constraint + "\"CHATS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHAT_TITLE\" TEXT," + // 1: title
                "\"CHAT_IMAGE\" TEXT," + // image
                "\"CHAT_NAME\" TEXT UNIQUE ," + // name
                "\"TYPE\" TEXT," +

                "\"SYNC_OLDEST_TIME\" INTEGER," +
                "\"SYNC_OLDEST_ARCHIVE_ID\" TEXT," +
                "\"SYNC_NEWEST_TIME\" INTEGER," +
                "\"SYNC_NEWEST_ARCHIVE_ID\" TEXT," +
                "\"SYNC_OLDEST_COMPLETE\" INTEGER NOT NULL ," +

                "\"NUM_OF_PARTICIPANTS\" INTEGER NOT NULL ," +
                "\"CURRENT_KEYBLOCK_ID\" INTEGER," +
                "\"DIRTY\" INTEGER," +

                "\"LAST_SEEN_MESSAGE_TIMESTAMP\" INTEGER," +
                "\"MUTE_UNTIL_TIME\" INTEGER NOT NULL ," +
                "\"IS_DELETED\" INTEGER NOT NULL ," +
                "\"LAST_MESSAGE_TIMESTAMP\" INTEGER NOT NULL );"); // 16: lastMessageTimestamp
    }
    /**
     * Called after an insert. For example, an entity inserted with a null id whose new row got
     * rowid 42 ends up with id 42.
     */
    @Override
    public final Object updateKeyAfterInsert(Object o, final long rowId) {
        ChatEntity entity = (ChatEntity) o;
        entity.setId(rowId);
        return rowId;
    }
    /**
     * Returns null for a null entity and also for an entity not yet inserted, whose id is still
     * null.
     */
    @Override
    public final Object getKey(Object o) {
        ChatEntity entity = (ChatEntity) o;
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        // IF EXISTS lets the drop succeed even when the table was never created.
        String sql = "DROP TABLE IF EXISTS \"CHATS\"";
        db.execSQL(sql);
    }
    /**
     * @inheritdoc
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object o) {
        ChatEntity entity = (ChatEntity) o;
        // Clearing first is required because null fields are simply left unbound. Without it, a
        // reused statement would keep the previous entity's value at that position instead of
        // writing NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves position 1 unbound, so SQLite assigns the next AUTOINCREMENT id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(3, image);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        Long syncOldestTime = entity.getSyncOldestTime();
        if (syncOldestTime != null) {
            stmt.bindLong(6, syncOldestTime.longValue());
        }
        String syncOldestArchiveId = entity.getSyncOldestArchiveId();
        if (syncOldestArchiveId != null) {
            stmt.bindString(7, syncOldestArchiveId);
        }
        Long syncNewestTime = entity.getSyncNewestTime();
        if (syncNewestTime != null) {
            stmt.bindLong(8, syncNewestTime.longValue());
        }
        String syncNewestArchiveId = entity.getSyncNewestArchiveId();
        if (syncNewestArchiveId != null) {
            stmt.bindString(9, syncNewestArchiveId);
        }
        // Booleans are written as 1 or 0. Statement position 10 is cursor column 9 because
        // statement positions start at 1 and cursor columns at 0.
        stmt.bindLong(10, entity.getSyncOldestComplete()?1L:0L);

        stmt.bindLong(11, entity.getNumOfParticipants());

        Long currentKeyblockId = entity.getCurrentKeyblockId();
        if(currentKeyblockId != null) {
            stmt.bindLong(12, currentKeyblockId.longValue());
        }

        Boolean dirty = entity.getDirty();
        // A null dirty value stays unbound (NULL), which is distinct from false, which writes 0.
        if(dirty != null) {
            stmt.bindLong(13, dirty?1L:0L);
        }

        Long lastSeenMessageTimestamp = entity.getLastSeenMessageTimestamp();
        if(lastSeenMessageTimestamp != null) {
            stmt.bindLong(14, lastSeenMessageTimestamp.longValue());
        }

        // These three primitive fields are always bound, matching their NOT NULL columns.
        stmt.bindLong(15, entity.getMuteUntilTime());
        stmt.bindLong(16, entity.getIsDeleted()?1L:0L);


        stmt.bindLong(17, entity.getLastMessageTimestamp());
    }

    /**
     * @inheritdoc
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Object o) {
        // Uses the same positions and null rules as the DatabaseStatement overload, but for a raw
        // Android SQLiteStatement, where Long values unbox automatically. The two overloads must
        // stay identical whenever the columns change.
        ChatEntity entity = (ChatEntity) o;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(3, image);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }


        Long syncOldestTime = entity.getSyncOldestTime();
        if (syncOldestTime != null) {
            stmt.bindLong(6, syncOldestTime);
        }
        String syncOldestArchiveId = entity.getSyncOldestArchiveId();
        if (syncOldestArchiveId != null) {
            stmt.bindString(7, syncOldestArchiveId);
        }
        Long syncNewestTime = entity.getSyncNewestTime();
        if (syncNewestTime != null) {
            stmt.bindLong(8, syncNewestTime);
        }
        String syncNewestArchiveId = entity.getSyncNewestArchiveId();
        if (syncNewestArchiveId != null) {
            stmt.bindString(9, syncNewestArchiveId);
        }
        stmt.bindLong(10, entity.getSyncOldestComplete()?1:0);

        stmt.bindLong(11, entity.getNumOfParticipants());

        Long currentKeyblockId = entity.getCurrentKeyblockId();
        if(currentKeyblockId != null) {
            stmt.bindLong(12, currentKeyblockId);
        }

        Boolean dirty = entity.getDirty();
        if(dirty != null) {
            stmt.bindLong(13, dirty?1:0);
        }

        Long lastSeenMessageTimestamp = entity.getLastSeenMessageTimestamp();
        if(lastSeenMessageTimestamp != null) {
            stmt.bindLong(14, lastSeenMessageTimestamp);
        }
        stmt.bindLong(15, entity.getMuteUntilTime());
        stmt.bindLong(16, entity.getIsDeleted()?1:0);

        stmt.bindLong(17, entity.getLastMessageTimestamp());
    }

    /** @inheritdoc */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        // The key comes from cursor column 0 (_id), and the method returns null when that column
        // is NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order exactly. NOT NULL columns are read without an isNull
        // check. Booleans come back as getShort != 0, so any non-zero value, 2 for example, reads
        // as true.
        ChatEntity entity =  new ChatEntity(
                cursor.isNull(0) ? null : cursor.getLong(0),
                cursor.isNull(1) ? null : cursor.getString(1),
                cursor.isNull(2) ? null : cursor.getString(2),
                cursor.isNull(3) ? null : cursor.getString(3),
                cursor.isNull(4) ? null : cursor.getString(4),
                cursor.isNull(5) ? null : cursor.getLong(5),
                 cursor.isNull(6) ? null : cursor.getString(6),
                cursor.isNull(7) ? null : cursor.getLong(7),
                cursor.isNull(8) ? null : cursor.getString(8),
                cursor.getShort(9) != 0,
                cursor.getInt(10),
                 cursor.isNull(11) ? null : cursor.getLong(11),
                cursor.isNull(12) ? null : cursor.getShort(12) !=0,

                cursor.isNull(13) ? null : cursor.getLong(13),
                cursor.getLong(14),
                cursor.getShort(15) != 0,
                cursor.getLong(16)
        );

        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final void readEntity(Cursor cursor, Object o, int offset) {
        // Refills an existing entity in place, overwriting every field, including its id, with the
        // values in the cursor row.
        ChatEntity entity = (ChatEntity) o;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setTitle(cursor.isNull(1) ? null : cursor.getString(1));
        entity.setImage(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setName(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setType(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setSyncOldestTime(cursor.isNull(5) ? null : cursor.getLong(5));
        entity.setSyncOldestArchiveId(cursor.isNull(6) ? null : cursor.getString(6));
        entity.setSyncNewestTime(cursor.isNull(7) ? null : cursor.getLong(7));
        entity.setSyncNewestArchiveId(cursor.isNull(8) ? null : cursor.getString(8));
        entity.setSyncOldestComplete(cursor.getShort(9) != 0);
        entity.setNumOfParticipants(cursor.getInt(10));
        entity.setCurrentKeyblockId(cursor.isNull(11) ? null : cursor.getLong(11));
        entity.setDirty(cursor.isNull(12) ? null : cursor.getShort(12) != 0);
        entity.setLastSeenMessageTimestamp(cursor.isNull(13) ? null : cursor.getLong(13));
        entity.setMuteUntilTime(cursor.getLong(14));
        entity.setIsDeleted(cursor.getShort(15) != 0);
        entity.setLastMessageTimestamp(cursor.getLong(16));
    }

    @Override
    public boolean hasKey(Object entity) {
        // True once the entity has an id, which happens after updateKeyAfterInsert or after the
        // entity is loaded from a row.
        return ((ChatEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
