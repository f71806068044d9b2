/*
 * Maps ChatMessageEntity objects to rows of the MESSAGES table for greenDAO, holding each
 * message's timestamps, sender, text, status enums, chat id and several ids of encrypted data.
 * createTable and dropTable manage the schema, and the Properties ordinals fix the column order.
 * That order is shared by both bindValues overloads (ordinal n goes to bind slot n+1) and by the
 * two readEntity methods (ordinal n is read from cursor column n). Four converter fields turn the
 * State, Type, FailureReason and FileMediaType enums into INTEGER columns and back, so writes and
 * reads must use the same converter per column. After an insert, updateKeyAfterInsert copies the
 * SQLite row id back into the entity.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.ChatMessageEntity;
import com.meltarix.portal.mobilemessenger.data.MessageFailureReasonConverter;
import com.meltarix.portal.mobilemessenger.data.MessageFileMediaTypeConverter;
import com.meltarix.portal.mobilemessenger.data.MessageStateConverter;
import com.meltarix.portal.mobilemessenger.data.MessageTypeConverter;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "MESSAGES".
*/
public class ChatMessageEntityDao extends AbstractDao<ChatMessageEntity, Long> {

    /**
     * Table name used in every statement below; it must match the quoted "MESSAGES" literals in
     * createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGES";

    /** Properties of entity ChatMessageEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal (the column position), the Java type, the entity
         * property name, whether it is the primary key, and the SQL column name; only Id is the
         * key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, Long.class, "time", false, "TIME");
        public final static Property ServerTime = new Property(2, Long.class, "serverTime", false, "SERVER_TIME");
        public final static Property ProperTime = new Property(3, Long.class, "properTime", false, "PROPER_TIME");
        /**
         * The entity property "from" is stored in column SENDER, so queries should go through
         * Properties.From rather than a column name built from the field name.
         */
        public final static Property From = new Property(4, String.class, "from", false, "SENDER");
        public final static Property Message = new Property(5, String.class, "message", false, "MESSAGE");
        /**
         * State, Type, FailureReason and FileMediaType are declared as Integer because their enums
         * are stored as the int produced by the matching converter field.
         */
        public final static Property State = new Property(6, Integer.class, "state", false, "STATE");
        public final static Property Type = new Property(7, Integer.class, "type", false, "TYPE");
        public final static Property FailureReason = new Property(8, Integer.class, "failureReason", false, "FAILURE_REASON");
        public final static Property ArchiveId = new Property(9, String.class, "archiveId", false, "ARCHIVE_ID");
        public final static Property ChatId = new Property(10, Long.class, "chatId", false, "CHAT_ID");
        public final static Property MessageId = new Property(11, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property EncryptedDataId = new Property(12, Long.class, "encryptedDataId", false, "ENCRYPTED_DATA_ID");
        public final static Property FileMediaType = new Property(13, Integer.class, "fileMediaType", false, "FILE_MEDIA_TYPE");
        public final static Property FileMediaTypeEncryptedDataId = new Property(14, Long.class, "fileMediaTypeEncryptedDataId", false, "FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID");
        /**
         * The only property with a primitive type, which matches the NOT NULL column in
         * createTable and the unconditional bind and read of slot 16 and column 15.
         */
        public final static Property IsDeleted = new Property(15, boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property RealEmotionElementId = new Property(16, String.class, "realEmotionElementId", false, "REAL_EMOTION_ELEMENT_ID");
        public final static Property EncryptedRealEmotionDataId = new Property(17, Long.class, "encryptedRealEmotionDataId", false, "ENCRYPTED_REAL_EMOTION_DATA_ID");
        public final static Property MimeType = new Property(18, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property MimeTypeEncryptedDataId = new Property(19, Long.class, "mimeTypeEncryptedDataId", false, "MIME_TYPE_ENCRYPTED_DATA_ID");
    }

    /**
     * Converter instances belong to this DAO and are used by both bindValues overloads and both
     * readEntity methods, so an enum value written through one converter is read back through the
     * same one.
     */
    private final MessageStateConverter stateConverter = new MessageStateConverter();;
    private final MessageTypeConverter typeConverter = new MessageTypeConverter();;
    private final MessageFailureReasonConverter failureReasonConverter = new MessageFailureReasonConverter();;
    private final MessageFileMediaTypeConverter fileMediaTypeConverter = new MessageFileMediaTypeConverter();

    /**
     * The config carries the table and column setup, and the session is the
     * MobileMessengerDaoSession that owns this DAO.
     */
    public ChatMessageEntityDao(DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db) {
        StringBuilder constraint = new StringBuilder();
        
        // The column list must stay in Properties ordinal order, because binding and reading use
        // fixed positions. ARCHIVE_ID is UNIQUE, so in SQLite a second row with the same non-null
        // archive id fails on insert, while several NULL archive ids are allowed. IS_DELETED is
        // the only NOT NULL data column.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME\" INTEGER," + // 1: time
                "\"SERVER_TIME\" INTEGER," + // 2: serverTime
                "\"PROPER_TIME\" INTEGER," + // 3: properTime
                "\"SENDER\" TEXT," + // 4: from
                "\"MESSAGE\" TEXT," + // 5: message
                "\"STATE\" INTEGER," + // 6: state
                "\"TYPE\" INTEGER," + // 7: type
                "\"FAILURE_REASON\" INTEGER," + // 8: failureReason
                "\"ARCHIVE_ID\" TEXT UNIQUE ," + // 9: archiveId
                "\"CHAT_ID\" INTEGER," + // 10: chatId
                "\"MESSAGE_ID\" TEXT," + // 11: messageId
                "\"ENCRYPTED_DATA_ID\" INTEGER," + // 12: encryptedDataId
                "\"FILE_MEDIA_TYPE\" INTEGER," + // 13: fileMediaType
                "\"FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID\" INTEGER," + // 14: fileMediaTypeEncryptedDataId
                "\"IS_DELETED\" INTEGER NOT NULL ," + // 15: isDeleted
                "\"REAL_EMOTION_ELEMENT_ID\" TEXT," + // 16: realEmotionElementId
                "\"ENCRYPTED_REAL_EMOTION_DATA_ID\" INTEGER," + // 17: encryptedRealEmotionDataId
                "\"MIME_TYPE\" TEXT," + // 18: mimeType
                "\"MIME_TYPE_ENCRYPTED_DATA_ID\" INTEGER);"); // 19: mimeTypeEncryptedDataId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_PROPER_TIME ON \"MESSAGES\"" +
                " (\"PROPER_TIME\");");
        // Each of these indexes covers a single column (chat id, message id, media type and the id
        // columns) so that lookups filtered by that column avoid scanning the whole table;
        // together with PROPER_TIME that makes eight indexes.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_CHAT_ID ON \"MESSAGES\"" +
                " (\"CHAT_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_MESSAGE_ID ON \"MESSAGES\"" +
                " (\"MESSAGE_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_ENCRYPTED_DATA_ID ON \"MESSAGES\"" +
                " (\"ENCRYPTED_DATA_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_FILE_MEDIA_TYPE ON \"MESSAGES\"" +
                " (\"FILE_MEDIA_TYPE\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID" +
                " ON \"MESSAGES\" (\"FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGES_ENCRYPTED_REAL_EMOTION_DATA_ID" +
                " ON \"MESSAGES\" (\"ENCRYPTED_REAL_EMOTION_DATA_ID\");");
        db.execSQL("CREATE INDEX " + constraint +
                "IDX_MESSAGES_MIME_TYPE_ENCRYPTED_DATA_ID ON \"MESSAGES\"" +
                " (\"MIME_TYPE_ENCRYPTED_DATA_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db) {
        // IF EXISTS keeps this from failing when the table was never created, so it can run before
        // createTable during a rebuild.
        db.execSQL("DROP TABLE IF EXISTS \"MESSAGES\"");
    }

