/*
 * Binds four @Named activity class keys for the about, profile, registration and preferences
 * screens. Each key delegates to a matching factory whose get returns a fixed class literal, and
 * the about screen uses the library's class while the other three use standalone app classes.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import androidx.appcompat.app.AppCompatActivity;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

/**
 * Module related to activity instantiation.
 */
@Module
public final class ActivityModule {
    @Provides
    @Named("aboutActivityClass")
    Class<? extends AppCompatActivity> provideAboutActivityClass() {
        return LibAboutActivityClassFactory.create(this).get();
    }

    @Provides
    @Named("profileActivityClass")
    Class<? extends AppCompatActivity> provideProfileActivityClass() {
        return StandaloneProfileActivityClassFactory.create(this).get();
    }

    @Provides
    @Named("registrationActivityClass")
    Class<? extends AppCompatActivity> provideRegistrationActivityClass() {
        return StandaloneRegistrationActivityClassFactory.create(this).get();
    }

    @Provides
    @Named("preferencesActivityClass")
    Class<? extends AppCompatActivity> providePreferencesActivityClass() {
        return StandalonePreferencesActivityClassFactory.create(this).get();
    }
}
