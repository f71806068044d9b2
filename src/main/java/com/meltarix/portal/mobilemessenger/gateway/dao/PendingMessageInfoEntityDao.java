/*
 * Stores one state record per message id in PENDING_MESSAGE_INFO and translates ChatMessage.State
 * to and from an integer column through a MessageStateConverter held by each DAO instance.
 * greenDAO calls the read overrides to build or refresh entities from cursor columns 0 to 2, and
 * the bind overrides to fill insert and update parameters 1 to 3. All three fields are nullable
 * here, so each read checks for NULL and each bind skips a null value, leaving that parameter
 * NULL. MESSAGE_ID is UNIQUE, so a second row for the same message id fails, while SQLite still
 * accepts several rows whose message id is NULL.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.MessageStateConverter;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfoEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PendingMessageInfoEntityDao extends AbstractDao<PendingMessageInfoEntity, Long> {

    public static final String TABLENAME = "PENDING_MESSAGE_INFO";

    /**
     * Properties of entity PendingMessageInfoEntity.
    */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property messageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property state = new Property(2, Integer.class, "state", false, "STATE");
    }

    /**
     * Reading and binding both go through this converter, so the integer stored in STATE is
     * whatever it produces for a state, and that integer must map back through the same converter.
     */
    private final MessageStateConverter messageStateConverter = new MessageStateConverter();

    public PendingMessageInfoEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        // This has no IF NOT EXISTS form, so running it on a database that already holds the table
        // makes SQLite raise an error.
        db.execSQL("CREATE TABLE " + "\"PENDING_MESSAGE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT UNIQUE ," + // 1: messageId
                "\"STATE\" INTEGER);"); // 2: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        String sql = "DROP TABLE IF EXISTS \"PENDING_MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    public final Long getKey(PendingMessageInfoEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public final PendingMessageInfoEntity readEntity(Cursor cursor, int offset) {
        // The converter is only called for a non-NULL STATE; a NULL column yields a null state
        // instead of passing a default int into the converter.
        PendingMessageInfoEntity entity = new PendingMessageInfoEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getString(1), // messageId
            cursor.isNull(2) ? null : messageStateConverter.convertToEntityProperty(cursor.getInt(2)) // state
        );
        return entity;
    }
     
    @Override
    public final void readEntity(Cursor cursor, PendingMessageInfoEntity entity, int offset) {
        // Same column handling as the constructor-based readEntity above, but it writes into an
        // existing entity through its setters.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setMessageId(cursor.isNull(1) ? null : cursor.getString(1));
        entity.setState(cursor.isNull(2) ? null : messageStateConverter.convertToEntityProperty(cursor.getInt(2)));
     }
    
    @Override
    public final void bindValues(SQLiteStatement stmt, PendingMessageInfoEntity entity) {
        // Clearing drops values left from any earlier use of the statement, so every field skipped
        // below as null ends up as SQL NULL in the row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        ChatMessage.State state = entity.getState();
        if (state != null) {
            // The state goes in as the converter's integer, widened to long for bindLong; a null
            // state leaves parameter 3 unbound, so STATE is stored as NULL.
            stmt.bindLong(3, messageStateConverter.convertToDatabaseValue(state));
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, PendingMessageInfoEntity entity) {
        // Mirrors the SQLiteStatement overload through greenDAO's DatabaseStatement; the two must
        // bind the same parameters in the same order.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }
 
        ChatMessage.State state = entity.getState();
        if (state != null) {
            stmt.bindLong(3, messageStateConverter.convertToDatabaseValue(state));
        }
    }

    @Override
    public final Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    @Override
    public final Long updateKeyAfterInsert(PendingMessageInfoEntity entity, long rowId) {
        // Records the row id SQLite assigned on insert, so the entity can then be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public boolean hasKey(PendingMessageInfoEntity entity) {
        // Returns false until an id has been set, for example by updateKeyAfterInsert after an
        // insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
