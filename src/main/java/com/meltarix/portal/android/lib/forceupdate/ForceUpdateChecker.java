package com.meltarix.portal.android.lib.forceupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateBackend;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateConfig;

import retrofit2.Response;
import timber.log.Timber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads force-update configs, keeps the one matching appVersion in ForceUpdateStore, and opens
 * ForceUpdateActivity when it is due.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public final class ForceUpdateChecker {

    private final int appVersion;

    private final long refreshInterval;

    private final long displayInterval;

    private final String baseUrl;

    private final String fileName;

    protected ForceUpdateStore store;

    private final ForceUpdateBackend backend;

    private Context context;

    /**
     * Create a ForceUpdateChecker instance, used to refresh the config and display force update dialog.
     *
     * @param context Context used to start the force update screen.
     * @param fileURL Registered app url, contains the forceupdate file.
     * @param updateBackend ForceUpdateBackend retrofit instance.
     */
    public ForceUpdateChecker(final Context context,
            final String fileURL,
            final ForceUpdateBackend updateBackend) {
        this.context = context.getApplicationContext();
        appVersion = 200200000;
        // 86400000 ms is 24 × 60 × 60 × 1000, so both intervals are one day.
        refreshInterval = 86400000L;
        displayInterval = 86400000L;
        // fileURL must contain '/'. Otherwise lastIndexOf returns -1 and substring throws. For
        // example, "a/b/c.json" gives baseUrl "a/b" and fileName "c.json".
        baseUrl = parentPath(fileURL);
        fileName = fileURL.substring(fileURL.lastIndexOf('/') + 1);
        backend = updateBackend;
        store = new ForceUpdateStore(this.context);
    }

    public static String parentPath(final String url) {
        return url.substring(0, url.lastIndexOf('/'));
    }

    /**
     * Check for force updates and display the force update screen.
     */
    public final void check() {
        Timber.d("executing ForceUpdate#check(true)");
        // the stored refresh time is read but not evaluated
        store.preferences.getLong("forceUpdateNextRefresh", 0L);
        List<ForceUpdateConfig> configs = downloadConfigs();

        ForceUpdateConfig updatedVersion = null;
        // The first config whose range contains appVersion wins, so the order of the downloaded
        // list matters.
        for (ForceUpdateConfig config : configs != null ? configs : new ArrayList<ForceUpdateConfig>()) {
            if (config.appliesTo(appVersion)) {
                updatedVersion = config;
                break;
            }
        }

        // No match in a downloaded list, which includes an empty one, wipes the stored config, the
        // dontShowAgain flag and the display time. A failed download keeps the store.
        if (updatedVersion == null && configs != null) {
            store.clear();
        } else if (updatedVersion != null && !updatedVersion.equals(store.loadConfig())) {
            store.clear();

            SharedPreferences.Editor editor = store.preferences.edit();
            editor.putInt("forceUpdateMinVersion", updatedVersion.minVersion);
            editor.putInt("forceUpdateMaxVersion", updatedVersion.maxVersion);
            // The type is stored as sent, so that the stored config equals the downloaded one on
            // the next check; readers lowercase it through getType().
            editor.putString("forceUpdateType", updatedVersion.details.type);
            editor.putString("forceUpdateTitle", updatedVersion.details.title);
            editor.putString("forceUpdateText", updatedVersion.details.text);

            editor.apply();
        }

        // The config is reloaded from the store so that the same appliesTo check and the
        // dontShowAgain flag decide what is shown.
        ForceUpdateConfig displayConfig = store.loadConfig();
        if (displayConfig != null && displayConfig.appliesTo(appVersion)) {
            if (store.preferences.getBoolean("forceUpdateDontShowAgain", false)) {
                displayConfig = null;
            }
        } else {
            store.clear();
            displayConfig = null;
        }

        boolean display = false;
        long nextDisplay = store.preferences.getLong("forceUpdateNextDisplay", 0L);
        if (displayConfig != null) {
            // A soft update is shown at most once per refreshInterval. The next display time is
            // saved before the screen starts. A hard update is shown on every check.
            if (displayConfig.details.getType().equals("soft")) {
                display = System.currentTimeMillis() > nextDisplay;
                if (display) {
                    store.preferences.edit()
                        .putLong("forceUpdateNextDisplay", System.currentTimeMillis() + refreshInterval).apply();
                }
            }
            if (display || displayConfig.details.getType().equals("hard")) {
                Intent intent = new Intent(context, ForceUpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("updateType", displayConfig.details.getType());
                intent.putExtra("updateText", displayConfig.details.text);
                if (displayConfig.details.title != null) {
                    intent.putExtra("updateTitle", displayConfig.details.title);
                }

                Timber.d("starting ForceUpdateActivity");
                context.startActivity(intent);

                // After a display, the next refresh is set to now. Otherwise it is set one
                // displayInterval ahead.
                store.saveNextRefresh(System.currentTimeMillis());
            } else {
                store.saveNextRefresh(System.currentTimeMillis() + displayInterval);
            }
        } else {
            store.saveNextRefresh(System.currentTimeMillis() + displayInterval);
        }
    }

    private List<ForceUpdateConfig> downloadConfigs() {
        List<ForceUpdateConfig> configs = null;
        try {
            Timber.d("downloading forceUpdateConfig from: " + baseUrl + "/" + fileName);
            Response<List<ForceUpdateConfig>> response = backend.getForceUpdate(fileName).execute();
            // Only a result equal to 200 replaces null. Anything else returns null, which
            // marks a failed download.
            if (response.raw().code() == 200) {
                configs = response.body();
            }
        } catch (IOException exception) {
            // Only IOException is caught. null is then returned.
            Timber.i(exception, "Could not download JSON for forceUpdate");
        }
        return configs;
    }
}