    /**
     * Writes the entity into a prepared insert or update statement, using SQLite's 1-based slots,
     * so Property ordinal n goes to slot n+1 (archiveId, ordinal 9, is bound at slot 10). A
     * nullable field that is null is simply not bound and stays NULL.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, ChatMessageEntity entity) {
        // Clearing first sets every slot to NULL, so if the statement is reused, a field that is
        // null on this entity cannot keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and the INTEGER PRIMARY KEY AUTOINCREMENT column then
            // gets a new row id. A non-null id writes that exact key.
            stmt.bindLong(1, id);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(2, time);
        }
 
        Long serverTime = entity.getServerTime();
        if (serverTime != null) {
            stmt.bindLong(3, serverTime);
        }
 
        Long properTime = entity.getProperTime();
        if (properTime != null) {
            stmt.bindLong(4, properTime);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        ChatMessage.State state = entity.getState();
        if (state != null) {
            // The enum is stored as the converter's int. A null state leaves the column NULL, and
            // readEntity maps NULL back to null without calling the converter.
            stmt.bindLong(7, stateConverter.convertToDatabaseValue(state));
        }
 
        ChatMessage.Type type = entity.getType();
        if (type != null) {
            stmt.bindLong(8, typeConverter.convertToDatabaseValue(type));
        }
 
        ChatMessage.FailureReason failureReason = entity.getFailureReason();
        if (failureReason != null) {
            stmt.bindLong(9, failureReasonConverter.convertToDatabaseValue(failureReason));
        }
 
        String archiveId = entity.getArchiveId();
        if (archiveId != null) {
            // A non-null archive id that already exists in another row makes the insert fail under
            // the UNIQUE column constraint.
            stmt.bindString(10, archiveId);
        }
 
        Long chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindLong(11, chatId);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(12, messageId);
        }
 
        Long encryptedDataId = entity.getEncryptedDataId();
        if (encryptedDataId != null) {
            stmt.bindLong(13, encryptedDataId);
        }
 
        ChatMessage.FileMediaType fileMediaType = entity.getFileMediaType();
        if (fileMediaType != null) {
            stmt.bindLong(14, fileMediaTypeConverter.convertToDatabaseValue(fileMediaType));
        }
 
        Long fileMediaTypeEncryptedDataId = entity.getFileMediaTypeEncryptedDataId();
        if (fileMediaTypeEncryptedDataId != null) {
            stmt.bindLong(15, fileMediaTypeEncryptedDataId);
        }
        // Always bound, because IS_DELETED is NOT NULL. true becomes 1 and false becomes 0, which
        // readEntity decodes with getShort(15) != 0.
        stmt.bindLong(16, entity.getIsDeleted() ? 1L: 0L);
 
        String realEmotionElementId = entity.getRealEmotionElementId();
        if (realEmotionElementId != null) {
            stmt.bindString(17, realEmotionElementId);
        }
 
        Long encryptedRealEmotionDataId = entity.getEncryptedRealEmotionDataId();
        if (encryptedRealEmotionDataId != null) {
            stmt.bindLong(18, encryptedRealEmotionDataId);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(19, mimeType);
        }
 
        Long mimeTypeEncryptedDataId = entity.getMimeTypeEncryptedDataId();
        if (mimeTypeEncryptedDataId != null) {
            stmt.bindLong(20, mimeTypeEncryptedDataId);
        }
    }

    /**
     * Same slot layout and null handling as the DatabaseStatement overload, but for the Android
     * SQLiteStatement type; any column change must be made in both methods identically.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, ChatMessageEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(2, time);
        }
 
        Long serverTime = entity.getServerTime();
        if (serverTime != null) {
            stmt.bindLong(3, serverTime);
        }
 
        Long properTime = entity.getProperTime();
        if (properTime != null) {
            stmt.bindLong(4, properTime);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(6, message);
        }
 
        ChatMessage.State state = entity.getState();
        if (state != null) {
            stmt.bindLong(7, stateConverter.convertToDatabaseValue(state));
        }
 
        ChatMessage.Type type = entity.getType();
        if (type != null) {
            stmt.bindLong(8, typeConverter.convertToDatabaseValue(type));
        }
 
        ChatMessage.FailureReason failureReason = entity.getFailureReason();
        if (failureReason != null) {
            stmt.bindLong(9, failureReasonConverter.convertToDatabaseValue(failureReason));
        }
 
        String archiveId = entity.getArchiveId();
        if (archiveId != null) {
            stmt.bindString(10, archiveId);
        }
 
        Long chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindLong(11, chatId);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(12, messageId);
        }
 
        Long encryptedDataId = entity.getEncryptedDataId();
        if (encryptedDataId != null) {
            stmt.bindLong(13, encryptedDataId);
        }
 
        ChatMessage.FileMediaType fileMediaType = entity.getFileMediaType();
        if (fileMediaType != null) {
            stmt.bindLong(14, fileMediaTypeConverter.convertToDatabaseValue(fileMediaType));
        }
 
        Long fileMediaTypeEncryptedDataId = entity.getFileMediaTypeEncryptedDataId();
        if (fileMediaTypeEncryptedDataId != null) {
            stmt.bindLong(15, fileMediaTypeEncryptedDataId);
        }
        stmt.bindLong(16, entity.getIsDeleted() ? 1L: 0L);
 
        String realEmotionElementId = entity.getRealEmotionElementId();
        if (realEmotionElementId != null) {
            stmt.bindString(17, realEmotionElementId);
        }
 
        Long encryptedRealEmotionDataId = entity.getEncryptedRealEmotionDataId();
        if (encryptedRealEmotionDataId != null) {
            stmt.bindLong(18, encryptedRealEmotionDataId);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(19, mimeType);
        }
 
        Long mimeTypeEncryptedDataId = entity.getMimeTypeEncryptedDataId();
        if (mimeTypeEncryptedDataId != null) {
            stmt.bindLong(20, mimeTypeEncryptedDataId);
        }
    }

    /** Reads the primary key from the first column of the cursor. */
    @Override
    public final Long readKey(Cursor cursor, int offset) {
        // The primary key is always read from column 0, the _id position in the table layout.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    /** Creates a new entity from the current cursor row. */
    @Override
    public final ChatMessageEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from cursor columns 0 to 19 in Properties order, so the row must
        // hold the entity columns starting at column 0. Each nullable column is tested with isNull
        // first, because getLong or getInt would return 0 for NULL instead of null. Enum columns
        // go through the same converters as bindValues, and IS_DELETED is read without a null
        // check because the column is NOT NULL.
        ChatMessageEntity entity = new ChatMessageEntity( //
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.isNull(1) ? null : cursor.getLong(1), // time
            cursor.isNull(2) ? null : cursor.getLong(2), // serverTime
            cursor.isNull(3) ? null : cursor.getLong(3), // properTime
            cursor.isNull(4) ? null : cursor.getString(4), // from
            cursor.isNull(5) ? null : cursor.getString(5), // message
            cursor.isNull(6) ? null : stateConverter.convertToEntityProperty(cursor.getInt(6)), // state
            cursor.isNull(7) ? null : typeConverter.convertToEntityProperty(cursor.getInt(7)), // type
            cursor.isNull(8) ? null : failureReasonConverter.convertToEntityProperty(cursor.getInt(8)), // failureReason
            cursor.isNull(9) ? null : cursor.getString(9), // archiveId
            cursor.isNull(10) ? null : cursor.getLong(10), // chatId
            cursor.isNull(11) ? null : cursor.getString(11), // messageId
            cursor.isNull(12) ? null : cursor.getLong(12), // encryptedDataId
            cursor.isNull(13) ? null : fileMediaTypeConverter.convertToEntityProperty(cursor.getInt(13)), // fileMediaType
            cursor.isNull(14) ? null : cursor.getLong(14), // fileMediaTypeEncryptedDataId
            cursor.getShort(15) != 0, // isDeleted
            cursor.isNull(16) ? null : cursor.getString(16), // realEmotionElementId
            cursor.isNull(17) ? null : cursor.getLong(17), // encryptedRealEmotionDataId
            cursor.isNull(18) ? null : cursor.getString(18), // mimeType
            cursor.isNull(19) ? null : cursor.getLong(19) // mimeTypeEncryptedDataId
        );
        // The returned entity is new for each call; the three-argument readEntity overload fills
        // an existing entity instead.
        return entity;
    }
     
