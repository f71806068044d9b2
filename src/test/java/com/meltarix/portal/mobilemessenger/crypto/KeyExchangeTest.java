package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher.EncryptionResult;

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
        return new CryptoFixture(name, folder.newFolder(name));
    }

    @Test
    public void bothSidesDeriveOneSecretAndAKeyblockOpensOnlyForThePeer() throws Exception {
        CryptoFixture alice = device("alice");
        CryptoFixture bob = device("bob");
        CryptoFixture carol = device("carol");

        // as KeyblockManager.createKeyblockKey: send = (me, peer), receive = (peer, me)
        SharedSecret aliceSend = alice.encryptor.deriveSharedSecret(ALICE, BOB, bob.encryptor.getPublicKeyBytes());
        SharedSecret bobReceive = bob.encryptor.deriveSharedSecret(ALICE, BOB, alice.encryptor.getPublicKeyBytes());
        assertEquals(aliceSend, bobReceive);

        // as buildKeyblockMessage: key || MAC key under the sender's send keys
        byte[] keyblock = alice.keyExchange.randomBytes(64);
        EncryptionResult sent = alice.encryptor.encryptData(keyblock, aliceSend.getSecret(), aliceSend.getMacKey());
        assertArrayEquals(keyblock, MessageEncryptor.decryptData(sent.getEncryptedData(), sent.getIv(), sent.getHmac(),
                bobReceive.getSecret(), bobReceive.getMacKey()));

        SharedSecret carolGuess = carol.encryptor.deriveSharedSecret(ALICE, BOB, alice.encryptor.getPublicKeyBytes());
        try {
            MessageEncryptor.decryptData(sent.getEncryptedData(), sent.getIv(), sent.getHmac(),
                    carolGuess.getSecret(), carolGuess.getMacKey());
            fail("a third key pair must not open the keyblock");
        } catch (GeneralSecurityException | RuntimeException expected) {
            // bad padding, or a MAC that does not match
        }
    }
}
