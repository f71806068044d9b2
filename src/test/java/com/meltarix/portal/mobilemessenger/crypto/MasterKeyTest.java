package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.crypto.DefaultEmergencyCleaner;
import com.meltarix.portal.mobilemessenger.host.AppDirectories;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;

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
    public void aCorruptedMasterKeyGoesToTheEmergencyCleanerAndTheNextStartBeginsAfresh() {
        CryptoFixture device = new CryptoFixture();
        byte[] oldPublicKey = device.encryptor.getPublicKeyBytes();
        device.prefs.edit().putString("init-data", "broken").commit();
        Context context = device.context;
        DefaultEmergencyCleaner cleaner = new DefaultEmergencyCleaner(context,
                new CacheManager(context, new AppDirectories(context)), new JobManagerProvider());

        try {
            new CryptoFixture();
            fail("a corrupted master key must not open the key pair");
        } catch (RuntimeException corrupted) {
            // as MessengerLibrary.ensureMasterKey does for a signed-in user
            try {
                cleaner.handleCorruptedKey();
                fail("the cleaner ends the start");
            } catch (RuntimeException wiped) {
                assertEquals("Cleaning up corrupted master key from user", wiped.getMessage());
            }
        }

        assertFalse(new File(device.filesDir, "mellon").exists());
        assertFalse(Arrays.equals(oldPublicKey, new CryptoFixture().encryptor.getPublicKeyBytes()));
    }
}
