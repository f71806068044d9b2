/*
 * Builds the crypto objects of one simulated device on the Robolectric application: a preference
 * file that holds the master key, a folder for the key pair, a Curve25519 key exchange, the
 * CryptoHelper over both, and the MessageEncryptor on top. The inner Store opens the encrypted
 * message database with that master key's secret and wires the data managers and a KeyblockManager
 * together. Store is an inner class, so it is made as device.new Store() and shares the fixture's
 * context, master key and encryptor.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStore;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.DatabaseOpener;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrefsMasterKeyStorage;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.AlohaDatabaseHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatDataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageDataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.DatabaseTransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataManager;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import org.greenrobot.greendao.database.EncryptedDatabase;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** One device's crypto, joined the way CryptoModule and DataModule join it. */
final class CryptoFixture {
    /**
     * Signed-in user of every Store, written as USER_ID, and the receiver of the incoming messages
     * the tests build.
     */
    static final String ME = "me@messenger.example";

    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs;
    final File filesDir;
    final KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
    final SecretHolder masterKey;
    final CryptoHelper cryptoHelper;
    final MessageEncryptor encryptor;

    /** A device whose master key sits in the preference file given and whose key pair in filesDir. */
    CryptoFixture(String prefsName, File filesDir) {
        this.filesDir = filesDir;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Tests expect a second fixture on the same preference file and folder to give back the
        // same key pair.
        masterKey = new PrefsMasterKeyStorage(prefs, keyExchange);
        // The order matters: the helper needs the master key, and the encryptor below needs the
        // helper.
        cryptoHelper = new CryptoHelper(masterKey, keyExchange, filesDir);
        encryptor = new MessageEncryptor(cryptoHelper, keyExchange);
    }

    CryptoFixture() {
        // The default preference file and the application's files folder are where the app itself
        // keeps its master key and key pair.
        this("free_messenger", RuntimeEnvironment.getApplication().getFilesDir());
    }

    /** The message store opened with the master key, and the keyblock manager on it and the key transport given. */
    final class Store {
        final ChatDataManager chats;
        final ChatMessageDataManager messages;
        final CryptoStore cryptoStore;
        final KeyblockManager keyblocks;

        Store() {
            this(null);
        }

        /**
         * keyTransport is null for the no-argument Store, which suits tests that never exchange
         * keyblocks between devices.
         */
        Store(EncryptedFileStore keyTransport) {
            DataNotification.setAuthority(context.getPackageName());
            // Casts to EncryptedDatabase because the wrapper below needs the SQLCipher database
            // underneath it.
            EncryptedDatabase opened = (EncryptedDatabase) DatabaseOpener.openDatabase(masterKey.getSecret(),
                    new AlohaDatabaseHelper(context));
            MobileMessengerDaoSession session = new DaoMaster(
                    new SqlCipherDatabase.SqlCipherDatabaseWrapper(opened.getSQLiteDatabase())).newSession();
            DataNotification notification = new DataNotification(context);
            UserPreferences user = new UserPreferences(context, PreferenceManager.getDefaultSharedPreferences(context),
                    new AppInfo(context));
            // commit() writes at once, so ME is already the user id when the managers built below
            // use these preferences.
            user.preferences.edit().putString("USER_ID", ME).commit();
            UserDataManager users = new UserDataManager(session, notification);
            PlaybackListenerAdapter tracker = new PlaybackListenerAdapter();
            chats = new ChatDataManager(session, notification, users, tracker, user);
            messages = new ChatMessageDataManager(session, notification, new MessageChangeNotifier(), chats, tracker, user);
            // Set afterwards because ChatMessageDataManager takes chats in its constructor, so the
            // two cannot be passed to each other at construction.
            chats.messages = messages;
            cryptoStore = new CryptoStore(session);
            keyblocks = new KeyblockManager(chats, users, messages, cryptoStore, new DatabaseTransactionRunner(session),
                    keyTransport, encryptor, new MediaMimeTypes());
        }
    }
}
