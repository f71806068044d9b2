package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MasterKeyTest {

    @Test
    public void keyPairIsMadeOnFirstStartStoredUnderTheMasterKeyAndLoadedOnTheNext() throws Exception {
        CryptoFixture firstStart = new CryptoFixture();
        byte[] publicKey = firstStart.encryptor.getPublicKeyBytes();

        byte[] stored = Files.readAllBytes(new File(firstStart.filesDir, "mellon").toPath());
        String storedHex = com.meltarix.portal.mobilemessenger.encoding.HexKt.toHex(stored);
        assertFalse(storedHex.contains(com.meltarix.portal.mobilemessenger.encoding.HexKt.toHex(publicKey)));

        CryptoFixture nextStart = new CryptoFixture();
        assertArrayEquals(publicKey, nextStart.encryptor.getPublicKeyBytes());

        // another master key does not give the stored pair back
        try {
            CryptoFixture otherKey = new CryptoFixture("other_device", firstStart.filesDir);
            assertFalse(Arrays.equals(publicKey, otherKey.encryptor.getPublicKeyBytes()));
        } catch (RuntimeException refused) {
            // bad padding: the usual outcome
        }
    }

    @Test
    public void aCorruptedMasterKeyIsRefusedBeforeAnyKeyIsUsed() {
        CryptoFixture device = new CryptoFixture();
        device.encryptor.getPublicKeyBytes();
        device.prefs.edit().putString("init-data", "broken").commit();
        try {
            new CryptoFixture();
            fail("a corrupted master key must not open the key pair");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("master key"));
        }
    }
}
