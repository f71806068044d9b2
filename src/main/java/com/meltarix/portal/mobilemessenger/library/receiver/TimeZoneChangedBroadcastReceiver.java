/*
 * Reacts to the system time zone change broadcast once the library is initialised. It compares the
 * stored zone with the device's current one by their offsets at this instant, stores the new zone
 * id, then asks UserProfile for a Boolean on the io scheduler. A false result sets the flag that
 * shows the time zone dialog, and a true result is passed to getProfile. Results and errors are
 * only logged.
 */
package com.meltarix.portal.mobilemessenger.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.TimeZone;

import javax.inject.Inject;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Handles the time zone change broadcast and updates the time zone on the server when its offset changed.
 */
public class TimeZoneChangedBroadcastReceiver extends BroadcastReceiver {

    static final String logTag = TimeZoneChangedBroadcastReceiver.class.getSimpleName();

    @Inject
    public TimeSource clock;
    @Inject
    public UserProfile timeZoneUpdater;
    @Inject
    public UserPreferences userSettings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions and an uninitialised library end the call before injection, so the
        // injected fields are never used while null.
        if (!Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || !MessengerLibrary.INSTANCE.isInitialized()) {
            return;
        }
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        String lastZoneId = userSettings.getUserTimezoneId();
        String zoneId = TimeZone.getDefault().getID();
        long timeMillis = System.currentTimeMillis();
        TimeZone lastZone = lastZoneId == null ? null : TimeZone.getTimeZone(lastZoneId);
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        // A missing stored id counts as changed, while two ids with equal offsets right now, such
        // as a move between zones on the same UTC offset, count as unchanged, so nothing is stored
        // or sent.
        boolean isTimeZoneChanged = lastZone == null || lastZone.getOffset(timeMillis) != zone.getOffset(timeMillis);
        if (isTimeZoneChanged) {
            // The new id is saved before the asynchronous check, so a later broadcast with the
            // same offset is ignored even if the server call fails.
            userSettings.setUserTimezoneId(zoneId);
            Logger2.debug2(logTag, "Time zone was received time zone changed intent");
            timeZoneUpdater.isTimezoneValid()
                    .doOnSuccess(this::handleSyncResult)
                    .flatMap(this::syncWithServer)
                    .subscribeOn(Schedulers.io())
                    .subscribe(TimeZoneChangedBroadcastReceiver::logSuccess, TimeZoneChangedBroadcastReceiver::logFailure);
        }
    }

    private void handleSyncResult(Boolean timeChanged) {
        Logger2.debug2(logTag, "Time zone was " + timeChanged + " received time zone changed intent");
        if (!timeChanged) {
            userSettings.setShowTimeZoneDialog(true);
        }
    }

    private Single<?> syncWithServer(Boolean timeZoneNeedsChange) {
        if (timeZoneNeedsChange) {
            return timeZoneUpdater.getProfile(timeZoneNeedsChange);
        } else {
            return Single.just(timeZoneNeedsChange);
        }
    }

    private static void logSuccess(Object result) {
        Logger2.debug2(logTag, "Time zone changed: " + result.toString());
    }

    /**
     * The error is swallowed here, so this receiver does not retry a failed update.
     */
    private static void logFailure(Throwable ignored) {
        Logger2.debug2(logTag, "Time zone change failed");
    }
}
