package com.meltarix.portal.mobilemessenger.library.injection;

import androidx.appcompat.app.AppCompatActivity;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

/**
 * Holds no state; its methods hand on the library's activity classes.
 */
@Module
public final class ProvidersHolder {
    @Provides
    @Named("aboutActivityClass")
    Class<? extends AppCompatActivity> provideAboutActivityClass() {
        return AboutActivityClassFactory.create(this).get();
    }

    @Provides
    @Named("profileActivityClass")
    Class<? extends AppCompatActivity> provideProfileActivityClass() {
        return LibProfileActivityClassFactory.create(this).get();
    }

    @Provides
    @Named("preferencesActivityClass")
    Class<? extends AppCompatActivity> providePreferencesActivityClass() {
        return PreferencesActivityFactory.create(this).get();
    }

    /**
     * The registration class comes from the chat-list module's factory, which reads no module.
     */
    @Provides
    @Named("registrationActivityClass")
    Class<? extends AppCompatActivity> provideRegistrationActivityClass() {
        return LoginActivityClassFactory.create(null).get();
    }
}
