/*
 * Counts resumed activities to start and stop the presence sender. The first resume into an empty
 * list starts it. A pause that leaves the list empty clears its subscriptions and disconnects its
 * presence service. MessengerLibrary registers this object as activity lifecycle callbacks. As a
 * connection listener, it also restarts the sender on connect while any activity is resumed. All
 * list reads and writes and all sender calls happen under one lock, so lifecycle and connection
 * callbacks act on the same count.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.manager.ActivePresenceSender;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ForegroundActivityTracker implements Application.ActivityLifecycleCallbacks, ServerConnection.ConnectionListener2 {

    static final String TAG = "a";
    private final Object lock = new Object();
    /**
     * Holds one class name per resume not yet matched by a pause. Duplicates are kept and remove
     * drops only one copy, so two resumes of the same class need two pauses to empty the list.
     */
    private List<String> boundActivities = new ArrayList<>();
    /**
     * Null when the constructor received null. The resume and pause paths check for that before
     * touching the sender.
     */
    private dagger.Lazy<ActivePresenceSender> moduleProvider;

    @Inject
    public ForegroundActivityTracker(dagger.Lazy<ActivePresenceSender> moduleProvider) {
        // With a null provider the field stays null, and resume and pause then only update the
        // list.
        if (moduleProvider == null) {
            return;
        }
        this.moduleProvider = moduleProvider;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger2.debug2(TAG, "unbinding " + activity.getClass().getSimpleName());
        synchronized (lock) {
            boundActivities.remove(activity.getClass().getName());
            // An empty list after the remove means no tracked activity is resumed. A pause whose
            // name was never added removes nothing but still reaches this check and can disconnect
            // again.
            if ((boundActivities.size() == 0) && (moduleProvider != null)) {
                ActivePresenceSender activePresenceSender = moduleProvider.get();
                // Subscriptions may be null here. When present they are cleared before the
                // presence service disconnects.
                if (activePresenceSender.subscriptions != null) {
                    activePresenceSender.subscriptions.clear();
                }
                activePresenceSender.presenceService.disconnect();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger2.debug2(TAG, "binding " + activity.getClass().getSimpleName());
        synchronized (lock) {
            boundActivities.add(activity.getClass().getName());
            // Only the step from zero to one entry starts the sender, so further resumes while
            // another is resumed do not restart it.
            if ((boundActivities.size() == 1) && (moduleProvider != null)) {
                moduleProvider.get().start();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity agent) {

    }

    @Override
    public void onActivityStopped(Activity agent) {

    }

    @Override
    public final void onAttached() {
    }

    @Override
    public final void onDetached() {
    }

    @Override
    public final void onConnectingStarted() {
    }

    @Override
    public final void onConnected() {
        synchronized (lock) {
            // After a reconnect, presence restarts only if some activity is resumed. Otherwise the
            // next first resume starts it.
            if (boundActivities.size() > 0) {
                moduleProvider.get().start();
            }
        }
    }

    @Override
    public final void onConnectionLost() {
    }

    @Override
    public final void onLoggedOut() {
    }
}
