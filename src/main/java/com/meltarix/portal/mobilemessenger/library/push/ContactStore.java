package com.meltarix.portal.mobilemessenger.library.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

/**
 * Keeps the time of the last push token registration and the age after which the token is sent again.
 */
public final class ContactStore {

    final TimeSource clock;
    /**
     * Registrations older than this are sent again; 604800000 ms = 7 × 24 × 3600 × 1000.
     */
    final long maxAgeMillis;
    final SharedPreferences preferences;

    public ContactStore(Context context, TimeSource clock) {
        this.clock = clock;
        // one week
        this.maxAgeMillis = 604800000L;
        // Holds "last_generated_timestamp", which PushRegistrar reads and writes directly.
        this.preferences = context.getSharedPreferences("push_registrar", Context.MODE_PRIVATE);
    }
}