    /** Fills the given entity from the current cursor row. */
    @Override
    public final void readEntity(Cursor cursor, ChatMessageEntity entity, int offset) {
        // Writes every column into an existing entity through its setters, so a field whose column
        // is NULL is reset to null rather than left at its old value.
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setTime(cursor.isNull(1) ? null : cursor.getLong(1));
        entity.setServerTime(cursor.isNull(2) ? null : cursor.getLong(2));
        entity.setProperTime(cursor.isNull(3) ? null : cursor.getLong(3));
        entity.setFrom(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setMessage(cursor.isNull(5) ? null : cursor.getString(5));
        // Mirrors the constructor path: a NULL column gives a null enum, and otherwise the int
        // goes through the same converter used when binding.
        entity.setState(cursor.isNull(6) ? null : stateConverter.convertToEntityProperty(cursor.getInt(6)));
        entity.setType(cursor.isNull(7) ? null : typeConverter.convertToEntityProperty(cursor.getInt(7)));
        entity.setFailureReason(cursor.isNull(8) ? null : failureReasonConverter.convertToEntityProperty(cursor.getInt(8)));
        entity.setArchiveId(cursor.isNull(9) ? null : cursor.getString(9));
        entity.setChatId(cursor.isNull(10) ? null : cursor.getLong(10));
        entity.setMessageId(cursor.isNull(11) ? null : cursor.getString(11));
        entity.setEncryptedDataId(cursor.isNull(12) ? null : cursor.getLong(12));
        entity.setFileMediaType(cursor.isNull(13) ? null : fileMediaTypeConverter.convertToEntityProperty(cursor.getInt(13)));
        entity.setFileMediaTypeEncryptedDataId(cursor.isNull(14) ? null : cursor.getLong(14));
        // A stored 1 gives true, and any non-zero value also counts as deleted.
        entity.setIsDeleted(cursor.getShort(15) != 0);
        entity.setRealEmotionElementId(cursor.isNull(16) ? null : cursor.getString(16));
        entity.setEncryptedRealEmotionDataId(cursor.isNull(17) ? null : cursor.getLong(17));
        entity.setMimeType(cursor.isNull(18) ? null : cursor.getString(18));
        // The last column, index 19, matches bind slot 20 in bindValues.
        entity.setMimeTypeEncryptedDataId(cursor.isNull(19) ? null : cursor.getLong(19));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ChatMessageEntity entity, long rowId) {
        // Example: inserting an entity with a null id that SQLite stores as row 42 sets the
        // entity's id to 42, so a later update or delete of that entity targets _id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the primary key of the entity, or null for a null entity. */
    @Override
    public final Long getKey(ChatMessageEntity entity) {
        // Null-safe: a null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatMessageEntity entity) {
        // Unlike getKey, this reads the id directly, so the entity must not be null. A null id
        // means the entity has no row key yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities can be changed in place, as the
        // three-argument readEntity and updateKeyAfterInsert do through setters.
        return true;
    }
}
