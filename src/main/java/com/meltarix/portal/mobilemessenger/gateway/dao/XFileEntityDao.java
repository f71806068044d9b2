/*
 * Maps XFileEntity objects to rows of the FILES table, each row tied to a message through
 * MESSAGE_ID. Field order is shared by Properties, the CREATE TABLE statement, both bindValues
 * overloads and both readEntity methods: ordinal n binds to parameter n+1 and is read from column
 * n. For example, mimeTypeEncryptedDataId has ordinal 19, binds at 20 and is read from column 19.
 * The FileType field passes through a FileTypeConverter held by each DAO instance in both
 * directions. After an insert, updateKeyAfterInsert copies SQLite's new row id back into the
 * entity.
 */
package com.meltarix.portal.mobilemessenger.gateway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.meltarix.portal.mobilemessenger.data.FileTypeConverter;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFileEntity;

import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

/**
 * DAO for table "FILES".
 */
public class XFileEntityDao extends org.greenrobot.greendao.AbstractDao {

    /**
     * Same value as the table name literal in createTable and dropTable; they must be changed
     * together.
     */
    public static final String TABLENAME = "FILES";

    /**
     * Properties of entity XFileEntity.
    */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared with long.class rather than Long, matching the NOT NULL column: it is bound on
         * every insert and read without a null check.
         */
        public final static Property messageId = new Property(1, long.class, "messageId", false, "MESSAGE_ID");
        public final static Property fileId = new Property(2, String.class, "fileId", false, "FILE_ID");
        public final static Property uploadUrl = new Property(3, String.class, "uploadUrl", false, "UPLOAD_URL");
        public final static Property localFile = new Property(4, String.class, "localFile", false, "LOCAL_FILE");
        public final static Property encryptedUploadFile = new Property(5, String.class, "encryptedUploadFile", false, "ENCRYPTED_UPLOAD_FILE");
        /**
         * The byte-array properties, ordinals 6, 7 and 16, are stored in BLOB columns, bound with
         * bindBlob and read with getBlob.
         */
        public final static Property encryptedUploadFileIv = new Property(6, byte[].class, "encryptedUploadFileIv", false, "ENCRYPTED_UPLOAD_FILE_IV");
        public final static Property encryptedUploadFileMac = new Property(7, byte[].class, "encryptedUploadFileMac", false, "ENCRYPTED_UPLOAD_FILE_MAC");
        /**
         * The Java field and the column names differ here: a query on totalSizeEncrypted filters
         * the TOTAL_SIZE column, while totalSizeDecrypted uses TOTAL_SIZE_DECRYPTED.
         */
        public final static Property totalSizeEncrypted = new Property(8, Long.class, "totalSizeEncrypted", false, "TOTAL_SIZE");
        public final static Property totalSizeDecrypted = new Property(9, Long.class, "totalSizeDecrypted", false, "TOTAL_SIZE_DECRYPTED");
        public final static Property referenceId = new Property(10, String.class, "referenceId", false, "REFERENCE_ID");
        public final static Property storeId = new Property(11, String.class, "storeId", false, "STORE_ID");
        /**
         * Declared as Integer because the column stores the converter's integer code, while the
         * entity itself holds an XFile.FileType.
         */
        public final static Property type = new Property(12, Integer.class, "type", false, "TYPE");
        public final static Property typeEncryptedDataId = new Property(13, Long.class, "typeEncryptedDataId", false, "TYPE_ENCRYPTED_DATA_ID");
        public final static Property chunkSize = new Property(14, Long.class, "chunkSize", false, "CHUNK_SIZE");
        public final static Property uploadedChunks = new Property(15, Integer.class, "uploadedChunks", false, "UPLOADED_CHUNKS");
        public final static Property keyblockId = new Property(16, byte[].class, "keyblockId", false, "KEYBLOCK_ID");
        public final static Property dateStored = new Property(17, Long.class, "dateStored", false, "DATE_STORED");
        public final static Property mimeType = new Property(18, String.class, "mimeType", false, "MIME_TYPE");
        /**
         * This is the last ordinal. A new field would take ordinal 20, parameter 21 and column 20,
         * and createTable, both bindValues and both readEntity would each need a matching entry.
         */
        public final static Property mimeTypeEncryptedDataId = new Property(19, Long.class, "mimeTypeEncryptedDataId", false, "MIME_TYPE_ENCRYPTED_DATA_ID");
    }

    /**
     * One converter per DAO instance, used both when binding a FileType and when reading the TYPE
     * column back.
     */
    private final FileTypeConverter typeConverter = new FileTypeConverter();

    public XFileEntityDao(org.greenrobot.greendao.internal.DaoConfig config, MobileMessengerDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db) {
        // Unlike UserEntityDao.createTable, this takes no ifNotExists flag, so it throws if FILES
        // or IDX_FILES_MESSAGE_ID already exists. The index on MESSAGE_ID lets a lookup of one
        // message's files avoid scanning the whole table, and it is created only after the table
        // it indexes.
        db.execSQL("CREATE TABLE " + "\"FILES\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" INTEGER NOT NULL ," + // 1: messageId
                "\"FILE_ID\" TEXT," + // 2: fileId
                "\"UPLOAD_URL\" TEXT," + // 3: uploadUrl
                "\"LOCAL_FILE\" TEXT," + // 4: localFile
                "\"ENCRYPTED_UPLOAD_FILE\" TEXT," + // 5: encryptedUploadFile
                "\"ENCRYPTED_UPLOAD_FILE_IV\" BLOB," + // 6: encryptedUploadFileIv
                "\"ENCRYPTED_UPLOAD_FILE_MAC\" BLOB," + // 7: encryptedUploadFileMac
                "\"TOTAL_SIZE\" INTEGER," + // 8: totalSizeEncrypted
                "\"TOTAL_SIZE_DECRYPTED\" INTEGER," + // 9: totalSizeDecrypted
                "\"REFERENCE_ID\" TEXT," + // 10: referenceId
                "\"STORE_ID\" TEXT," + // 11: storeId
                "\"TYPE\" INTEGER," + // 12: type
                "\"TYPE_ENCRYPTED_DATA_ID\" INTEGER," + // 13: typeEncryptedDataId
                "\"CHUNK_SIZE\" INTEGER," + // 14: chunkSize
                "\"UPLOADED_CHUNKS\" INTEGER," + // 15: uploadedChunks
                "\"KEYBLOCK_ID\" BLOB," + // 16: keyblockId
                "\"DATE_STORED\" INTEGER," + // 17: dateStored
                "\"MIME_TYPE\" TEXT," + // 18: mimeType
                "\"MIME_TYPE_ENCRYPTED_DATA_ID\" INTEGER);"); // 19: mimeTypeEncryptedDataId
        // Add Indexes
        db.execSQL("CREATE INDEX " + "IDX_FILES_MESSAGE_ID ON \"FILES\"" +
                " (\"MESSAGE_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        // IF EXISTS makes this do nothing when FILES is absent, and in SQLite dropping the table
        // also removes its MESSAGE_ID index.
        String sql = "DROP TABLE IF EXISTS \"FILES\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Object o) {
        XFileEntity entity = (XFileEntity) o;
        // Clearing resets every parameter to NULL first, so each nullable field skipped below is
        // stored as NULL rather than keeping a value left from an earlier entity on a reused
        // statement.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, so SQLite assigns the next AUTOINCREMENT row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The property is declared with long.class and the column is NOT NULL, so this value is
        // always bound; a message id of 0 is stored as 0, never as NULL.
        stmt.bindLong(2, entity.getMessageId());
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(3, fileId);
        }
 
        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(4, uploadUrl);
        }
 
        String localFile = entity.getLocalFile();
        if (localFile != null) {
            stmt.bindString(5, localFile);
        }
 
        String encryptedUploadFile = entity.getEncryptedUploadFile();
        if (encryptedUploadFile != null) {
            stmt.bindString(6, encryptedUploadFile);
        }
 
        byte[] encryptedUploadFileIv = entity.getEncryptedUploadFileIv();
        if (encryptedUploadFileIv != null) {
            stmt.bindBlob(7, encryptedUploadFileIv);
        }
 
        byte[] encryptedUploadFileMac = entity.getEncryptedUploadFileMac();
        if (encryptedUploadFileMac != null) {
            stmt.bindBlob(8, encryptedUploadFileMac);
        }
 
        // Bound at parameter 9, which the CREATE TABLE order places in the TOTAL_SIZE column
        // despite the field's name.
        Long totalSizeEncrypted = entity.getTotalSizeEncrypted();
        if (totalSizeEncrypted != null) {
            stmt.bindLong(9, totalSizeEncrypted);
        }
 
        Long totalSizeDecrypted = entity.getTotalSizeDecrypted();
        if (totalSizeDecrypted != null) {
            stmt.bindLong(10, totalSizeDecrypted);
        }
 
        String referenceId = entity.getReferenceId();
        if (referenceId != null) {
            stmt.bindString(11, referenceId);
        }
 
        String storeId = entity.getStoreId();
        if (storeId != null) {
            stmt.bindString(12, storeId);
        }
 
        // The enum is not stored by name: convertToDatabaseValue turns it into the integer code
        // kept in TYPE, and readEntity maps that code back through convertToEntityProperty. The
        // converter's mapping therefore has to stay stable for rows already written.
        XFile.FileType type = entity.getType();
        if (type != null) {
            stmt.bindLong(13, typeConverter.convertToDatabaseValue(type));
        }
 
        Long typeEncryptedDataId = entity.getTypeEncryptedDataId();
        if (typeEncryptedDataId != null) {
            stmt.bindLong(14, typeEncryptedDataId);
        }
 
        Long chunkSize = entity.getChunkSize();
        if (chunkSize != null) {
            stmt.bindLong(15, chunkSize);
        }
 
        Integer uploadedChunks = entity.getUploadedChunks();
        if (uploadedChunks != null) {
            stmt.bindLong(16, uploadedChunks);
        }
 
        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(17, keyblockId);
        }
 
        Long dateStored = entity.getDateStored();
        if (dateStored != null) {
            stmt.bindLong(18, dateStored);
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
     * Mirrors the SQLiteStatement overload for the DatabaseStatement wrapper, with the same
     * parameter numbers and the same converter use; an edit to one must be repeated in the other.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Object o) {
        XFileEntity entity = (XFileEntity) o;
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMessageId());
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(3, fileId);
        }
 
        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(4, uploadUrl);
        }
 
        String localFile = entity.getLocalFile();
        if (localFile != null) {
            stmt.bindString(5, localFile);
        }
 
        String encryptedUploadFile = entity.getEncryptedUploadFile();
        if (encryptedUploadFile != null) {
            stmt.bindString(6, encryptedUploadFile);
        }
 
        byte[] encryptedUploadFileIv = entity.getEncryptedUploadFileIv();
        if (encryptedUploadFileIv != null) {
            stmt.bindBlob(7, encryptedUploadFileIv);
        }
 
        byte[] encryptedUploadFileMac = entity.getEncryptedUploadFileMac();
        if (encryptedUploadFileMac != null) {
            stmt.bindBlob(8, encryptedUploadFileMac);
        }
 
        Long totalSizeEncrypted = entity.getTotalSizeEncrypted();
        if (totalSizeEncrypted != null) {
            stmt.bindLong(9, totalSizeEncrypted);
        }
 
        Long totalSizeDecrypted = entity.getTotalSizeDecrypted();
        if (totalSizeDecrypted != null) {
            stmt.bindLong(10, totalSizeDecrypted);
        }
 
        String referenceId = entity.getReferenceId();
        if (referenceId != null) {
            stmt.bindString(11, referenceId);
        }
 
        String storeId = entity.getStoreId();
        if (storeId != null) {
            stmt.bindString(12, storeId);
        }
 
        XFile.FileType type = entity.getType();
        if (type != null) {
            stmt.bindLong(13, typeConverter.convertToDatabaseValue(type));
        }
 
        Long typeEncryptedDataId = entity.getTypeEncryptedDataId();
        if (typeEncryptedDataId != null) {
            stmt.bindLong(14, typeEncryptedDataId);
        }
 
        Long chunkSize = entity.getChunkSize();
        if (chunkSize != null) {
            stmt.bindLong(15, chunkSize);
        }
 
        Integer uploadedChunks = entity.getUploadedChunks();
        if (uploadedChunks != null) {
            stmt.bindLong(16, uploadedChunks);
        }
 
        byte[] keyblockId = entity.getKeyblockId();
        if (keyblockId != null) {
            stmt.bindBlob(17, keyblockId);
        }
 
        Long dateStored = entity.getDateStored();
        if (dateStored != null) {
            stmt.bindLong(18, dateStored);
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

    /** Reads the primary key from the current cursor row. */
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        // Reads the key from column 0, _id, and returns null rather than 0 when that column is
        // NULL.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }    

    /** Creates an entity from the current cursor row. */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Columns are read by fixed position in constructor argument order. Every nullable column
        // is checked with isNull first, since the primitive cursor getters cannot return null.
        // MESSAGE_ID alone is read directly, because its column is NOT NULL. A non-null TYPE goes
        // through the converter, so the entity receives a FileType, not the raw integer.
        XFileEntity entity = new XFileEntity(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getLong(1), // messageId
            cursor.isNull(2) ? null : cursor.getString(2), // fileId
            cursor.isNull(3) ? null : cursor.getString(3), // uploadUrl
            cursor.isNull(4) ? null : cursor.getString(4), // localFile
            cursor.isNull(5) ? null : cursor.getString(5), // encryptedUploadFile
            cursor.isNull(6) ? null : cursor.getBlob(6), // encryptedUploadFileIv
            cursor.isNull(7) ? null : cursor.getBlob(7), // encryptedUploadFileMac
            cursor.isNull(8) ? null : cursor.getLong(8), // totalSizeEncrypted
            cursor.isNull(9) ? null : cursor.getLong(9), // totalSizeDecrypted
            cursor.isNull(10) ? null : cursor.getString(10), // referenceId
            cursor.isNull(11) ? null : cursor.getString(11), // storeId
            cursor.isNull(12) ? null : typeConverter.convertToEntityProperty(cursor.getInt(12)), // type
            cursor.isNull(13) ? null : cursor.getLong(13), // typeEncryptedDataId
            cursor.isNull(14) ? null : cursor.getLong(14), // chunkSize
            cursor.isNull(15) ? null : cursor.getInt(15), // uploadedChunks
            cursor.isNull(16) ? null : cursor.getBlob(16), // keyblockId
            cursor.isNull(17) ? null : cursor.getLong(17), // dateStored
            cursor.isNull(18) ? null : cursor.getString(18), // mimeType
            cursor.isNull(19) ? null : cursor.getLong(19) // mimeTypeEncryptedDataId
        );
        return entity;
    }
     
    /** Fills an existing entity from the current cursor row. */
    @Override
    public final void readEntity(Cursor cursor, Object o, int offset) {
        // Overwrites every field of an existing entity, id included, from the same column
        // positions, so a loaded object can be refreshed in place.
        XFileEntity entity = (XFileEntity) o;
        entity.setId(cursor.isNull(0) ? null : cursor.getLong(0));
        entity.setMessageId(cursor.getLong(1));
        entity.setFileId(cursor.isNull(2) ? null : cursor.getString(2));
        entity.setUploadUrl(cursor.isNull(3) ? null : cursor.getString(3));
        entity.setLocalFile(cursor.isNull(4) ? null : cursor.getString(4));
        entity.setEncryptedUploadFile(cursor.isNull(5) ? null : cursor.getString(5));
        entity.setEncryptedUploadFileIv(cursor.isNull(6) ? null : cursor.getBlob(6));
        entity.setEncryptedUploadFileMac(cursor.isNull(7) ? null : cursor.getBlob(7));
        entity.setTotalSizeEncrypted(cursor.isNull(8) ? null : cursor.getLong(8));
        entity.setTotalSizeDecrypted(cursor.isNull(9) ? null : cursor.getLong(9));
        entity.setReferenceId(cursor.isNull(10) ? null : cursor.getString(10));
        entity.setStoreId(cursor.isNull(11) ? null : cursor.getString(11));
        // A NULL TYPE column leaves the entity's type null without calling the converter at all.
        entity.setType(cursor.isNull(12) ? null : typeConverter.convertToEntityProperty(cursor.getInt(12)));
        entity.setTypeEncryptedDataId(cursor.isNull(13) ? null : cursor.getLong(13));
        entity.setChunkSize(cursor.isNull(14) ? null : cursor.getLong(14));
        entity.setUploadedChunks(cursor.isNull(15) ? null : cursor.getInt(15));
        entity.setKeyblockId(cursor.isNull(16) ? null : cursor.getBlob(16));
        entity.setDateStored(cursor.isNull(17) ? null : cursor.getLong(17));
        entity.setMimeType(cursor.isNull(18) ? null : cursor.getString(18));
        entity.setMimeTypeEncryptedDataId(cursor.isNull(19) ? null : cursor.getLong(19));
     }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    public final Object updateKeyAfterInsert(Object o, long rowId) {
        XFileEntity entity = (XFileEntity) o;
        // Runs after an insert; because _id is an INTEGER PRIMARY KEY, SQLite's rowId is the same
        // number as _id, so the entity now carries its stored row's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public final Object getKey(Object o) {
        XFileEntity entity = (XFileEntity) o;
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Object entity) {
        // Casts and dereferences directly, so unlike getKey it needs a non-null entity; it returns
        // true only once an id is set, for example by updateKeyAfterInsert.
        return ((XFileEntity) entity).getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because XFileEntity offers a setter for each column, which the in-place readEntity
        // relies on.
        return true;
    }
}
