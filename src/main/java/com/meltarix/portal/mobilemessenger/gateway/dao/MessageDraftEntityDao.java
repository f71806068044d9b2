/*
 * Maps message drafts between the MESSAGE_DRAFT table and MessageDraftEntity objects for greenDAO,
 * which calls these overrides while it loads, inserts and updates rows. Columns keep one fixed
 * order (_id, CHAT_ID, TEXT), shared by the table definition, the cursor reads at columns 0 to 2
 * and the statement bindings at parameters 1 to 3. The UNIQUE constraint on CHAT_ID allows at most
 * one draft row per chat id.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.MessageDraftEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MessageDraftEntityDao extends AbstractDao<MessageDraftEntity, Long> {

    public static final String TABLENAME = "MESSAGE_DRAFT";

    /**
     * Properties of entity MessageDraftEntity.
    */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property chatId = new Property(1, long.class, "chatId", false, "CHAT_ID");
        public final static Property text = new Property(2, String.class, "text", false, "TEXT");
    }


    public MessageDraftEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_DRAFT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHAT_ID\" INTEGER NOT NULL UNIQUE ," + // 1: chatId
                "\"TEXT\" TEXT NOT NULL );"); // 2: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        String sql = "DROP TABLE IF EXISTS \"MESSAGE_DRAFT\"";
        db.execSQL(sql);
    }

    @Override
    public final Long getKey(MessageDraftEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final MessageDraftEntity readEntity(Cursor cursor, int offset) {
        MessageDraftEntity entity = new MessageDraftEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getLong(1), // chatId
            cursor.getString(2) // text
        );
        return entity;
    }
     
    @Override
    public final void readEntity(Cursor cursor, MessageDraftEntity entity, int offset) {
        // Refreshes an existing entity in place; chatId and text are read without null checks
        // because both columns are NOT NULL.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setChatId(cursor.getLong(1));
        entity.setText(cursor.getString(2));
     }
    
    @Override
    public final void bindValues(SQLiteStatement stmt, MessageDraftEntity entity) {
        // Clearing first matters because greenDAO may reuse a compiled statement, and a parameter
        // left unbound then reads as SQL NULL rather than a previous entity's value. For a new
        // draft with no id, parameter 1 stays NULL and SQLite assigns the _id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getChatId());
        // Text is bound with no null check, so the entity must carry non-null text: the column is
        // NOT NULL and Android's SQLiteStatement binding rejects a null string.
        stmt.bindString(3, entity.getText());
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, MessageDraftEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getChatId());
        stmt.bindString(3, entity.getText());
    }

    @Override
    public final Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    @Override
    public final Long updateKeyAfterInsert(MessageDraftEntity entity, long rowId) {
        // Copies the row id SQLite chose into the entity, so a later update or delete of the same
        // object finds its row; an insert returning rowId 7 sets id to 7.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public boolean hasKey(MessageDraftEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
