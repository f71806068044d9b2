/*
 * Wipes local app state. clearAll deletes a fixed set of shared-preference files, cancels
 * scheduled jobs by tag on an IO thread, and asks the CacheManager to clear its directories.
 * handleCorruptedKey runs the same wipe and then throws. Subclasses add their own preference names
 * and job tags through the package-level helpers before calling clearAll.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;
import android.os.Build;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import rx.Completable;
import rx.schedulers.Schedulers;

public class DefaultEmergencyCleaner implements EmergencyCleaner {
    /**
     * Preference file names, without the .xml suffix, that clearAll removes.
     */
    static final Set<String> preferencesToClear = new HashSet<>();
    static final Set<String> jobTagsToCancel = new HashSet<>();

    static {
        preferencesToClear.add("tracking_info");
        preferencesToClear.add("free_messenger");
        preferencesToClear.add("push_registrar");

        jobTagsToCancel.add("OutboxProcessorTaskService");
        jobTagsToCancel.add("hid-fetch");
        jobTagsToCancel.add("no-network-background-update");
        jobTagsToCancel.add("network-background-update");
        jobTagsToCancel.add("push-upload");
        jobTagsToCancel.add("real-emotion-sync-one-run");
    }

    private final Context context;
    private final CacheManager keyManager;
    private final JobManagerProvider jobService;

    @Inject
    public DefaultEmergencyCleaner(Context context, CacheManager keyManager, JobManagerProvider jobService) {
        this.context = context;
        this.keyManager = keyManager;
        this.jobService = jobService;
    }

    @Override
    public void clearAll() {
        deletePreferences(preferencesToClear);
        cancelJobsAsync(jobTagsToCancel);
        keyManager.clearAllDirectories();
    }

    @Override
    public final void handleCorruptedKey() {
        clearAll();
        // The exception is thrown unconditionally after the wipe, so callers never get a normal
        // return.
        throw new RuntimeException("Cleaning up corrupted master key from user");
    }

    final void cancelJobsAsync(Iterable<String> tags) {
        // Cancellation runs on the RxJava io scheduler and this method returns at once. clearAll
        // does not wait for it, and a failure is only logged with its message.
        Completable.fromAction(() -> cancelJobs(tags))
                .subscribeOn(Schedulers.io())
                .subscribe(DefaultEmergencyCleaner::logJobsCancelled, DefaultEmergencyCleaner::logError);
    }

    private void cancelJobs(Iterable<String> tags) {
        for (String tag : tags) {
            com.evernote.android.job.JobManager.instance().cancelAllForTag(tag);
        }
    }

    private static void logJobsCancelled() {
        Logger2.info("DefaultEmergencyCleaner", "Jobs canceled");
    }

    private static void logError(Throwable throwable) {
        Logger2.error("DefaultEmergencyCleaner", throwable.getMessage());
    }

    final void deletePreferences(Iterable<String> preferenceFileNames) {
        for (String preferenceFileName : preferenceFileNames) {
            deletePreferenceFile(preferenceFileName);
        }
    }

    private void deletePreferenceFile(String preferencesName) {
        // On API 24 and later the Context deletes the file. Older versions remove the XML file
        // directly from the shared_prefs directory beside the cache directory, so push_registrar
        // becomes shared_prefs/push_registrar.xml under the data directory.
        if (Build.VERSION.SDK_INT >= 24) {
            context.deleteSharedPreferences(preferencesName);
        } else {
            File preferenceFile = new File(context.getCacheDir().getParent() + String.format("/shared_prefs/%s.xml", preferencesName));
            if (preferenceFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                preferenceFile.delete();
            }
        }
    }
}
