/*
 * Provides the activity class used for login, which is fixed to LibRegistrationActivity; get()
 * resolves and constructs nothing.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import androidx.appcompat.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;

public final class LoginActivityClassFactory implements dagger.internal.Factory {
    private final ActivityModule module;

    private LoginActivityClassFactory(ActivityModule module) {
        this.module = module;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object get() {
        // The unchecked cast is what the SuppressWarnings on get() covers. A class literal cannot
        // be null, so checkNotNull cannot throw here.
        return (Class<LibRegistrationActivity>) dagger.internal.Preconditions.checkNotNull(
                LibRegistrationActivity.class,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<Class<? extends AppCompatActivity>> create(ActivityModule module) {
        return new LoginActivityClassFactory(module);
    }
}
