/*
 * Covers the device key pair at rest. A first fixture creates it and writes it, encrypted, to the
 * "mellon" file, and a second fixture on the same preference file and folder loads the same public
 * key. The second test runs the real app through StartedApplication and breaks the stored master
 * key data. The next start must then remove the key pair and the signed-in user, and the start
 * after that must create a new, different key pair with nobody logged in.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MasterKeyTest {

    @Test
    public void keyPairIsMadeOnFirstStartStoredUnderTheMasterKeyAndLoadedOnTheNext() throws Exception {
        CryptoFixture firstStart = new CryptoFixture();
        byte[] publicKey = firstStart.encryptor.getPublicKeyBytes();

        byte[] stored = Files.readAllBytes(new File(firstStart.filesDir, "mellon").toPath());
        String storedHex = com.meltarix.portal.mobilemessenger.encoding.HexKt.toHex(stored);
        // The public key's bytes must not appear anywhere in the stored file, so the pair is not
        // stored in the clear.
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
    @Config(application = StartedApplication.class)
    public void aCorruptedMasterKeyReachesTheEmergencyCleanerAtStartAndTheNextStartBeginsAfresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File keyPair = new File(app.getFilesDir(), "mellon");
        UserPreferences user = MessengerLibrary.INSTANCE.getComponent().userPreferences();
        // App start runs in the background. Wait until both the key pair file and the user's
        // timezone exist before changing anything.
        await(() -> keyPair.exists() && user.getUserTimezoneId() != null);
        byte[] oldPublicKey = MessengerLibrary.INSTANCE.getComponent().getConfigProvider().getPublicKeyBytes();
        user.preferences.edit().putString("USER_ID", CryptoFixture.ME).commit();
        // Overwrites the master key data with text that cannot be read as a key.
        app.getSharedPreferences("free_messenger", Context.MODE_PRIVATE).edit().putString("init-data", "broken").commit();

        // the next start finds the key pair unreadable and hands the signed-in user's data to the cleaner
        app.onCreate();
        await(() -> !keyPair.exists() && !app.getSharedPreferences("free_messenger", Context.MODE_PRIVATE).contains("USER_ID"));

        // The third start finds no key pair and no user, so it makes a new one.
        app.onCreate();
        await(keyPair::exists);
        assertFalse(Arrays.equals(oldPublicKey, MessengerLibrary.INSTANCE.getComponent().getConfigProvider().getPublicKeyBytes()));
        assertFalse(MessengerLibrary.INSTANCE.getComponent().userPreferences().isLoggedIn());
    }

    /**
     * Polls every 10 ms and fails with "timed out" once 20 seconds have passed without the
     * condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
