/*
 * Keeps a master secret in shared preferences as Base64 under init-data and derives the working
 * key from it. getSecret loads the stored text, creating and saving random bytes on first use,
 * checks its length, and caches the derived key for later calls.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;

import org.bouncycastle.util.encoders.Base64;

public final class PrefsMasterKeyStorage extends SecretHolder {

    private SharedPreferences prefs;
    private final int keyLength = 44;
    private byte[] masterKey = null;

    public PrefsMasterKeyStorage(SharedPreferences prefs, KeyExchange cryptoHelper) {
        super(cryptoHelper);

        this.prefs = prefs;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void setSecret(byte[] b) {
        prefs.edit().putString("init-data", Base64.toBase64String(b)).apply();
    }

    @Override
    public final byte[] getSecret() {
        // Holding the lock for the whole lookup stops two first calls from each generating and
        // saving a different secret.
        synchronized (this) {
            if (masterKey == null) {
                String base64 = prefs.getString("init-data", "");
                if (base64.isEmpty()) {
                    byte[] value = cryptoLib.randomBytes(KeyExchange.KEY_SIZE);
                    setSecret(value);

                    base64 = Base64.toBase64String(value);
                }
                // Stored text whose length is anything other than 44 characters aborts with a
                // RuntimeException.
                if (base64.length() != keyLength) {
                    throw new RuntimeException("Saved master key length is invalid: " + base64.length());
                }
                // The Base64 text's characters, not the decoded bytes, serve as the password for
                // derivation.
                masterKey = KeyExchange.deriveKey(KeyExchange.SALT, base64.toCharArray(), KeyExchange.KEY_SIZE * 8);
            }

            return masterKey;
        }
    }

}
