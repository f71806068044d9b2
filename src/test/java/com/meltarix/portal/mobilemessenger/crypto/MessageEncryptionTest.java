/*
 * Checks that text encrypted under a chat's keyblock is decrypted by KeyblockManager on the
 * receiving side. The text is saved into the message, and the encrypted data row is removed. The
 * helpers build that situation without any key exchange: a random keyblock saved in the local
 * crypto store, the ciphertext stored as EncryptedData, and an unsaved incoming message from
 * ALICE, which FileEncryptionTest also uses. With a changed MAC the message is marked failed with
 * a bad key instead.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher.EncryptionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageEncryptionTest {
    static final String ALICE = "alice@messenger.example";

    /** A chat with ALICE whose current keyblock both sides hold. */
    static Keyblock chatKeyblock(CryptoFixture device, CryptoFixture.Store store) {
        Keyblock keyblock = new Keyblock();
        keyblock.setKeyblockId(device.keyExchange.randomBytes(16));
        keyblock.setKey(device.keyExchange.randomBytes(32));
        keyblock.setMac(device.keyExchange.randomBytes(32));
        keyblock.setPeerJid(ALICE);
        keyblock.setCreatedTimestamp(System.currentTimeMillis());
        store.cryptoStore.saveKeyblock(keyblock);
        return keyblock;
    }

    /** An incoming message whose payload waits in the store as encrypted data of the keyblock. */
    static EncryptedData stored(CryptoFixture.Store store, Keyblock keyblock, EncryptionResult sent) {
        // The id is left null. Callers read getId() after saving, so the store assigns it.
        EncryptedData data = new EncryptedData(null, keyblock.getKeyblockId(), sent.getEncryptedData(), sent.getIv(),
                sent.getHmac());
        store.cryptoStore.saveEncryptedData(data);
        return data;
    }

    static ChatMessage incoming(CryptoFixture.Store store, String id) {
        // From ALICE to ME, already delivered, with both times set to 1000. It is not saved, so
        // callers set the encrypted data ids first and then save it.
        ChatMessage message = new ChatMessage(id, ALICE, CryptoFixture.ME, null, ChatMessage.State.DELIVERED,
                ChatMessage.Type.TEXT, ChatMessage.ChatType.USER);
        message.setTime(1000L);
        message.setServerTime(1000L);
        return message;
    }

    @Test
    public void textEncryptedForTheChatKeyblockIsDecryptedOnTheReceivingSide() throws Exception {
        CryptoFixture device = new CryptoFixture();
        CryptoFixture.Store store = device.new Store();
        Chat chat = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true);
        Keyblock keyblock = chatKeyblock(device, store);

        // The non-ASCII characters check that the text comes back byte for byte.
        EncryptionResult sent = store.keyblocks.encryptText(keyblock, "Grüße, Bob");
        EncryptedData data = stored(store, keyblock, sent);
        ChatMessage message = incoming(store, "m1");
        message.setEncryptedDataId(data.getId());
        store.messages.saveMessageTo(ALICE, message);

        assertTrue(store.keyblocks.decryptChatMessage(message, data.getId(), chat,
                new DecryptMessageTextFunction(store.keyblocks)));
        ChatMessage saved = store.messages.findLocal(message.getId());
        assertEquals("Grüße, Bob", saved.getMessage());
        // After a successful decrypt, the message no longer points at encrypted data, and the row
        // itself is deleted.
        assertNull(saved.getEncryptedDataId());
        assertNull(store.cryptoStore.getEncryptedData(data.getId()));
    }

    @Test
    public void aChangedMacIsRefusedAndTheMessageFailsWithABadKey() throws Exception {
        CryptoFixture device = new CryptoFixture();
        CryptoFixture.Store store = device.new Store();
        Chat chat = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true);
        Keyblock keyblock = chatKeyblock(device, store);

        EncryptionResult sent = store.keyblocks.encryptText(keyblock, "hello");
        byte[] mac = sent.getHmac();
        // Flips the lowest bit of the first MAC byte, then rebuilds the result around that array
        // with the IV and ciphertext unchanged.
        mac[0] ^= 1;
        EncryptedData data = stored(store, keyblock, new EncryptionResult(sent.getIv(), sent.getEncryptedData(), mac, null));
        ChatMessage message = incoming(store, "m2");
        message.setEncryptedDataId(data.getId());
        store.messages.saveMessageTo(ALICE, message);

        // Decryption returns false and leaves the message without text, marked FAILED with
        // ENCRYPTION_BAD_KEY.
        assertFalse(store.keyblocks.decryptChatMessage(message, data.getId(), chat,
                new DecryptMessageTextFunction(store.keyblocks)));
        ChatMessage saved = store.messages.findLocal(message.getId());
        assertNull(saved.getMessage());
        assertEquals(ChatMessage.State.FAILED, saved.getState());
        assertEquals(ChatMessage.FailureReason.ENCRYPTION_BAD_KEY, saved.getFailureReason());
    }
}
