/*
 * Wipes the locally stored messenger state in one synchronous pass on the calling thread. clear3
 * empties the CacheManager directories, the chat repository, the HTTP cache and three sets of
 * SharedPreferences. It also resets the MessageEncryptor and picture state, cancels BrainTracker
 * jobs, recreates its tables and clears the push registration. After that it resets the job
 * manager, disables the messenger module and finally removes dynamic shortcuts. An IOException
 * from the HTTP cache or BrainTracker steps is swallowed so later steps still run, but any other
 * exception stops the sequence.
 */
package com.meltarix.portal.mobilemessenger.library.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.meltarix.portal.brain.BrainDatabase;
import com.meltarix.portal.brain.BrainUrlSenderJob;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.manager.DynamicShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerHelper;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import okhttp3.OkHttpClient;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class CacheCleaner implements CacheCleanupStep {

    private final Context context;
    private final CacheManager loginState;
    private final ChatRepository<androidx.loader.content.CursorLoader, Cursor> cursorFactory;
    private final UserPreferences settingsStore;
    private final MessageEncryptor imageCache;
    private final TrackingInfo uasPrefsHolder;
    private final BrainTracker brainTracker;
    private final PushRegistrationStore pushStore;
    private final SharedPreferences prefs;
    private final JobManagerProvider serviceConfig;
    private final OkHttpClient httpCache;
    private final PlaybackListener pictureCache;
    /**
     * Resolved lazily, so the shortcut updater is created only when clear3 reaches its last step.
     */
    private final dagger.Lazy<DynamicShortcutUpdater> sessionProvider;

    @Inject
    public CacheCleaner(Context context,
            CacheManager loginState,
            ChatRepository<androidx.loader.content.CursorLoader, Cursor> cursorFactory,
            UserPreferences settingsStore,
            MessageEncryptor imageCache,
            TrackingInfo uasPrefsHolder,
            BrainTracker brainTracker,
            PushRegistrationStore pushStore, SharedPreferences prefs,
            JobManagerProvider serviceConfig,
            OkHttpClient httpCache,
            PlaybackListener pictureCache,
            dagger.Lazy<DynamicShortcutUpdater> sessionProvider) {
        this.context = context;
        this.loginState = loginState;
        this.cursorFactory = cursorFactory;
        this.settingsStore = settingsStore;
        this.imageCache = imageCache;
        this.uasPrefsHolder = uasPrefsHolder;
        this.brainTracker = brainTracker;
        this.pushStore = pushStore;
        this.prefs = prefs;
        this.serviceConfig = serviceConfig;
        this.httpCache = httpCache;
        this.pictureCache = pictureCache;
        this.sessionProvider = sessionProvider;
    }

    /**
     * commit() writes each cleared preference file synchronously, so that data is gone before the
     * later steps run.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    @Override
    public void clear3() {
        loginState.clearAllDirectories();
        cursorFactory.clear();
        try {
            // An IOException while deleting the HTTP cache is ignored, and cleanup continues with
            // the preferences.
            httpCache.cache().delete();
        } catch (IOException e) {}
        settingsStore.preferences.edit().clear().commit();
        imageCache.reset();
        uasPrefsHolder.prefs.edit().clear().commit();
        BrainTracker tracker = brainTracker;
        try {
            if (false) {
                throw (IOException) null;
            }
            com.meltarix.portal.brain.BrainTracker brain = tracker.service;
            brain.log("Clearing BrainTracker cache");
            // Pending BrainUrlSenderJob work is cancelled before the BrainTracker database tables are
            // cleared.
            BrainUrlSenderJob.cancelAll();
            BrainDatabase database = brain.database;
            database.recreateTable(database.getWritableDatabase());
        } catch (IOException e) {}
        pictureCache.clearState();
        pushStore.clearPushRegistration();
        prefs.edit().clear().commit();

        // The job manager is reset only after pending BrainTracker jobs are cancelled and every
        // store has been cleared.
        JobManagerHelper.reset(serviceConfig);
        MessengerLibrary.INSTANCE.setModuleEnabled(context, false);

        // Disables all current dynamic shortcuts and stops their subscriptions through whichever
        // DynamicShortcutUpdater is bound; with the no-op updater, this step does nothing.
        sessionProvider.get().remove();
    }
}
