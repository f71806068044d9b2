/*
 * Adds two steps to the library's main screen each time it resumes. It starts the app's components
 * in the background, and it submits a task to the cached executor that refreshes
 * DynamicShortcutUpdater when the user is logged in. Injection happens right after super.onCreate,
 * so the fields are set before onResume uses them.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.launch.ComponentLauncher;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.manager.DynamicShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

public class StandaloneMainActivity extends MainActivity {
    @Inject
    public TimeSource sessionHelper;

    @Inject
    @Named("CachedExecutor")
    public ExecutorService cachedExecutor;

    /**
     * The Lazy wrappers defer building the updater and preferences until the executor task first
     * calls get, so that first build happens off the main thread.
     */
    @Inject
    public dagger.Lazy<DynamicShortcutUpdater> syncServiceProvider;
    @Inject
    public dagger.Lazy<UserPreferences> preferencesProvider;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponentHolder) getApplication()).getAppComponent().inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ComponentLauncher.startInBackground(((AppComponentHolder) getApplication()).getAppComponent());
        cachedExecutor.submit(this::loadProfileObservable);
    }

    private void loadProfileObservable() {
        if (preferencesProvider.get().isLoggedIn()) {
            syncServiceProvider.get().refresh();
        }
    }
}
