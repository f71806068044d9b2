package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * XMPP transport for keyblocks and public keys.
 */
public interface EncryptedFileStore {

    /**
     * @return This user's bare JID, or null when none is known
     */
    String getUserJid();

    /**
     * Sends the keyblock to userJid as a chat message (a group chat message if toChat is set).
     */
    void sendKeyblock(final String userJid, final MessageBatch keyBlock, final boolean toChat)
            throws IOException;

    /**
     * Returns the keyblock carried by a KEYBLOCK event, or null for any other event.
     */
    MessageBatch parseKeyblock(final ChatMessageEvent chatMessageEvent);

    /**
     * Returns whether the event is the archived echo of a keyblock sent by this device.
     */
    boolean isOwnKeyblockEcho(final ChatMessageEvent chatMessageEvent);

    /**
     * Asks the server for a user's public key.
     *
     * @param userJid The JID the key belongs to
     * @param publicKeyId The ID of the wanted key, or null for the current one
     */
    void fetchPublicKey(final String userJid, final @Nullable byte[] publicKeyId, final SuccessErrorCallback<KeyMaterial, Exception> cb);

    /**
     * Publishes this user's public key on the server.
     *
     * @param publicKey The public key
     */
    void publishPublicKey(final byte[] publicKey, final SuccessErrorCallback<Void, Exception> cb);

    /**
     * A public key and its ID, as given to the fetchPublicKey callback.
     */
    final class KeyMaterial {

        public final byte[] publicKeyId;

        public final byte[] publicKey;

        /**
         * The arrays are kept as passed, not copied, so later changes by the caller show through
         * here.
         */
        public KeyMaterial(final byte[] publicKeyId, final byte[] publicKey) {
            this.publicKeyId = publicKeyId;
            this.publicKey = publicKey;
        }
    }
}
