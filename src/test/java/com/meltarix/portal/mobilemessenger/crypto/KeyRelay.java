/*
 * Plays the server between devices in one test. Each device's transport publishes its public key
 * under its JID into a shared map and appends every keyblock it sends to one shared list. The test
 * then hands a chosen message to a device with delivery(). Every callback runs at once inside the
 * call, so keys and keyblocks are in place as soon as start() or a send returns.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server does for KeyblockManager between devices in one test: keeps each JID's
 * published public key and relays keyblock messages. Each device talks to it as its key
 * transport (in the app, xmpp.KeyblockBackend).
 */
final class KeyRelay {
    /**
     * Only the most recent key published for a JID is kept.
     */
    final Map<String, byte[]> publicKeys = new HashMap<>();
    /**
     * In send order, whoever the receiver is. Tests pick messages by index.
     */
    final List<MessageBatch> keyblocks = new ArrayList<>();

    /** A relayed keyblock message as it reaches a device. */
    ChatMessageEvent delivery(MessageBatch keyblock) {
        return new ChatMessageEvent(keyblock, keyblock.archiveId, MessageType.KEYBLOCK, false,
                ChatMessageEvent.Delivery.RECEIVED);
    }

    EncryptedFileStore transportOf(final String myJid) {
        return new EncryptedFileStore() {
            @Override
            public String getUserJid() {
                return myJid;
            }

            @Override
            public void sendKeyblock(String userJid, MessageBatch data, boolean toChat) {
                // Stamps the sender's JID as the title. The receiver JID and toChat are ignored,
                // so any device can be handed any keyblock.
                data.title = myJid;
                keyblocks.add(data);
            }

            @Override
            public MessageBatch parseKeyblock(ChatMessageEvent event) {
                // Only KEYBLOCK events give a batch. Any other event yields null.
                return event.messageType == MessageType.KEYBLOCK ? (MessageBatch) event.stanza : null;
            }

            @Override
            public boolean isOwnKeyblockEcho(ChatMessageEvent event) {
                // Never reports an echo, so a device's own keyblock is not filtered out here.
                return false;
            }

            @Override
            public void fetchPublicKey(String userId, byte[] publicKeyId, SuccessErrorCallback<KeyMaterial, Exception> cb) {
                // The requested key id is not compared: the latest key under the JID is returned
                // with its hash, or an error if none was published.
                byte[] publicKey = publicKeys.get(userId);
                if (publicKey == null) {
                    cb.onError(new Exception("no public key for " + userId));
                } else {
                    cb.onSuccess(new KeyMaterial(MessageEncryptor.hashPublicKey(publicKey), publicKey));
                }
            }

            @Override
            public void publishPublicKey(byte[] publicKey, SuccessErrorCallback<Void, Exception> cb) {
                publicKeys.put(myJid, publicKey);
                cb.onSuccess(null);
            }
        };
    }
}
