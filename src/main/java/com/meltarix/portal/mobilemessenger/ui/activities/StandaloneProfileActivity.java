/*
 * The library profile screen with app-level injection after super.onCreate, plus a background
 * start of the app's components on resume, in the same way as the other standalone activities.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.launch.ComponentLauncher;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;

import javax.inject.Inject;

public class StandaloneProfileActivity extends LibProfileActivity {
    @Inject
    public TimeSource sessionHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponentHolder) getApplication()).getAppComponent().inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so each return to this screen calls the
        // launcher again.
        ComponentLauncher.startInBackground(((AppComponentHolder) getApplication()).getAppComponent());
    }
}
