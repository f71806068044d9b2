/*
 * Runs the force-update manager's check off the caller's thread. Each startInBackground call
 * starts a new plain Thread that calls check() once on the given component.
 */
package com.meltarix.portal.mobilemessenger.launch;

import com.meltarix.portal.mobilemessenger.di.component.AppComponent;

public final class ComponentLauncher {

    private static final String TAG = "a";

    private ComponentLauncher() {
    }

    public static void startInBackground(AppComponent appComponent) {
        new Thread(() -> ComponentLauncher.execute(appComponent)).start();
    }

    private static void execute(AppComponent appComponent) {
        appComponent.getForceUpdateManager().check();
    }
}
