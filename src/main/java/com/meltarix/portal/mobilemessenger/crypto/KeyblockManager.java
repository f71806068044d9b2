/*
 * Manages keyblocks, which are random 32-byte content and MAC keys per chat that encrypt and
 * decrypt message and file payloads. Outgoing keyblocks are created or reused by
 * createOrReuseKeyblock and then wrapped for each receiver. Each wrap uses a KeyblockKey derived
 * from our key and that receiver's public key, and all wraps are sent as one MessageBatch.
 * Incoming keyblocks arrive through accept; without a KeyblockKey, their wrapped keys are stored
 * as EncryptedData until createKeyblockKey later unwraps them and decrypts the waiting messages.
 * Public keys are fetched asynchronously and awaited on latches for at most keyRequestTimeoutMs,
 * and pkCallbacks merges concurrent requests for one JID.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.PendingRequestSet;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceCallbacks;
import com.meltarix.portal.mobilemessenger.xmpp.model.StanzaFilter2;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher.EncryptionResult;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload;

import org.greenrobot.essentials.PrimitiveArrayUtils;
import org.greenrobot.essentials.collections.LongHashSet;
import org.greenrobot.essentials.collections.Multimap;
import org.greenrobot.essentials.hash.Murmur3F;
import org.jxmpp.util.XmppStringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KeyblockManager implements PresenceCallbacks, StanzaFilter2 {

    /**
     * Log tag, also used by FileDecryptionTask.
     */
    static final String TAG = "KeyblockManager";

    /**
     * Store for keyblocks, keyblock keys, public keys, user details and postponed encrypted data.
     * FileDecryptionTask reads it directly.
     */
    final CryptoDatabase keyblockStore;
    final TransactionRunner transactionRunner;
    /**
     * Network side: fetches and publishes public keys, sends and parses keyblock messages, and
     * reports our own JID.
     */
    private final EncryptedFileStore keyblockTransport;

    /**
     * Upper bound for each blocking public-key wait. It is static and non-final, so one value
     * applies to all instances and can be changed at runtime.
     */
    static long keyRequestTimeoutMs = 5300;

    /**
     * Public-key IDs currently fetched by requestPublicKey. A second caller for the same ID sends
     * no request and only re-reads the store.
     */
    private final PendingRequestSet pendingPkRequests = new PendingRequestSet();
    /**
     * Waiters for the current public key, keyed by normalized JID. The first waiter for a JID
     * triggers the fetch, and the answer notifies and removes every waiter of that JID.
     */
    final Multimap<String, SuccessErrorCallback<PublicKey, Exception>> pkCallbacks =
            Multimap.create(Multimap.ListType.THREAD_SAFE);

    /**
     * Message IDs whose keyblock could not be loaded after their chat finished syncing its oldest
     * messages; decryptChatMessage adds to it.
     */
    public final LongHashSet ignoredMessageIds = LongHashSet.createSynchronized();
    /**
     * File IDs given up on in the same way; FileDecryptionTask reads and fills it.
     */
    final LongHashSet ignoredFileIds = LongHashSet.createSynchronized();

    /**
     * Supplies our key ID, our public key bytes, shared-secret derivation and payload encryption.
     */
    public final MessageEncryptor cryptoHelper;

    public final ChatGateway chatRepository;
    final UserDataStore userDetailsRepository;
    final ChatMessageStore chatMessageRepository;

    private final MediaMimeTypes settings;

    public KeyblockManager(ChatGateway chatGateway,
            UserDataStore userDetailsGateway,
            ChatMessageStore chatMessageGateway,
            CryptoDatabase keyblockGateway,
            TransactionRunner transactionRunner,
            EncryptedFileStore keyblockTransport,
            MessageEncryptor cryptoHelper,
            MediaMimeTypes settings) {

        this.chatRepository = chatGateway;
        this.userDetailsRepository = userDetailsGateway;
        this.chatMessageRepository = chatMessageGateway;
        this.keyblockStore = keyblockGateway;
        this.transactionRunner = transactionRunner;

        this.keyblockTransport = keyblockTransport;

        this.cryptoHelper = cryptoHelper;
        this.settings = settings;
    }

    /**
     * Returns the stored public key with the given ID, fetching it by JID and ID if it is absent.
     * Only the first caller for an ID sends a request, then blocks up to keyRequestTimeoutMs while
     * the callback stores the key and builds its KeyblockKey. Every path ends in a second store
     * lookup, so a timeout or error yields null. A key that arrives late is still found by the
     * next call.
     */
    private PublicKey requestPublicKey(final String jid, final byte[] publicKeyId) {
        PublicKey publicKey = keyblockStore.getPublicKeyByBytes(publicKeyId);
        if (publicKey != null) {
            return publicKey;
        }

        if (pendingPkRequests.add(publicKeyId)) {
            // otherwise we may already be downloading it
            final String normalizedJid = normalizeJid(jid);
            logDebug("Requesting PK for " + normalizedJid);
            // A count of one, so either callback branch releases the waiting caller.
            final CountDownLatch latch = new CountDownLatch(1);
            keyblockTransport.fetchPublicKey(normalizedJid,
                    publicKeyId,
                    new SuccessErrorCallback<EncryptedFileStore.KeyMaterial,
                            Exception>() {
                        @Override
                        public final void onSuccess(EncryptedFileStore.KeyMaterial value) {
                            try {
                                // An answer for a different PK ID is rejected.
                                if (!Arrays.equals(publicKeyId, value.publicKeyId)) {
                                    throw new RuntimeException("PK ID differs");
                                }

                                // Stores the key under the requested ID. Building the KeyblockKey
                                // next also unwraps keyblocks stored for this key pair.
                                PublicKey newPublicKey = storePublicKey(normalizedJid,
                                        value.publicKey,
                                        publicKeyId);
                                Logger2.debug2(TAG,
                                        "Got new PK for " + normalizedJid + " (ID "
                                                + StringUtils.toBase64(
                                                publicKeyId)
                                                + ")");

                                createKeyblockKey(newPublicKey);
                            } catch (Exception err) {
                                Logger2.error(TAG,
                                        "Could not handle new PK",
                                        err);
                            } finally {
                                // Clearing the pending ID in finally lets a later call retry even
                                // when storing or key creation threw.
                                pendingPkRequests.remove(publicKeyId);
                            }
                            latch.countDown();
                        }

                        @Override
                        public final void onError(Exception err) {
                            pendingPkRequests.remove(publicKeyId);
                            logDebug("Getting PK for " + normalizedJid + " failed");
                            latch.countDown();
                        }
                    });
            try {
                // The return value of await is ignored; after a timeout or an interrupt, the
                // method just queries the store again.
                latch.await(keyRequestTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return keyblockStore.getPublicKeyByBytes(publicKeyId);
    }

    static void logDebug(String msg) {
        Logger2.debug2(TAG, Thread.currentThread().getName() + ": " + msg);
    }

    /**
     * Builds an order-independent fingerprint of the receivers' current public keys. Each key's
     * 64-bit hash, set by storePublicKey from the first eight ID bytes, is sorted and fed into
     * Murmur3F. Example: hashes 9 and 4 arrive in either order, are both fed as 4 then 9, and give
     * the same value. Every receiver needs a stored key, or the size check throws.
     */
    private long computeReceiverKeysHash(List<String> receiverJids) {
        List<PublicKey> publicKeys = keyblockStore.getPublicKeys(receiverJids);
        int size = publicKeys.size();
        if (size != receiverJids.size()) {
            throw new IllegalStateException("Size mismatch: " + size + " vs. " + receiverJids.size());
        }

        long[] pkHashCodes = new long[size];

        for (int i = 0; i < size; i++) {
            PublicKey publicKey = publicKeys.get(i);
            pkHashCodes[i] = publicKey.getPublicKeyHash();
        }

        // Sorting removes any dependence on the order in which the store returns the keys.
        Arrays.sort(pkHashCodes);

        // feeds every sorted hash as one long into the 128 bit hasher
        Murmur3F hasher = new Murmur3F();
        for (int i = 0; i < size; i++) {
            hasher.updateLongLE(pkHashCodes[i]);
        }
        return hasher.getValue();
    }

    /**
     * Unlike loadKeyblock, this returns the stored row as it is, without unwrapping, and turns a
     * missing row into an IOException.
     */
    @Nonnull
    public final Keyblock getKeyblock(byte[] keyblockId) throws IOException {
        Keyblock keyblock = keyblockStore.getKeyblock(keyblockId);
        if (keyblock == null) {
            throw new IOException("KB unavailable");
        }
        return keyblock;
    }

    /**
     * Requires all files to name one keyblock ID. A null or empty list, a first file without an
     * ID, or any differing ID (including a later null) throws RuntimeException. The shared ID is
     * then resolved through getKeyblock.
     */
    public final Keyblock getKeyblockForFiles(List<XFile> results) throws IOException {
        if (results == null || results.isEmpty()) {
            throw new RuntimeException("No files");
        }
        byte[] keyblockId = null;
        for (XFile file : results) {
            if (keyblockId == null) {
                keyblockId = file.getKeyblockId();
                if (keyblockId == null) {
                    throw new RuntimeException("No KB");
                }
            } else if (!Arrays.equals(keyblockId, file.getKeyblockId())) {
                throw new RuntimeException("Inconsistent KBs: " + StringUtils.toLogString(keyblockId) + " vs. " +
                        StringUtils.toLogString(file.getKeyblockId()));
            }
        }

        return getKeyblock(keyblockId);
    }

    /**
     * Returns a keyblock ready for decryption, or null. A stored keyblock is in one of three
     * states: key and MAC present, returned as is; wrapped keys pending as EncryptedData,
     * unwrapped here with a found or newly built KeyblockKey; or neither, which throws
     * IllegalStateException. A missing row or an unobtainable KeyblockKey yields null. Building
     * the KeyblockKey may block on a public-key fetch.
     */
    @Nullable
    public final Keyblock loadKeyblock(byte[] keyblockId) throws IOException, GeneralSecurityException {
        Keyblock keyblock = keyblockStore.getKeyblock(keyblockId);
        if (keyblock == null) {
            Logger2.error(TAG, "Keyblock does not exist, the KID: " + StringUtils.toLogString(keyblockId));
        } else if (keyblock.getKey() != null && keyblock.getMac() != null) {
            // already decrypted
        } else if (keyblock.getEncryptedDataId() != null) {
            KeyblockKey key = findKeyblockKey(keyblock.getMyPublicKeyId(),
                    keyblock.getPeerPublicKeyId(),
                    keyblock.getPeerJid());
            if (key != null) {
                // Besides unwrapping, this decrypts the messages waiting for this keyblock.
                decryptKeyblockWithKey(key, keyblock);
            } else {
                Logger2.warn(TAG, "Cannot decrypt KB " + keyblock.getId());
                keyblock = null;
            }
        } else {
            throw new IllegalStateException("KB has incomplete data");
        }
        return keyblock;
    }

    /**
     * Asks the server for the JID's current public key. With waitForResult true, it blocks up to
     * keyRequestTimeoutMs for the answer. With false, the latch starts at zero and await returns
     * at once, so null is returned unless the answer already came back. The empty-list check and
     * the registration run together under the pkCallbacks lock, so only the first concurrent
     * caller for a JID sends a request and one answer completes all of them.
     */
    @Nullable
    private PublicKey fetchCurrentPublicKey(String uncheckedJid, final boolean waitForResult) {
        // One-element array through which the anonymous callback hands back its value.
        final PublicKey[] value = {null};
        final CountDownLatch latch = new CountDownLatch(waitForResult ? 1 : 0);
        final SuccessErrorCallback<PublicKey, Exception> callback = new SuccessErrorCallback<PublicKey, Exception>() {

            @Override
            public final void onSuccess(PublicKey value1) {
                value[0] = value1;
                latch.countDown();
            }

            @Override
            public final void onError(Exception value1) {
                latch.countDown();
            }

        };

        final String jid = normalizeJid(uncheckedJid);
        boolean sendRequest;
        synchronized (pkCallbacks) {
            List<SuccessErrorCallback<PublicKey, Exception>> callbacks = pkCallbacks.get(jid);
            // An absent or empty list means no request is in flight for this JID.
            sendRequest = callbacks == null || callbacks.isEmpty();
            pkCallbacks.putElement(jid, callback);
        }
        if (sendRequest) {
            logDebug("Requesting current PK for " + jid);
            keyblockTransport.fetchPublicKey(jid, null, new SuccessErrorCallback<EncryptedFileStore.KeyMaterial, Exception>() {

                @Override
                public final void onSuccess(EncryptedFileStore.KeyMaterial keyMaterial) {
                    PublicKey storedPublicKey = null;
                    Exception error = null;
                    try {
                        String normalizedJid = normalizeJid(jid);

                        PublicKey publicKey = storePublicKey(normalizedJid, keyMaterial.publicKey, keyMaterial.publicKeyId);

                        UserDetails user = userDetailsRepository.findUserDetails(normalizedJid);
                        if (user == null) {
                            logDebug("Got PK for unknown user, will create user without contact: " + normalizedJid);
                            user = new UserDetails();
                            user.setJid(normalizedJid);
                        }

                        Long currentPublicKeyId = user.getCurrentPublicKeyId();
                        // Comparing row IDs decides whether a new KeyblockKey is needed. For an
                        // unchanged key, storePublicKey has only refreshed its timestamp.
                        if (currentPublicKeyId != null && currentPublicKeyId.equals(publicKey.getId())) {
                            // No change
                            logDebug("PK did not change for " + normalizedJid);
                        } else {
                            user.setCurrentPublicKeyId(publicKey.getId());
                            KeyblockKey keyblockKey = createKeyblockKey(publicKey);
                            // A null KeyblockKey (our JID unknown) still records the new public
                            // key but clears the user's current KeyblockKey ID.
                            user.setCurrentKeyblockKeyId(keyblockKey != null ? keyblockKey.getId() : null);
                            userDetailsRepository.saveUserDetails(user);
                            logDebug("Set current PK for " + normalizedJid + " (ID " +
                                    StringUtils.toBase64(keyMaterial.publicKeyId) + ")");
                        }
                        // only a fully processed key is reported as success
                        storedPublicKey = publicKey;
                    } catch (Exception err) {
                        error = err;
                        Logger2.warn(TAG, "Could not set PK", error);
                    } finally {
                        // Removing the JID's list both notifies its waiters and marks the request
                        // finished, so the next call for that JID sends a fresh request.
                        if (storedPublicKey != null) {
                            for (SuccessErrorCallback<PublicKey, Exception> callbackMgr : pkCallbacks.remove(jid)) {
                                callbackMgr.onSuccess(storedPublicKey);
                            }
                        } else {
                            for (SuccessErrorCallback<PublicKey, Exception> callbackMgr : pkCallbacks.remove(jid)) {
                                callbackMgr.onError(error);
                            }
                        }
                    }
                }

                @Override
                public final void onError(Exception err) {
                    // The waiters for the JID are removed and notified; a null list means none
                    // remain.
                    List<SuccessErrorCallback<PublicKey, Exception>> callbacksList = pkCallbacks.remove(jid);
                    if (callbacksList != null) {
                        logDebug("Getting current PK for " + jid + " failed");
                        for (SuccessErrorCallback<PublicKey, Exception> callbackMgr : callbacksList) {
                            callbackMgr.onError(err);
                        }
                    } else {
                        Logger2.debug(TAG, "Error without callback", err);
                    }
                }

            });
        } else {
            logDebug("Added callback for already requested current PK for " + jid);
        }
        try {
            latch.await(keyRequestTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger2.warn(TAG, "Waiting for PK request to finish interrupted", e);
        }

        // Holds what the success callback stored before the wait ended; a timeout, an error or a
        // non-waiting call usually gives null.
        return value[0];
    }

    /**
     * Saves a new public key, or refreshes an existing one, looked up by key ID. An existing row
     * must have identical key bytes and JID, or RuntimeException is thrown. A new key must hash
     * through MessageEncryptor.hashPublicKey to the given ID when one is given. Its 64-bit hash is
     * the first eight ID bytes read little-endian, the value computeReceiverKeysHash sorts.
     */
    final PublicKey storePublicKey(String normalizedJid, byte[] publicKey, byte[] publicKeyId) {
        String jid = normalizeJid(normalizedJid);

        PublicKey storedPublicKey = keyblockStore.getPublicKeyByBytes(publicKeyId);
        logDebug("PK for same PK ID exists: " + (storedPublicKey != null));
        if (storedPublicKey != null) {
            if (!Arrays.equals(publicKey, storedPublicKey.getPublicKey())) {
                throw new RuntimeException("ID collision for PKs!?");
            }
            if (!jid.equals(storedPublicKey.getJid())) {
                throw new RuntimeException("PK stored for " + storedPublicKey.getJid() + ", got it for " + jid);
            }
            // update timestamp
            storedPublicKey.setLastCheckedIsCurrent(System.currentTimeMillis());
            // Persisting the new timestamp restarts the 300000 ms (five minute) window after which
            // getCurrentPublicKey looks for a newer key.
            keyblockStore.updatePublicKey(storedPublicKey);
            logDebug("Updated a PK for " + jid + " (ID " + StringUtils.toLogString(storedPublicKey.getPublicKeyId()) + ")");
        } else { // !isPublicKeyStored
            byte[] derivedPublicKeyId = MessageEncryptor.hashPublicKey(publicKey);
            // A null publicKeyId skips this comparison.
            if (publicKeyId != null && !Arrays.equals(derivedPublicKeyId, publicKeyId)) {
                throw new RuntimeException("PK IDs differ");
            }
            storedPublicKey = new PublicKey();
            storedPublicKey.setJid(jid);
            storedPublicKey.setPublicKeyId(publicKeyId);
            storedPublicKey.setPublicKeyHash(PrimitiveArrayUtils.getInstance().getLongLE(publicKeyId, 0));
            storedPublicKey.setPublicKey(publicKey);
            storedPublicKey.setLastCheckedIsCurrent(System.currentTimeMillis());
            keyblockStore.savePublicKey(storedPublicKey);
            logDebug("Stored a PK for " + jid + " (ID " + StringUtils.toLogString(storedPublicKey.getPublicKeyId()) + ")");
        }

        return storedPublicKey;
    }

    /**
     * Derives and saves the KeyblockKey for our key paired with the peer's public key. It derives
     * two shared secrets, each giving a key and a MAC key: our JID first for sending, the peer's
     * JID first for receiving. The sender's send secret and the receiver's receive secret both put
     * the sender's JID first, so the two sides agree. Returns null without saving when our JID is
     * unknown. Saving is followed at once by unwrapping the keyblocks stored for this key pair.
     */
    @Nullable
    final KeyblockKey createKeyblockKey(PublicKey remotePublicKey) throws IOException, GeneralSecurityException {
        String uncheckedMyJid = keyblockTransport.getUserJid();
        if (uncheckedMyJid == null) {
            Logger2.warn(TAG, "My JID is unavailable");
            return null;
        }
        String myJid = normalizeJid(uncheckedMyJid);

        // This value serves as our key ID in KeyblockKey rows and keyblock entries, and accept and
        // findMatchingKeyblockEntry compare against it.
        byte[] myPrivateKeyId = cryptoHelper.getDerivedKey();
        byte[] otherPublicKey = remotePublicKey.getPublicKey();
        String otherJid = normalizeJid(remotePublicKey.getJid());

        SharedSecret sharedSecretSend = cryptoHelper.deriveSharedSecret(myJid, otherJid, otherPublicKey);
        SharedSecret sharedSecretReceive = cryptoHelper.deriveSharedSecret(otherJid, myJid, otherPublicKey);

        KeyblockKey keyblockKey = new KeyblockKey();
        keyblockKey.setMyPublicKeyId(myPrivateKeyId);
        byte[] otherPublicKeyId = remotePublicKey.getPublicKeyId();
        keyblockKey.setPeerPublicKeyId(otherPublicKeyId);
        keyblockKey.setKeySend(sharedSecretSend.getSecret());
        keyblockKey.setMacSend(sharedSecretSend.getMacKey());
        keyblockKey.setKeyReceive(sharedSecretReceive.getSecret());
        keyblockKey.setMacReceive(sharedSecretReceive.getMacKey());
        keyblockStore.saveKeyblockKey(keyblockKey);
        logDebug("Created new KBK for " + otherJid + " with PK IDs " +
                StringUtils.toLogString(myPrivateKeyId) + " and " +
                StringUtils.toLogString(otherPublicKeyId));

        decryptPendingKeyblocks(keyblockKey);

        return keyblockKey;
    }

    /**
     * Tries every stored keyblock for this key pair. A GeneralSecurityException on one is logged
     * and the loop goes on; keyblocks that are already unwrapped only produce a debug line.
     */
    private void decryptPendingKeyblocks(KeyblockKey keyblockKey) {
        byte[] myPublicKeyId = keyblockKey.getMyPublicKeyId();
        byte[] otherPublicKeyId = keyblockKey.getPeerPublicKeyId();
        for (Keyblock keyblock : keyblockStore.findKeyblocks(myPublicKeyId, otherPublicKeyId)) {
            try {
                decryptKeyblockWithKey(keyblockKey, keyblock);
            } catch (GeneralSecurityException e) {
                Logger2.warn(TAG, "Could not decrypt KB " + keyblock.getId());
            }
        }
    }

    /**
     * Unwraps a keyblock whose key and MAC are pending as EncryptedData, saves it, deletes the
     * encrypted row, then decrypts the messages waiting for it. The update precedes the delete, so
     * the unwrapped keys are stored before their wrapped copy is removed. If unwrapping throws,
     * the keyblock stays unchanged.
     */
    private void decryptKeyblockWithKey(KeyblockKey keyblockKey, Keyblock keyblock) throws GeneralSecurityException {
        Long encryptedDataId = keyblock.getEncryptedDataId();
        if (encryptedDataId != null) { // keyblock contains encrypted data that we can decrypt now
            EncryptedData encryptedData = keyblockStore.getEncryptedData(encryptedDataId);
            if (encryptedData != null) {
                byte[] iv = encryptedData.getIv();
                byte[] ciphertext = encryptedData.getCiphertext();
                byte[] mac = encryptedData.getMac();
                applyKeyblockKeys(keyblock, keyblockKey, iv, ciphertext, mac);
                keyblock.setEncryptedDataId(null);
                keyblockStore.updateKeyblock(keyblock);
                keyblockStore.deleteEncryptedData(encryptedDataId);
                logDebug("Decrypted KB " + keyblock.getId());
                decryptMessagesSafely(keyblock);
            } else {
                Logger2.error(TAG, "No encrypted data found for " + encryptedDataId);
            }
        } else {
            String keyblockInfo = keyblock.getId() + " - " + StringUtils.toLogString(keyblock.getKeyblockId());
            if (keyblock.getKey() != null && keyblock.getMac() != null) {
                logDebug("KB already decrypted: " + keyblockInfo);
                return;
            }
            Logger2.error(TAG, "KB has no data: " + keyblockInfo);
        }
    }

    /**
     * Looks up and updates the current keyblock of the chat named by senderJid, sends any new
     * keyblock to that JID, and passes forceSendingToServer as true. Logging the store's users and
     * keys happens only when logging is enabled.
     */
    public final Keyblock getKeyblockForReceivers(String senderJid, List<String> receiverJids)
            throws IOException, GeneralSecurityException {
        if (Logger2.isEnabled()) {
            keyblockStore.logUsersAndPublicKeys();
        }
        return createOrReuseKeyblock(senderJid, receiverJids, true);
    }

    /**
     * One-to-one case: the receiver is both the chat and the sole key receiver, and
     * forceSendingToServer is false.
     */
    public final Keyblock getKeyblockForSingleReceiver(String receiverJid)
            throws IOException, GeneralSecurityException {
        return createOrReuseKeyblock(receiverJid, Collections.singletonList(receiverJid), false);
    }

    /**
     * Returns the chat's current keyblock while it stays reusable, and otherwise creates a new one
     * and makes it the chat's current keyblock. Reuse requires an age under 24 hours, fewer than
     * 100 uses, and an unchanged receiver count, receiver-list hash and receiver public-key hash.
     * An unsent keyblock is sent before it is returned, and each call adds one use. Every receiver
     * must have an obtainable public key first, or CryptoException is thrown.
     */
    private Keyblock createOrReuseKeyblock(String chatPeerJid, List<String> receiverJids, boolean forceSendingToServer)
            throws IOException, GeneralSecurityException {
        if (receiverJids.size() <= 0) {
            throw new IllegalArgumentException("Unsupported keyReceiverJids size: " + receiverJids.size());
        }

        checkPublicKeysAvailable(receiverJids);

        String uncheckedJid = chatPeerJid;
        final String jid = normalizeJid(uncheckedJid);

        // 24 * 3600 * 1000 = 86400000 ms, which fits in an int before widening to long.
        final long keyblockMaxAgeMs = 24 * 3600 * 1000;

        boolean keyblockReuseRequests = true;
        Keyblock keyblock = keyblockStore.getKeyblockByUser(jid);
        if (keyblock != null) {
            long now = System.currentTimeMillis();
            // A stored keyblock lacking a timestamp or usage count throws instead of being
            // replaced.
            if (keyblock.getCreatedTimestamp() != null && keyblock.getUsageCount() != null) {
                if (keyblock.getCreatedTimestamp() < (now - keyblockMaxAgeMs)) {
                    logDebug("KB expired");
                    keyblockReuseRequests = false;
                } else if (keyblock.getUsageCount() >= 100) {
                    logDebug("KB reached usage limit");
                    keyblockReuseRequests = false;
                } else if (keyblock.getReceiverCount() == null || receiverJids.size() != keyblock.getReceiverCount()) {
                    logDebug("KB receiver count changed");
                    keyblockReuseRequests = false;
                } else if (keyblock.getReceiversHash() == null ||
                        StringUtils.hash(receiverJids) != keyblock.getReceiversHash()) {
                    logDebug("KB receivers changed");
                    keyblockReuseRequests = false;
                } else {
                    // Checked last: it catches a receiver whose public key changed while the JID
                    // list stayed the same.
                    long pkHash = computeReceiverKeysHash(receiverJids);
                    Long keyblockHash = keyblock.getReceiverPublicKeyIdsHash();
                    if (keyblockHash == null || keyblockHash != pkHash) {
                        logDebug("PK hash changed: " + keyblockHash + " vs. " + pkHash);
                        keyblockReuseRequests = false;
                    }
                }
            } else {
                throw new IllegalStateException("Encryption keyblock lacks data");
            }
        } else {
            keyblockReuseRequests = false;
        }
        if (keyblockReuseRequests == false) {
            keyblock = new Keyblock();
            keyblock.setReceiverCount(receiverJids.size());
            keyblock.setReceiversHash(StringUtils.hash(receiverJids));
            keyblock.setReceiverPublicKeyIdsHash(computeReceiverKeysHash(receiverJids));
            keyblock.setCreatedTimestamp(System.currentTimeMillis());
            // The keyblock ID is the UUID's 128 bits, most significant half first, as ByteBuffer
            // writes big-endian by default.
            UUID uuid = UUID.randomUUID();
            byte[] random128 = new byte[16];
            ByteBuffer bb = ByteBuffer.wrap(random128);
            bb.putLong(uuid.getMostSignificantBits());
            bb.putLong(uuid.getLeastSignificantBits());
            keyblock.setKeyblockId(random128);
            // The key and the MAC key are 32 random bytes each. applyKeyblockKeys on the receiving
            // side relies on this 32 + 32 layout.
            SecureRandom random = new SecureRandom();
            byte[] key = new byte[32];
            random.nextBytes(key);
            keyblock.setKey(key);
            byte[] mac = new byte[32];
            random.nextBytes(mac);
            keyblock.setMac(mac);
            keyblock.setUsageCount(0);
            keyblock.setSentToPeer(false);
            keyblock.setSentByMe(true);
            // Saved first so that its row ID can be set as the chat's current keyblock; a missing
            // chat throws after the save.
            keyblockStore.saveKeyblock(keyblock);
            Chat chat = chatRepository.findChat(jid);
            if (chat == null) {
                throw new RuntimeException("No chat available, cannot update KB");
            }
            chat.setCurrentKeyblockId(keyblock.getId());
            chatRepository.saveChat(chat);
            logDebug("Created new current KB");
        }

        Boolean keyblockSentToPeer = keyblock.getSentToPeer();
        if (keyblockSentToPeer == null) {
            throw new IllegalStateException("Illegal sent flag");
        }
        // A keyblock is sent once. If sendKeyblock throws, the flag stays false and the next call
        // sends it again.
        if (!keyblockSentToPeer) {
            MessageBatch keyblockMessage = buildKeyblockMessage(receiverJids, keyblock);
            try {
                keyblockTransport.sendKeyblock(jid, keyblockMessage, forceSendingToServer);
            } catch (GatewayException e) {
                throw new IOException("Could not send KB", e);
            }
            keyblock.setSentToPeer(true);
        }
        // Counted on every call, including the creating one, so a new keyblock leaves with usage
        // count 1.
        keyblock.setUsageCount(keyblock.getUsageCount() + 1);
        keyblockStore.updateKeyblock(keyblock);
        return keyblock;
    }

    /**
     * Makes sure each receiver has a current public key, waiting up to keyRequestTimeoutMs per
     * missing key. A stored but stale key only starts a background refresh. It counts all missing
     * keys before throwing, instead of stopping at the first.
     */
    private void checkPublicKeysAvailable(List<String> receiverJids) throws CryptoException {
        int missingPublicKeyCount = 0;
        for (String peerJid : receiverJids) {
            PublicKey publicKey = getCurrentPublicKey(normalizeJid(peerJid), true);
            if (publicKey == null) {
                logDebug("PK missing for " + peerJid);
                missingPublicKeyCount += 1;
                continue;
            }
            if (Logger2.isEnabled()) {
                String lastChecked;
                Long ts = publicKey.getLastCheckedIsCurrent();
                if (ts != null) {
                    lastChecked = new Date(ts).toString();
                } else {
                    lastChecked = "N/A";
                }
                logDebug("Using PK " + StringUtils.toBase64(publicKey.getPublicKeyId()) +
                        " for sending to " + peerJid +
                        " (" + lastChecked + ")");
            }
        }
        if (missingPublicKeyCount > 0) {
            throw new CryptoException(missingPublicKeyCount + " public keys are missing");
        }
    }

    /**
     * Wraps the keyblock's key and MAC key for each receiver: one item per receiver, whose 64-byte
     * key-then-MAC payload is encrypted with that receiver's KeyblockKey send keys. The batch is
     * built with the base64 keyblock ID. The item fields hold: from, the receiver JID; to, our key
     * ID; body, the receiver's key ID; subject, the ciphertext; stanzaId, the HMAC; threadId, the
     * IV. accept and findMatchingKeyblockEntry read them back in this layout.
     */
    private MessageBatch buildKeyblockMessage(List<String> receiverJids, Keyblock keyblock)
            throws IOException, GeneralSecurityException {
        MessageBatch notice = new MessageBatch(StringUtils.toBase64(keyblock.getKeyblockId()));
        byte[] keyblockKey = keyblock.getKey();
        byte[] keyblockMac = keyblock.getMac();
        for (String uncheckedReceiverJid : receiverJids) {
            String receiverJid = normalizeJid(uncheckedReceiverJid);

            // A missing KeyblockKey is built from the receiver's current public key and recorded
            // in their user details. Those details must exist, or RuntimeException is thrown.
            KeyblockKey keyblockKeyForReceiver = keyblockStore.getKeyblockKey(receiverJid);
            if (keyblockKeyForReceiver == null) {
                PublicKey publicKey = getCurrentPublicKey(receiverJid, true);
                if (publicKey != null) {
                    keyblockKeyForReceiver = createKeyblockKey(publicKey);
                    if (keyblockKeyForReceiver != null) {
                        UserDetails user = userDetailsRepository.findUserDetails(normalizeJid(receiverJid));
                        if (user == null) {
                            throw new RuntimeException("No user details available for " + receiverJid +
                                    ", cannot update KBK");
                        }
                        user.setCurrentKeyblockKeyId(keyblockKeyForReceiver.getId());
                        userDetailsRepository.saveUserDetails(user);
                    }
                }
            }
            if (keyblockKeyForReceiver == null) {
                throw new RuntimeException("No KBK available for " + receiverJid);
            }
            MessageBatch.Item kbEntry = new MessageBatch.Item();
            kbEntry.from = receiverJid; // 'to', but not really
            kbEntry.to = StringUtils.toBase64(keyblockKeyForReceiver.getMyPublicKeyId());
            kbEntry.body = StringUtils.toBase64(keyblockKeyForReceiver.getPeerPublicKeyId());

            // Concatenation, e.g. a 32-byte key and a 32-byte MAC key give a 64-byte payload with
            // the key in bytes 0-31.
            byte[] payload = new byte[keyblockKey.length + keyblockMac.length];
            System.arraycopy(keyblockKey, 0, payload, 0, keyblockKey.length);
            System.arraycopy(keyblockMac, 0, payload, keyblockKey.length, keyblockMac.length);
            EncryptionResult encrypted = cryptoHelper.encryptData(payload,
                    keyblockKeyForReceiver.getKeySend(),
                    keyblockKeyForReceiver.getMacSend());
            kbEntry.subject = StringUtils.toBase64(encrypted.getEncryptedData());
            kbEntry.stanzaId = StringUtils.toBase64(encrypted.getHmac());
            kbEntry.threadId = StringUtils.toBase64(encrypted.getIv());
            notice.add(kbEntry);
        }
        return notice;
    }

    /**
     * Returns the stored public key for the JID at once. If it has no check timestamp, was
     * confirmed more than 300000 ms ago, or carries a future timestamp, a non-blocking refresh
     * starts and the stored key is still returned. Example: last checked 400000 ms ago exceeds
     * 300000, so a refresh starts. A missing key is awaited only when fetchIfMissing is true.
     */
    @Nullable
    public final PublicKey getCurrentPublicKey(String uncheckedJid, boolean fetchIfMissing) {
        String jid = normalizeJid(uncheckedJid);
        PublicKey publicKey = keyblockStore.getPublicKey(jid);
        if (publicKey != null) {
            Long lastCheckedIsCurrent = publicKey.getLastCheckedIsCurrent();
            long now = System.currentTimeMillis();
            if (lastCheckedIsCurrent == null ||
                    now - lastCheckedIsCurrent > 300000L ||
                    lastCheckedIsCurrent > now) { // time warp
                if (Logger2.isEnabled()) {
                    logDebug("We have a current PK for " + jid +
                            " (ID " + StringUtils.toBase64(publicKey.getPublicKeyId()) +
                            "), but we'll check for newer version now");
                }
                fetchCurrentPublicKey(jid, false);
            }
        } else {
            publicKey = fetchCurrentPublicKey(jid, fetchIfMissing);
        }
        return publicKey;
    }

    /**
     * Stanza filter for keyblock messages. Returns true, meaning consumed here, for our own echoed
     * keyblocks and for every parsed keyblock message, and false for anything else. For a complete
     * keyblock it picks the entry meant for us, works out which key ID is ours and who the peer
     * is, then either unwraps the keys or stores them as EncryptedData. Any failure while handling
     * a keyblock is logged and rethrown as RuntimeException.
     */
    @Override
    public final boolean accept(ChatMessageEvent messageItem) {
        if (keyblockTransport.isOwnKeyblockEcho(messageItem)) {
            return true;
        }

        MessageBatch notice = keyblockTransport.parseKeyblock(messageItem);
        if (notice != null) {
            // An incomplete keyblock is only logged, yet the method still returns true for it.
            if (notice.title == null || notice.entries.isEmpty()) {
                Logger2.error(TAG, "Skipping incomplete KB " + notice.archiveId);
            } else {
                try {
                    String myJid = normalizeJid(keyblockTransport.getUserJid());
                    if (myJid == null) {
                        throw new RuntimeException("My JID is unavailable");
                    }
                    MessageBatch.Item keyblockEntry = findMatchingKeyblockEntry(myJid, notice);
                    if (keyblockEntry != null) {
                        Keyblock keyblock = new Keyblock();
                        keyblock.setKeyblockId(StringUtils.decodeBase64(notice.archiveId));
                        keyblock.setCreatedTimestamp(System.currentTimeMillis());

                        byte[] bodyPkId = StringUtils.decodeBase64(keyblockEntry.body);
                        byte[] toPkId = StringUtils.decodeBase64(keyblockEntry.to);
                        // Our key ID sits in to when we sent the keyblock and in body when we
                        // received it; whichever equals our current key ID is ours.
                        if (Arrays.equals(toPkId, cryptoHelper.getDerivedKey())) {
                            keyblock.setMyPublicKeyId(toPkId);
                            keyblock.setPeerPublicKeyId(bodyPkId);
                        } else {
                            keyblock.setMyPublicKeyId(bodyPkId);
                            keyblock.setPeerPublicKeyId(toPkId);
                        }

                        String uncheckedJid1 = notice.title;
                        String senderJid = normalizeJid(uncheckedJid1);
                        String uncheckedJid = keyblockEntry.from;
                        String receiverJid = normalizeJid(uncheckedJid);
                        // If we are the sender, the peer is the entry's receiver; otherwise we
                        // must be that receiver, and the peer is the sender.
                        boolean isReceiving = !myJid.equals(senderJid);
                        keyblock.setSentByMe(!isReceiving);
                        if (isReceiving && !myJid.equals(receiverJid)) {
                            throw new IllegalStateException("No JID matching");
                        }
                        String peerJid = isReceiving ? senderJid : receiverJid;
                        if (myJid.equals(peerJid)) {
                            Logger2.warn(TAG, "KB " + notice.archiveId + ": sender and receiver are both equal to my JID");
                        }
                        keyblock.setPeerJid(peerJid);

                        byte[] iv = StringUtils.decodeBase64(keyblockEntry.threadId);
                        byte[] subject = StringUtils.decodeBase64(keyblockEntry.subject);
                        byte[] mac = StringUtils.decodeBase64(keyblockEntry.stanzaId);

                        boolean success = false;

                        // May block while the peer's public key is fetched by ID. If a KeyblockKey
                        // results, the keyblock is stored already unwrapped.
                        KeyblockKey keyblockKey = findKeyblockKey(keyblock.getMyPublicKeyId(),
                                keyblock.getPeerPublicKeyId(),
                                peerJid);
                        if (keyblockKey != null) {
                            applyKeyblockKeys(keyblock, keyblockKey, iv, subject, mac);
                            success = true;
                        } else {
                            logDebug("Cannot store KB yet, storing encrypted data instead");
                            EncryptedData encryptedData = new EncryptedData();
                            encryptedData.setCiphertext(subject);
                            encryptedData.setIv(iv);
                            encryptedData.setMac(mac);
                            keyblockStore.saveEncryptedData(encryptedData);
                            keyblock.setEncryptedDataId(encryptedData.getId());
                        }
                        // Saved in either state. When findKeyblockKey created the KeyblockKey just
                        // now, its pending-keyblock pass ran before this save and did not see this
                        // keyblock, which is why the keys are applied directly above.
                        keyblockStore.saveKeyblock(keyblock);
                        logDebug("Stored received KB " + keyblock.getId() +
                                " with ID " + StringUtils.toLogString(keyblock.getKeyblockId()));
                        if (success) {
                            decryptMessagesSafely(keyblock);
                        }
                    } else {
                        Logger2.error(TAG, "No key found inside KB " + notice.archiveId);
                    }
                } catch (Exception error) {
                    Logger2.error(TAG, "Could not process incoming KB " + notice.archiveId, error);
                    throw new RuntimeException("Could not process incoming KB " + notice.archiveId, error);
                }
            }
        }
        return notice != null;
    }

    /**
     * Chooses the batch entry addressed to us. As sender, an entry whose to equals our key ID
     * matches; one whose receiver key (body) is already stored returns at once, otherwise the
     * first such entry is kept as a fallback. As receiver, only an entry with our JID in from and
     * our key ID in body matches, and it returns at once. Null means no usable entry.
     */
    private MessageBatch.Item findMatchingKeyblockEntry(String myJid, MessageBatch notice) throws IOException,
            GeneralSecurityException {
        byte[] myDerivedPublicKeyId = cryptoHelper.getDerivedKey();
        MessageBatch.Item matchingEntry = null;
        boolean IAmSender = myJid.equals(normalizeJid(notice.title));
        for (MessageBatch.Item entry : notice.entries) {
            byte[] bodyPkId = null;
            if (entry.body != null) {
                bodyPkId = StringUtils.decodeBase64(entry.body);
            }
            if (IAmSender) {
                byte[] toPkId = null;
                if (entry.to != null) {
                    toPkId = StringUtils.decodeBase64(entry.to);
                }
                if (toPkId != null && Arrays.equals(myDerivedPublicKeyId, toPkId)) {
                    if (keyblockStore.getPublicKeyByBytes(bodyPkId) != null) {
                        return entry; // perfect match!
                    } else if (matchingEntry == null) {
                        matchingEntry = entry; // we don't have this key yet
                    }
                } else {
                    logDebug("Sender ID of KB " + notice.archiveId + " does not match my current PK ID: " +
                            StringUtils.toLogString(toPkId) + " vs. " + StringUtils.toBase64(myDerivedPublicKeyId));
                }
            } else {
                String entryJid = normalizeJid(entry.from); // 'to', but not really!
                if (myJid.equals(entryJid)) {
                    if (bodyPkId != null && Arrays.equals(myDerivedPublicKeyId, bodyPkId)) {
                        return entry; // perfect match!
                    } else {
                        logDebug("KB " + notice.archiveId + " has a matching key, but PK IDs do not match: " +
                                StringUtils.toLogString(bodyPkId) + " vs. " + StringUtils.toBase64(myDerivedPublicKeyId));
                    }
                }
            }
        }
        return matchingEntry;
    }

    /**
     * Finds the KeyblockKey for a key pair, or builds one when the peer's public key can be
     * obtained by JID and key ID. Without a JID only the stored row can be found. Returns null if
     * neither works.
     */
    private KeyblockKey findKeyblockKey(byte[] myPublicKeyId, byte[] peerPublicKeyId, @Nullable String peerJidNormalized)
            throws IOException, GeneralSecurityException {
        // STEP 1 - query DB
        KeyblockKey keyblockKey = keyblockStore.findKeyblockKey(myPublicKeyId, peerPublicKeyId);
        if (keyblockKey == null) {
            PublicKey publicKey = null;
            if (peerJidNormalized != null) {
                // STEP 2 - request PK
                publicKey = requestPublicKey(peerJidNormalized, peerPublicKeyId);
            } else {
                logDebug("Without the JID, so we cannot request PK " + StringUtils.toLogString(peerPublicKeyId));
            }
            if (publicKey != null) {
                // STEP 3 - Create Keyblock Key
                keyblockKey = createKeyblockKey(publicKey);
            }
        }
        return keyblockKey;
    }

    /**
     * Logs a GeneralSecurityException and swallows it, so callers that have already stored the
     * keyblock carry on; runtime exceptions still propagate.
     */
    private void decryptMessagesSafely(Keyblock keyblock) {
        try {
            decryptKeyblockMessages(keyblock);
        } catch (GeneralSecurityException e) {
            Logger2.warn(TAG, "Could not decrypt all messages for KB " + keyblock.getId());
        }
    }

    /**
     * Strategy that decryptChatMessage uses to decrypt one field of a message; it returns whether
     * that field decrypted.
     */
    public interface DecryptionFunction<T1, T2, T3, R> {

        R decrypt(T1 first, T2 second, T3 third) throws GeneralSecurityException;

    }

    /**
     * Decrypts one postponed field of a message through the given function, loading and unwrapping
     * its keyblock on demand. If no keyblock is available and the chat has finished syncing its
     * oldest messages, the message ID joins ignoredMessageIds. A null encryptedData lookup also
     * skips decryption and returns false.
     */
    public final boolean decryptChatMessage(final ChatMessage message,
            final Long encryptedDataId,
            Chat chat,
            DecryptionFunction<Keyblock, ChatMessage, EncryptedData, Boolean> function)
            throws IOException, GeneralSecurityException {
        boolean decrypted;
        EncryptedData encryptedData = findEncryptedData(encryptedDataId);
        Keyblock keyblock;
        if (encryptedData != null) {
            keyblock = loadKeyblock(encryptedData.getKeyblockId());
            if (keyblock == null && chat.getSyncOldestComplete()) {
                Logger2.warn(TAG, "Won't query KB for message " + message.getId() +
                        " anymore (" + StringUtils.toLogString(encryptedData.getKeyblockId()) + ")");
                ignoredMessageIds.add(message.getId());
            }
        } else {
            keyblock = null;
        }
        if (keyblock != null) {
            decrypted = function.decrypt(keyblock, message, encryptedData);
            // Saving the message and deleting the consumed row share one transaction. The row is
            // deleted only on success, so a failed field can be retried. A FAILED state set by
            // decryptPayload is still saved.
            final Long deleteId = decrypted ? encryptedDataId : null;
            transactionRunner.runInTransaction(new TransactionRunner.Task() {

                @Override
                public final void run() {
                    chatMessageRepository.updateMessage(message);

                    if (deleteId != null) {
                        keyblockStore.deleteEncryptedData(deleteId);
                    }
                }

            });
        } else {
            decrypted = false;
        }

        return decrypted;
    }

    /**
     * Decrypts all messages stored for the keyblock in memory, then saves them and deletes the
     * consumed encrypted rows in one transaction. The log shows decrypt time plus write time, e.g.
     * 12+5 ms.
     */
    private void decryptKeyblockMessages(Keyblock keyblock) throws GeneralSecurityException {
        long startTimestamp = System.currentTimeMillis();
        List<ChatMessage> messages = keyblockStore.getChatMessages(keyblock.getKeyblockId());
        if (messages.isEmpty()) {
            logDebug("No messages to decrypt for keyblock " + keyblock.getId());
            return;
        }
        final List<ChatMessage> messagesProcessed = new ArrayList<ChatMessage>(messages.size());
        final List<Long> getIdsProcessed = new ArrayList<Long>(messages.size());
        decryptMessageFields(keyblock, messages, messagesProcessed, getIdsProcessed);
        long midTimestamp = System.currentTimeMillis();
        transactionRunner.runInTransaction(new TransactionRunner.Task() {

            @Override
            public final void run() {
                chatMessageRepository.updateMessages(messagesProcessed);
                keyblockStore.deleteEncryptedDataByIds(getIdsProcessed);
            }

        });
        long endTimestamp = System.currentTimeMillis();
        Logger2.info2(TAG, "Decrypted " + messagesProcessed.size() +
                " messages in " + (midTimestamp - startTimestamp) + "+" + (endTimestamp - midTimestamp) +
                " ms for KB " + keyblock.getId());
    }

    /**
     * Tries up to four encrypted fields per message: text, file media type, MIME type and
     * real-emotion element ID. A message is added once for each field found, so it can appear
     * several times in messagesProcessed. Encrypted-data IDs are added only for fields that
     * decrypted, so failed fields keep their rows.
     */
    private void decryptMessageFields(Keyblock keyblock,
            List<ChatMessage> messages,
            List<ChatMessage> messagesProcessed,
            List<Long> getIdsProcessed) throws GeneralSecurityException {
        // do the decryption first, batch the DB updates later
        for (ChatMessage message : messages) {
            EncryptedData data = findEncryptedData(message.getEncryptedDataId());
            if (data != null) {
                boolean decrypted = decryptMessageText(keyblock, message, data);
                messagesProcessed.add(message);
                if (decrypted) {
                    getIdsProcessed.add(data.getId());
                }
            }

            data = findEncryptedData(message.getFileMediaTypeEncryptedDataId());
            if (data != null) {
                boolean decrypted = decryptFileMediaType(keyblock, message, data);
                messagesProcessed.add(message);
                if (decrypted) {
                    getIdsProcessed.add(data.getId());
                }
            }

            // Runs after the media type, so an encrypted MIME type overrides the one derived from
            // the media type.
            data = findEncryptedData(message.getMimeTypeEncryptedDataId());
            if (data != null) {
                boolean decrypted = decryptFileMimeType(keyblock, message, data);
                messagesProcessed.add(message);
                if (decrypted) {
                    getIdsProcessed.add(data.getId());
                }
            }

            // Decrypted inline, clearing its own encrypted-data reference on success.
            EncryptedData realEmotionData = findEncryptedData(message.getEncryptedRealEmotionDataId());
            if (realEmotionData != null) {
                boolean decrypted = false;
                String realEmotionElementId = decryptPayload(keyblock, message, realEmotionData);
                if (realEmotionElementId != null) {
                    message.setRealEmotionElementId(realEmotionElementId);
                    message.setEncryptedRealEmotionDataId(null);
                    logDebug("Decrypted message real emotion element ID " +
                            message.getId() + " with KB " + keyblock.getId());
                    decrypted = true;
                }

                messagesProcessed.add(message);
                if (decrypted) {
                    getIdsProcessed.add(realEmotionData.getId());
                }
            }
        }
    }

    /**
     * A null ID returns null without a store lookup.
     */
    private EncryptedData findEncryptedData(Long encryptedDataId) {
        return encryptedDataId != null ? keyblockStore.getEncryptedData(encryptedDataId) : null;
    }

    /**
     * On success, sets the plaintext and clears the encrypted-data reference. On failure,
     * decryptPayload has already marked the message FAILED. Used by DecryptMessageTextFunction and
     * by the batch path.
     */
    static boolean decryptMessageText(Keyblock keyblock, ChatMessage message, EncryptedData data)
            throws GeneralSecurityException {
        String text = decryptPayload(keyblock, message, data);
        if (text != null) {
            message.setMessage(text);
            message.setEncryptedDataId(null);
            logDebug("Decrypted message text " + message.getId() + " with KB " + keyblock.getId());
            return true;
        }
        return false;
    }

    /**
     * Maps the decrypted string to a FileMediaType and also sets the MIME type MediaMimeTypes
     * derives from it.
     */
    static boolean decryptFileMediaType(Keyblock keyblock, ChatMessage message, EncryptedData data)
            throws GeneralSecurityException {
        String mediaType = decryptPayload(keyblock, message, data);

        if (mediaType != null) {

            ChatMessage.FileMediaType fileMediaType = ChatMessage.FileMediaType.fromString(mediaType);

            message.setFileMediaType(fileMediaType);
            message.setMimeType(MediaMimeTypes.mimeTypeFor(fileMediaType));
            message.setFileMediaTypeEncryptedDataId(null);
            logDebug("Decrypted message file media type " + message.getId() + " with KB " + keyblock.getId());

            return true;
        }
        return false;
    }

    /**
     * Same contract as decryptMessageText, but it sets only the MIME type and its encrypted-data
     * reference.
     */
    static boolean decryptFileMimeType(Keyblock keyblock, ChatMessage message, EncryptedData data)
            throws GeneralSecurityException {
        String mimeType = decryptPayload(keyblock, message, data);

        if (mimeType == null) {
            logDebug("Failed to decrypt file mime-type " + message.getId() + " with KB " + keyblock.getId() +
                    " mime-type: " + mimeType);
            return false;
        }

        message.setMimeType(mimeType);
        message.setMimeTypeEncryptedDataId(null);
        logDebug("Decrypted message file mime-type " + message.getId() + " with KB " + keyblock.getId() +
                " mime-type:" + mimeType);

        return true;
    }

    /**
     * Decrypts one stored payload with the keyblock's key and MAC key. A RuntimeException from
     * decryption, such as one caused by a non-matching keyblock, marks the message FAILED with
     * ENCRYPTION_BAD_KEY and yields null. A GeneralSecurityException propagates. The message
     * change is not saved here; callers save it.
     */
    private static String decryptPayload(Keyblock keyblock, ChatMessage message, EncryptedData data)
            throws GeneralSecurityException {
        if (keyblock == null || message == null || data == null) {
            throw new NullPointerException("Args cannot be null");
        }
        EncryptionResult cipherBlock = toCipherBlock(data);
        try {
            return MessageEncryptor.decryptMessage(cipherBlock, keyblock.getKey(), keyblock.getMac());
        } catch (RuntimeException e) {
            // Can happen if keyblock does not match
            Logger2.warn(TAG,
                    "Could not decrypt message " + message.getArchiveId() + " with KB " +
                            StringUtils.toLogString(keyblock.getKeyblockId()),
                    e);
            message.setState(ChatMessage.State.FAILED);
            message.setFailureReason(ChatMessage.FailureReason.ENCRYPTION_BAD_KEY);
            return null;
        }
    }

    /**
     * Repackages the stored IV, ciphertext and MAC into the EncryptionResult form that
     * decryptMessage takes; the last argument is passed as null.
     */
    private static EncryptionResult toCipherBlock(EncryptedData data) {
        return new EncryptionResult(data.getIv(), data.getCiphertext(), data.getMac(), null);
    }

    /**
     * Unwraps a keyblock with the pair's send keys if we created it, otherwise with the receive
     * keys, matching buildKeyblockMessage, which encrypts with send keys.
     */
    private static void applyKeyblockKeys(Keyblock keyblock, KeyblockKey keyblockKey, byte[] iv, byte[] ciphertext,
            byte[] mac) throws GeneralSecurityException {
        boolean weSentThis = keyblock.getSentByMe();
        byte[] plaintext = MessageEncryptor.decryptData(ciphertext, iv, mac,
                weSentThis ? keyblockKey.getKeySend() : keyblockKey.getKeyReceive(),
                weSentThis ? keyblockKey.getMacSend() : keyblockKey.getMacReceive());
        // plaintext is the 32 byte key followed by the 32 byte MAC key
        keyblock.setKey(Arrays.copyOf(plaintext, 32));
        // Bytes 32-63 become the MAC key, e.g. a 64-byte plaintext splits into two 32-byte keys.
        keyblock.setMac(Arrays.copyOfRange(plaintext,
                32,
                64));
    }

    /**
     * Decrypts a payload with its keyblock, or stores it as encrypted data for later if the keyblock
     * cannot be used yet.
     */
    @Nullable
    public final String decryptOrPostpone(byte[] keyblockId,
            EncryptionResult payload,
            EncryptedData[] data) throws IOException, GeneralSecurityException {
        // data is an out parameter: when decryption is postponed, data[0] receives the saved
        // EncryptedData and null is returned. Callers check data[0] to tell a postponement from
        // other outcomes.
        if (keyblockId == null) {
            throw new NullPointerException("keyblockId");
        }

        // May block while a missing peer public key is fetched. The postponed row records the
        // keyblock ID, so decryptChatMessage and FileDecryptionTask can find the keyblock later.
        Keyblock keyblock = loadKeyblock(keyblockId);
        if (keyblock == null || keyblock.getKey() == null || keyblock.getMac() == null) {
            logDebug("Cannot decrypt ciphertext at the moment, postponing");
            EncryptedData encryptedData = new EncryptedData();
            encryptedData.setCiphertext(payload.getEncryptedData());
            encryptedData.setIv(payload.getIv());
            encryptedData.setMac(payload.getHmac());
            encryptedData.setKeyblockId(keyblockId);
            keyblockStore.saveEncryptedData(encryptedData);
            data[0] = encryptedData;
            return null;
        }
        // Decrypts directly; a failure throws here instead of marking anything FAILED.
        return MessageEncryptor.decryptMessage(payload, keyblock.getKey(), keyblock.getMac());
    }

    /**
     * Encrypts outgoing text with the keyblock's key and MAC key, the counterpart of
     * decryptPayload.
     */
    public final EncryptionResult encryptText(Keyblock keyblock, String message) {
        return cryptoHelper.encryptMessage(message, keyblock.getKey(), keyblock.getMac());
    }

    /**
     * Decrypts each file's inline encrypted type and MIME type in place, or postpones them by
     * storing the EncryptedData ID on the file for FileDecryptionTask. The inline payload is
     * cleared in both cases. Without an encrypted MIME type, a thumbnail gets image/jpeg and an
     * original gets the given mimeType.
     */
    public final void decryptFileFields(List<XFile> files, String mimeType) throws IOException,
            GeneralSecurityException {
        for (XFile file : files) {
            EncryptedPayload encryptedType = file.getEncryptedFileType();
            if (encryptedType != null) {
                EncryptedData[] data = new EncryptedData[1];
                String type = decryptOrPostpone(file.getKeyblockId(),
                        encryptedType.toEncryptionResult(),
                        data);

                file.setType(XFile.FileType.fromString(type));
                if (data[0] != null) {
                    file.setTypeEncryptedDataId(data[0].getId());
                }
                file.setEncryptedFileType(null);
            }

            EncryptedPayload encryptedMimeType =
                    file.getEncryptedMimeType();
            if (encryptedMimeType != null) {
                EncryptedData[] data = new EncryptedData[1];
                String decryptedMimeType = decryptOrPostpone(file.getKeyblockId(),
                        encryptedMimeType.toEncryptionResult(),
                        data);

                file.setMimeType(decryptedMimeType);
                if (data[0] != null) {
                    file.setMimeTypeEncryptedDataId(data[0].getId());
                }
                file.setEncryptedMimeType(null);
            } else {
                if (file.getType() != null) {
                    if (file.getType() == XFile.FileType.THUMBNAIL) {
                        file.setMimeType("image/jpeg");
                    } else if (file.getType() == XFile.FileType.ORIGINAL) {
                        file.setMimeType(mimeType);
                    }
                }
            }
        }
    }

    /**
     * Finishes postponed file decryption for FileDecryptionTask. It first decrypts the stored
     * type; if the file has neither an encrypted nor a postponed MIME type, it derives one from
     * the message's media type and the file type. It then decrypts any postponed MIME type.
     * Returns true if either part decrypted, and decryption failures throw.
     */
    final boolean decryptFileTypeAndMimeType(Keyblock keyblock, XFile file) throws GeneralSecurityException {
        Long encryptedDataId = file.getTypeEncryptedDataId();
        boolean decrypted = false;

        if (encryptedDataId == null) {
            Logger2.error(TAG, "File has no encrypted type data: " + file.getId());
        } else {
            EncryptedData ed = keyblockStore.getEncryptedData(encryptedDataId);
            if (ed != null) {
                String type = MessageEncryptor.decryptMessage(toCipherBlock(ed),
                        keyblock.getKey(),
                        keyblock.getMac());

                file.setType(XFile.FileType.fromString(type));
                file.setTypeEncryptedDataId(null);

                // MIME-type may or may not be known at this point
                if (file.getEncryptedMimeType() == null && file.getMimeTypeEncryptedDataId() == null) {
                    ChatMessage message = chatMessageRepository.findLocal(file.getMessageId());
                    file.setMimeType(MediaMimeTypes.mimeTypeForFile(message.getFileMediaType(), file.getType()));
                }

                logDebug("Decrypted file type " + file.getId() + " with KB " + keyblock.getId());
                decrypted = true;
            } else {
                Logger2.error(TAG, "Encrypted data (file type) not available anymore: " + file.getId() + "/" +
                        encryptedDataId);
            }
        }

        // Handled after the type step, so a postponed MIME type overrides a derived one.
        if (file.getMimeTypeEncryptedDataId() != null) {
            encryptedDataId = file.getMimeTypeEncryptedDataId();
            if (encryptedDataId == null) {
                Logger2.error(TAG, "File has no encrypted mime-type data: " + file.getId());
            } else {
                EncryptedData ed = keyblockStore.getEncryptedData(encryptedDataId);
                if (ed == null) {
                    Logger2.error(TAG, "Encrypted data (file mime-type) is not available anymore: " + file.getId() +
                            "/" + encryptedDataId);
                } else {
                    String mimeType = MessageEncryptor.decryptMessage(toCipherBlock(ed),
                            keyblock.getKey(),
                            keyblock.getMac());

                    file.setMimeType(mimeType);
                    file.setMimeTypeEncryptedDataId(null);

                    logDebug("Decrypted file " + file.getId() + " mime-type " + mimeType);
                    decrypted = true;
                }
            }
        }

        return decrypted;
    }

    /**
     * Reduces a JID to its bare form with jxmpp, dropping any resource, e.g. user@host/phone
     * becomes user@host. Null throws NullPointerException.
     */
    static String normalizeJid(String jid) {
        if (jid == null) {
            throw new NullPointerException("JID is null");
        }
        return XmppStringUtils.parseBareJid(jid);
    }

    /**
     * Publishes our public key bytes asynchronously; the outcome is only logged.
     */
    @Override
    public final void start() {
        logDebug("Sending my PK with ID " + StringUtils.toBase64(cryptoHelper.getDerivedKey()) + "...");
        keyblockTransport.publishPublicKey(cryptoHelper.getPublicKeyBytes(), new SuccessErrorCallback<Void, Exception>() {

            @Override
            public void onError(Exception value) {
                logDebug("Could not sent my PK: " + value);
            }

            @Override
            public void onSuccess(Void value) {
                logDebug("Sent my PK ");
            }

        });
    }

    /**
     * Starts a non-blocking current-key fetch for every stored user with a JID. Because
     * fetchCurrentPublicKey gets false, this method does not wait for the answers.
     */
    @Override
    public final void stop() {
        List<UserDetails> users = keyblockStore.getAllUsers();
        for (UserDetails user : users) {
            String jid = user.getJid();
            if (jid != null) {
                fetchCurrentPublicKey(normalizeJid(jid), false);
            }
        }
    }

}
