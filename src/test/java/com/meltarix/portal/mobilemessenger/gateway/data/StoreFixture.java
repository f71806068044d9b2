/*
 * Builds the message store stack over one database opened with a fixed test key: a DAO session,
 * change notifications, user preferences and four managers, wired in dependency order. Each
 * instance opens the database afresh from the Robolectric application.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.meltarix.portal.mobilemessenger.gateway.crypto.DatabaseOpener;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;

import org.greenrobot.greendao.database.EncryptedDatabase;

/** The message store joined the way DataModule joins it: opened with its key, one session. */
final class StoreFixture {
    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};

    final Context context = RuntimeEnvironment.getApplication();
    final SqlCipherDatabase database;
    final MobileMessengerDaoSession session;
    final DataNotification notification;
    final UserPreferences preferences;
    final UserDataManager users;
    final ChatDataManager chats;
    final ChatMessageDataManager messages;
    final ContactQueryManager contacts;

    StoreFixture() {
        // The authority is set before any DataNotification is built.
        DataNotification.setAuthority(context.getPackageName());
        // The opened database is cast to EncryptedDatabase to reach its SQLite handle for the
        // wrapper.
        EncryptedDatabase opened = (EncryptedDatabase) DatabaseOpener.openDatabase(KEY, new AlohaDatabaseHelper(context));
        database = new SqlCipherDatabase.SqlCipherDatabaseWrapper(opened.getSQLiteDatabase());
        // All managers share this single session.
        session = new DaoMaster(database).newSession();
        notification = new DataNotification(context);
        preferences = new UserPreferences(context, PreferenceManager.getDefaultSharedPreferences(context), new AppInfo(context));
        users = new UserDataManager(session, notification);
        // The chat and message managers share one tracker.
        PlaybackListenerAdapter tracker = new PlaybackListenerAdapter();
        chats = new ChatDataManager(session, notification, users, tracker, preferences);
        messages = new ChatMessageDataManager(session, notification, new MessageChangeNotifier(), chats, tracker, preferences);
        // ChatDataManager and ChatMessageDataManager need each other: chats is built first,
        // messages takes chats in its constructor, and this assignment closes the loop. Until then
        // chats has no messages manager.
        chats.messages = messages;
        // Built last because it needs the chat, message and user managers.
        contacts = new ContactQueryManager(context, session, chats, messages, users);
    }
}
