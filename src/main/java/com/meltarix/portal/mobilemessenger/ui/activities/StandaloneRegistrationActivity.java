/*
 * The library registration screen with the same app-level injection and resume-time background
 * start as the other standalone activities. It also supplies a RegistrationHandler wherever the
 * library asks for a CountryResolver.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.net.CountryResolver;
import com.meltarix.portal.mobilemessenger.launch.ComponentLauncher;
import com.meltarix.portal.mobilemessenger.launch.RegistrationHandler;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;

import javax.inject.Inject;

public class StandaloneRegistrationActivity extends LibRegistrationActivity {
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
        ComponentLauncher.startInBackground(((AppComponentHolder) getApplication()).getAppComponent());
    }

    @Override
    public final CountryResolver getAppSettings() {
        // A new RegistrationHandler is built on each call; no instance is cached here.
        return new RegistrationHandler();
    }
}
