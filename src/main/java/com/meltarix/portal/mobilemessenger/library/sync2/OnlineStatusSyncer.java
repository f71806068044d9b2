/*
 * Reconciles the local online-state setting with the server when a local changed flag is set. The
 * Completable first gets the presence plugin from the connection, then queries the user's own
 * presence, treating every status but forbidden as available. It compares that result with the
 * local setting. If they match, the flag is cleared; if they differ, the local value is pushed and
 * the flag is cleared only after the push succeeds.
 */
package com.meltarix.portal.mobilemessenger.library.sync2;

import kotlin.Pair;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceManager;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceBackend;

import javax.inject.Inject;

import rx.Completable;
import rx.Single;
import rx.schedulers.Schedulers;

public class OnlineStatusSyncer implements OnlineStatusSync {
    @Inject public OnlineStatusSyncer(UserPreferences settings) {
        this.settings = settings;
    }

    @Override
    public final Completable syncOnlineStatus(ServerConnection serverConnection) {
        // The flag is read when this method is called, not when the Completable is subscribed, so
        // a flag set later needs a new call.
        if (settings.preferences.getBoolean("ONLINE_STATE_CHANGED", false)) {
            OnlineStatusSyncer syncer = this;
            // Nothing runs until subscription, and the work then runs on the IO scheduler. Errors
            // are logged by doOnError and still reach the subscriber.
            return Single.fromCallable(() -> obtainPresencePlugin(serverConnection))
                .flatMap(presenceManager -> fetchBackendSetting(presenceManager))
                .flatMapCompletable(stamp -> syncer.applyRemoteSetting(stamp))
                .subscribeOn(Schedulers.io()).doOnError(e -> logError(e)).doOnCompleted(() -> logSyncFinished());
        } else {
            Logger2.info2(TAG, "Nothing to sync");
            // With the flag unset, the connection is never touched.
            return Completable.complete();
        }
    }

    static final String TAG;
    final UserPreferences settings;

    static {
        TAG = "a";
    }

    private static void logError(Throwable throwable) {
        Logger2.error(TAG, "Error syncing online status settings", throwable);
    }

    private static void logSyncFinished() {
        Logger2.info2(TAG, "Sync finished");
    }

    // Pushes the local setting only when it differs from the one on the server
    private Completable applyRemoteSetting(Pair settingState) {
        boolean local = settings.isOnlineStateEnabled();
        // For example, if the local value is true and the server status is forbidden, the server
        // value is false. The values differ, so the else branch pushes true.
        if (local == (Boolean) settingState.getSecond()) {
            Logger2.debug2(TAG, "Settings on the backend are the same");
            // Clearing the flag on a match means later calls skip the network until the flag is
            // set again.
            storeOnlineState();
            return Completable.complete();
        } else {
            PresenceManager presenceManager = (PresenceManager) settingState.getFirst();
            OnlineStatusSyncer syncer = this;
            // The push is deferred until the returned Completable is subscribed, which happens
            // downstream of the IO-scheduled upstream.
            return Completable.fromAction(() -> syncer.pushSettingToBackend(presenceManager, local));
        }
    }

    private void storeOnlineState() {
        settings.setOnlineStateChanged(false);
    }

    private void pushSettingToBackend(PresenceManager presenceManager, boolean local) {
        try {
            presenceManager.setAvailable(local);
            storeOnlineState();
            Logger2.debug2(TAG, "Updated setting on backend");
        } catch (GatewayException | MessengerException e) {
            Logger2.error(TAG, "Error sync online status settings", e);
        }
    }

    private static Single<Pair> fetchBackendSetting(PresenceManager presenceManager) {
        return Single.fromCallable(() -> queryServerSetting(presenceManager));
    }

    private static Pair queryServerSetting(PresenceManager presenceManager) throws Exception {
        PresenceBackend presenceBackend = presenceManager.service;
        // Asks the server for the presence of the connection's own user.
        boolean isAvailable = presenceBackend.queryPresence(
            presenceBackend.getConnection().getUser().toString()).getStatus() !=
                BuddyPresence.Status.PRESENCE_FORBIDDEN;
        Logger2.debug2(TAG, "Received setting from server: ".concat(String.valueOf(isAvailable)));
        return new Pair<>(presenceManager, isAvailable);
    }

    private static PresenceManager obtainPresencePlugin(ServerConnection serverConnection) throws Exception {
        // A missing plugin fails the Single, and that failure surfaces as the Completable's error.
        if (!serverConnection.hasClient(PresenceManager.class))
            throw new IllegalStateException("Can't get presence plugin");
        Logger2.debug2(TAG, "Obtaining presence plugin");
        return (PresenceManager)serverConnection.getClient(PresenceManager.class);
    }
}
