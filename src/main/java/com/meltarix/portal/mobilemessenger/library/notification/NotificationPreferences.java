/*
 * Reads notification settings from a SharedPreferences instance and keeps in it a per-sender
 * history of recent notification messages. The boolean settings use keys taken from string
 * resources and default to true. The history is one JSON document under historyKey:
 * addNotification calls load to parse it into a map from sender to a deque of messages, merges the
 * new message, and calls store to write the whole map back. Only the updated sender's deque is
 * replaced; the other senders are written back as they were loaded.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;

public class NotificationPreferences {
    private static final String logTag = "o";
    static final String historyKey = "o";
    final Context context;
    final SharedPreferences preferences;

    public NotificationPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public final boolean isVibrateEnabled() {
        return this.preferences.getBoolean(this.context.getString(AppResources.StringRes.preference_enable_vibrate_message), true);
    }

    public final boolean isRingtoneEnabled() {
        return this.preferences.getBoolean(this.context.getString(AppResources.StringRes.preference_enable_ringtone_message), true);
    }

    public final String getSelectedRingtone() {
        String ringtone = this.preferences.getString("STORE_SELECTED_RINGTONE", "");
        // An empty stored value, including the default for a missing key, falls back to
        // RingtoneManager's default URI for type 2.
        return !ringtone.isEmpty() ? ringtone : RingtoneManager.getDefaultUri(2).toString();
    }

    public final void setSelectedRingtone(String ringtone) {
        this.preferences.edit().putString("STORE_SELECTED_RINGTONE", ringtone).apply();
    }

    /**
     * Returns a copy of the sender's deque after the update, oldest first. With stored ids [a, b],
     * a non-generic message with id b copies its contents into entry b and returns [a, b]; a
     * message with id c returns [a, b, c]. Every entry with a matching archiveId is handled, not
     * just the first.
     */
    final List<NotificationMessage> addNotification(NotificationMessage message, String sender, boolean isGeneric) {
        Gson gson = new Gson();
        HashMap<String, Deque<NotificationMessage>> counters = load(gson);
        if (counters != null) {
            Deque<NotificationMessage> entries = counters.get(sender);
            if (entries != null) {
                boolean found = false;
                for (NotificationMessage entry : entries) {
                    Logger2.debug2(logTag, "Comparing, is generic=" + isGeneric + " " + entry.archiveId + " " + message.archiveId);
                    if (entry.archiveId.equals(message.archiveId)) {
                        // A generic message that matches an existing entry is neither copied in
                        // nor appended; only the error is logged.
                        if (isGeneric) {
                            Logger2.error(logTag, "Found a notification matching a new generic notification");
                        } else {
                            entry.copyFrom(message);
                        }
                        found = true;
                    }
                }
                if (!found) {
                    // keep at most 25 notifications per sender, dropping the oldest
                    entries.addLast(message);
                    // Each call adds at most one message, so removing a single head entry is
                    // enough: a 26th message evicts the oldest.
                    if (entries.size() > 25) {
                        entries.removeFirst();
                    }
                }
                store(sender, gson, counters, entries);
                return new ArrayList<>(entries);
            }
            store(sender, gson, counters, new ArrayDeque(Collections.singleton(message)));
            return new ArrayList<>(Collections.singleton(message));
        } else {
            // When load yields null, a new map holding only this sender replaces whatever was
            // under historyKey.
            store(sender, gson, new HashMap<String, Deque<NotificationMessage>>(), new ArrayDeque(Collections.singleton(message)));
            return new ArrayList<>(Collections.singleton(message));
        }
    }

    final HashMap<String, Deque<NotificationMessage>> load(Gson gson) {
        String data = this.preferences.getString(historyKey, "");
        Logger2.debug2(logTag, "Retrieving " + data);
        return gson.fromJson(data, new TypeToken<HashMap<String, Deque<NotificationMessage>>>() {
        }.getType());
    }

    /**
     * Puts entries into the caller's map, then serializes the entire map and writes it with
     * apply(), which updates memory at once and writes to disk asynchronously.
     */
    private void store(String sender, Gson gson, HashMap<String, Deque<NotificationMessage>> counters, Deque<NotificationMessage> entries) {
        counters.put(sender, entries);
        String data = gson.toJson(counters);
        Logger2.debug2(logTag, "Storing " + data);
        this.preferences.edit().putString(historyKey, data).apply();
    }
}
