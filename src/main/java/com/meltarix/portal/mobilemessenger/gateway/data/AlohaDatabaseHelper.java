/*
 * Creates and migrates the encrypted SQLite schema behind greenDAO. On a fresh install, onCreate
 * builds every DAO table and then the four views. On a version change, onUpgrade enters a
 * fall-through switch at the stored version and applies each later step in turn. Any version
 * without a case label gets a full drop and recreate instead. Most SQL here is assembled from the
 * column names in the DAO Properties classes, so the views and migrations use the same names as
 * the generated DAOs.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.EncryptedDataEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.HistoryLogEntryEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.KeyblockKeyEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MessageDraftEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PendingMessageInfoEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ProfileEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PublicKeyEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.RealEmotionEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.TrustedUserEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.XFileEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import net.sqlcipher.database.SQLiteException;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public final class AlohaDatabaseHelper extends DatabaseOpenHelper {

    public static final String TABLE_NAMES[] = {
        "USERS", "USER_DETAILS", "CHATS", "MESSAGES", "FILES", "HISTORY_LOG_ENTRY", "PUBLIC_KEY", "KEYBLOCK", "KEYBLOCK_KEY", "ENCRYPTED_DATA", "PENDING_MESSAGE_INFO", "PROFILE", "TRUSTED_USER", "MESSAGE_DRAFT"
    };
    /**
     * The four views that dropAllTables drops before any table, matching the four CREATE VIEW
     * strings below.
     */
    private static final String VIEW_NAMES[] = {
        "USER_LIST", "CHAT_MESSAGES_WITH_SENDER", "CONTACTS_LIST", "TRUSTED_USERS"
    };

    /**
     * Column names come from the generated DAO Properties rather than literals, so the SQL strings
     * below follow any renamed DAO column.
     */
    public static final String MESSAGE_ID_COLUMN = ChatMessageEntityDao.Properties.Message.columnName;
    public static final String TIMESTAMP_COLUMN = ChatMessageEntityDao.Properties.ArchiveId.columnName;
    public static final String MESSAGE_TIME_COLUMN = ChatMessageEntityDao.Properties.MessageId.columnName;
    /**
     * Resolves to the same CHATS column as CHAT_NAME_COLUMN; CONTACTS_LIST compares user JIDs and
     * phone numbers against it.
     */
    public static final String CHAT_JID_COLUMN = ChatEntityDao.Properties.name.columnName;
    public static final String PROPER_TIME_COLUMN = ChatMessageEntityDao.Properties.ProperTime.columnName;
    public static final String USER_SORT_KEY_COLUMN = UserEntityDao.Properties.starred.columnName;
    public static final String USER_SORT_NAME_COLUMN = UserEntityDao.Properties.timesContacted.columnName;
    public static final String USER_SORT_EXTRA_COLUMN = UserEntityDao.Properties.numPhoneNumbers.columnName;
    public static final String CHAT_ID_COLUMN = ChatEntityDao.Properties.id.columnName;
    public static final String CHAT_NAME_COLUMN = ChatEntityDao.Properties.name.columnName;


    /**
     * Left-joins users to only those detail rows that have a phone number or JID. A user with two
     * such rows appears twice, and a user with none appears once with null detail columns. The
     * image falls back to PROFILE_IMAGE_URI when CONTACT_IMAGE_URI is null.
     */
    private static final String USER_LIST_QUERY = "SELECT u._id, u.RAW_CONTACT_ID, NAME, IFNULL(CONTACT_IMAGE_URI, PROFILE_IMAGE_URI) AS CONTACT_IMAGE_URI, JID, PHONE_NUMBER, MAIL_ADDRESS, " + USER_SORT_KEY_COLUMN + ", " + USER_SORT_NAME_COLUMN + ", " + USER_SORT_EXTRA_COLUMN + " FROM USERS AS u LEFT JOIN (SELECT * FROM USER_DETAILS WHERE PHONE_NUMBER IS NOT NULL OR JID IS NOT NULL) AS ud ON u.RAW_CONTACT_ID = ud.RAW_CONTACT_ID";

    /**
     * COLLATE NOCASE sorts "alice" and "Bob" as a, b, not by byte order, which would put "Bob"
     * first.
     */
    static final String CREATE_USER_LIST_VIEW = "CREATE VIEW USER_LIST AS " + USER_LIST_QUERY + " ORDER BY NAME COLLATE NOCASE";

    /**
     * Left join keeps messages whose SENDER matches no USER_LIST JID, with a null NAME. Rows are
     * grouped by chat and then ordered by proper time.
     */
    static final String CREATE_CHAT_MESSAGES_WITH_SENDER_VIEW = "CREATE VIEW CHAT_MESSAGES_WITH_SENDER AS SELECT _id, " + MESSAGE_TIME_COLUMN + ", CHAT_ID, " + MESSAGE_ID_COLUMN + ", SENDER, TYPE AS MESSAGE_TYPE, " + PROPER_TIME_COLUMN + ", NAME, FILE_MEDIA_TYPE, STATE FROM MESSAGES AS m LEFT JOIN (SELECT NAME, JID FROM USER_LIST) AS u ON m.SENDER == JID ORDER BY CHAT_ID, " + PROPER_TIME_COLUMN;

    /**
     * AND binds tighter than OR, so a user is kept if the JID is absent from CHATS, or if the JID
     * is null and the phone number is absent. For a null JID, NOT IN yields null, so only the
     * phone test decides. The view holds at most 30 rows, highest sort key first. It inlines
     * USER_LIST_QUERY, so it does not depend on the USER_LIST view.
     */
    static final String CREATE_CONTACTS_LIST_VIEW = "CREATE VIEW CONTACTS_LIST AS SELECT * FROM (" + USER_LIST_QUERY + ") WHERE JID NOT IN (SELECT " + CHAT_JID_COLUMN + " FROM CHATS) OR JID ISNULL AND PHONE_NUMBER NOT IN (SELECT " + CHAT_JID_COLUMN + " FROM CHATS) ORDER BY " + USER_SORT_KEY_COLUMN + " DESC, " + USER_SORT_NAME_COLUMN + " DESC LIMIT 30";

    /**
     * The inner join keeps a trusted user only when a public key row has both the same JID and the
     * trusted key id.
     */
    private static final String TRUSTED_USER_JOIN_QUERY = "SELECT * FROM TRUSTED_USER AS TU INNER JOIN PUBLIC_KEY AS PK ON TU."
        + TrustedUserEntityDao.Properties.jid.columnName + " = PK." + PublicKeyEntityDao.Properties.jid.columnName + " AND "
        + TrustedUserEntityDao.Properties.trustedKeyId.columnName + " = " + PublicKeyEntityDao.Properties.publicKeyId.columnName;
    /**
     * The outer join keeps trusted users that have no USER_LIST entry, with null contact columns.
     */
    static final String CREATE_TRUSTED_USERS_VIEW = "CREATE VIEW TRUSTED_USERS AS " + TRUSTED_USER_JOIN_QUERY + " LEFT OUTER JOIN USER_LIST USING (JID)";

    /**
     * Opens the database named "ALOHA". DatabaseOpenHelper calls onCreate when the file is new and
     * onUpgrade when its stored version differs from DaoMaster.SCHEMA_VERSION.
     */
    public AlohaDatabaseHelper(Context context) {
        super(context, "ALOHA", DaoMaster.SCHEMA_VERSION);
    }

    @Override
    public final void onCreate(Database db) {
        createAllTables(db);
    }

    @Override
    public final void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Elapsed time is measured around the whole switch, including the drop-all fallback.
        Logger2.info2("Database", new StringBuilder().append("DB update requested from ").append(oldVersion).append(" to ").append(newVersion).toString());
        long startTime = System.currentTimeMillis();
        // Migration steps fall through, so every step after the old version runs as well.
        switch (oldVersion) {
            // Example: an install at version 40 runs every step from here through case 76, while
            // one at 75 runs only the last two.
            case 40:
                UserEntityDao.dropTable(db);
                UserEntityDao.createTable(db, true);
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL("DROP VIEW IF EXISTS CONTACTS_LIST");
            case 41:
                PendingMessageInfoEntityDao.createTable(db);
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGES_MESSAGE_ID ON MESSAGES (\"MESSAGE_ID\");");
            case 42:
                UserDetailsEntityDao.dropTable(db);
                UserDetailsEntityDao.createTable(db, true);
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL("DROP VIEW IF EXISTS CONTACTS_LIST");
                db.execSQL("DROP VIEW IF EXISTS CHAT_MESSAGES_WITH_SENDER");
                // Only CONTACTS_LIST is rebuilt here, because it inlines its query; USER_LIST
                // stays absent until step 47 recreates it.
                db.execSQL(CREATE_CONTACTS_LIST_VIEW);
            case 43:
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL("DROP VIEW IF EXISTS TRUSTED_USERS");
            // Version 44 has no step of its own and shares step 45.
            case 44:
            case 45:
                db.execSQL("ALTER TABLE MESSAGES ADD COLUMN FILE_MEDIA_TYPE INTEGER");
                db.execSQL("CREATE INDEX IDX_MESSAGES_FILE_MEDIA_TYPE ON MESSAGES (FILE_MEDIA_TYPE)");
                db.execSQL("ALTER TABLE MESSAGES ADD COLUMN FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID INTEGER");
                db.execSQL("CREATE INDEX IDX_MESSAGES_FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID ON MESSAGES (FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID)");
                db.execSQL("ALTER TABLE FILES ADD COLUMN TOTAL_SIZE_DECRYPTED INTEGER");
                db.execSQL("ALTER TABLE FILES ADD COLUMN DATE_STORED INTEGER");
            case 46:
                // File messages with neither a media type nor an encrypted media type are assumed
                // to be images.
                db.execSQL("UPDATE MESSAGES SET FILE_MEDIA_TYPE=" + ChatMessage.FileMediaType.IMAGE.getValue() + " WHERE TYPE=" + ChatMessage.Type.FILE.getValue() + " AND FILE_MEDIA_TYPE IS NULL AND FILE_MEDIA_TYPE_ENCRYPTED_DATA_ID IS NULL");
            case 47:
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL(CREATE_USER_LIST_VIEW);
            case 48:
                // Reverses the image default for any non-file message that holds it.
                db.execSQL("UPDATE MESSAGES SET FILE_MEDIA_TYPE=NULL WHERE TYPE<>" + ChatMessage.Type.FILE.getValue() + " AND FILE_MEDIA_TYPE=" + ChatMessage.FileMediaType.IMAGE.getValue());
            case 50:
                db.execSQL("DROP VIEW IF EXISTS CHAT_MESSAGES_WITH_SENDER");
                db.execSQL(CREATE_CHAT_MESSAGES_WITH_SENDER_VIEW);
            case 51:
            case 52:
                UserDetailsEntityDao.dropTable(db);
                UserDetailsEntityDao.createTable(db, true);
                ProfileEntityDao.createTable(db);
            case 53:
                db.execSQL("DELETE FROM PROFILE");
            case 54:
                TrustedUserEntityDao.createTable(db);
                // The copy reads the pre-migration USER_LIST view, so it must run before this step
                // drops and rebuilds that view and USER_DETAILS.
                try
                    {
                        db.execSQL(new StringBuilder().append("INSERT INTO TRUSTED_USER(").append(TrustedUserEntityDao.Properties.jid.columnName).append(", ").append(TrustedUserEntityDao.Properties.trustedKeyId.columnName).append(") SELECT JID, TRUSTED_KEY_ID FROM USER_LIST WHERE IS_USER_TRUSTED = 1").toString());
                    }
                catch (SQLiteException e)
                    {
                    }

                UserDetailsEntityDao.dropTable(db);
                UserDetailsEntityDao.createTable(db, true);
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL("DROP VIEW IF EXISTS CONTACTS_LIST");
                db.execSQL("DROP VIEW IF EXISTS TRUSTED_USERS");
                db.execSQL(CREATE_USER_LIST_VIEW);
                db.execSQL(CREATE_CONTACTS_LIST_VIEW);
                db.execSQL(CREATE_TRUSTED_USERS_VIEW);
            case 55:
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_USER_DETAILS_RAW_CONTACT_ID ON USER_DETAILS (RAW_CONTACT_ID);");
                db.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGES_PROPER_TIME ON MESSAGES (PROPER_TIME);");
            case 56:
                db.execSQL("ALTER TABLE CHATS ADD COLUMN " + "GROUP_FLAG" + " INTEGER");
            case 57:
            case 58:
                // Only chats whose type equals the group string get 0; other rows keep a NULL
                // GROUP_FLAG.
                db.execSQL("UPDATE CHATS SET " + "GROUP_FLAG" + " = 0 WHERE " + ChatEntityDao.Properties.type.columnName + " = \'" + ChatMessage.ChatType.GROUP.getString() + "\'");
            case 59:
                db.execSQL("ALTER TABLE CHATS ADD COLUMN " + "LAST_MESSAGE_TIME" + " INTEGER");
                // Fills the new column from existing messages; chats with no messages get NULL.
                updateChatColumnFromMaxTime(db, "LAST_MESSAGE_TIME");
                db.execSQL("DROP VIEW IF EXISTS UNREAD_MESSAGES");
            case 60:
                db.execSQL("DROP VIEW IF EXISTS TRUSTED_USERS");
                db.execSQL(CREATE_TRUSTED_USERS_VIEW);
            case 61:
            case 62:
                // SQLite needs a default to add a NOT NULL column, so existing chats get 0.
                db.execSQL("ALTER TABLE CHATS ADD " + "STATUS_FLAGS" + " INTEGER NOT NULL DEFAULT 0");
            case 63:
                db.execSQL("DROP VIEW IF EXISTS TRUSTED_USERS");
                db.execSQL(CREATE_TRUSTED_USERS_VIEW);
            case 64:
                db.execSQL("DROP VIEW IF EXISTS CHAT_LIST");
                db.execSQL("DROP VIEW IF EXISTS LAST_3_MESSAGES_IN_CHAT");
            case 65:
                db.execSQL("ALTER TABLE CHATS ADD COLUMN " + "OPTION_FLAGS" + " INTEGER NOT NULL DEFAULT 0");
            case 66:
                // Existing messages start as not deleted (0).
                db.execSQL("ALTER TABLE MESSAGES ADD COLUMN " + ChatMessageEntityDao.Properties.IsDeleted.columnName + " INTEGER NOT NULL DEFAULT 0");
            case 67:
                MessageDraftEntityDao.createTable(db, true);
            case 68:
                db.execSQL("ALTER TABLE CHATS ADD COLUMN " + "LAST_ACTIVITY_TIME" + " INTEGER");
                updateChatColumnFromMaxTime(db, "LAST_ACTIVITY_TIME");
            case 69:
            case 70:
                db.execSQL("DROP VIEW IF EXISTS USER_LIST");
                db.execSQL("DROP VIEW IF EXISTS BLOCKED_USER_LIST");
                db.execSQL("DROP TABLE IF EXISTS BLOCKED_USERS");
                db.execSQL(CREATE_USER_LIST_VIEW);
            case 71:
                db.execSQL("ALTER TABLE MESSAGES ADD COLUMN " + ChatMessageEntityDao.Properties.RealEmotionElementId.columnName + " TEXT");
                RealEmotionEntityDao.createTable(db, true);
            case 72:
                // The hasColumn checks let these steps run when the column already exists;
                // otherwise ALTER TABLE ADD COLUMN would fail with a duplicate column.
                if(!AlohaDatabaseHelper.hasColumn(db, "REAL_EMOTION", RealEmotionEntityDao.Properties.previewFile.columnName)) {
                    db.execSQL("ALTER TABLE REAL_EMOTION ADD COLUMN " + RealEmotionEntityDao.Properties.previewFile.columnName + " TEXT");
                }
            case 73:
                db.execSQL("ALTER TABLE MESSAGES ADD COLUMN " + ChatMessageEntityDao.Properties.EncryptedRealEmotionDataId.columnName + " INTEGER");
            case 74:
                if(!AlohaDatabaseHelper.hasColumn(db, "REAL_EMOTION", RealEmotionEntityDao.Properties.backgroundColor.columnName)) {
                    db.execSQL("ALTER TABLE REAL_EMOTION ADD COLUMN " + RealEmotionEntityDao.Properties.backgroundColor.columnName + " TEXT");
                    // Existing real-emotion rows are cleared only when the column was just added;
                    // they have no background colour.
                    db.execSQL("DELETE FROM REAL_EMOTION");
                }
            case 75:
                if(!AlohaDatabaseHelper.hasColumn(db, "MESSAGES", ChatMessageEntityDao.Properties.MimeType.columnName)) {
                    db.execSQL("ALTER TABLE MESSAGES ADD COLUMN " + ChatMessageEntityDao.Properties.MimeType.columnName + " TEXT");
                    // Maps the media type codes to MIME types: 1 becomes image/jpeg, 2 becomes
                    // video/mp4, 0 becomes application/octet-stream; other codes stay NULL.
                    db.execSQL("UPDATE MESSAGES SET " + ChatMessageEntityDao.Properties.MimeType.columnName + "=\'image/jpeg\' WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=1");
                    db.execSQL("UPDATE MESSAGES SET " + ChatMessageEntityDao.Properties.MimeType.columnName + "=\'video/mp4\' WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=2");
                    db.execSQL("UPDATE MESSAGES SET " + ChatMessageEntityDao.Properties.MimeType.columnName + "=\'application/octet-stream\' WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=0");
                }

                if(!AlohaDatabaseHelper.hasColumn(db, "MESSAGES", ChatMessageEntityDao.Properties.MimeTypeEncryptedDataId.columnName)) {
                    db.execSQL("ALTER TABLE MESSAGES ADD COLUMN " + ChatMessageEntityDao.Properties.MimeTypeEncryptedDataId.columnName + " INTEGER");
                    db.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGES_MIME_TYPE_ENCRYPTED_DATA_ID ON MESSAGES (" + ChatMessageEntityDao.Properties.MimeTypeEncryptedDataId.columnName + ");");
                }

                if(!AlohaDatabaseHelper.hasColumn(db, "FILES", XFileEntityDao.Properties.mimeType.columnName)) {
                    db.execSQL("ALTER TABLE FILES ADD COLUMN " + XFileEntityDao.Properties.mimeType.columnName + " TEXT");
                    // The type-based updates run first, and the message-based updates may
                    // overwrite them. For example, a 'thumbnail' file whose message has media type
                    // 2 ends as video/mp4.
                    db.execSQL("UPDATE FILES SET " + XFileEntityDao.Properties.mimeType.columnName + "=\'image/jpeg\' WHERE " + XFileEntityDao.Properties.type.columnName + "=\'thumbnail\'");
                    db.execSQL("UPDATE FILES SET " + XFileEntityDao.Properties.mimeType.columnName + "=\'application/octet-stream\' WHERE " + XFileEntityDao.Properties.type.columnName + "=\'unknown\'");
                    db.execSQL("UPDATE FILES SET " + XFileEntityDao.Properties.mimeType.columnName + "=\'image/jpeg\' WHERE " + XFileEntityDao.Properties.messageId.columnName + " IN (SELECT " + ChatMessageEntityDao.Properties.Id.columnName + " FROM MESSAGES WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=1)");
                    db.execSQL("UPDATE FILES SET " + XFileEntityDao.Properties.mimeType.columnName + "=\'video/mp4\' WHERE " + XFileEntityDao.Properties.messageId.columnName + " IN (SELECT " + ChatMessageEntityDao.Properties.Id.columnName + " FROM MESSAGES WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=2)");
                    db.execSQL("UPDATE FILES SET " + XFileEntityDao.Properties.mimeType.columnName + "=\'application/octet-stream\' WHERE " + XFileEntityDao.Properties.messageId.columnName + " IN (SELECT " + ChatMessageEntityDao.Properties.Id.columnName + " FROM MESSAGES WHERE " + ChatMessageEntityDao.Properties.FileMediaType.columnName + "=0)");
                }

                if(!AlohaDatabaseHelper.hasColumn(db, "FILES", XFileEntityDao.Properties.mimeTypeEncryptedDataId.columnName)) {
                    db.execSQL("ALTER TABLE FILES ADD COLUMN " + XFileEntityDao.Properties.mimeTypeEncryptedDataId.columnName + " INTEGER");
                    db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FILES_MESSAGE_ID ON FILES (" + XFileEntityDao.Properties.mimeTypeEncryptedDataId.columnName + ");");
                }
            case 76:
                if(!AlohaDatabaseHelper.hasColumn(db, "PROFILE", ProfileEntityDao.Properties.timeZone.columnName)) {
                    db.execSQL("ALTER TABLE PROFILE ADD COLUMN " + ProfileEntityDao.Properties.timeZone.columnName + " TEXT");
                }
                // Version 76 is the last step, so this break keeps known versions away from the
                // drop-all default.
                break;
            // Reached for any version without a label, such as below 40, 49 or above 76. All local
            // data is lost, and the schema is rebuilt as on a fresh install.
            default:
                Logger2.warn("Database", "Cannot migrate from " + oldVersion + " to " + newVersion +  ". Will drop all!");
                AlohaDatabaseHelper.dropAllTables(db);
                AlohaDatabaseHelper.createAllTables(db);
                break;
        }

        Logger2.info2("Database", new StringBuilder().append("Updated DB from ").append(oldVersion).append(" to ").append(newVersion).append(" in ").append(System.currentTimeMillis() - startTime).append(" ms").toString());
    }

    /**
     * Runs as one transaction: if any drop throws, setTransactionSuccessful is skipped, and
     * endTransaction rolls back every drop.
     */
    private static void dropAllTables(Database db) {
        db.beginTransaction();
        try {
            // Views go first so that no view is left pointing at a dropped table.
            String[] views = AlohaDatabaseHelper.VIEW_NAMES;
            int count = views.length;
            int index = 0;
            while (index < count) {
                db.execSQL("DROP VIEW IF EXISTS " + views[index]);
                index += 1;
            }

            ChatMessageEntityDao.dropTable(db);
            UserEntityDao.dropTable(db);
            UserDetailsEntityDao.dropTable(db);
            ChatEntityDao.dropTable(db);
            HistoryLogEntryEntityDao.dropTable(db);
            XFileEntityDao.dropTable(db);
            PublicKeyEntityDao.dropTable(db);
            KeyblockKeyEntityDao.dropTable(db);
            KeyblockEntityDao.dropTable(db);
            EncryptedDataEntityDao.dropTable(db);
            PendingMessageInfoEntityDao.dropTable(db);
            ProfileEntityDao.dropTable(db);
            TrustedUserEntityDao.dropTable(db);
            MessageDraftEntityDao.dropTable(db);
            RealEmotionEntityDao.dropTable(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tables must exist before the views that select from them. USER_LIST is created before
     * CHAT_MESSAGES_WITH_SENDER and TRUSTED_USERS, which read it.
     */
    private static void createAllTables(Database db) {
        DaoMaster.createAllTables(db);
        db.execSQL(AlohaDatabaseHelper.CREATE_USER_LIST_VIEW);
        db.execSQL(AlohaDatabaseHelper.CREATE_CHAT_MESSAGES_WITH_SENDER_VIEW);
        db.execSQL(AlohaDatabaseHelper.CREATE_CONTACTS_LIST_VIEW);
        db.execSQL(AlohaDatabaseHelper.CREATE_TRUSTED_USERS_VIEW);
    }

    /**
     * Correlated subquery: each chat gets the greatest message server time among its own messages.
     * MAX over no rows gives NULL.
     */
    private static void updateChatColumnFromMaxTime(Database db, String column) {
        db.execSQL("UPDATE CHATS SET " + column + " = (SELECT MAX(" + ChatMessageEntityDao.Properties.ServerTime.columnName + ") FROM MESSAGES WHERE " + ChatMessageEntityDao.Properties.ChatId.columnName + " = CHATS." + ChatEntityDao.Properties.id.columnName + ")");
    }

    private static boolean hasColumn(Database db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(cursor.getColumnIndex("name")))){
                        return true;
                    }
                }
            } finally {
                // Closed in finally, so the early return inside the loop still releases the
                // cursor.
                cursor.close();
            }
        }
        return false;
    }
}
