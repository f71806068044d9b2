/*
 * Checks EncryptedSharedPreferences over a plain preferences file whose CryptoHelper keeps its
 * master key in that same file, through PrefsMasterKeyStorage. A value written through the wrapper
 * is read back by a second wrapper on the same file, as after a restart, while the raw entry
 * reached through prefs must not show the plaintext. The ciphertext is then copied into a second
 * file that has its own master key, and writing the key entry "init-data" through the wrapper must
 * be refused.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSharedPreferencesTest {

    /** The app's preferences as PreferencesFactory builds them: "free_messenger", under its master key. */
    private static EncryptedSharedPreferences preferences(String file) {
        Context context = RuntimeEnvironment.getApplication();
        // This plain file holds both the encrypted entries and the master key entry that the
        // storage keeps.
        SharedPreferences plain = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
        CryptoHelper helper = new CryptoHelper(new PrefsMasterKeyStorage(plain, keyExchange), keyExchange, context.getFilesDir());
        return new EncryptedSharedPreferences(helper, plain);
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBackOnlyUnderTheirMasterKey() {
        // commit writes synchronously, so the wrapper built on the next line already sees both
        // values.
        preferences("free_messenger").edit().putString("TOKEN", "token-123").putInt("SYNC_VERSION", 7).commit();

        EncryptedSharedPreferences nextStart = preferences("free_messenger");
        assertEquals("token-123", nextStart.getString("TOKEN", null));
        assertEquals(7, nextStart.getInt("SYNC_VERSION", 0));
        String stored = nextStart.prefs.getString("TOKEN", null);
        assertFalse(stored.contains("token-123"));

        // the same ciphertext beside another master key
        EncryptedSharedPreferences otherKey = preferences("other_device");
        // Written through prefs, the ciphertext is stored as it is, without a second encryption.
        otherKey.prefs.edit().putString("TOKEN", stored).commit();
        // Either a different result or a RuntimeException passes; only reading back the original
        // text fails the test.
        try {
            assertNotEquals("token-123", otherKey.getString("TOKEN", null));
        } catch (RuntimeException refused) {
            // bad padding: the usual outcome
        }

        try {
            // fail throws an AssertionError, which the RuntimeException catch does not take, so
            // the test fails if putString succeeds; the catch then checks that the raw key entry
            // holds 44 characters.
            nextStart.edit().putString("init-data", "x");
            fail("the master key entry is not reachable through the encrypted preferences");
        } catch (RuntimeException expected) {
            assertTrue(nextStart.prefs.getString("init-data", "").length() == 44);
        }
    }
}
