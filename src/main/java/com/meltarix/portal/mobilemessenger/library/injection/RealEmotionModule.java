package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionSyncJob;

/**
 * Module to bind classes for RealEmotions.
 */
public final class RealEmotionModule {
    /**
     * Static, so factories call it without a module instance. Every call returns a new
     * RealEmotionSyncJob.
     */
    static RealEmotionSyncJob provideRealEmotionSyncJob(UserPreferences pref,
                                                        RealEmotionManager realEmotionManager) {
        return new RealEmotionSyncJob(pref, realEmotionManager);
    }
}
