/*
 * Persists one ForceUpdateConfig plus scheduling values in the private "forceUpdatePrefs"
 * SharedPreferences file. loadConfig rebuilds a config only when all five config keys exist, and
 * otherwise returns null. clear wipes the whole file, including timing values and the
 * dont-show-again flag. Writes use apply(), so later reads in the same process see them
 * immediately.
 */
package com.meltarix.portal.android.lib.forceupdate;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateConfig;

public final class ForceUpdateStore {

    /**
     * Package-private so that classes in this package can read and write keys directly.
     */
    SharedPreferences preferences;

    public ForceUpdateStore(final Context context) {
        Context appContext = context.getApplicationContext();
        this.preferences = appContext.getSharedPreferences("forceUpdatePrefs", Context.MODE_PRIVATE);
    }

    public final void saveNextRefresh(final long nextRefreshTime) {
        preferences.edit().putLong("forceUpdateNextRefresh", nextRefreshTime).apply();
    }

    final ForceUpdateConfig loadConfig() {
        if (hasVersionConfig()) {
            ForceUpdateConfig updateConfig = new ForceUpdateConfig();
            ForceUpdateConfig.ConfigDetails details = new ForceUpdateConfig.ConfigDetails();
            // The 0 defaults are never used because hasVersionConfig checked the keys first, and a
            // stored 0 makes appliesTo return false.
            updateConfig.minVersion = preferences.getInt("forceUpdateMinVersion", 0);
            updateConfig.maxVersion = preferences.getInt("forceUpdateMaxVersion", 0);
            details.type = preferences.getString("forceUpdateType", null);
            details.title = preferences.getString("forceUpdateTitle", null);
            details.text = preferences.getString("forceUpdateText", null);
            updateConfig.details = details;
            return updateConfig;
        }

        return null;
    }

    public final void clear() {
        // Removes every key in the file, not only the config keys.
        preferences.edit().clear().apply();
    }

    private boolean hasVersionConfig() {
        return preferences.contains("forceUpdateMinVersion")
            && preferences.contains("forceUpdateMaxVersion")
            && hasMessageConfig();
    }

    /**
     * Storing a null string through putString removes the key, so a config saved with a null title
     * or text is reported as absent.
     */
    private boolean hasMessageConfig() {
        return preferences.contains("forceUpdateType")
            && preferences.contains("forceUpdateText")
            && preferences.contains("forceUpdateTitle");
    }
}
