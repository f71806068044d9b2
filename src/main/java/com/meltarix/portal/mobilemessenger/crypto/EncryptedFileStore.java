package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Interface for storing and reading encrypted files.
 */
public interface EncryptedFileStore {

    /**
     * @return The path where encrypted files are stored
     */
    String getPath();

    /**
     * Writes the given message batch to an encrypted file, optionally clearing the key.
     */
    void writeFile(final String keyId, final MessageBatch data, final boolean shouldClearKey)
            throws IOException;

    /**
     * Opens a file for reading.
     */
    MessageBatch openFile(final ChatMessageEvent chatMessageEvent);

    /**
     * Returns whether a file exists or not.
     */
    boolean exists(final ChatMessageEvent chatMessageEvent);

    /**
     * Fetches a key from the store or creates a new key information.
     *
     * @param userId The userid the key belongs to
     * @param initVector The connected initVector
     */
    void fetchKey(final String userId, final @Nullable byte[] initVector, final SuccessErrorCallback<KeyMaterial, Exception> cb);

    /**
     * Sends a key to another party/user.
     *
     * @param userId The userId
     */
    void sendKey(final byte[] userId, final SuccessErrorCallback<Void, Exception> cb);

    /**
     * Pair of keys given to the fetchKey callback: encKey for encryption and macKey for the HMAC.
     */
    final class KeyMaterial {

        public final byte[] encKey;

        public final byte[] macKey;

        /**
         * The arrays are kept as passed, not copied, so later changes by the caller show through
         * here.
         */
        public KeyMaterial(final byte[] encKey, final byte[] macKey) {
            this.encKey = encKey;
            this.macKey = macKey;
        }
    }
}
