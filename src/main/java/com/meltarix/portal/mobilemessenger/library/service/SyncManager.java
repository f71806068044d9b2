/*
 * Runs a contact sync through AddressBookSync and exposes it as an RxJava Completable. When the
 * contact sync ends, it can also start a history sync and clear chats. sync first gets the
 * HistoryManager from serviceConnection, and each subscription then runs syncContacts through an
 * emitter. syncRunning is the shared guard: syncContacts sets it before starting
 * AddressBookSync$1, and the callback clears it. Results are posted as sticky EventBus events, and
 * contact counts are written to the tracking prefs. syncContactsAndHistory subscribes on the io
 * scheduler and only logs the outcome.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSync;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSync$1;
import com.meltarix.portal.mobilemessenger.library.model.FlagState;
import com.meltarix.portal.mobilemessenger.library.model.ToggleState;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;

import java.io.SyncFailedException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import dagger.Lazy;
import org.greenrobot.eventbus.EventBus;
import rx.Completable;
import rx.CompletableEmitter;
import rx.schedulers.Schedulers;

public final class SyncManager {
    /**
     * True while a contact sync is running. Package-private, and read and written from the
     * anonymous callback in syncContacts.
     */
    final AtomicBoolean syncRunning = new AtomicBoolean();
    private final ServiceConnection serviceConnection;
    final UserDataStore userDataStore;
    final ChatGateway chatGateway;
    final UserPreferences userPreferences;
    /**
     * Lazy, so AddressBookSync is not obtained until a sync actually runs. trackingInfo is also
     * lazy and is read only on the success path.
     */
    private final Lazy<AddressBookSync> addressBookSync;
    final Lazy<TrackingInfo> trackingInfo;
    final EventBus eventBus;

    @Inject
    public SyncManager(ServiceConnection serviceConnection, UserDataStore userDataStore, ChatGateway chatGateway,
            UserPreferences userPreferences, Lazy<AddressBookSync> addressBookSync,
            Lazy<TrackingInfo> trackingInfo, EventBus eventBus) {
        this.serviceConnection = serviceConnection;
        this.userDataStore = userDataStore;
        this.chatGateway = chatGateway;
        this.userPreferences = userPreferences;
        this.addressBookSync = addressBookSync;
        this.trackingInfo = trackingInfo;
        this.eventBus = eventBus;
    }

    public final void syncContactsAndHistory(boolean clearChats) {
        // History sync is always requested here. Any failure, including SyncFailedException, is
        // only logged and not passed back to the caller.
        sync(true, clearChats).subscribeOn(Schedulers.io()).subscribe(() -> logSyncSuccess(), e -> logSyncFailure(e));
    }

    private static void logSyncSuccess() {
        Logger2.info("SyncManager", "Contacts and history sync success");
    }

    private static void logSyncFailure(Throwable e) {
        Logger2.error("SyncManager", "Contacts and history sync failed", e);
    }

    public final Completable sync(boolean syncHistory, boolean clearChats) {
        // The HistoryManager lookup comes first. If it fails, the Completable errors before
        // syncRunning or the permission check is touched.
        return serviceConnection.getService(HistoryManager.class)
                .flatMapCompletable(historyManager -> startSync(syncHistory, clearChats, historyManager));
    }

    private Completable startSync(boolean syncHistory, boolean clearChats, HistoryManager historyManager) {
        // fromEmitter runs syncContacts once per subscription, so subscribing twice makes two
        // attempts, and the second is normally turned away by the running flag.
        return Completable.fromEmitter(emitter -> syncContacts(syncHistory, historyManager, clearChats, emitter));
    }

    private void syncContacts(boolean syncHistory, HistoryManager historyManager, boolean clearChats,
            CompletableEmitter emitter) {
        Logger2.info("SyncManager", "Starting contact sync");
        AddressBookSync addressBookSync = this.addressBookSync.get();
        AtomicBoolean running = this.syncRunning;
        SuccessErrorCallback callback = new SuccessErrorCallback() {
            @Override
            public final void onSuccess(Object result) {
                Boolean hasNewUsers = (Boolean) result;
                Logger2.info("SyncManager",
                        "Contact sync finished, has new users: ".concat(String.valueOf(hasNewUsers)));
                // compareAndSet(true, false) both clears the flag and checks that it was set. If
                // it was not set, this only logs, and the rest of the success path still runs.
                if (!SyncManager.this.syncRunning.compareAndSet(true, false)) {
                    Logger2.error("SyncManager", "Paranoia check #1 failed");
                }
                // Success posts FlagState and failure posts ToggleState. Both are sticky, so
                // subscribers that register later still get the last result.
                SyncManager.this.eventBus.postSticky(new FlagState(hasNewUsers));
                if (syncHistory) {
                    historyManager.sync();
                }
                if (clearChats) {
                    SyncManager.this.chatGateway.clearChats();
                }
                TrackingInfo tracking = SyncManager.this.trackingInfo.get();
                // Both counts are keyed by the user's phone from preferences and stored under
                // fixed keys in the tracking prefs. A negative value throws before
                // emitter.onCompleted, so the Completable would not complete.
                int size = SyncManager.this.userDataStore.getUsersInGroup(SyncManager.this.userPreferences.getPhone()).size();
                if (size < 0) {
                    throw new IllegalArgumentException("numberOfContacts cannot be less than 0!");
                }
                tracking.prefs.edit().putInt("number_of_contacts", size).apply();
                TrackingInfo messengerTracking = SyncManager.this.trackingInfo.get();
                int messengerContacts = SyncManager.this.userDataStore.getUserStatus(SyncManager.this.userPreferences.getPhone());
                if (messengerContacts < 0) {
                    throw new IllegalArgumentException("Number of messenger contacts cannot be less than 0!");
                }
                messengerTracking.prefs.edit().putInt("number_of_messenger_contacts", messengerContacts).apply();
                // Completion is signalled only after the history sync call, the optional
                // clearChats and both count writes.
                emitter.onCompleted();
            }

            @Override
            public final void onError(Object result) {
                // On error the chats are not cleared and no counts are recorded, but the history
                // sync still starts when requested, before the emitter errors.
                Boolean hasUsers = (Boolean) result;
                Logger2.info("SyncManager",
                        "Contacts sync finished with error. Has users ".concat(String.valueOf(hasUsers)));
                if (!SyncManager.this.syncRunning.compareAndSet(true, false)) {
                    Logger2.error("SyncManager", "Paranoia check #1 failed");
                }
                SyncManager.this.eventBus.postSticky(new ToggleState(hasUsers));
                if (syncHistory) {
                    historyManager.sync();
                }
                emitter.onError(new SyncFailedException("hasUsers = ".concat(String.valueOf(hasUsers))));
            }
        };
        // Any result other than 0 skips the sync. This check comes before the flag is claimed, so
        // a refused request leaves syncRunning false. The Completable from sync() ends with
        // SyncFailedException here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(addressBookSync.context, "android.permission.READ_CONTACTS") != 0) {
            Logger2.warn("AddressBookSyncService",
                    "READ_CONTACTS permission not granted, ignoring sync request");
            emitter.onError(new SyncFailedException("READ_CONTACTS permission not granted"));
            return;
        }
        // Claims the flag atomically. If a sync is already running, this completes the emitter
        // and returns.
        if (running != null && !running.compareAndSet(false, true)) {
            Logger2.info("AddressBookSyncService",
                    "Contacts sync already started, won't start again");
            emitter.onCompleted();
            return;
        }
        // Reached only after the flag is claimed. The flag stays true until AddressBookSync$1
        // calls back into onSuccess or onError, which release it.
        new AddressBookSync$1(addressBookSync, callback).start();
    }
}
