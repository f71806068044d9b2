/*
 * Presents a SharedPreferences view whose values are encrypted at rest. The editor encrypts each
 * string with the CryptoHelper before writing it to the wrapped preferences, and the getters
 * decrypt values on the way out. Numbers and booleans are stored as their toString text, so each
 * typed getter reads through getString and parses the result. The key init-data is reserved: keyed
 * reads, writes and removes reject it, and clear leaves it in place in the wrapped preferences.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences {

    final CryptoHelper cipher;
    final SharedPreferences prefs;

    public EncryptedSharedPreferences(final CryptoHelper _cipher,
                                      final SharedPreferences _prefs) {
        cipher = _cipher;
        prefs = _prefs;
    }

    @Override
    public final String getString(final String key, final String defValue) {
        checkKey(key);

        final String cipherText = prefs.getString(key, null);

        if (cipherText == null) {
            return defValue;
        }

        // Stored text shorter than 24 characters is never passed to decryptString; it raises a
        // RuntimeException naming the key and the stored text.
        if (cipherText.length() >= 24) {
            return cipher.decryptString(cipherText);
        } else {
            throw new RuntimeException("Illegal key value for " + key + ": " + cipherText);
        }
    }

    @Override
    public final int getInt(final String key, final int defValue) {
        // A missing key returns defValue. A present value that does not parse throws
        // NumberFormatException; stored text that decrypts to "42" returns 42.
        final String value = getString(key, null);

        if (value != null) {
            return Integer.parseInt(value);
        }

        return defValue;
    }

    @Override
    public final long getLong(final String key, final long defValue) {
        final String value = getString(key, null);

        if (value != null) {
            return Long.parseLong(value);
        }

        return defValue;
    }

    @Override
    public final boolean getBoolean(final String key, final boolean defValue) {
        final String value = getString(key, null);

        if (value != null) {
            // parseBoolean never throws: any decrypted text other than true, ignoring case, reads
            // as false.
            return Boolean.parseBoolean(value);
        }

        return defValue;
    }

    @Override
    public final float getFloat(final String key, final float defValue) {
        final String value = getString(key, null);

        if (value != null) {
            return Float.parseFloat(value);
        }

        return defValue;
    }

    @Override
    public final Set<String> getStringSet(final String key, final Set<String> defValues) {
        checkKey(key);

        // Each member was encrypted separately on write, so each is decrypted separately into a
        // new HashSet, and the caller gets that new set.
        final Set<String> set = prefs.getStringSet(key, null);

        if (set != null) {
            final HashSet<String> result = new HashSet<>(set.size());
            for (String item : set) {
                result.add(cipher.decryptString(item));
            }
            return result;
        } else {
            return defValues;
        }
    }

    @Override
    public final Editor edit() {
        // Each call wraps a fresh editor from the wrapped preferences, so writes are batched and
        // saved only on commit or apply.
        return new EncryptedEditor(prefs.edit());
    }

    @Override
    public final boolean contains(final String key) {
        checkKey(key);

        return prefs.contains(key);
    }

    @Override
    public final Map<String, ?> getAll() {
        // Values come back as stored, in encrypted form, without decryption.
        return prefs.getAll();
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(
            final OnSharedPreferenceChangeListener listener) {
        // Listener registration is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(
            final OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    static void checkKey(final String key) {
        // Only the exact key init-data is refused; any other key passes, null included.
        if ("init-data".equals(key))
            throw new RuntimeException("Invalid key");
    }

    final class EncryptedEditor implements
            SharedPreferences.Editor {
        private final Editor delegate;

        EncryptedEditor(final Editor _delegate) {
            delegate = _delegate;
        }

        @Override
        public final SharedPreferences.Editor putString(final String key,
                                                        final String value) {
            checkKey(key);

            if (value == null) {
                // A null value becomes a remove, so the stored ciphertext is deleted rather than
                // replaced.
                remove(key);
            } else {
                final String cipherText = cipher.encryptString(value);
                delegate.putString(key, cipherText);
            }
            return this;
        }

        @Override
        public final SharedPreferences.Editor putStringSet(final String key,
                                                           final Set<String> values) {
            checkKey(key);

            if (values != null) {
                final HashSet<String> result = new HashSet<>(values.size());

                for (String item : values) {
                    result.add(cipher.encryptString(item));
                }

                delegate.putStringSet(key, result);
            } else {
                remove(key);
            }
            return this;
        }

        @Override
        public final SharedPreferences.Editor putInt(final String key, final int value) {
            // Going through putString gives typed values the same key check and encryption; the
            // matching getter parses the text back.
            putString(key, Integer.toString(value));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putLong(final String key, final long value) {
            putString(key, Long.toString(value));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putFloat(final String key, final float value) {
            putString(key, Float.toString(value));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putBoolean(final String key, final boolean value) {
            putString(key, Boolean.toString(value));
            return this;
        }

        @Override
        public final SharedPreferences.Editor remove(final String key) {
            checkKey(key);

            delegate.remove(key);

            return this;
        }

        @Override
        public final SharedPreferences.Editor clear() {
            // Keys come from the wrapped preferences, so the removals cover only what was already
            // stored; values put earlier on this same editor stay queued.
            final Set<String> keys = prefs.getAll().keySet();

            for (String key : keys) {
                // the master key entry survives a clear
                if (!"init-data".equals(key)) {
                    delegate.remove(key);
                }
            }
            return this;
        }

        @Override
        public final boolean commit() {
            return delegate.commit();
        }

        @Override
        public final void apply() {
            delegate.apply();
        }

    }
}
