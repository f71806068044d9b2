/*
 * Performs one Real Emotion sync when the job library runs it, and reports through the job result
 * whether the run should be repeated.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.io.IOException;

public class RealEmotionSyncJob implements JobTask {

    private static final String TAG = RealEmotionSyncJob.class.getSimpleName();

    private final UserPreferences account;
    private final RealEmotionManager emotionSync;

    public RealEmotionSyncJob(UserPreferences account, RealEmotionManager emotionSync) {
        this.account = account;
        this.emotionSync = emotionSync;
    }

    @Override
    public final Job.Result runJob(Job.Params jobRequest) {
        Logger2.info(TAG, "Syncing Real Emotion from task: " + jobRequest.getTag());

        // A library that isn't initialized yet, or a user who isn't logged in, counts as success,
        // so the job library doesn't retry a run that has nothing to do.
        if (!MessengerLibrary.INSTANCE.isInitialized()) {
            Logger2.debug2(TAG, "Messenger module not ready");
            return Job.Result.SUCCESS;
        }

        if (!account.isLoggedIn()) {
            Logger2.debug2(TAG, "No active user available, no need to sync");
            return Job.Result.SUCCESS; // User is not logged in, nothing to do here.
        }

        try {
            emotionSync.sync();
        } catch (IOException | com.google.gson.JsonIOException | com.google.gson.JsonSyntaxException e) {
            Logger2.warn(TAG, "Failed to sync", e);
            return Job.Result.RESCHEDULE;
        } catch (ArrayIndexOutOfBoundsException e) {
            return Job.Result.FAILURE;
        }

        Logger2.debug2(TAG, "Successfully synced Real Emotions");
        return Job.Result.SUCCESS;
    }
}
