/*
 * Ties a caller's connection listener to a server connection obtained from a ConnectionManager,
 * and offers a few operations that run over that connection. create registers the caller's tag in
 * a static set and takes the manager from the library component. bind acquires the connection and
 * attaches the listener, and unbind drops the tag and releases the listener through the manager.
 * reconnect, decryptMessage and syncProfile call checkBound first, so bind must have produced a
 * non-null connection before they are used.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.DecryptMessageTextFunction;
import com.meltarix.portal.mobilemessenger.crypto.DecryptFileMediaTypeFunction;
import com.meltarix.portal.mobilemessenger.crypto.DecryptFileMimeTypeFunction;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;

import rx.Single;
import rx.exceptions.Exceptions;

@Deprecated
public final class ServiceBinder {
    /**
     * Static, so it is shared by every instance and used only for the debug log of live tags.
     * Being a set, two binders with the same tag show as one entry, and unbinding either one
     * removes it.
     */
    private static final Collection<String> listenerTags = new HashSet<>();
    /**
     * Null until bind gets a non-null value from acquire. unbind does not reset it, so checkBound
     * still passes after unbind.
     */
    public ServerConnection connection;
    private ServerConnection.ConnectionListener2 listener;
    private final String tag;
    private final ConnectionManager connector;

    private ServiceBinder(ServerConnection.ConnectionListener2 listener, String tag, ConnectionManager connector) {
        this.listener = listener;
        this.tag = tag;
        // The tag is registered when the binder is constructed, before bind is called, and stays
        // listed until unbind.
        listenerTags.add(tag);
        logListeners();
        this.connector = connector;
    }

    public static ServiceBinder create(ServerConnection.ConnectionListener2 listener, String tag) {
        return new ServiceBinder(listener, tag, MessengerLibrary.INSTANCE.getComponent().getUserService());
    }

    public final void bind() {
        Logger2.info("ServiceBinder", "creating connection from " + tag);
        // If acquire returns null, no listener is attached and connection stays null, so later
        // checked calls throw IllegalStateException.
        connection = connector.acquire();
        if (connection != null) {
            connection.addListener(listener);
        }
    }

    private static void logListeners() {
        Logger2.debug("ServiceBinder", "listeners now are: " + listenerTags);
    }

    public final void unbind() {
        listenerTags.remove(tag);
        Logger2.debug("ServiceBinder", "unbind service\u2026, tag: " + tag);
        logListeners();
        connector.release(listener);
    }

    /**
     * Does not call checkBound, so calling it before a successful bind throws NullPointerException
     * instead of IllegalStateException.
     */
    public final <T> T getClient(Class<T> cls) {
        return connection.getClient(cls);
    }

    public final void checkBound() {
        if (connection == null) {
            throw new IllegalStateException("[ServiceBinder] calling methods on an unbound service binder. Wait for the bound callback.");
        }
    }

    public final void reconnect() {
        checkBound();
        connection.connect2();
    }

    public final Single<Boolean> decryptMessage(ChatMessage message) {
        checkBound();
        // checkBound runs when this method is called, but decryptMessageData runs only when the
        // Single is subscribed, on the subscriber's thread.
        return Single.fromCallable(() -> decryptMessageData(message));
    }

    /**
     * Returns true if any decryptChatMessage call reported a change. For example, if the text
     * decryption returns false and the mime-type decryption returns true, the result is true.
     * Messages whose id is in ignoredMessageIds, or whose chat is not found, leave the result
     * false.
     */
    private Boolean decryptMessageData(ChatMessage message) throws Exception {
        try {
            KeyblockManager keyblockManager = connection.getClient(KeyblockManager.class);
            boolean changed = false;
            Long encryptedDataId = message.getEncryptedDataId();
            Long fileMediaTypeEncryptedDataId = message.getFileMediaTypeEncryptedDataId();
            // This block runs when either the text id or the media-type id is set. Both ids are
            // then passed on, even if one of them is null.
            if ((encryptedDataId != null || fileMediaTypeEncryptedDataId != null)
                    && !keyblockManager.ignoredMessageIds.contains(message.getId().longValue())) {
                Chat chat = keyblockManager.chatRepository.getChatById(message.getChatId().longValue());
                if (chat != null) {
                    // non-short-circuit OR so that both parts are always decrypted
                    changed = keyblockManager.decryptChatMessage(message, encryptedDataId, chat, new DecryptMessageTextFunction(keyblockManager))
                            | keyblockManager.decryptChatMessage(message, fileMediaTypeEncryptedDataId, chat,
                                    new DecryptFileMediaTypeFunction(keyblockManager, message));
                }
            }
            // The mime type is checked on its own, with a second chat lookup, so it is decrypted
            // even when both earlier ids are null.
            Long mimeTypeEncryptedDataId = message.getMimeTypeEncryptedDataId();
            if (mimeTypeEncryptedDataId != null && !keyblockManager.ignoredMessageIds.contains(message.getId().longValue())) {
                Chat chat = keyblockManager.chatRepository.getChatById(message.getChatId().longValue());
                if (chat != null) {
                    changed |= keyblockManager.decryptChatMessage(message, mimeTypeEncryptedDataId, chat,
                            new DecryptFileMimeTypeFunction(keyblockManager, message));
                }
            }
            return changed;
        } catch (IOException | GeneralSecurityException e) {
            // Checked crypto and I/O failures are wrapped in a RuntimeException. Any other
            // exception passes out of the callable, and the Single delivers it as an error.
            throw Exceptions.propagate(e);
        }
    }

    public final Single<Profile> syncProfile(String userId) {
        checkBound();
        ProfileManager profileManager = connection.getClient(ProfileManager.class);
        ProfileUpdate.Builder builder = ProfileUpdate.Builder.create(userId);
        // The picture flag with no image data sends an empty picture, which deletes it.
        builder.profile.imageData = null;
        // Only the name and the cleared picture are sent. The Single that is returned comes
        // straight from ProfileManager.syncCurrentUser.
        builder.profile.updateName = true;
        return profileManager.syncCurrentUser(Single.just(builder.build()));
    }
}
