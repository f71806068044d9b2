package com.meltarix.portal.mobilemessenger.xmpp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;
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
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageDeliveredAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageSender;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.Clock;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceManager;

import org.greenrobot.greendao.database.EncryptedDatabase;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Test helper: one user's app, with its own database, preferences and key pair, and its
 * XmppConnectionManager2 with the plugins the program registers, in the order that decides who
 * takes a stanza (keyblocks before the message processor, which takes every server ack).
 */
public final class Device {
    public final String jid;
    public final String token;
    /**
     * Package-private so that tests can compare its public key bytes and derived key with what the
     * other device fetched.
     */
    final MessageEncryptor encryptor;
    public final UserPreferences preferences;
    public final ChatMessageDataManager messages;
    public final ChatDataManager chats;
    public final UserDataManager users;
    public final KeyblockManager keyblocks;
    public final XmppConnectionManager2 manager;
    /**
     * The same object is wrapped by the model plugin below, and tests subscribe to its
     * typingSubject to see incoming chat states.
     */
    final TypingNotifier typing;
    public final PresenceBackend presence;
    final PresenceManager presenceManager;
    final InvitationBackend invitations;
    public final XmppMessageSender sender;

    public Device(StandInClients clients, String phone) throws Exception {
        String[] account = clients.register(phone);
        jid = account[0];
        token = account[1];
        // A subdirectory per phone number keeps two devices in one test from sharing database or
        // crypto files; CryptoHelper also receives this directory.
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), phone);
        dir.mkdirs();
        // Only getDatabasePath is redirected, so the database helper creates its file under this
        // phone's directory, while everything else still comes from the shared application.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String name) {
                return new File(dir, name);
            }
        };
        // The name carries the phone number so that each device keeps its own preferences and
        // therefore its own stored master key.
        SharedPreferences prefs = context.getSharedPreferences("prefs" + phone, Context.MODE_PRIVATE);
        KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
        // The master key lives in these preferences, and its secret is needed to open the
        // database, so this must be built before the open call below.
        SecretHolder masterKey = new PrefsMasterKeyStorage(prefs, keyExchange);
        encryptor = new MessageEncryptor(new CryptoHelper(masterKey, keyExchange, dir), keyExchange);

        // The authority comes from the application's package name and is set before the
        // DataNotification instance is created.
        DataNotification.setAuthority(context.getPackageName());
        // The cast gives access to the underlying SQLCipher handle, which is wrapped so that
        // DaoMaster can start a session on it.
        EncryptedDatabase opened = (EncryptedDatabase) DatabaseOpener.openDatabase(masterKey.getSecret(), new AlohaDatabaseHelper(context));
        MobileMessengerDaoSession session = new DaoMaster(new SqlCipherDatabase.SqlCipherDatabaseWrapper(opened.getSQLiteDatabase())).newSession();
        DataNotification notification = new DataNotification(context);
        preferences = new UserPreferences(context, prefs, new AppInfo(context));
        // commit writes synchronously, so the JID is already stored as USER_ID before any data
        // manager below is constructed.
        preferences.preferences.edit().putString("USER_ID", jid).commit();
        users = new UserDataManager(session, notification);
        PlaybackListenerAdapter tracker = new PlaybackListenerAdapter();
        chats = new ChatDataManager(session, notification, users, tracker, preferences);
        messages = new ChatMessageDataManager(session, notification, new MessageChangeNotifier(), chats, tracker, preferences);
        // Chats and messages refer to each other: the message manager takes chats in its
        // constructor, so the back reference can only be set afterwards.
        chats.messages = messages;

        manager = clients.newManager();
        keyblocks = new KeyblockManager(chats, users, messages, new CryptoStore(session), new DatabaseTransactionRunner(session),
                new KeyblockBackend(manager, preferences), encryptor, new MediaMimeTypes());
        manager.addPlugin(keyblocks);
        manager.addPlugin(new XmppChatMessageProcessor(manager, messages));
        typing = new TypingNotifier(manager);
        // Fully qualified because the model package's TypingNotifier has the same simple name as
        // the one held in typing; the plugin wraps that object.
        manager.addPlugin(new com.meltarix.portal.mobilemessenger.xmpp.model.TypingNotifier(typing));
        presence = new PresenceBackend(manager, new Clock());
        presenceManager = new PresenceManager(presence);
        manager.addPlugin(presenceManager);
        manager.addPlugin(new XmppMessageDeliveredAcknowledger(manager, messages));
        invitations = new InvitationBackend(manager);
        manager.addPlugin(invitations);
        sender = new XmppMessageSender(manager, messages, preferences, keyblocks, null);
        manager.addPlugin(sender);
    }

    /** Waits until this device finds the other's public key, which the other publishes on its task queue after login. */
    public void awaitPublicKey(String otherJid) throws InterruptedException {
        // At most 100 attempts 100 ms apart, about ten seconds in all. It returns quietly if the
        // key never appears, so the caller must still check for it.
        for (int i = 0; i < 100 && keyblocks.getCurrentPublicKey(otherJid, true) == null; i++) {
            Thread.sleep(100);
        }
    }
}
