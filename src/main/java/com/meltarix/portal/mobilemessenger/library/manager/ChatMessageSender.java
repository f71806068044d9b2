/*
 * Sends one-to-one chat messages and looks up contact data for them. sendTextMessage builds a
 * message, stores it as IN_PROGRESS, then hands it to sendMessage. sendMessage waits for the
 * ArchiveCallback service and passes the message to it, after which the stored state moves to SENT
 * or FAILED through the chat repository. The contact helpers read the repository's user cursor and
 * the platform contacts provider, closing each cursor they open.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.model.MessageException;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ArchiveCallback;
import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import javax.inject.Inject;

import rx.Completable;
import rx.exceptions.Exceptions;

public final class ChatMessageSender {
    private final ServiceConnection serviceLocator;
    public final ChatRepository<androidx.loader.content.CursorLoader, Cursor> chatGateway;
    public final TrackingInfo contactsConfig;
    public final PhoneNumberFormatter preferences;
    private final ChatMessageStore messageStore;
    private final UserPreferences userAccount;

    @Inject
    public ChatMessageSender(ChatRepository<androidx.loader.content.CursorLoader, Cursor> chatGateway, TrackingInfo contactsConfig, PhoneNumberFormatter preferences, ChatMessageStore messageStore,
            UserPreferences userAccount,
            ServiceConnection serviceLocator) {
        this.chatGateway = chatGateway;
        this.contactsConfig = contactsConfig;
        this.preferences = preferences;
        this.messageStore = messageStore;
        this.userAccount = userAccount;
        this.serviceLocator = serviceLocator;
    }

    /**
     * Reads RAW_CONTACT_ID from the first row the repository returns for the user, or -1 when
     * there are no rows. The finally block closes the cursor on both paths.
     */
    public final long getRawContactId(String userId) {
        Cursor cursor = null;
        try {
            cursor = this.chatGateway.loadUser(userId);
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("RAW_CONTACT_ID"));
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fetches or creates the chat as a USER chat and saves it under the new name. A null result
     * from the repository leaves nothing changed.
     */
    public final void setChatName(String chatId, String name) {
        Chat chat = this.chatGateway.getOrCreateChat(chatId, "USER");
        if (chat != null) {
            chat.setName(name);
            this.chatGateway.saveChat(chat);
        }
    }

    /**
     * Queries phone rows whose contact_id matches and returns the data1 value of the first row. It
     * returns null when the query yields no cursor or no rows. The cursor is closed before each
     * return and before rethrowing.
     */
    public static String findPhoneNumber(ContentResolver contentResolver, long contactId) {
        String phoneNumber;
        Cursor query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1"}, "contact_id = ?", new String[]{String.valueOf(contactId)}, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    phoneNumber = query.getString(query.getColumnIndex("data1"));
                    if (query != null) {
                        query.close();
                    }
                    return phoneNumber;
                }
            } catch (Throwable th) {
                if (query != null) {
                    query.close();
                }
                throw th;
            }
        }
        phoneNumber = null;
        if (query != null) {
            query.close();
        }
        return phoneNumber;
    }

    /**
     * The message is saved before sending, so it is already stored as IN_PROGRESS. The returned
     * Completable does nothing until subscribed, and the stored copy keeps that state if nobody
     * subscribes.
     */
    public final Completable sendTextMessage(String recipient, String text) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageId(StringUtils.generateId());
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setFrom(this.userAccount.getLabel());
        chatMessage.setTo(recipient);
        chatMessage.setMessage(text);
        chatMessage.setState(ChatMessage.State.IN_PROGRESS);
        chatMessage.setType(ChatMessage.Type.TEXT);
        chatMessage.setChatType(ChatMessage.ChatType.USER);
        chatMessage.setDeleted(Boolean.FALSE.booleanValue());
        this.messageStore.saveMessageTo(recipient, chatMessage);
        return sendMessage(recipient, chatMessage);
    }

    /**
     * Requires a message id because the id keys both the callback call and the later state update.
     * A null id yields an erroring Completable instead of a thrown exception. Delivery runs when
     * the service emits, and toCompletable drops the emitted value.
     */
    public final Completable sendMessage(String recipient, ChatMessage chatMessage) {
        if (chatMessage.getMessageId() != null) {
            return this.serviceLocator.getService(ArchiveCallback.class).doOnSuccess(archiveCallback -> deliverMessage(chatMessage, recipient, archiveCallback)).toCompletable();
        }
        return Completable.error(new IllegalArgumentException("ChatMessage without messageId is not allowed"));
    }

    /**
     * On SmsException the message is marked FAILED and the error is rethrown through
     * Exceptions.propagate, which lets the cause escape the lambda. The Completable from
     * sendMessage then fails with it. Other exceptions pass through with no state change.
     */
    private void deliverMessage(ChatMessage chatMessage, String recipient, ArchiveCallback archiveCallback) {
        try {
            archiveCallback.onArchiveResult(chatMessage.getMessageId(), recipient, chatMessage.getMessage());
            this.chatGateway.updateMessageState(chatMessage, ChatMessage.State.SENT);
        } catch (SmsException smsException) {
            Logger2.error("InvitationProcessManager", "Invitation sent error", smsException);
            this.chatGateway.updateMessageState(chatMessage, ChatMessage.State.FAILED);
            throw Exceptions.propagate(new MessageException(chatMessage.getMessageId(), chatMessage.getMessage(), smsException));
        }
    }
}
