/*
 * Dagger module that builds the messenger's storage stack: an encrypted SQLCipher database opened
 * with the secret from SecretHolder, a DAO session over it, and the stores, gateways and notifiers
 * built on that session. Most providers are static @Singleton methods. The two message queues are
 * instance state instead, because ChatMessageStore and ChatGateway reference each other.
 * wireQueues therefore builds both in one step and keeps them in fields that IncomingQueueFactory
 * and MessageSenderFactory read. Dependencies run from the database to the session, then to
 * everything that takes the session.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStore;
import com.meltarix.portal.mobilemessenger.gateway.crypto.DatabaseOpener;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.AlohaDatabaseHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatDataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageDataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.ContactQueryManager;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.DatabaseTransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.GatewayDataContract;
import com.meltarix.portal.mobilemessenger.gateway.data.HistoryLogStore;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionDatabaseStore;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

@Module
public class DataModule {

	private static final String TAG = "av";

    /**
     * Both queues stay null until the first wireQueues call and are then set once. The factories
     * read these fields directly after calling wireQueues.
     */
    ChatMessageStore inboundQueue;
    ChatGateway outboundQueue;

    /**
     * Opens the encrypted database with the secret, recovering once from a decrypt failure.
     * Because the method is static synchronized, concurrent calls open one after another. Nothing
     * here keeps the result, so each call opens the database again.
     */
    @Singleton
    @Provides
    static synchronized SqlCipherDatabase provideDatabase(final Context context, SecretHolder secretHolder) {
        // Called before any open attempt, so the retry path below needs no second call.
        LibraryModule2.initNativeLibraries(context);
        org.greenrobot.greendao.database.Database database;
        try {
            database = DatabaseOpener.openDatabase(secretHolder.getSecret(),
											new AlohaDatabaseHelper(context));
        } catch (RuntimeException e) {
            // Only the SQLCipher decrypt failure leads to recovery. Any other RuntimeException is
            // rethrown unchanged.
            if (hasSqlCipherException(e)) {
                // The database can no longer be decrypted: drop it and start with a fresh one
                Logger2.error(TAG, "DB cannot be opened anymore, will try to delete it", e);
                // Deletes the ALOHA database file and all data in it. The result is only logged,
                // so the reopen below runs even when deletion returned false.
                boolean deleted = context.deleteDatabase("ALOHA");
                Logger2.info2(TAG, "DB deleted: " + deleted);

                // This is the second and last attempt. If it fails too, the exception propagates
                // to the caller with no further retry.
                database = DatabaseOpener.openDatabase(secretHolder.getSecret(),
												new AlohaDatabaseHelper(context));
            } else {
                throw e;
            }
        }
        // getRawDatabase must return a net.sqlcipher SQLiteDatabase, otherwise this cast throws
        // ClassCastException.
        return new SqlCipherDatabase.SqlCipherDatabaseWrapper((net.sqlcipher.database.SQLiteDatabase) database.getRawDatabase());
    }

    // Walks the cause chain looking for the SQLCipher "file is encrypted or is not a database" error
    private static boolean hasSqlCipherException(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            // Matching is by substring, so the error is found even when it is wrapped several
            // causes deep, and causes with a null message are skipped. Example: a RuntimeException
            // whose cause carries that message returns true on the second pass of the loop.
            if (cause.getMessage() != null && cause.getMessage().contains("file is encrypted or is not a database")) {
                return true;
            }
        }
        return false;
    }

    /**
     * One DaoMaster over the encrypted database. newSession yields the session that the stores
     * below are constructed with.
     */
    @Singleton
    @Provides
    static MobileMessengerDaoSession provideMessageDao(final SqlCipherDatabase database) {
        return new DaoMaster(database).newSession();
    }

    @Singleton
    @Provides
    static UserDataStore provideMessageRepository(MobileMessengerDaoSession dao, DataNotification databaseNotification) {
        return new UserDataManager(dao, databaseNotification);
    }

    @Singleton
    @Provides
    static GatewayDataContract provideMessageQueryGateway(MobileMessengerDaoSession dao, TransactionRunner sortOrder) {
        return new HistoryLogStore(dao, sortOrder);
    }

    @Singleton
    @Provides
    static CryptoDatabase provideCryptoService(MobileMessengerDaoSession dao) {
        return new CryptoStore(dao);
    }

    @Singleton
    @Provides
    static RealEmotionStore provideNotificationService(Context context, MobileMessengerDaoSession dao, 
													   DataNotification databaseNotification) {
        return new RealEmotionDatabaseStore(context, dao, databaseNotification);
    }

    /**
     * The ChatGateway and ChatMessageStore passed here come from this module's queue providers, so
     * the query gateway receives the same linked pair that wireQueues made.
     */
    @Singleton
    @Provides
    static ChatRepository<androidx.loader.content.CursorLoader, Cursor> provideQueryGateway(Context context, MobileMessengerDaoSession dao,
														 ChatGateway chatMessageDataManager, ChatMessageStore incomingMessage,
														 UserDataStore messageRepository) {

        return new ContactQueryManager(context, dao, 
									   chatMessageDataManager, incomingMessage, messageRepository);
    }

    @Singleton
    @Provides
    static DataNotification provideDataNotification(Context context) {
        return new DataNotification(context);
    }

    @Singleton
    @Provides
    static MessageChangeNotifier provideAppSettings() {
        return new MessageChangeNotifier();
    }

    @Provides
    static TransactionRunner provideSortOrder(MobileMessengerDaoSession dao) {
        return new DatabaseTransactionRunner(dao);
    }

    // Creates both queues once and links them to each other
    final synchronized void wireQueues(MobileMessengerDaoSession dao, DataNotification
								 databaseNotification, MessageChangeNotifier messageChangeNotifier,
								 UserDataStore userDataStore, PlaybackListener playbackListener,
								 UserPreferences userPreferences) {
        // outboundQueue is assigned last. If a constructor throws, both fields stay null and the
        // next call retries. Once it is set, later calls ignore all their arguments.
        if (outboundQueue == null) {
            ChatDataManager chatDataManager = new ChatDataManager(dao, 
																  databaseNotification, userDataStore,
																  playbackListener, userPreferences);
            // The inbound store is given chatDataManager, and the following step gives
            // chatDataManager the inbound store back, closing the two-way link between them.
            inboundQueue = new ChatMessageDataManager(dao, databaseNotification, 
													  messageChangeNotifier, chatDataManager, playbackListener, 
													  userPreferences);
            chatDataManager.messages = inboundQueue;

            outboundQueue = chatDataManager;
        }
    }

    /**
     * Delegates to IncomingQueueFactory so the shared wireQueues path is used, and the Provider
     * arguments are resolved only inside that factory's get(). Whichever of this method or
     * provideChatGateway runs first builds both queues.
     */
    @Provides
    @Singleton
    ChatMessageStore provideChatMessageStore(Provider<DataNotification> dataNotification,
            Provider<MobileMessengerDaoSession> dao, Provider<MessageChangeNotifier> messageChangeNotifier,
            Provider<UserDataStore> userDataStore, Provider<PlaybackListener> playbackListener,
            Provider<UserPreferences> userPreferences) {
        return IncomingQueueFactory.create(this, dataNotification, dao, messageChangeNotifier, userDataStore,
                playbackListener, userPreferences).get();
    }

    /**
     * Mirrors provideChatMessageStore but yields outboundQueue. The create(...).get() chain builds
     * a factory and uses it once.
     */
    @Provides
    @Singleton
    ChatGateway provideChatGateway(Provider<DataNotification> dataNotification,
            Provider<MobileMessengerDaoSession> dao, Provider<MessageChangeNotifier> messageChangeNotifier,
            Provider<UserDataStore> userDataStore, Provider<PlaybackListener> playbackListener,
            Provider<UserPreferences> userPreferences) {
        return MessageSenderFactory.create(this, dataNotification, dao, messageChangeNotifier, userDataStore,
                playbackListener, userPreferences).get();
    }
}
