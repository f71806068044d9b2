/*
 * Shows that a keyblock Alice sends to Bob through a KeyRelay opens on Bob's device with the same
 * key and MAC key. A device with Bob's JID but another key pair cannot load it, and neither can a
 * shared secret that key pair derives from Alice's published key. Only Alice has a full Store. The
 * Bob devices are bare KeyblockManagers over in-memory databases.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

import java.security.GeneralSecurityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    private static final String ALICE = "alice@messenger.example";
    private static final String BOB = "bob@messenger.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CryptoFixture device(String name) throws Exception {
        // Each name gets its own preference file and folder, so each device has its own master key
        // and key pair.
        return new CryptoFixture(name, folder.newFolder(name));
    }

    /** A second device in this process: its keyblock manager on a store of its own, in memory. */
    private static KeyblockManager otherDevice(CryptoFixture device, EncryptedFileStore transport) {
        // create(null) gives an in-memory SQLite database, whose tables must be made here.
        Database database = new StandardDatabase(SQLiteDatabase.create(null));
        DaoMaster.createAllTables(database);
        return new KeyblockManager(null, null, null, new CryptoStore(new DaoMaster(database).newSession()), null,
                transport, device.encryptor, null);
    }

    @Test
    public void keyblockSentForAChatOpensOnThePeersDeviceAndNotOnAThirdKey() throws Exception {
        KeyRelay relay = new KeyRelay();
        CryptoFixture alice = new CryptoFixture();
        CryptoFixture.Store aliceStore = alice.new Store(relay.transportOf(ALICE));
        KeyblockManager bob = otherDevice(device("bob"), relay.transportOf(BOB));
        CryptoFixture otherKeyPair = device("bob2");
        // Never started, so it does not publish a key, and the relay keeps the first Bob's public
        // key, which Alice encrypts to.
        KeyblockManager bobReinstalled = otherDevice(otherKeyPair, relay.transportOf(BOB));
        aliceStore.keyblocks.start();
        bob.start();
        aliceStore.chats.getOrCreateChat(BOB, Chat.TYPE_USER, true);

        Keyblock sent = aliceStore.keyblocks.getKeyblockForSingleReceiver(BOB);
        // Exactly one keyblock message goes through the relay, and both Bob devices are handed
        // that same message.
        assertEquals(1, relay.keyblocks.size());
        assertTrue(bob.accept(relay.delivery(relay.keyblocks.get(0))));

        Keyblock opened = bob.getKeyblock(sent.getKeyblockId());
        assertArrayEquals(sent.getKey(), opened.getKey());
        assertArrayEquals(sent.getMac(), opened.getMac());

        // The return value is ignored. The check is only that no keyblock is stored for this key
        // pair.
        bobReinstalled.accept(relay.delivery(relay.keyblocks.get(0)));
        assertNull(bobReinstalled.loadKeyblock(sent.getKeyblockId()));
        // nor does a secret that another key pair derives from the same public keys open the entry
        MessageBatch.Item entry = relay.keyblocks.get(0).entries.get(0);
        // Combines the second key pair's private key with Alice's public key as published to the
        // relay by start().
        SharedSecret guess = otherKeyPair.encryptor.deriveSharedSecret(ALICE, BOB, relay.publicKeys.get(ALICE));
        try {
            MessageEncryptor.decryptData(StringUtils.decodeBase64(entry.subject), StringUtils.decodeBase64(entry.threadId),
                    StringUtils.decodeBase64(entry.stanzaId), guess.getSecret(), guess.getMacKey());
            fail("a third key pair must not open the keyblock");
        } catch (GeneralSecurityException | RuntimeException expected) {
            // bad padding, or a MAC that does not match
        }
    }
}
