/*
 * Acts as an Android content provider that answers no data requests and exists to publish change
 * signals. URIs under one authority are notified through the ContentResolver, and Rx subjects
 * carry in-process signals for chat ids, the chat list, text and general data changes.
 * setAuthority must run before any URI getter, since each getter appends a path to the static base
 * URI it sets.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import javax.inject.Singleton;

import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * Class used for being notified that the major entities like
 * contact list or message list has changed.
 */
@Singleton
public class DataNotification extends ContentProvider {

    /**
     * Static, so the system-created provider and the Context-built instance produce identical
     * URIs.
     */
    private static String authority;
    private static Uri baseUri;

    /**
     * Created only by the Context constructor; an instance made with no arguments keeps these
     * subjects and the resolver null.
     */
    public Subject<Long, Long> chatIdSubject;
    @SuppressWarnings("WeakerAccess")
    public Subject<Void, Void> chatListSubject;
    @SuppressWarnings("WeakerAccess")
    public Subject<String, String> textSubject;
    private Subject<Void, Void> dataChangeSubject;
    private ContentResolver contentResolver;

    /**
     * Initializes the static authority and base URI from the given prefix.
     * @param pkgName prefix of the authority
     */
    public static void setAuthority(String pkgName) {
        authority = pkgName + '.' + DataNotification.class.getSimpleName();
        baseUri = Uri.parse("content://" + authority);
    }

    public static Uri getMessagesUri() {
        return Uri.parse(baseUri + "/MESSAGES");
    }

    public static Uri getUserListUri() {
        return Uri.parse(baseUri + "/USER_LIST");
    }

    public static Uri getChatListUri() {
        return Uri.parse(baseUri + "/CHAT_LIST");
    }

    private static Uri getContactsListUri() {
        return Uri.parse(baseUri + "/CONTACTS_LIST");
    }
    public static Uri getTrustedUsersUri() {
        return Uri.parse(baseUri + "/TRUSTED_USERS");
    }

    public static Uri getProfileUri() {
        return Uri.parse(baseUri + "/PROFILE");
    }

    /**
     * Includes the chat-list URI, so passing this array to notifyUris also fires the data-change
     * signal.
     */
    public static Uri[] getFileUris() {
        return new Uri[]{
            Uri.parse(baseUri + "/FILES"),
            getMessagesUri(),
            getChatListUri()
        };
    }

    /**
     * Like getUserUris, leaves out the chat-list URI, so notifyUris sends no data-change signal
     * for it.
     */
    public static Uri[] getUserDetailsUris() {
        return new Uri[]{
            Uri.parse(baseUri + "/USER_DETAILS"),
            getUserListUri(),
            getContactsListUri(),
            getTrustedUsersUri()
        };
    }

    public static Uri[] getUserUris() {
        return new Uri[]{
            Uri.parse(baseUri + "/USERS"),
            getUserListUri(),
            getContactsListUri(),
            getTrustedUsersUri()
        };
    }

    public static Uri[] getProfileUris() {
        return new Uri[]{
            getProfileUri(),
            getChatListUri(),
            getContactsListUri(),
            getMessagesUri()
        };
    }

    /**
     * The Android framework instantiates declared providers through this form.
     */
    public DataNotification() {
    }

    public DataNotification(Context context) {
        super();
        contentResolver = context.getApplicationContext().getContentResolver();
        // BehaviorSubject replays its latest value to each new subscriber, and toSerialized orders
        // onNext calls that arrive from several threads.
        chatIdSubject = BehaviorSubject.<Long>create().toSerialized();
        dataChangeSubject = BehaviorSubject.<Void>create().toSerialized();
        chatListSubject = BehaviorSubject.<Void>create().toSerialized();
        textSubject = BehaviorSubject.<String>create().toSerialized();
    }

    /**
     * Emits the in-process data signal before any resolver notification, and only if the chat-list
     * URI is present; an empty array does nothing.
     */
    public final void notifyUris(Uri[] uris) {
        Uri chatListUri = getChatListUri();
        boolean couldChatMessage = false;
        for (Uri uri : uris) {
            if (uri.equals(chatListUri)) {
                couldChatMessage = true;
                break;
            }
        }
        if (couldChatMessage) {
            notifyDataChanged();
        }
        for (Uri uri : uris) {
            contentResolver.notifyChange(uri, null);
        }
    }

    public final void notifyChatChanged(long chatId) {
        chatIdSubject.onNext(chatId);
        notifyDataChanged();
    }

    public final void notifyDataChanged() {
        // Void subjects carry null as a bare tick, so subscribers react to the event, not to its
        // value.
        dataChangeSubject.onNext(null);
    }

    /** The real-emotion catalog changed: an open chat screen reloads its emotions (ChatPresenter.startObserving). */
    public final void notifyRealEmotionsChanged() {
        notifyChatListChanged();
    }

    public final void notifyChatListChanged() {
        chatListSubject.onNext(null);
    }

    /**
     * Every data operation throws UnsupportedOperationException, so clients can only observe this
     * provider's URIs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("The provider is not for querying");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("The provider does not support this operation");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The provider is not for inserting");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The provider is not for deleting");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The provider is not for updating");
    }

    /**
     * Nothing to set up at load time; returning true reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
